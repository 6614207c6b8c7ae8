package app.ui;

import android.content.DialogInterface;

public class GroupSelectDismissListener implements DialogInterface.OnDismissListener {

	public final TimerDialogHost owner;
	
	public GroupSelectDismissListener(TimerDialogHost owner) {
		this.owner = owner;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the pending group-link request however the selection dialog closes.
		owner.base.clearPendingRequest("GROUP_SELECT_FOR_LINK");
	}
	
}
