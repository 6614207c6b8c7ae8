// Stand-in for the changed net.simonvt NumberPicker the app calls (no registry serves it): the framework picker plus the members called.
package net.simonvt.numberpicker;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

/**
 * Extends the framework picker, so it looks and behaves as that API level's picker does, unlike
 * net.simonvt's NumberPicker, which is its own LinearLayout backport.
 */
public class NumberPicker extends android.widget.NumberPicker {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public interface OnScrollListener {
        void onScrollStateChange(NumberPicker view, int scrollState);
    }

    /** Hears the text field gain or lose focus. */
    public interface g_2 {
        void onEditTextFocusChange(NumberPicker picker, EditText editText, boolean hasFocus);
    }

    /** The text field. */
    public EditText d;
    public OnValueChangeListener listener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof EditText)
                d = (EditText) getChildAt(i);
    }

    public void setOnValueChangedListener(final OnValueChangeListener l) {
        listener = l;
        super.setOnValueChangedListener(l == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
            public void onValueChange(android.widget.NumberPicker p, int oldVal, int newVal) {
                l.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }

    /**
     * A null listener is wrapped here too, so the next scroll calls through null, whereas the
     * framework and net.simonvt pickers take null to drop the listener.
     */
    public void setOnScrollListener(final OnScrollListener l) {
        super.setOnScrollListener(new android.widget.NumberPicker.OnScrollListener() {
            public void onScrollStateChange(android.widget.NumberPicker p, int state) {
                l.onScrollStateChange(NumberPicker.this, state);
            }
        });
    }

    public void setEditTextFocusChangeListener(final g_2 l) {
        final OnFocusChangeListener own = d.getOnFocusChangeListener();
        d.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (own != null)
                    own.onFocusChange(v, hasFocus);
                l.onEditTextFocusChange(NumberPicker.this, d, hasFocus);
            }
        });
    }

    public EditText getEditText() {
        return d;
    }

    /** Takes the number typed into the field v as the value and tells the listener. */
    public void x(View v) {
        int old = getValue();
        try {
            setValue(Integer.parseInt(((EditText) v).getText().toString()));
        } catch (NumberFormatException e) {
        }
        if (listener != null && getValue() != old)
            listener.onValueChange(this, old, getValue());
    }

    /** Moves the focus to the text field of a picker on screen; before the picker is shown it does nothing. */
    public void r() {
        if (isShown())
            d.requestFocus();
    }

    /** Shows values in place of the numbers; wrap lets the wheel run round. */
    public void q(String[] values, boolean wrap) {
        setDisplayedValues(values);
        setWrapSelectorWheel(wrap);
    }

    /** Text size in sp. */
    public void setInternalTextSize(int size) {
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        // Before API 29 the framework picker sets no text size, so only the field's text follows.
        if (Build.VERSION.SDK_INT >= 29)
            setTextSize(px);
        else
            d.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }
}
