// Replacement in this project for the unserved net.margaritov colour picker preference: stores an int colour, picked in ColorPickerDialog.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import color.picker.view.dialog.ColorPickerDialog;

/**
 * Opens a colour dialog from another package, unlike the net.margaritov preference, which uses the
 * ColorPickerDialog in its own package.
 */
public class ColorPickerPreference extends Preference implements ColorPickerDialog.OnColorChangedListener {
    public int value = Color.BLACK;

    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getColor(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        value = restore ? getPersistedInt(value) : (Integer) defaultValue;
        persistInt(value);
    }

    /** Shows the colour as a swatch in the widget area. */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
        if (frame == null)
            return;
        frame.removeAllViews();
        View swatch = new View(getContext());
        swatch.setBackgroundColor(value);
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        frame.addView(swatch, size, size);
        frame.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onClick() {
        ColorPickerDialog dialog = new ColorPickerDialog(getContext(), value);
        dialog.setTitle(getTitle());
        dialog.listener = this;
        dialog.show();
    }

    public void onColorSelected(int color, boolean update) {
        u(color);
    }

    /** Sets the colour: asks the change listener, stores it and shows it. */
    public void u(int color) {
        if (!callChangeListener(color))
            return;
        value = color;
        persistInt(color);
        notifyChanged();
    }
}
