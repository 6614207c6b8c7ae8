/*
 * Forwards value changes into the TimerPicker given at construction and always updates its third
 * field; the old value is never read, and notifyTimeChanged runs only after the field is written.
 */
package app.dialog;

import org.mivinia.util.NumberPicker;
import org.mivinia.util.TimerPicker;

public class TimerPickerSecondListener implements NumberPicker.OnValueChangeListener {

    public final TimerPicker picker;


    public TimerPickerSecondListener(TimerPicker picker) {
        this.picker = picker;
    }


    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Whichever picker fires, the new value goes into value3; the picker argument is ignored.
        this.picker.value3 = newVal;
        this.picker.notifyTimeChanged();
    }

}
