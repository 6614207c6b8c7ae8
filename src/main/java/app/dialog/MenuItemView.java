/*
 * A list row built from the menu_list_item layout, holding a radio button, a title and a menu
 * icon. Because it is Checkable, the list's choice handling drives the radio button. Each
 * setChecked is reported to checkedListener, which MenuAdapter uses to track its single selected
 * item.
 */
package app.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.mivinia.multitimerfree.R;

public class MenuItemView extends LinearLayout implements Checkable {
	public RadioButton checkButton = null;
	public TextView titleView = null;
	public ImageView menuIcon = null;
	public CheckedListener checkedListener = null;
	public MenuAdapter.MenuItemData item = null;

	public MenuItemView(Context context) {
		super(context);
		LayoutInflater layout_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layout_inflater.inflate(R.layout.menu_list_item, this, true);
		checkButton = view.findViewById(R.id.menu_list_item_radio_button);
		titleView = view.findViewById(R.id.menu_list_item_title);
		menuIcon = view.findViewById(R.id.menu_list_item_menu);
		// Tints the menu icon with the title's default text colour so the two match.
		menuIcon.getDrawable().setColorFilter(titleView.getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_IN);
	}


	public RadioButton getCheckButton() { return checkButton; }
	public TextView getTitleView() { return titleView; }

	@Override public boolean isChecked() {
		return checkButton.isChecked();
	}

	/**
	 * The listener is told on every call, even when the state does not change.
	 */
	@Override public void setChecked(boolean check) {
		checkButton.setChecked(check);
		if (checkedListener != null)
			checkedListener.onChecked(this, check);

	}

	public void setItem(MenuAdapter.MenuItemData item) {
		this.item = item;
		titleView.setText(item.title);
	}

	public void setOnCheckedListener(CheckedListener listener) {
		checkedListener = listener;
	}

	/**
	 * toggle flips the button without notifying checkedListener, so MenuAdapter's selectedItem is
	 * not updated by it.
	 */
	@Override public void toggle() {
		checkButton.toggle();
	}

	public interface CheckedListener {
		void onChecked(MenuItemView itemView, boolean checked);
	}
}
