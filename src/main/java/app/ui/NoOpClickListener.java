package app.ui;

import android.content.DialogInterface;

/**
 * Listener that does nothing when clicked.
 */
public class NoOpClickListener implements DialogInterface.OnClickListener {

    /**
     * The parent argument is ignored and nothing is stored.
     */
    public NoOpClickListener(TimerCreatorDialog parent) { /* no-op */ }

    @Override
    public void onClick(DialogInterface dialog, int which) { /* no-op */ }
}
