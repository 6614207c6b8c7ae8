/*
 * Centred text view that shows a millisecond count as hours, minutes, seconds and hundredths,
 * starting at zero; each setTime call rewrites the whole text.
 */
package org.mivinia.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the stopwatch time as HH:MM:SS.hh.
 */
public class DigitalClockView extends TextView {

	public DigitalClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setTime(0);
	}

	/**
	 * Example: 3725120 ms gives "01:02:05.12".
	 */
	public void setTime(long millis) {
		// Hours are not wrapped at 24, so 90000000 ms gives "25:00:00.00"; the other fields keep
		// only the remainder within their unit.
		setText(String.format("%02d:%02d:%02d.%02d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis / 10 % 100));
	}

	public void setClockBackground(Drawable background) {
		setBackground(background);
	}

	public void setClockTimeColor(int color) {
		setTextColor(color);
	}
}
