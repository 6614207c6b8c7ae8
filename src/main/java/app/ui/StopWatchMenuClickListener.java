/*
 * Click listener that opens the activity's options menu through the stopwatch widget's multiTimer
 * reference, whichever view was clicked.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimer.StopWatchWidget;

public class StopWatchMenuClickListener implements android.view.View.OnClickListener {
    public final StopWatchWidget widget;

    public StopWatchMenuClickListener(final StopWatchWidget wg) {
        super();
        widget = wg;
    }

    @Override
    public void onClick(View view) {
        widget.multiTimer.openOptionsMenu();

    }
}
