/*
 * Number field with step buttons. A tap, a held button and text typed into the field all end in
 * change, which wraps the value within start..end, tells the listener when the value differs and
 * rewrites the field through the formatter. A long press sets incrementing or decrementing and
 * posts repeater, which steps the value and reposts itself every speed ms until both flags are
 * false. Call setRange before anything else: start and end both begin at 0, so until then change
 * turns every value into 0.
 */
package org.mivinia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.mivinia.multitimerfree.R;

/**
 * A number field between a + and a - button. A tap steps the value by one, past either end it
 * wraps round; holding a button repeats the step every speed ms until the button is released.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public interface Formatter {
        String format(int value);
    }

    public interface EditTextFocusChangeListener {
        void onEditTextFocusChange(NumberPicker picker, EditText editText, boolean hasFocus);
    }

    /**
     * Pads to three digits, so 7 shows as "007".
     */
    public static final Formatter THREE_DIGIT_FORMATTER = new Formatter() {
        @Override
        public String format(int value) {
            return String.format("%03d", value);
        }
    };

    public int start = 0;
    public int end = 0;
    public int current = 0;
    /**
     * The value before the last change, passed to the listener as oldVal.
     */
    public int previous = 0;
    /**
     * While either flag is set, repeater keeps stepping; if both are set, it steps upward.
     */
    public boolean incrementing = false;
    public boolean decrementing = false;
    /**
     * Delay in ms between repeated steps while a button is held.
     */
    public long speed = 300;
    public EditText text;
    public Formatter formatter = null;
    public OnValueChangeListener listener = null;
    public EditTextFocusChangeListener focusListener = null;

    /**
     * Reposts itself only while a flag is set, so clearing both flags ends the loop at its next
     * run.
     */
    public final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (incrementing || decrementing) {
                change(incrementing ? current + 1 : current - 1);
                postDelayed(this, speed);
            }
        }
    };

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Attaching the inflated layout makes the field and the buttons children of this view,
        // which the findViewById calls and setEnabled rely on.
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        text = (EditText) findViewById(R.id.timepicker_input);
        text.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Text typed into the field counts once the field loses focus.
                if (!hasFocus)
                    updateCurrent(current);
                if (focusListener != null)
                    focusListener.onEditTextFocusChange(NumberPicker.this, text, hasFocus);
            }
        });
        for (int id : new int[] {R.id.increment, R.id.decrement}) {
            NumberPickerButton button = (NumberPickerButton) findViewById(id);
            // Each button gets a reference to this picker.
            button.setNumberPicker(this);
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
        }
        // Shows the initial value in the field.
        updateView();
    }

    @Override
    public void onClick(View v) {
        // Any view other than the increment button steps downward.
        change(v.getId() == R.id.increment ? current + 1 : current - 1);
    }

    @Override
    public boolean onLongClick(View v) {
        // Any view other than the increment button starts a downward repeat.
        if (v.getId() == R.id.increment)
            incrementing = true;
        else
            decrementing = true;
        // The first repeated step runs on a later pass of the looper, not inside this handler.
        post(repeater);
        // Returning true consumes the long press, so the button does not also send a click.
        return true;
    }

    /**
     * Takes the number in the text field as the value; when the text is no number in range, value
     * is taken instead. The listener hears of a change, and the field is redrawn.
     */
    public void updateCurrent(int value) {
        try {
            int typed = Integer.parseInt(text.getText().toString());
            if (typed >= start && typed <= end)
                value = typed;
        } catch (NumberFormatException e) {
        }
        // change runs even when the value is the same, so the field is always rewritten in its
        // formatted form.
        change(value);
    }

    public void change(int value) {
        // Wraps to the other end: with range 0..59, 60 becomes 0 and -1 becomes 59; any value past
        // the end, such as 75, also becomes start.
        if (value > end)
            value = start;
        else if (value < start)
            value = end;
        // The listener only hears real changes, and previous only moves with them.
        if (value != current) {
            previous = current;
            current = value;
            if (listener != null)
                listener.onValueChange(this, previous, current);
        }
        updateView();
    }

    public void updateView() {
        text.setText(formatter != null ? formatter.format(current) : String.valueOf(current));
    }

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        // Resets to start without telling the listener, and previous keeps its old value.
        this.current = start;
        updateView();
    }

    public void setCurrent(int current) {
        // No range check and no listener call here, unlike change.
        this.current = current;
        updateView();
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        updateView();
    }

    public void setOnChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setEditTextFocusChangeListener(EditTextFocusChangeListener listener) {
        this.focusListener = listener;
    }

    public EditText getEditText() {
        return text;
    }

    public int getMaxValue() {
        return end;
    }

    public void setTextSize(float size) {
        text.setTextSize(size);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the state on to the field and the buttons, since disabling the layout alone would
        // leave them working.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setEnabled(enabled);
    }
}
