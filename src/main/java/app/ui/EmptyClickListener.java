/*
 * Dialog button handler that does nothing; the settings dialog passed to its constructor is not
 * kept.
 */
package app.ui;

import android.content.DialogInterface;

public class EmptyClickListener implements DialogInterface.OnClickListener {
    public EmptyClickListener(TimerCreatorDialog settings) {
        super();
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
    }
}
