/*
 * Shows a selectable list of colors: a default entry with color 0, the preset colors from
 * resources, and custom colors stored in preferences under a_notif as color:title pairs joined by
 * commas. colorEntries mirrors only the custom colors and is what saveColors writes, so every add,
 * edit or delete of a custom color updates it and then calls saveColors. OK reports the selected
 * item to the listener. The neutral button opens a ColorPickerDialog with this dialog as its
 * listener, and its result adds a new custom color. The per-item menu deletes a color or recolors
 * it in place.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

import app.dialog.ColorListAdapter;
import app.dialog.ColorListAdapter.ColorItem;
import app.dialog.Logger;
import color.picker.view.dialog.ColorPickerDialog;
import org.mivinia.multitimerfree.R;
import org.mivinia.util.ColorListView;

public class ColorListDialog extends AlertDialog
implements DialogInterface.OnClickListener,
ColorPickerDialog.OnColorChangedListener,
ColorListAdapter.ColorMenuListener {
	
	public interface OnColorSelectedListener {
		public void onColorSelected(ColorListDialog dialog, ColorItem result);
	}
 
	public SharedPreferences prefs = null;
	public ColorListView colorList = null;
	public ArrayList<ColorItem> colorEntries = null;
	public OnColorSelectedListener listener = null;
	public ArrayList<CharSequence> colorNames = null;
	/**
	 * Color last chosen; the neutral button opens the picker at this value.
	 */
	public int selectedColor = 0;
	
	public ColorListDialog(Context context, SharedPreferences prefs) {
		super(context);
		
		setIcon(0);
		
		this.prefs = prefs;
		
		// Menu titles from resources, handed to each custom ColorItem.
		if(colorNames == null) colorNames = new ArrayList<CharSequence>();
		for(String name : getContext().getResources().getStringArray(R.array.color_list_item_menu))
			colorNames.add(name);
		
		colorList = new ColorListView(getContext());
		// The default entry is placed at position 0; deletion of a selected item and an unmatched
		// setSelectedColor fall back to that position.
		colorList.addItem(0, new ColorItem(0, getContext().getString(R.string.color_list_default_color_title)));
		
		int[] presetColors = getContext().getResources().getIntArray(R.array.preset_timer_color_list);
		String[] presetColorNames = getContext().getResources().getStringArray(R.array.preset_timer_color_list_names);
		colorList.addPresetColors(presetColors, presetColorNames);
		
		((ColorListAdapter)colorList.getAdapter()).listener = this;
		
		if(colorEntries == null) colorEntries = new ArrayList<ColorItem>();
		String tmp = null;
		// Each stored token is split on colons and only its first two parts are used. A token
		// without a title is skipped, and a non-numeric color is logged and skipped. Each valid
		// one is added to colorEntries and handed to the list at position 1, after the default
		// entry.
		tmp = prefs.getString("a_notif", null);
		if(tmp != null && tmp.length() > 0) {
			StringTokenizer entryToks = new StringTokenizer(tmp, ",");
			String entry = null;
			String[] entryElems;
			while(entryToks.hasMoreTokens()) {
				entry = entryToks.nextToken();
				entryElems = entry.split(":");
				if(entryElems.length < 2) continue;
				try {
					ColorListAdapter.ColorItem item = new ColorListAdapter.ColorItem(Integer.parseInt(entryElems[0]), entryElems[1], colorNames);
					colorEntries.add(item);
					colorList.addItem(1, item);
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
					if(Logger.isInitialized()) {
						StringBuilder msg = new StringBuilder("ColorListDialog.init - ");
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						ex.printStackTrace(pw);
						pw.flush();
						Logger.write("main", msg.append(sw.toString()).toString());
					}
				}
			}
		}

		this.setTitle(R.string.color_list_dialog_title);
		this.setView(colorList);
		this.setButton(
				AlertDialog.BUTTON_POSITIVE,
				context.getString(R.string.ok_string),
				this);
		this.setButton(
				AlertDialog.BUTTON_NEUTRAL,
				context.getString(R.string.other_color),
				this);
		this.setButton(
				AlertDialog.BUTTON_NEGATIVE,
				context.getString(R.string.cancel_string),
				(DialogInterface.OnClickListener)null);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/*
	 * Implements ColorPickerDialog.OnColorChangedListener
	 */
	@Override
	public void onColorSelected(int color, boolean update) {
		// With update set, an unseen color becomes a new custom entry titled by
		// createCustomColorTitle and is saved. A color already listed shows an error but is still
		// chosen as that existing item. Without update, a temporary untitled item is reported and
		// nothing is stored. In every case selectedColor and the listener are updated.
		ColorItem item = null;
		if(update) {
			item = colorList.findItemByColor(color);
			if(item == null) {
				item = new ColorItem(color, createCustomColorTitle(), colorNames);
				colorEntries.add(item);
				colorList.addItem(1, item);
				saveColors();
			} else {
				AlertDialog dialog = new AlertDialog.Builder(getContext())
					.setMessage(R.string.same_color_error)
					.setPositiveButton(android.R.string.ok, null)
					.create();
				dialog.show();
			}
		} else {
			item = new ColorItem(color, null);
		}

		this.selectedColor = item.color;
		
		if(listener != null) listener.onColorSelected(this, item);
	}
	
	/**
	 * Numbers custom colors from the current count; e.g. with two custom colors the title is the
	 * prefix followed by 3.
	 */
	public CharSequence createCustomColorTitle() {
		int numColors = colorEntries.size();
		return getContext().getString(R.string.custom_color_title_prefix) + (numColors+1);
	}

	/**
	 * Menu id 0 removes the item from the list and the saved colors, moving the selection to the
	 * default entry if it was selected. Id 1 opens the picker on the item's color without the
	 * opacity label and recolors the item in place. Other ids do nothing.
	 */
	public void onMenuItemSelected(final ColorItem item, int id, CharSequence title, ColorListAdapter adapter) {
		switch(id) {
		case 0:
			if(adapter.items.remove(item)){
				adapter.notifyDataSetChanged();
			}
			colorEntries.remove(item);
			saveColors();
			if(item == ((ColorListAdapter)colorList.getAdapter()).selectedItem)
				colorList.selectItem(0);
			break;
			
		case 1:
			showColorPicker(item.color, false, new ColorPickerDialog.OnColorChangedListener() {
				
				@Override
				public void onColorSelected(int color, boolean update) {
					// Picking the unchanged color, or one already in the list, leaves the item as
					// it was.
					if(item.color == color) return;
					ColorItem dupCheck = colorList.findItemByColor(color);
					if(dupCheck != null) {
						AlertDialog dialog = new AlertDialog.Builder(getContext())
							.setMessage(R.string.same_color_error2)
							.setPositiveButton(android.R.string.ok, null)
							.create();
						dialog.show();
						return;
					}
					// The item object is changed in place, so the list redraws it and saveColors
					// writes the new color when it is a custom entry.
					item.color = color;
					((ColorListAdapter)colorList.getAdapter()).notifyDataSetChanged();
					saveColors();
				}
				
			});
			break;
		}
	}
	
	/**
	 * Writes all custom colors, e.g. -65536 titled A and -16776961 titled B give
	 * -65536:A,-16776961:B. With none the value is null, which SharedPreferences treats as
	 * removing the key.
	 */
	public void saveColors() {
		StringBuffer buff = new StringBuffer();
		if(this.colorEntries != null && this.colorEntries.size() >= 0) {
			ColorItem item;
			for(int i = 0; i < this.colorEntries.size(); i++) {
				item = this.colorEntries.get(i);
				buff.append(String.valueOf(item.color) + ":" + item.title);
				if(i != this.colorEntries.size() - 1) buff.append(",");
			}
		}
		String prefValue = (buff.length() > 0 ? buff.toString() : null);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("a_notif", prefValue);
		editor.commit();
	}
	
	/**
	 * Selects the row holding color, or the default entry at position 0 when none does;
	 * selectedColor keeps the requested value either way.
	 */
	public void setSelectedColor(int color) {
		this.selectedColor = color;
		boolean found = (((ColorListAdapter)colorList.getAdapter()).indexOfColor(color) >= 0);
		if(found) {
			colorList.selectItem(((ColorListAdapter)colorList.getAdapter()).indexOfColor(color));
		} else {
			colorList.selectItem(0);
		}
	}
	
	public void showColorPicker(int initialColor, boolean showOpacity, ColorPickerDialog.OnColorChangedListener listener) {
		ColorPickerDialog cpDialog;
		
		// A start color of 0, the default entry's color, opens the picker on white instead.
		if(initialColor != 0)
			cpDialog = new ColorPickerDialog(getContext(), initialColor);
		else
			cpDialog = new ColorPickerDialog(getContext(), Color.WHITE);
		
		cpDialog.setTitle("Custom Color");
		cpDialog.setValueInputEnabled(true);
		cpDialog.picker.setAlphaSliderVisible(true);
		// Fills the value input with the picker's starting color.
		if(cpDialog.valueInputEnabled) {
			cpDialog.updateValueInputFilter();
			cpDialog.updateValueInput(cpDialog.picker.getColor());
		}

		cpDialog.listener = listener;

		// With the opacity label shown, its height is reserved in landscape: first the measured
		// height, else text size plus top and bottom padding plus 10, else 60. E.g. text size 40
		// with 8 and 8 padding gives 66.
		if(showOpacity) {
			cpDialog.bottomLabel.setVisibility(View.VISIBLE);
			cpDialog.bottomLabel.measure(0, 0);
			int labelHeight = cpDialog.bottomLabel.getMeasuredHeight();
			if(labelHeight <= 0)
				labelHeight = (int)(cpDialog.bottomLabel.getTextSize() + cpDialog.bottomLabel.getTotalPaddingBottom() + cpDialog.bottomLabel.getTotalPaddingTop()) + 10;
			if(labelHeight <= 0)
				labelHeight = 60;
			cpDialog.picker.setBottomSpaceForLandScape(labelHeight);
			cpDialog.picker.requestLayout();
		} else {
			cpDialog.bottomLabel.setVisibility(View.GONE);
			cpDialog.picker.setBottomSpaceForLandScape(0);
			cpDialog.picker.requestLayout();
		}
		
		cpDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// OK notifies only when a listener exists and a row is selected, but it always dismisses.
		// The neutral button opens the picker at selectedColor and dismisses this dialog; the
		// picker's result still arrives at onColorSelected here.
		switch(which) {
		case BUTTON_POSITIVE:
			if(listener != null) {
				ColorItem item = colorList.getSelectedColor();
				if(item != null) {
					selectedColor = item.color;
					listener.onColorSelected(this, item);
				}
			}
			dismiss();
			break;
			
		case BUTTON_NEUTRAL:
			showColorPicker(selectedColor, true, this);
			dismiss();
			break;
		}
	}

}
