/*
 * A list row with a radio button, a title and a menu icon, inflated into itself, that holds the
 * ItemMenu it shows. DraggableListAdapter binds it through setItem and setChecked. The background
 * comes from a selector drawable, and the menu icon is tinted to the title's color.
 */
package app.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.mivinia.multitimerfree.R;

public class DraggableItemView extends LinearLayout {

	public RadioButton checkButton = null;
	public TextView titleView = null;
	public ImageView menuView = null;
	public DraggableListAdapter.ItemMenu item = null;

	public DraggableItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.draggable_list_item, this, true);
		this.checkButton = contentView.findViewById(R.id.menu_list_item_radio_button);
		this.titleView = contentView.findViewById(R.id.menu_list_item_title);
		this.menuView = contentView.findViewById(R.id.menu_list_item_menu);
		// The icon takes the title's default text color through SRC_IN. The color is read once
		// here, so later changes to the title's color do not reach the icon.
		this.menuView.getDrawable().setColorFilter(
				this.titleView.getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_IN);

		this.setBackgroundResource(R.drawable.draggable_item_selector);
	}


	public RadioButton getCheckButton() {
		return checkButton;
	}


	public DraggableListAdapter.ItemMenu getItem() {
		return item;
	}


	public TextView getTitleView() {
		return titleView;
	}


	public void setChecked(boolean checked) {
		checkButton.setChecked(checked);
	}


	public void setItem(DraggableListAdapter.ItemMenu item) {

		this.item = item;
		// Only the label is shown; the adapter reads the item's menu titles itself.
		this.titleView.setText(item.label);
	}
}
