package app.ui;

import android.view.View;

import org.mivinia.multitimer.StopWatchWidget;

/**
 * Second button: STARTED records a lap, STOPPED resets to INITIAL, INITIAL does nothing.
 */
public class StopWatchResetClickListener implements android.view.View.OnClickListener {
    public final StopWatchWidget widget;

    public StopWatchResetClickListener(final StopWatchWidget wg) {
        super();
        widget = wg;
    }

    @Override
    public void onClick(View view) {
        synchronized (widget) {
            switch (widget.state) {
                case INITIAL:
                    break;
                case STARTED:
                    // elapsed time in hundredths of a second
                    long now = System.currentTimeMillis();
                    // Example: lastTime 1000, now 4500, elapsedTime 2000 gives 5500 ms,
                    // recorded as 550.
                    widget.addLap((now - widget.lastTime + widget.elapsedTime) / 10L);
                    break;
                case STOPPED:
                    widget.applyState(StopWatchWidget.State.INITIAL, false);
                    break;
            }
        }
    }
}
