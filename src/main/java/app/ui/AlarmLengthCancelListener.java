/*
 * Button handler with an empty body, used where the dialog's own dismissal on a button press is
 * the whole effect wanted.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Does nothing; the owner is ignored and the button just closes the dialog.
 */
public class AlarmLengthCancelListener implements DialogInterface.OnClickListener {

	/*
	 * do nothing
	 */
	public AlarmLengthCancelListener(final TimerCreatorDialog owner) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
