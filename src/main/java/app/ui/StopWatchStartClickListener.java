/*
 * Toggles the stopwatch from its start button. It holds the widget's monitor so that reading the
 * state and changing it happen as one step, with respect to other listeners that lock the same
 * widget.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimer.StopWatchWidget;

/**
 * Start button: INITIAL or STOPPED starts, STARTED stops.
 */
public class StopWatchStartClickListener implements android.view.View.OnClickListener {
    public final StopWatchWidget widget;

    public StopWatchStartClickListener(final StopWatchWidget wg) {
        super();
        widget = wg;
    }

    @Override
    public void onClick(View view) {
        synchronized (widget) {
            switch (widget.state) {
                case STOPPED:
                case INITIAL:
                    widget.applyState(StopWatchWidget.State.STARTED, false);
                    break;
                case STARTED:
                    widget.stop();
                    break;
            }
        }
    }
}
