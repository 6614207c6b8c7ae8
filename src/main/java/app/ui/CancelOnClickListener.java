/*
 * Dialog button listener that cancels its dialog; the constructor ignores the dialog passed in.
 */
package app.ui;

import android.content.DialogInterface;

public class CancelOnClickListener implements DialogInterface.OnClickListener {
    public CancelOnClickListener(TtsSettingsDialog p) {
        // Do nothing
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel rather than dismiss, so any cancel listener on the dialog also runs.
        dialog.cancel();
    }
}
