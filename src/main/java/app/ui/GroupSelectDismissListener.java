/*
 * When the dialog closes, cancels the toast shown under the key GROUP_SELECT_FOR_LINK on the
 * owner's base.
 */
package app.ui;

import android.content.DialogInterface;

public class GroupSelectDismissListener implements DialogInterface.OnDismissListener {

	public final LinkDialogManager owner;
	
	public GroupSelectDismissListener(LinkDialogManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		owner.base.cancelToast("GROUP_SELECT_FOR_LINK");
	}
	
}
