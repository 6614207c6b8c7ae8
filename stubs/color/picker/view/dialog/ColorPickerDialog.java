// Replacement in this project for the unserved color.picker.view.dialog library: ARGB sliders, a preview and a hex field; reports the colour.
package color.picker.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builds an AlertDialog around a Picker with a preview and four 0–255 sliders, an optional hex
 * field and an opacity label. Any slider change, setColor call or alpha-visibility change
 * recomputes the colour in onProgressChanged (alpha counts as 255 while its slider is hidden) and
 * passes it to onColorChanged, which refreshes the hex text when enabled and the label. Save and
 * Use first apply any valid typed hex through the editor action, then report the colour with
 * update true only for Save; Cancel reports nothing.
 */
public class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public interface OnColorChangedListener {
        /** update: true for "Save" (keep the colour), false for "Use" (this once). */
        void onColorSelected(int color, boolean update);
    }

    public OnColorChangedListener listener;
    public boolean valueInputEnabled;
    public final EditText valueInput;
    public final TextView bottomLabel;
    public final Picker picker;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        valueInput = new EditText(context);
        valueInput.setSingleLine();
        valueInput.setVisibility(View.GONE);
        valueInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String hex = v.getText().toString();
                if (hex.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))
                    picker.setColor((int) Long.parseLong(hex, 16) | (hex.length() == 6 ? 0xff000000 : 0));
                return false;
            }
        });
        bottomLabel = new TextView(context);
        picker = new Picker(context);
        layout.addView(picker);
        layout.addView(valueInput);
        layout.addView(bottomLabel);
        setView(layout);
        setButton(BUTTON_POSITIVE, "Save", this);
        setButton(BUTTON_NEUTRAL, "Use", this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
        picker.setColor(initialColor);
    }

    public void setValueInputEnabled(boolean enabled) {
        valueInputEnabled = enabled;
        valueInput.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** Hex digits only: 8 with the alpha slider, else 6. */
    public void updateValueInputFilter() {
        valueInput.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(picker.alpha.getVisibility() == View.VISIBLE ? 8 : 6),
            new InputFilter() {
                public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) {
                    return s.subSequence(start, end).toString().replaceAll("[^0-9a-fA-F]", "");
                }
            }});
    }

    public void updateValueInput(int color) {
        valueInput.setText(picker.alpha.getVisibility() == View.VISIBLE
            ? String.format("%08X", color) : String.format("%06X", color & 0xffffff));
    }

    void onColorChanged(int color) {
        if (valueInputEnabled)
            updateValueInput(color);
        bottomLabel.setText("Opacity: " + Color.alpha(color) * 100 / 255 + "%");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (valueInputEnabled)
            valueInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        if (listener != null)
            listener.onColorSelected(picker.getColor(), which == BUTTON_POSITIVE);
    }

    /** A preview over one slider per channel (alpha, red, green, blue). */
    public class Picker extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
        public final View preview;
        public final SeekBar alpha, red, green, blue;

        Picker(Context context) {
            super(context);
            setOrientation(VERTICAL);
            preview = new View(context);
            addView(preview, LayoutParams.MATCH_PARENT, (int) (48 * getResources().getDisplayMetrics().density));
            alpha = bar(Color.GRAY);
            red = bar(Color.RED);
            green = bar(Color.GREEN);
            blue = bar(Color.BLUE);
        }

        SeekBar bar(int tint) {
            SeekBar s = new SeekBar(getContext());
            s.setMax(255);
            s.setProgressTintList(ColorStateList.valueOf(tint));
            s.setOnSeekBarChangeListener(this);
            addView(s);
            return s;
        }

        public int getColor() {
            return Color.argb(alpha.getVisibility() == VISIBLE ? alpha.getProgress() : 255,
                red.getProgress(), green.getProgress(), blue.getProgress());
        }

        public void setColor(int color) {
            alpha.setProgress(Color.alpha(color));
            red.setProgress(Color.red(color));
            green.setProgress(Color.green(color));
            blue.setProgress(Color.blue(color));
            onProgressChanged(null, 0, false);
        }

        public void setAlphaSliderVisible(boolean visible) {
            alpha.setVisibility(visible ? VISIBLE : GONE);
            onProgressChanged(null, 0, false);
        }

        /** Reserves room below the sliders for the bottom label, in landscape only. */
        public void setBottomSpaceForLandScape(int space) {
            boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            setPadding(0, 0, 0, land ? space : 0);
        }

        public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
            int color = getColor();
            preview.setBackgroundColor(color);
            onColorChanged(color);
        }

        public void onStartTrackingTouch(SeekBar s) {}

        public void onStopTrackingTouch(SeekBar s) {}
    }
}
