/*
 * When the dialog is shown, attaches a SelectAllClickListener to its neutral button; AlertDialog
 * buttons exist only after showing, so this runs in onShow.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

public class SelectAllOnShowListener implements DialogInterface.OnShowListener {
	
	public final AlertDialog dialog;

	public SelectAllOnShowListener(MultiTimerBase outerInstance, AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onShow(DialogInterface di) {
		Button selectAllButton = ((AlertDialog)di).getButton(DialogInterface.BUTTON_NEUTRAL);

		// A dialog without a neutral button gets no handler.
		if(selectAllButton != null) {

			// Replacing the button's own click handler keeps the dialog open when it is pressed,
			// instead of the default dismiss.
			selectAllButton.setOnClickListener(new SelectAllClickListener(this));
		}
	}
}
