/*
 * Asks for confirmation before deleting a chosen set of timer groups, then deletes each one by
 * name and reloads the owner's group list.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class DeleteGroupsListener implements MultiTimerBase.GroupSelectionListener {
	
	public final TimerGroupDialog owner;
	
	public DeleteGroupsListener(final TimerGroupDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onGroupsSelected(final ArrayList<String> groups) {
		// An empty selection shows no dialog.
		if(groups.size() == 0) return;
		// The dialog is built on timerBase, and the groups list is kept for the OK handler; Cancel
		// just closes it.
		AlertDialog confirmDialog = new AlertDialog.Builder(owner.timerBase)
			.setMessage(owner.timerBase.getString(R.string.delete_groups_confirmation))
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							MultiTimerBase timerBase = owner.timerBase;
							List<String> list = groups;
							if(list != null && list.size() > 0) {
								for(String group : list) {
									timerBase.deleteTimerGroup(group);
								}
							}
							// Reloads even when nothing was deleted.
							owner.reloadGroups();
						}
					})
			.setNegativeButton(R.string.cancel_string, null)
			.show();
	}
	
}
