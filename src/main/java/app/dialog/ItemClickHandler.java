/*
 * Routes a popup-menu choice to the adapter's listener by turning the clicked title into its index
 * in menuLabels and the id at that index in menuIds.
 */
package app.dialog;

import android.view.MenuItem;
import android.widget.PopupMenu;

public class ItemClickHandler implements PopupMenu.OnMenuItemClickListener {
	public final PopupOpener opener;

	public ItemClickHandler(PopupOpener opener) {
		this.opener = opener;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		if (opener.adapter.listener != null) {
			CharSequence label = menuItem.getTitle();
			// With duplicate labels, indexOf resolves to the first one.
			int menu_pos = opener.item.menuLabels.indexOf(label);
			int menu_id = opener.item.menuIds.get(menu_pos);
			opener.adapter.listener.onMenuItemSelected(opener.item, menu_pos, label, menu_id, opener.adapter);
		}
		return true;
	}
}
