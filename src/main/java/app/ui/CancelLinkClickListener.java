/*
 * Dialog button handler that turns a press into the cancel notification of a
 * LinkDialogManager.LinkCallback, so the code that opened the link dialog learns the choice was
 * abandoned.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Forwards a button press to {@link LinkDialogManager.LinkCallback#onCancel()}.
 */
public class CancelLinkClickListener implements DialogInterface.OnClickListener {

    public final LinkDialogManager.LinkCallback callback;

    /**
     * The host argument is not stored; only the callback is kept, and a null callback makes clicks
     * do nothing.
     */
    public CancelLinkClickListener(LinkDialogManager host,
                                  LinkDialogManager.LinkCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) callback.onCancel();
    }
}
