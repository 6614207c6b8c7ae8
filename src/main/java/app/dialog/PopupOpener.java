/*
 * On a click of a row's menu icon, shows a popup listing the row's menuLabels in order. The click
 * handler is attached only if the adapter already has a listener.
 */
package app.dialog;

import android.view.View;
import android.widget.PopupMenu;

public class PopupOpener implements View.OnClickListener {
	public final MenuAdapter.MenuItemData item;
	public final MenuAdapter adapter;

	public PopupOpener(MenuAdapter adapter, MenuAdapter.MenuItemData item) {
		this.adapter = adapter;
		this.item = item;
	}

	@Override
	public void onClick(View v) {
		PopupMenu menu = new PopupMenu(adapter.getContext(), v);
		for (CharSequence label : item.menuLabels) {
			menu.getMenu().add(label);
		}
		menu.show();
		if (adapter.listener != null)
			menu.setOnMenuItemClickListener(new ItemClickHandler(this));
	}
}
