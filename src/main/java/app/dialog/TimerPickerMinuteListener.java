/*
 * Forwards every value change of a NumberPicker into the TimerPicker given at construction and
 * writes its second field; the old value and the source picker are never read.
 */
package app.dialog;

import org.mivinia.util.NumberPicker;
import org.mivinia.util.TimerPicker;

public class TimerPickerMinuteListener implements NumberPicker.OnValueChangeListener {
	
	public final TimerPicker timerPicker;
	
	public TimerPickerMinuteListener(TimerPicker timerPicker){
		this.timerPicker = timerPicker;
	}
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
		// Stores the new value in value2 and has the picker recompute its time.
		timerPicker.value2 = newVal;
		timerPicker.notifyTimeChanged();
	}

}
