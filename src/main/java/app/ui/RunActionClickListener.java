package app.ui;

import android.content.DialogInterface;

public class RunActionClickListener implements DialogInterface.OnClickListener {

	public final TimerDialogHost.TimerActionCallback action;
	
	/**
	 * The host argument is not kept.
	 */
	public RunActionClickListener(TimerDialogHost host, TimerDialogHost.TimerActionCallback action) {
		this.action = action;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Calls onCancel on the callback. A null callback does nothing.
		if(action != null) {
			action.onCancel();
		}
	}

}
