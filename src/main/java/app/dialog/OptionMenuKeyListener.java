/*
 * Closes whichever dialog it is attached to when the menu key goes down and consumes that event.
 * Other keys and key-up events pass through. The owner argument is ignored.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class OptionMenuKeyListener implements DialogInterface.OnKeyListener {
    public OptionMenuKeyListener(OptionMenuDialog owner) {
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_MENU) {
            dialog.dismiss();
            return true;
        }
        return false;
    }
}
