/*
 * Opens a popup menu at the clicked view that lists the item's menuItems titles in list order. It
 * attaches ColorMenuItemClickListener only when the adapter has a listener.
 */
package app.dialog;

import android.view.View;
import android.widget.PopupMenu;

public class ColorMenuClickListener implements View.OnClickListener {

	public final ColorListAdapter adapter;
	public final ColorListAdapter.ColorItem item;


	public ColorMenuClickListener(ColorListAdapter adapter, ColorListAdapter.ColorItem item) {
		this.adapter = adapter;
		this.item = item;
	}


	@Override
	public void onClick(View v) {

		final PopupMenu popupMenu = new PopupMenu(adapter.context, v);
		// menuItems must be non-null here; getView attaches this listener only in that case.
		for (CharSequence title : item.menuItems)
			popupMenu.getMenu().add(title);
		popupMenu.show();

		if (adapter.listener != null) {
			popupMenu.setOnMenuItemClickListener(new ColorMenuItemClickListener(this));
		}
	}
}
