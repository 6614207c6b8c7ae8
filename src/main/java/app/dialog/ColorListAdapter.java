/*
 * Feeds a list of colored, titled rows to an Android list view, each row with an optional popup
 * menu. getView binds each ColorItem to a ColorSwatchItemView and reuses convertView when one is
 * given. When an item has menuItems, its menu button gets a ColorMenuClickListener, which builds
 * the popup and passes the chosen entry through ColorMenuItemClickListener to the adapter's
 * listener. The items list, context, textColor and listener are public because those listeners
 * read them.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import org.mivinia.util.ColorListSwatch;

public class ColorListAdapter extends BaseAdapter {

	/**
	 * One row's data. menuItems stays null when a row has no menu, and that hides its menu button.
	 */
	public static class ColorItem {
		public int color;
		public CharSequence title = null;
		public ArrayList<CharSequence> menuItems = null;

		public ColorItem(int color, CharSequence title){
			this.color = color;
			this.title = title;
		}

		public ColorItem(int color, CharSequence title, ArrayList<CharSequence> menuItems){
			this.color = color;
			this.title = title;
			this.menuItems = menuItems;
		}
	}

	public Context context = null;
	public ArrayList<ColorItem> items = null;
	public ColorItem selectedItem = null;
	public int selectedIndex = -1;
	public int textColor = Color.WHITE;
	public ColorMenuListener listener = null;
	public interface ColorMenuListener {
	}

	public ColorListAdapter(Context context) {
		super();

		items = new ArrayList<>();
		this.context = context;
	}

	public boolean containsColor(int color){
		return indexOfColor(color) >= 0;
	}

	/**
	 * Scans the list in order and returns the first index with an equal color, so with duplicate
	 * colors the earliest one wins. Returns -1 when the color is absent or the list is empty.
	 */
	public int indexOfColor(int color){
		for (int i=0; i < items.size(); i++) {
			if (items.get(i).color == color)
				return i;
		}
		return -1;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions rather than items.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get the data item for this position
		ColorItem item =  this.items.get(position);

		// Check if an existing view is being reused, otherwise create a new one
		ColorSwatchItemView view = (ColorSwatchItemView) convertView;
		// The cast assumes every recycled view was created by this method.
		if (view == null) {
			view = new ColorSwatchItemView(context);
		}

		// The whole row's background takes the item's color, and the title is drawn in textColor
		// on top of it.
		view.setBackgroundColor(item.color);
		view.title.setTextColor(this.textColor);

		view.swatch.setOnColorSelectedListener(new ColorListSwatch.OnColorSelectedListener() {

		});
		view.title.setText(item.title);

		if (item.menuItems == null) {
			// INVISIBLE, unlike GONE, keeps the button's space so titles line up across rows.
			view.menuButton.setVisibility(View.INVISIBLE);
		} else {
			view.menuButton.setVisibility(View.VISIBLE);
			// SRC_IN tints the icon's opaque pixels with textColor so it matches the title.
			view.menuButton.getDrawable().setColorFilter(this.textColor,
					PorterDuff.Mode.SRC_IN);
			view.menuButton.setOnClickListener(new ColorMenuClickListener(this, item));
		}

		return view;
	}
}
