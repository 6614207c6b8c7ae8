/*
 * Builds a three-field time entry from net.simonvt.numberpicker.NumberPicker wheels inflated from
 * R.layout.timer_picker2, showing hours, minutes and seconds, or days, hours and minutes in day
 * mode. value1 to value3 mirror the wheels. Each setValueN updates its field and wheel, then
 * reports all three numbers to timeChangedListener, so the constructor sets a no-op listener
 * before the first value is written. The widget registers itself on every wheel for both edit-text
 * focus and scroll events. Either path makes that wheel focusedPicker and restarts digitCount for
 * keypad entry. Instance state keeps only the three values.
 */
package org.mivinia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.dialog.HourPickerListener;
import app.dialog.LayoutDirection;
import app.dialog.MinutePickerListener;
import app.dialog.SecondPickerListener;
import app.dialog.ThemeAttrs;
import app.dialog.TimeUnit;

import org.mivinia.multitimerfree.R;

public class TimerPicker2 extends FrameLayout implements net.simonvt.numberpicker.NumberPicker.OnScrollListener,
        net.simonvt.numberpicker.NumberPicker.g_2 {
    /**
     * In normal mode these hold hours, minutes and seconds; in day mode they hold days, hours and
     * minutes. Index n always belongs to wheel field n.
     */
    public int value1 = 0;
    public int value2 = 0;
    public int value3 = 0;
    public net.simonvt.numberpicker.NumberPicker hourPicker = null;
    public net.simonvt.numberpicker.NumberPicker minutePicker = null;
    public net.simonvt.numberpicker.NumberPicker secondPicker = null;
    public TextView label1 = null;
    public TextView label2 = null;
    public TextView label3 = null;
    public TextView separator1 = null;
    public TextView separator2 = null;
    public net.simonvt.numberpicker.NumberPicker extraPicker = null;
    public int digitCount = 0;
    public boolean dayMode = false;
    public LayoutDirection focusChangeDirection = LayoutDirection.RIGHT_TO_LEFT;
    public TimeUnit initialFocusPosition = TimeUnit.SEC;
    public FocusChangeListener focusChangeListener = null;
    /** The field the keypad types into; digitCount is the number of digits typed into it. */
    public net.simonvt.numberpicker.NumberPicker focusedPicker = null;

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
        public void onTimeChanged(TimerPicker2 picker, int value1, int value2, int value3) {
        }
    };

    public interface TimeChangedListener {
        void onTimeChanged(TimerPicker2 picker, int value1, int value2, int value3);
    }

    public interface FocusChangeListener {
        public void onFocusChanged(net.simonvt.numberpicker.NumberPicker picker, EditText editText, boolean hasFocus);
    }

    public TimerPicker2(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the wheels become children of this layout and
        // findViewById can reach them.
        inflater.inflate(R.layout.timer_picker2, this, true);

        // Only index 0 of ThemeAttrs.fifthAttrIds, which selects day mode, is read here; it
        // defaults to false.
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrs.fifthAttrIds);

        this.hourPicker = (net.simonvt.numberpicker.NumberPicker) findViewById(R.id.field1);
        // The first wheel accepts 0 to 99 in both modes; setDayMode changes only the second
        // wheel's range.
        this.hourPicker.setMinValue(0);
        this.hourPicker.setMaxValue(99);
        // All three wheels use the library's two-digit formatter.
        this.hourPicker.setFormatter(net.simonvt.numberpicker.NumberPicker.getTwoDigitFormatter());
        this.hourPicker.setOnValueChangedListener(new HourPickerListener(this));
        // This object serves as both focus and scroll listener for every wheel, so keypad
        // targeting follows either kind of input.
        this.hourPicker.setEditTextFocusChangeListener(this);
        this.hourPicker.setOnScrollListener(this);

        this.minutePicker = (net.simonvt.numberpicker.NumberPicker) findViewById(R.id.field2);
        this.minutePicker.setMinValue(0);
        this.minutePicker.setMaxValue(59);
        this.minutePicker.setFormatter(net.simonvt.numberpicker.NumberPicker.getTwoDigitFormatter());
        this.minutePicker.setOnValueChangedListener(new MinutePickerListener(this));
        this.minutePicker.setEditTextFocusChangeListener(this);
        this.minutePicker.setOnScrollListener(this);

        this.secondPicker = (net.simonvt.numberpicker.NumberPicker) findViewById(R.id.field3);
        this.secondPicker.setFormatter(net.simonvt.numberpicker.NumberPicker.getTwoDigitFormatter());
        this.secondPicker.setMinValue(0);
        this.secondPicker.setMaxValue(59);
        this.secondPicker.setOnValueChangedListener(new SecondPickerListener(this));
        this.secondPicker.setEditTextFocusChangeListener(this);
        this.secondPicker.setOnScrollListener(this);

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
        // only true swaps labels and ranges.
        this.setDayMode(a.getBoolean(0, false));
        a.recycle();

        // The superclass only marks this layout disabled; calling setEnabled again passes the
        // state down to the three wheels.
        if (!this.isEnabled()) {
            this.setEnabled(false);
        }

    }

    /**
     * Puts "00" into each wheel's edit text and then passes that wheel's d to its x method.
     * digitCount returns to zero so keypad entry starts over, and extraPicker is touched only when
     * it is non-null.
     */
    public void resetValues() {
        this.hourPicker.getEditText().setText("00");
        this.hourPicker.x(this.hourPicker.d);
        this.minutePicker.getEditText().setText("00");
        this.minutePicker.x(this.minutePicker.d);
        this.secondPicker.getEditText().setText("00");
        this.secondPicker.x(this.secondPicker.d);
        this.digitCount = 0;
        if (this.extraPicker != null) {
            this.extraPicker.r();
        }
    }

    /**
     * A field that gains focus, or is scrolled, takes the keypad's next digits as a fresh entry.
     */
    public void onEditTextFocusChange(net.simonvt.numberpicker.NumberPicker picker, EditText editText, boolean hasFocus) {
        if (hasFocus) {
            this.focusedPicker = picker;
            this.digitCount = 0;
        }
        // Forwarded both when focus is gained and when it is lost, after the internal bookkeeping.
        if (this.focusChangeListener != null) this.focusChangeListener.onFocusChanged(picker, editText, hasFocus);
    }

    @Override
    public void onScrollStateChange(net.simonvt.numberpicker.NumberPicker view, int scrollState) {
        // scrollState is not inspected: any scroll state report, whether a drag starts or the
        // wheel settles, retargets the keypad to this wheel.
        this.focusedPicker = view;
        this.digitCount = 0;
    }

    public void setOnFocusChangeListener(FocusChangeListener focusChangeListener) {
        this.focusChangeListener = focusChangeListener;
    }

    public net.simonvt.numberpicker.NumberPicker getHourPicker() {
        return this.hourPicker;
    }

    public net.simonvt.numberpicker.NumberPicker getMinutePicker() {
        return this.minutePicker;
    }

    public net.simonvt.numberpicker.NumberPicker getSecondPicker() {
        return this.secondPicker;
    }

    public net.simonvt.numberpicker.NumberPicker getInitialFocusPicker() {
        // HOUR selects the first wheel and MIN the second; SEC, or any other value, selects the
        // seconds wheel.
        return this.initialFocusPosition == TimeUnit.HOUR ? this.hourPicker : (this.initialFocusPosition == TimeUnit.MIN ? this.minutePicker : this.secondPicker);
    }

    public final void notifyTimeChanged() {
        // Always sends all three fields in order, no matter which one changed.
        timeChangedListener.onTimeChanged(this,
                getValue1().intValue(), getValue2().intValue(), getValue3().intValue());
    }

    /**
     * Parcels the superclass state followed by value1, value2 and value3; the Parcel constructor
     * must read them in the order writeToParcel writes them.
     */
    public static class TimerPicker2State extends BaseSavedState {
        public final int value1;
        public final int value2;
        public final int value3;
        /**
         * Required by the Parcelable contract so the framework can rebuild this state from a
         * Parcel.
         */
        public static final Creator<TimerPicker2State> CREATOR = new Creator<TimerPicker2State>() {
            @Override
            public TimerPicker2State createFromParcel(Parcel in) {
                return new TimerPicker2State(in);
            }

            @Override
            public TimerPicker2State[] newArray(int size) {
                return new TimerPicker2State[size];
            }
        };

        private TimerPicker2State(Parcelable superState, int value1, int value2, int value3) {
            super(superState);
            this.value1 = value1;
            this.value2 = value2;
            this.value3 = value3;
        }

        private TimerPicker2State(Parcel in) {
            super(in);
            value1 = in.readInt();
            value2 = in.readInt();
            value3 = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value1);
            dest.writeInt(value2);
            dest.writeInt(value3);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // dayMode, ranges and focus settings are not stored; only the three numbers are.
        return new TimerPicker2State(superState, this.value1, this.value2, this.value3);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state of any other type is ignored, including its superclass part.
        if (state != null && state instanceof TimerPicker2State) {
            TimerPicker2State ss = (TimerPicker2State) state;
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

    public void setDay(Integer day) {
        // Ignored outside day mode, where no field holds days.
        if (dayMode) setValue1(day);
    }

    public void setFocusChangeDirection(LayoutDirection focusChangeDirection) {
        this.focusChangeDirection = focusChangeDirection;
    }

    public void setHour(Integer hour) {
        // Hours live in the second wheel in day mode and in the first wheel otherwise.
        if (dayMode) setValue2(hour);
        else setValue1(hour);
    }

    public void setMinute(Integer minutes) {
        // Minutes live in the third wheel in day mode and in the second wheel otherwise.
        if (dayMode) setValue3(minutes);
        else setValue2(minutes);
    }

    public void setSecond(Integer seconds) {
        // Day mode has no seconds wheel, so the call is dropped.
        if (dayMode) return;

        setValue3(seconds);
    }

    /**
     * 1 picks the first wheel, 2 the second, and any other number the third. Only the wheel's
     * limits are set here; value1 to value3 are not touched.
     */
    public void setPickerRange(int fieldNum, int low, int high) {
        net.simonvt.numberpicker.NumberPicker picker;
        if (fieldNum == 1) picker = this.hourPicker;
        else if (fieldNum == 2) picker = this.minutePicker;
        else picker = this.secondPicker;

        picker.setMinValue(low);
        picker.setMaxValue(high);
    }

    /**
     * Returns early when the mode is unchanged, so existing values survive. A switch zeroes all
     * three values, each with a listener callback. It sets the second wheel to 0 to 23 for hours
     * in day mode or 0 to 59 for minutes otherwise; the first wheel stays 0 to 99 and the third 0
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

        getInitialFocusPicker().r();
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

    public void setValue1(Integer value) {
        // The Integer is unboxed on assignment, so passing null throws NullPointerException before
        // the wheel or listener is touched.
        this.value1 = value;
        this.hourPicker.setValue(this.value1);
        notifyTimeChanged();
    }

    public void setValue2(Integer value) {
        this.value2 = value;
        this.minutePicker.setValue(this.value2);
        this.timeChangedListener.onTimeChanged(this,
                getValue1().intValue(), getValue2().intValue(), getValue3().intValue());
    }

    public void setValue3(Integer value) {
        this.value3 = value;
        this.secondPicker.setValue(this.value3);
        this.timeChangedListener.onTimeChanged(this,
                getValue1().intValue(), getValue2().intValue(), getValue3().intValue());
    }

    public void setTextSize(float size) {
        // The wheels take an int, so a size of 14.5 becomes 14 there, while separators and labels
        // keep the fraction.
        this.hourPicker.setInternalTextSize((int) size);
        this.minutePicker.setInternalTextSize((int) size);
        this.secondPicker.setInternalTextSize((int) size);

        // Each picker is widened in proportion to the text size in dp.
        ViewGroup.LayoutParams lp = this.hourPicker.getLayoutParams();
        // The size in dp is converted to pixels and multiplied by 3.0: size 20 at density 2.0
        // gives 40 px and a width of 120 px.
        int width = (int) ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, this.getResources().getDisplayMetrics()) * 3.0);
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
        // Labels are smaller than the digits: size 20 gives about 9.76, which TextView.setTextSize
        // treats as sp.
        size = size / 2.05F;
        this.label1.setTextSize(size);
        this.label2.setTextSize(size);
        this.label3.setTextSize(size);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // FrameLayout does not pass its enabled state to children, so each wheel is set
        // explicitly.
        super.setEnabled(enabled);
        this.minutePicker.setEnabled(enabled);
        this.hourPicker.setEnabled(enabled);
        this.secondPicker.setEnabled(enabled);
    }

    @Override
    public int getBaseline() {
        // Reports the first wheel's baseline so that a baseline-aligned parent lines the widget up
        // by its digits.
        return this.hourPicker.getBaseline();
    }
}
