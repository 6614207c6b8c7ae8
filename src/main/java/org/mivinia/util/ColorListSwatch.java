/*
 * Radio button that only mirrors whether its colour row is the chosen one; the constructor turns
 * off clicking and focus so that taps and key focus reach the row instead.
 */
package org.mivinia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * The check mark of a colour row. The row takes the clicks; the swatch only shows whether the row
 * is the chosen one.
 */
public class ColorListSwatch extends RadioButton {

	public interface OnColorSelectedListener {
	}

	public OnColorSelectedListener mOnColorSelectedListener = null;

	public ColorListSwatch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A clickable button would take the tap itself, and the list's item click would not fire
		// for that row.
		setClickable(false);
		setFocusable(false);
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		mOnColorSelectedListener = listener;
	}
}
