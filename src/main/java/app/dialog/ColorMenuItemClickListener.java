/*
 * Reports a chosen popup entry to the adapter's listener, passing the item, the entry's index in
 * menuItems, its title and the adapter.
 */
package app.dialog;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.ui.ColorListDialog;

public class ColorMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

	public final ColorMenuClickListener clickListener;


	public ColorMenuItemClickListener(ColorMenuClickListener clickListener) {
		this.clickListener = clickListener;
	}


	@Override
	public boolean onMenuItemClick(MenuItem item) {

		ColorListAdapter.ColorMenuListener handler = clickListener.adapter.listener;
		if (handler != null) {
			ColorListAdapter.ColorItem colorItem = this.clickListener.item;
			// indexOf returns the first equal title, so duplicate titles report the earliest
			// index. It returns -1 when nothing matches.
			int index = colorItem.menuItems.indexOf(item.getTitle());
			// The listener is cast to ColorListDialog, so the adapter's listener must be one.
			CharSequence label = item.getTitle();
			((ColorListDialog) handler).onMenuItemSelected(colorItem, index, label, this.clickListener.adapter);
		}
		// Returning true marks the click as handled, even when no listener is set.
		return true;
	}

}
