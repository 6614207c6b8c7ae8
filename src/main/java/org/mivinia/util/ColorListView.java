/*
 * Single-choice colour list that creates and owns its ColorListAdapter. A tap on a row goes
 * through selectItem, as a direct call does: it checks the row in the ListView and copies the
 * position and ColorItem into the adapter, where getSelectedColor reads them. The adding methods
 * edit the adapter's items list directly and then notify the adapter so the rows redraw.
 */
package org.mivinia.util;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.dialog.ColorListAdapter;
import app.dialog.ColorListAdapter.ColorItem;

/**
 * A single-choice list of colours. The chosen row is kept in the adapter's selectedItem and
 * selectedIndex.
 */
public class ColorListView extends ListView {

	public ColorListAdapter adapter;

	public ColorListView(Context context) {
		super(context);
		setChoiceMode(CHOICE_MODE_SINGLE);
		adapter = new ColorListAdapter(context);
		setAdapter(adapter);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
	}

	/**
	 * index must lie between 0 and the current item count, as List.add requires.
	 */
	public void addItem(int index, ColorItem item) {
		adapter.items.add(index, item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * names must have at least colors.length entries, or indexing it throws; any extra names are
	 * ignored.
	 */
	public void addPresetColors(int[] colors, String[] names) {
		for (int i = 0; i < colors.length; i++)
			adapter.items.add(new ColorItem(colors[i], names[i]));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns null when no row has the colour.
	 */
	public ColorItem findItemByColor(int color) {
		// A negative index from the adapter means no row has that colour.
		int index = adapter.indexOfColor(color);
		return index < 0 ? null : adapter.items.get(index);
	}

	/**
	 * position must be a valid row: items.get throws otherwise, and by then the check mark has
	 * already moved.
	 */
	public void selectItem(int position) {
		setItemChecked(position, true);
		adapter.selectedIndex = position;
		adapter.selectedItem = adapter.items.get(position);
	}

	public ColorItem getSelectedColor() {
		return adapter.selectedItem;
	}
}
