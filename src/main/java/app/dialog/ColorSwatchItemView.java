/*
 * A list row that inflates a swatch, a title and a menu icon into itself. It implements Checkable
 * by delegating to the swatch, so a list's checked state shows on the swatch.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.mivinia.multitimerfree.R;
import org.mivinia.util.ColorListSwatch;

public class ColorSwatchItemView extends LinearLayout implements Checkable {

	public ColorListSwatch swatch = null;
	public TextView title = null;
	public ImageView menuButton = null;

	public ColorSwatchItemView(Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout is added under this view and the returned view is
		// this row, which is then searched for the three children.
		View contentView = inflater.inflate(R.layout.color_list_item, this, true);
		this.swatch = contentView.findViewById(R.id.color_swatch);
		this.title = contentView.findViewById(R.id.title);
		this.menuButton = contentView.findViewById(R.id.menu_view);
	}

	@Override
	public boolean isChecked() {
		return swatch.isChecked();
	}

	@Override
	public void setChecked(boolean isChecked) {
		// Calls through only when the state differs, which leaves a swatch that already matches
		// untouched.
		if (swatch.isChecked() != isChecked) {
			swatch.setChecked(isChecked);
		}
	}

	@Override
	public void toggle() {
		setChecked(!swatch.isChecked());
	}
}
