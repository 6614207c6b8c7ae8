/*
 * Dialog preference whose single-choice list shows an image beside each label and stores the
 * chosen entry's int. The constructor reads the three arrays once into items, and
 * onPrepareDialogBuilder checks the row matching value. A tap saves the new value at once, unless
 * the change listener rejects it, and closes the dialog. The initial value comes from the stored
 * int or from the XML default read by onGetDefaultValue.
 */
package org.mivinia.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.mivinia.multitimerfree.R;

/**
 * A list preference whose rows show an image beside the label, storing the chosen item's int
 * value. Labels come from android:entries, values from android:entryValues and images from the
 * typed array named by the images attribute, all in the same order.
 */
public class ImageListPreference extends DialogPreference {

    /**
     * One list row: its label, an optional image and the int that is stored when the row is
     * chosen.
     */
    public static class Item {
        public CharSequence label;
        public Drawable image;
        public int value;

        /**
         * ArrayAdapter shows each row's text through toString, so this supplies the label.
         */
        @Override
        public String toString() {
            return String.valueOf(label);
        }
    }

    /**
     * Filled only by the constructor, in the order of the entry arrays.
     */
    public List<Item> items = new ArrayList<>();
    /**
     * The value last restored or chosen, which is also the one persisted.
     */
    public int value;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);
        CharSequence[] labels = a.getTextArray(R.styleable.ImageListPreference_android_entries);
        CharSequence[] values = a.getTextArray(R.styleable.ImageListPreference_android_entryValues);
        // 0 means the images attribute is absent, and the rows then have no image.
        int imagesId = a.getResourceId(R.styleable.ImageListPreference_images, 0);
        a.recycle();
        TypedArray images = imagesId == 0 ? null : context.getResources().obtainTypedArray(imagesId);
        // The loop runs over values, so labels must have at least as many entries; every value
        // must be a decimal int, or parseInt throws NumberFormatException.
        for (int i = 0; i < values.length; i++) {
            Item item = new Item();
            item.label = labels[i];
            item.value = Integer.parseInt(values[i].toString());
            if (images != null)
                item.image = images.getDrawable(i);
            items.add(item);
        }
        if (images != null)
            images.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Stays -1, which checks no row, when no item holds the current value; if several items
        // match, the last one wins.
        int checked = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value == value)
                checked = i;
        }
        // 40 dp converted to pixels: at density 2 the image is 80 px square and the gap beside the
        // text is 80 / 4 = 20 px.
        final int size = (int)(40 * getContext().getResources().getDisplayMetrics().density);
        ArrayAdapter<Item> adapter = new ArrayAdapter<Item>(getContext(), android.R.layout.select_dialog_singlechoice, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView)super.getView(position, convertView, parent);
                Drawable image = getItem(position).image;
                // setCompoundDrawables draws an image only within its own bounds, so the size has
                // to be set first.
                if (image != null)
                    image.setBounds(0, 0, size, size);
                // A null image also clears any image left on a recycled row view.
                view.setCompoundDrawables(image, null, null, null);
                view.setCompoundDrawablePadding(size / 4);
                return view;
            }
        };
        // A tap chooses at once, as in a list preference.
        builder.setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int newValue = items.get(which).value;
                // A false result from the change listener keeps the old value and stores nothing,
                // yet the dialog still closes.
                if (callChangeListener(newValue)) {
                    value = newValue;
                    persistInt(value);
                }
                dialog.dismiss();
            }
        });
        // No OK button: the dialog closes on the row tap alone.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is read as an int, and 0 is used when it is missing.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the stored int wins and the current field is only the fallback;
        // otherwise the default is taken and written at once so that later reads find it.
        value = restorePersistedValue ? getPersistedInt(value) : (Integer)defaultValue;
        if (!restorePersistedValue)
            persistInt(value);
    }
}
