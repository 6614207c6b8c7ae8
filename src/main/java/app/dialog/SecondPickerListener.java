/*
 * Stores the new NumberPicker value in value3 of the TimerPicker2, then calls notifyTimeChanged,
 * so the field is updated before the change is announced.
 */
package app.dialog;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.util.TimerPicker2;

public class SecondPickerListener implements NumberPicker.OnValueChangeListener {

    public final TimerPicker2 picker;


    public SecondPickerListener(TimerPicker2 picker) {
        this.picker = picker;
    }


    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        this.picker.value3 = newVal;
        this.picker.notifyTimeChanged();
    }

}
