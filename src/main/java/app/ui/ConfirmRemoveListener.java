/*
 * Confirms removal of one group row from a TimerGroupDialog. It drops the row from the list
 * adapter and deletes the timer group named by its label. It then reloads the groups if that was
 * the only row; otherwise it refreshes row states and reselects the current group.
 */
package app.ui;

import android.content.DialogInterface;

import app.dialog.DraggableListAdapter;

public class ConfirmRemoveListener implements DialogInterface.OnClickListener {

	public final TimerGroupDialog owner;
	public final DraggableListAdapter.ItemMenu entry;
	
	public ConfirmRemoveListener(final TimerGroupDialog owner, final DraggableListAdapter.ItemMenu entry) {
		this.owner = owner;
		this.entry = entry;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//Remove the group
		if(this.entry == null) return;
		
		EntryListAdapter adapter = (EntryListAdapter)owner.groupList.getAdapter();
		// Counted before removal, so 1 means the list is now empty.
		int entriesCount = owner.groupList.getAdapter().getItemCount();

		int index = adapter.indexOfItem(entry);
		
		if(index >= 0) {
			String groupName = entry.label;
			adapter.items.remove(entry);
			adapter.notifyDataSetChanged();
			owner.timerBase.deleteTimerGroup(groupName);
			if(entriesCount == 1) {
				owner.reloadGroups();
			} else {
				owner.refreshItemStates();
				owner.selectGroup(owner.app.getCurrentGroup());
			}
		}
	
	}
	
}
