/*
 * Button listener that cancels the dialog it belongs to; the TimerCreatorDialog argument is not
 * stored.
 */
package app.ui;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(final TimerCreatorDialog tmr) {
        super();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
