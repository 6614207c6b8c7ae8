/*
 * Any click calls the callback's onCancel when a callback was given; the host argument is not
 * kept.
 */
package app.ui;

import android.content.DialogInterface;

public class RunActionClickListener implements DialogInterface.OnClickListener {

	public final LinkDialogManager.LinkCallback action;
	
	public RunActionClickListener(LinkDialogManager host, LinkDialogManager.LinkCallback action) {
		this.action = action;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(action != null) {
			action.onCancel();
		}
	}

}
