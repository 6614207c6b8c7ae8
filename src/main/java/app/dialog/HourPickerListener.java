/*
 * Copies the new NumberPicker value into value1 of the TimerPicker2, then calls notifyTimeChanged,
 * so the field is already set when the change is announced.
 */
package app.dialog;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.util.TimerPicker2;

public class HourPickerListener implements NumberPicker.OnValueChangeListener {

    public final TimerPicker2 picker;


    public HourPickerListener(TimerPicker2 picker) {
        this.picker = picker;
    }


    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        this.picker.value1 = newVal;
        this.picker.notifyTimeChanged();
    }

}
