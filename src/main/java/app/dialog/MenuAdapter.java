package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuAdapter.MenuItemData> {
	/**
	 * menuLabels and menuIds are parallel lists, matched by index. A null menuLabels hides the
	 * row's menu icon.
	 */
	public static class MenuItemData {
		public String title = null;
		public List<String> menuLabels = null;
		public List<Integer> menuIds = null;
		public Object tag = null;

		/**
		 * Leaves tag null. Null menu_labels make a row with no menu icon.
		 */
		public MenuItemData(String item_title, List<String> menu_labels, List<Integer> menu_ids) {
			title = item_title;
			menuLabels = menu_labels;
			menuIds = menu_ids;
		}

		public MenuItemData(String item_title, List<String> menu_labels, List<Integer> menu_ids, Object key) {
			title = item_title;
			menuLabels = menu_labels;
			menuIds = menu_ids;
			tag = key;
		}
	}

	public interface OnMenuItemSelectedListener {
		/**
		 * @param item        The data associated with the menu's parent
		 * @param pos         The 0-based position of the selected menu item (the item's index in MenuItemData.menuLabels)
		 * @param label       The label of the selected menu item (the item's string in MenuItemData.menuLabels)
		 * @param menuId      The ID of the selected menu item (the item's int in MenuItemData.menuIds)
		 * @param parent_list The MenuAdapter which this menu is from.
		 */
		void onMenuItemSelected(MenuItemData item, int pos, CharSequence label, int menuId, MenuAdapter parent_list);
	}

	public OnMenuItemSelectedListener listener = null;
	public MenuItemData selectedItem = null;

	public MenuAdapter(Context context, int resource, List<MenuItemData> data) {
		super(context, resource, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MenuItemData data = getItem(position);
		MenuItemView item = (MenuItemView) convertView;
		if (item == null) {
			item = new MenuItemView(getContext());
			// The listener is only attached to a new view. Recycled views keep theirs, and it
			// writes to this adapter's selectedItem.
			item.setOnCheckedListener(new MenuItemView.CheckedListener() {
				@Override
				public void onChecked(MenuItemView itemView, boolean checked) {
					// keep track of the single checked row
					if (checked) {
						// Holds the item of the most recently checked row. Unchecking another row
						// leaves it unchanged.
						selectedItem = itemView.item;
					} else if (selectedItem == itemView.item) {
						selectedItem = null;
					}
				}
			});
		}
		// Recycled rows are rebound to the current data before the icon state is set.
		item.setItem(data);
		if (data.menuLabels == null) {
			item.menuIcon.setVisibility(View.INVISIBLE);
		} else {
			item.menuIcon.setVisibility(View.VISIBLE);
			// A new opener on each bind makes the popup use this position's data.
			item.menuIcon.setOnClickListener(new PopupOpener(this, data));
		}

		return item;
	}
}
