/*
 * Builds a three-field time entry from NumberPicker fields inflated from R.layout.timer_picker,
 * showing hours, minutes and seconds, or days, hours and minutes once day mode is on. value1 to
 * value3 mirror the three fields. Each setValueN writes its field, moves the matching picker, then
 * reports all three numbers to timeChangedListener, which is why the constructor installs a no-op
 * listener before any value is set. Each field also sends edit-text focus changes here, where
 * focusedPicker and digitCount are reset for keypad entry before the event goes on to an optional
 * FocusChangeListener. Only the three values survive a save and restore of instance state.
 */
package org.mivinia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.dialog.LayoutDirection;
import app.dialog.ThemeAttrs;
import app.dialog.TimeUnit;
import app.dialog.TimerPickerHourListener;
import app.dialog.TimerPickerMinuteListener;
import app.dialog.TimerPickerSecondListener;

import org.mivinia.multitimerfree.R;

public class TimerPicker extends FrameLayout implements org.mivinia.util.NumberPicker.EditTextFocusChangeListener {

    /**
     * In normal mode these hold hours, minutes and seconds; in day mode they hold days, hours and
     * minutes. Index n always belongs to picker field n.
     */
    public int value1 = 0;
    public int value2 = 0;
    public int value3 = 0;
    public org.mivinia.util.NumberPicker hourPicker = null;
    public org.mivinia.util.NumberPicker minutePicker = null;
    public org.mivinia.util.NumberPicker secondPicker = null;
    public TextView label1 = null;
    public TextView label2 = null;
    public TextView label3 = null;
    public TextView separator1 = null;
    public TextView separator2 = null;
    public org.mivinia.util.NumberPicker extraPicker = null;
    public int digitCount = 0;
    public boolean dayMode = false;
    public LayoutDirection focusChangeDirection = LayoutDirection.RIGHT_TO_LEFT;
    public TimeUnit initialFocusPosition = TimeUnit.SEC;
    public FocusChangeListener focusChangeListener = null;
    /** The field the keypad types into; digitCount is the number of digits typed into it. */
    public org.mivinia.util.NumberPicker focusedPicker = null;

    /**
     * Must be non-null whenever a value is set, since each setValueN and notifyTimeChanged call it
     * without a check.
     */
    public TimeChangedListener timeChangedListener;

    /**
     * A shared no-op target, so the constructor's first setValue calls and users who never listen
     * still have something to call.
     */
    public static final TimeChangedListener EMPTY_TIME_LISTENER = new TimeChangedListener() {
        @Override
        public void onTimeChanged(TimerPicker picker, int value1, int value2, int value3) {
        }
    };

    public interface TimeChangedListener {
        void onTimeChanged(TimerPicker picker, int value1, int value2, int value3);
    }

    public interface FocusChangeListener {
        public void onFocusChanged(org.mivinia.util.NumberPicker picker, EditText editText, boolean hasFocus);
    }

    public TimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        // Inflated with attachToRoot true, so the fields become children of this layout and the
        // findViewById calls below can reach them.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.timer_picker, this, true);

