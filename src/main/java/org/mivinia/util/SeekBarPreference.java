/*
 * Keeps an integer setting that the user chooses by dragging a SeekBar placed in the preference's
 * widget slot. The number lives in value and is written with persistInt. It reaches the bar only
 * once onBindView has found it, so setValue and setMax work before or after binding. A drag is
 * committed only when the finger lifts: onStopTrackingTouch asks the change listener, and
 * lastValue holds the last accepted number so a refusal can move the bar back to it.
 */
package org.mivinia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import app.dialog.ThemeAttrs;

import org.mivinia.multitimerfree.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public int max = 100;
    public int defaultValue = 50;
    public int value;
    public int lastValue;
    public SeekBar seekBar = null;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The first entry of ThemeAttrs.sixthAttrIds gives the bar's maximum; with no attribute
        // set it stays 100.
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.sixthAttrIds);

        setWidgetLayoutResource(R.layout.preference_seekbar);
        setMax(a.getInt(0, 100));
        a.recycle();
    }

    public void setValue(int value) {
        this.value = value;
        if (this.seekBar != null) this.seekBar.setProgress(this.value);
        persistInt(this.value);
        lastValue = this.value;
    }

    public void setMax(int max) {
        this.max = max;
        if (this.seekBar != null) this.seekBar.setMax(this.max);
    }

    @Override
    public void onBindView(View view) {
        // The bar is looked up on each bind because the preference's row view may be rebuilt;
        // setValue and setMax later update the stored reference.
        this.seekBar = (SeekBar) view.findViewById(R.id.pref_seekbar);
        if (this.seekBar != null) {
            this.seekBar.setMax(max);
            this.seekBar.setProgress(value);
            this.seekBar.setOnSeekBarChangeListener(this);
        }

        super.onBindView(view);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        // A defaultValue given in XML wins; without one the field's 50 is used.
        return a.getInteger(index, defaultValue);
    }

    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // With nothing persisted yet, the current field is the fallback, which is 0 for a
            // fresh instance.
            this.value = getPersistedInt(this.value);
        } else {
            this.value = (Integer) defaultValue;
            persistInt(this.value);
        }
        lastValue = this.value;
    }

    /**
     * Progress during a drag is neither stored nor reported; only onStopTrackingTouch commits it.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        // A rejected change keeps the previously accepted value, and the thumb goes back to it.
        if (!callChangeListener(progress)) progress = lastValue;
        this.value = progress;
        seekBar.setProgress(this.value);
        persistInt(this.value);
        lastValue = this.value;
    }
}
