/*
 * Opens a popup menu for a group row and turns the chosen title into an action id. The id selects
 * one of five operations on the TimerGroupDialog held as the adapter's itemMenuListener: showing
 * the name dialog, showing it with true after a group-count check, confirming a removal, or moving
 * the group one place up or down in the dialog's group list and saving the new order.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import app.ui.ConfirmRemoveListener;
import app.ui.EntryListAdapter;
import app.ui.TimerGroupDialog;

import org.mivinia.multitimerfree.R;

public class ItemMenuClickListener implements View.OnClickListener {


	public final DraggableListAdapter adapter;
	public final DraggableListAdapter.ItemMenu options;


	public ItemMenuClickListener(DraggableListAdapter adapter, DraggableListAdapter.ItemMenu options) {
		this.adapter = adapter;
		this.options = options;
	}


	@Override
	public void onClick(View v) {

		final PopupMenu popupMenu = new PopupMenu(adapter.context, v);
		for (CharSequence title : options.titles)
			popupMenu.getMenu().add(title);
		popupMenu.show();

		// The menu item listener is attached only if an itemMenuListener is set at click time.
		if (adapter.itemMenuListener != null) {
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {

					if (adapter.itemMenuListener != null) {
						
						CharSequence title = item.getTitle();

						// The action is the id at the title's index in actionIds, using the first
						// match when titles repeat. Example: titles [x, y] with ids [0, 2] turn a
						// choice of y into action 2.
						int index = options.titles.indexOf(title);
						int action = options.actionIds.get(index);

						TimerGroupDialog dialog = (TimerGroupDialog) adapter.itemMenuListener;
						// Only ids 0 to 4 are dispatched. Id 5 passes this check, but Action has
						// five constants, so values()[5] throws.
						if (options != null && action >= 0 && action <= 5) {
							// The ordinal of values()[action] equals action, so the cases match
							// the raw ids.
							switch (TimerGroupDialog.Action.values()[action].ordinal()) {
								case 0:
									dialog.showNameDialog(options, false);
									break;
								case 1:
									// Only allowed while below the maximum number of groups
									if (dialog.timerBase.groupNames.size() >= 30) {
										// At 30 or more groups, an OK-only message formatted with
										// 30 is shown instead of the name dialog.
										new AlertDialog.Builder(dialog.timerBase)
												.setMessage(String.format(dialog.getContext()
														.getString(R.string.max_groups_message), 30))
												.setPositiveButton(android.R.string.ok, null).show();
									} else {
										dialog.showNameDialog(options, true);
									}
									break;
								case 2:
									// Removal needs a label to fill in the confirmation text;
									// ConfirmRemoveListener runs only when OK is pressed.
									if (options.label != null) {
										new AlertDialog.Builder(dialog.getContext())
												.setMessage(String.format(dialog.getContext()
														.getString(R.string.delete_one), options.label))
												.setPositiveButton(android.R.string.ok,
														new ConfirmRemoveListener(dialog, options))
												.setNegativeButton(R.string.cancel_string, null).create().show();
									}
									break;
								case 3: {
									// Move the item one place up
									EntryListAdapter itemAdapter = (EntryListAdapter) dialog.groupList.getAdapter();
									int position = itemAdapter.indexOfItem(options);
									// Example: with [a, b, c] and options at 2, removing c and
									// inserting it at 1 gives [a, c, b]. An item at position 0 is
									// left where it is.
									if (position >= 1) {
										itemAdapter.items.remove(options);
										itemAdapter.notifyDataSetChanged();
										itemAdapter.items.add(position - 1, options);
										itemAdapter.notifyDataSetChanged();
										// The menus are fitted to the new positions first, and
										// the new order is then saved.
										dialog.refreshItemStates();
										itemAdapter.notifyDataSetChanged();
										dialog.timerBase.saveGroupList(dialog.getGroupNames());
									}
									break;
								}
								case 4: {
									// Move the item one place down
									EntryListAdapter itemAdapter = (EntryListAdapter) dialog.groupList.getAdapter();
									int position = itemAdapter.indexOfItem(options);
									// The last row can't move down. With 3 rows, only positions
									// below 2 move, so b at 1 ends at 2.
									if (position < dialog.groupList.getAdapter().getItemCount() - 1) {
										itemAdapter.items.remove(options);
										itemAdapter.notifyDataSetChanged();
										itemAdapter.items.add(position + 1, options);
										itemAdapter.notifyDataSetChanged();
										dialog.refreshItemStates();
										itemAdapter.notifyDataSetChanged();
										dialog.timerBase.saveGroupList(dialog.getGroupNames());
									}
									break;
								}
							}
						}
					}
					return true;
				}
			});
		}
	}
}
