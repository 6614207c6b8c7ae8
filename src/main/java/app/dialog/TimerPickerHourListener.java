/*
 * Forwards every value change of a NumberPicker into the TimerPicker given at construction and
 * writes its first field; the old value and the source picker are never read.
 */
package app.dialog;

import org.mivinia.util.NumberPicker;
import org.mivinia.util.TimerPicker;

public class TimerPickerHourListener implements NumberPicker.OnValueChangeListener {
	
	public final TimerPicker timerPicker;
	
	public TimerPickerHourListener(TimerPicker timerPicker){
		this.timerPicker = timerPicker;
	}
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
		// Stores the new value in value1 and has the picker recompute its time.
		timerPicker.value1 = newVal;
		timerPicker.notifyTimeChanged();
	}

}
