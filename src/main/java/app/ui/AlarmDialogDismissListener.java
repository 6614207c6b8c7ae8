/*
 * When the dialog is dismissed, wakes any sound preview thread waiting on the TimerCreatorDialog's
 * monitor, then calls updateAlarmState(true, false) on the activity.
 */
package app.ui;

import android.content.DialogInterface;

public class AlarmDialogDismissListener implements DialogInterface.OnDismissListener {
    public final TimerCreatorDialog timer;

    public AlarmDialogDismissListener(final TimerCreatorDialog tmr) {
        super();
        timer = tmr;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // notifyAll needs this monitor held; the woken preview thread then stops and releases its
        // own player.
        synchronized (timer) {
            if (timer.mediaPlayer != null) {
                timer.notifyAll();
            }
        }
        timer.activity.updateAlarmState(true, false);
    }
}
