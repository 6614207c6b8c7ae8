package app.ui;

import android.content.DialogInterface;

/**
 * Forwards a button press to {@link TimerDialogHost.TimerActionCallback#onCancel()}.
 */
public class ButtonCallbackListener implements DialogInterface.OnClickListener {

    public final TimerDialogHost.TimerActionCallback callback;

    /**
     * The host argument is not stored; only the callback is kept, and a null callback makes clicks
     * do nothing.
     */
    public ButtonCallbackListener(TimerDialogHost host,
                                  TimerDialogHost.TimerActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) callback.onCancel();
    }
}