        // Index 0 of ThemeAttrs.fifthAttrIds turns on day mode and index 1 the three-digit hour
        // format; both default to false.
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.fifthAttrIds);

        this.hourPicker = (org.mivinia.util.NumberPicker) findViewById(R.id.field1);
        // The first field accepts 0 to 99 in both modes; setDayMode changes only the second
        // field's range.
        this.hourPicker.setRange(0, 99);
        this.hourPicker.setSpeed(100);
        this.hourPicker.setOnChangeListener(new TimerPickerHourListener(this));
        this.hourPicker.setEditTextFocusChangeListener(this);
        // Runs only after hourPicker is assigned, because setThreeDigitMode dereferences it.
        setThreeDigitMode(a.getBoolean(1, false));

        this.minutePicker = (org.mivinia.util.NumberPicker) findViewById(R.id.field2);
        this.minutePicker.setRange(0, 59);
        this.minutePicker.setSpeed(100);
        this.minutePicker.setOnChangeListener(new TimerPickerMinuteListener(this));
        // Minutes and seconds are always zero padded, so 7 shows as "07".
        this.minutePicker.setFormatter(TWO_DIGIT_FORMATTER);
        this.minutePicker.setEditTextFocusChangeListener(this);

        this.secondPicker = (org.mivinia.util.NumberPicker) findViewById(R.id.field3);
        this.secondPicker.setRange(0, 59);
        this.secondPicker.setSpeed(100);
        this.secondPicker.setOnChangeListener(new TimerPickerSecondListener(this));
        this.secondPicker.setFormatter(TWO_DIGIT_FORMATTER);
        this.secondPicker.setEditTextFocusChangeListener(this);

        this.label1 = (TextView) findViewById(R.id.text1);
        this.label2 = (TextView) findViewById(R.id.text2);
        this.label3 = (TextView) findViewById(R.id.text3);
        this.separator1 = (TextView) findViewById(R.id.sep1);
        this.separator2 = (TextView) findViewById(R.id.sep2);

        // Has to come before the setValue calls, which invoke the listener unconditionally.
        this.setOnTimeChangedListener(EMPTY_TIME_LISTENER);
        this.setValue1(0);
        this.setValue2(0);
        this.setValue3(0);
        // dayMode is still false here, so a false attribute makes setDayMode return at once and
        // the labels keep the layout's text; only true swaps labels and ranges.
        this.setDayMode(a.getBoolean(0, false));
        a.recycle();

        // The superclass only marks this layout disabled; calling setEnabled again passes the
        // disabled state down to the three pickers.
        if (!this.isEnabled()) {
            this.setEnabled(false);
        }

    }

    /**
     * Pads to at least two digits without cutting longer numbers: 5 becomes "05" and 123 stays
     * "123".
     */
    public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER =
            new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return String.format("%02d", value);
                }
            };

    /**
     * Only the hour field's display changes; its 0 to 99 range stays as set in the constructor.
     */
    public void setThreeDigitMode(boolean isThreeDigitMode) {

        if (isThreeDigitMode) {
            this.hourPicker.setFormatter(NumberPicker.THREE_DIGIT_FORMATTER);
        } else {
            this.hourPicker.setFormatter(TWO_DIGIT_FORMATTER);
        }

    }

    /**
     * Writes "00" into each picker's text and then calls updateCurrent with that picker's previous
     * field. value1 to value3 are not assigned here.
     */
    public void resetValues() {
        this.hourPicker.getEditText().setText("00");
        this.hourPicker.updateCurrent(this.hourPicker.previous);
        this.minutePicker.getEditText().setText("00");
        this.minutePicker.updateCurrent(this.minutePicker.previous);
        this.secondPicker.getEditText().setText("00");
        this.secondPicker.updateCurrent(this.secondPicker.previous);
        // With the count back at zero, the next keypad digit starts a new entry.
        this.digitCount = 0;
    }

    /**
     * A field that gains focus takes the keypad's next digits as a fresh entry.
     */
    public void onEditTextFocusChange(NumberPicker picker, EditText editText, boolean hasFocus) {
        if (hasFocus) {
            this.focusedPicker = picker;
            this.digitCount = 0;
        }
        // Forwarded both when focus is gained and when it is lost, after the internal bookkeeping.
        if (this.focusChangeListener != null) this.focusChangeListener.onFocusChanged(picker, editText, hasFocus);
    }

    public void setOnFocusChangeListener(FocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    public NumberPicker getHourPicker() {
        return this.hourPicker;
    }

    public NumberPicker getMinutePicker() {
        return this.minutePicker;
    }

    public NumberPicker getSecondPicker() {
        return this.secondPicker;
    }

    /**
     * HOUR selects the first field and MIN the second; SEC, or any other value, selects the
     * seconds picker.
     */
    public NumberPicker getInitialFocusPicker() {
        return this.initialFocusPosition == TimeUnit.HOUR ? this.hourPicker : (this.initialFocusPosition == TimeUnit.MIN ? this.minutePicker : this.secondPicker);
    }

    /**
     * Always sends all three fields in order, no matter which one changed.
     */
    public final void notifyTimeChanged() {
        this.timeChangedListener.onTimeChanged(this, this.getValue1().intValue(), this.getValue2().intValue(), this.getValue3().intValue());
    }

    /**
     * Parcels the superclass state followed by value1, value2 and value3; the Parcel constructor
     * must read them in the order writeToParcel writes them.
     */
    public static class TimerPickerState extends View.BaseSavedState {
        public final int value1;
        public final int value2;
        public final int value3;
        /**
         * Required by the Parcelable contract so the framework can rebuild this state from a
         * Parcel.
         */
        public static final Parcelable.Creator<TimerPicker.TimerPickerState> CREATOR = new Parcelable.Creator<TimerPicker.TimerPickerState>() {
            public TimerPicker.TimerPickerState createFromParcel(Parcel in) {
                return new TimerPicker.TimerPickerState(in);
            }

            public TimerPicker.TimerPickerState[] newArray(int size) {
                return new TimerPicker.TimerPickerState[size];
            }
        };

        private TimerPickerState(Parcelable superState, int value1, int value2, int value3) {
            super(superState);
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
        }

        private TimerPickerState(Parcel in) {
            super(in);
            this.value1 = in.readInt();
            this.value2 = in.readInt();
            this.value3 = in.readInt();
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.value1);
            dest.writeInt(this.value2);
            dest.writeInt(this.value3);
        }
    }

    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // dayMode, ranges and focus settings are not stored; only the three numbers are.
        return new TimerPicker.TimerPickerState(superState, this.value1, this.value2, this.value3);
    }

    public void onRestoreInstanceState(Parcelable state) {
        // A state of any other type is ignored, including its superclass part.
        if (state != null && state instanceof TimerPicker.TimerPickerState) {
            TimerPicker.TimerPickerState ss = (TimerPicker.TimerPickerState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Each setter notifies the listener, so a restore fires three callbacks. The first two
            // mix restored numbers with the values the widget already held.
            this.setValue1(ss.value1);
            this.setValue2(ss.value2);
            this.setValue3(ss.value3);
        }
    }

    public LayoutDirection getFocusChangeDirection() {
        return this.focusChangeDirection;
    }

    public TimeUnit getInitialFocusPosition() {
        return this.initialFocusPosition;
    }

    public void setInitialFocusPosition(TimeUnit position) {
        this.initialFocusPosition = position;
    }

    /**
     * Ignored outside day mode, where no field holds days.
     */
    public void setDay(Integer day) {
        if (this.dayMode) this.setValue1(day);
    }

    public void setFocusChangeDirection(LayoutDirection focusChangeDirection) {
        this.focusChangeDirection = focusChangeDirection;
    }

    /**
     * Hours live in the second field in day mode and in the first field otherwise.
     */
    public void setHour(Integer hour) {
        if (this.dayMode) this.setValue2(hour);
        else this.setValue1(hour);
    }

    /**
     * Minutes live in the third field in day mode and in the second field otherwise.
     */
    public void setMinute(Integer minute) {
        if (this.dayMode) this.setValue3(minute);
        else this.setValue2(minute);
    }

    /**
     * Ignored in day mode, which has no seconds field.
     */
    public void setSecond(Integer second) {
        if (!this.dayMode) this.setValue3(second);
    }

    /**
     * 1 picks the first field, 2 the second, and any other number the third. start, end and
     * current are written directly and the display is refreshed; current resets to low, while
     * value1 to value3 are left unchanged.
     */
    public void setPickerRange(int fieldNum, int low, int high) {
        NumberPicker picker;
        if (fieldNum == 1) picker = this.hourPicker;
        else if (fieldNum == 2) picker = this.minutePicker;
        else picker = this.secondPicker;

        picker.start = low;
        picker.end = high;
        picker.current = low;
        picker.updateView();
    }

    /**
     * Returns early when the mode is unchanged, so existing values survive. A switch zeroes all
     * three values, each with a listener callback. It sets the second field to 0 to 23 for hours
     * in day mode or 0 to 59 for minutes otherwise; the first field stays 0 to 99 and the third 0
     * to 59.
     */
    public void setDayMode(boolean dayMode) {
        if (this.dayMode == dayMode) return;

        if (dayMode) {
            this.label1.setText(R.string.timer_picker_day);
            this.label2.setText(R.string.timer_picker_hour);
            this.label3.setText(R.string.timer_picker_minute);
            this.separator1.setText(" ");
            this.setValue1(0);
            this.setValue2(0);
            this.setValue3(0);
            this.setPickerRange(2, 0, 23);
        } else {
            this.label1.setText(R.string.timer_picker_hour);
            this.label2.setText(R.string.timer_picker_minute);
            this.label3.setText(R.string.timer_picker_second);
            this.separator1.setText(":");
            this.setValue1(0);
            this.setValue2(0);
            this.setValue3(0);
            this.setPickerRange(2, 0, 59);
        }

        this.dayMode = dayMode;
        // Focus moves to the picker chosen by initialFocusPosition once the new mode is in place.
        this.getInitialFocusPicker().requestFocus();
    }

    public void setOnTimeChangedListener(TimeChangedListener onTimeChangedListener) {
        this.timeChangedListener = onTimeChangedListener;
    }

    public Integer getValue1() {
        return this.value1;
    }

    public Integer getValue2() {
        return this.value2;
    }

    public Integer getValue3() {
        return this.value3;
    }

    /**
     * The Integer is unboxed on assignment, so passing null throws NullPointerException before the
     * picker or listener is touched.
     */
    public void setValue1(Integer value) {
        this.value1 = value;
        this.hourPicker.setCurrent(this.value1);
        notifyTimeChanged();
    }

    public void setValue2(Integer value) {
        this.value2 = value;
        this.minutePicker.setCurrent(this.value2);
        this.timeChangedListener.onTimeChanged(this, this.getValue1().intValue(), this.getValue2().intValue(), this.getValue3().intValue());
    }

    public void setValue3(Integer value) {
        this.value3 = value;
        this.secondPicker.setCurrent(this.value3);
        this.timeChangedListener.onTimeChanged(this, this.getValue1().intValue(), this.getValue2().intValue(), this.getValue3().intValue());
    }

    public void setTextSize(float size) {
        this.hourPicker.setTextSize(size);
        this.minutePicker.setTextSize(size);
        this.secondPicker.setTextSize(size);
        ViewGroup.LayoutParams lp = this.hourPicker.getLayoutParams();
        // Each picker is widened in proportion to the text size in dp.
        double ratio = 2.8D;
        // For example, size 20 at density 2.0 gives 40 px,
        // times 2.8 gives 112 px.
        int width = (int) ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, this.getResources().getDisplayMetrics()) * ratio);
        lp.width = width;
        this.hourPicker.setLayoutParams(lp);
        lp = this.minutePicker.getLayoutParams();
        lp.width = width;
        this.minutePicker.setLayoutParams(lp);
        lp = this.secondPicker.getLayoutParams();
        lp.width = width;
        this.secondPicker.setLayoutParams(lp);
        // Separators use the same size as the digits.
        this.separator1.setTextSize(size);
        this.separator2.setTextSize(size);
        // Labels are smaller than the digits: a size of 24 gives labels of 10, which
        // TextView.setTextSize treats as sp.
        size /= 2.4F;
        this.label1.setTextSize(size);
        this.label2.setTextSize(size);
        this.label3.setTextSize(size);
    }

    /**
     * FrameLayout does not pass its enabled state to children, so each picker is set explicitly.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.minutePicker.setEnabled(enabled);
        this.hourPicker.setEnabled(enabled);
        this.secondPicker.setEnabled(enabled);
    }

    /**
     * Reports the first field's baseline so that a baseline-aligned parent lines the widget up by
     * its digits.
     */
    public int getBaseline() {
        return this.hourPicker.getBaseline();
    }
}
