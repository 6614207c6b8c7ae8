/*
 * Handles a row tap in the alarm length list. The row index picks a value from the parallel key
 * and value tables of TimerCreatorDialog, and two reserved values either open the custom length
 * dialog or reset the custom entries instead of being stored.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.Arrays;

import org.mivinia.multitimerfree.R;

public class AlarmLengthChoiceListener implements DialogInterface.OnClickListener {

	public final TimerCreatorDialog owner;
	
	public AlarmLengthChoiceListener(final TimerCreatorDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// "-2" opens the custom length dialog. "-3" clears custom lengths and reloads the options.
		// Any other value is applied directly.
		final String selectedValue = TimerCreatorDialog.alarmLengthValues[which];
		
		if(selectedValue != null && selectedValue.compareTo("-2") == 0) {
			//Show custom selector
			AlarmLengthDialog alarmLenSelector = new AlarmLengthDialog(owner.activity);
			alarmLenSelector.setTitle(owner.getContext().getString(R.string.custom_alarm_length_dialog_title));
			// Set before show so that the custom length reaches the owner through
			// AlarmLengthSetListener.
			alarmLenSelector.alarmLengthSetListener = new AlarmLengthSetListener(owner);
			alarmLenSelector.show();
		} else if(selectedValue != null && selectedValue.compareTo("-3") == 0) {
			//Reset custom alarm length
			AlarmLengthDialog.resetEntries(owner.activity);
			owner.loadAlarmLengthStrings();
			// If the button's current text is no longer offered, it falls back to the first option
			// and its value.
			if(!Arrays.asList(TimerCreatorDialog.alarmLengthKeys).contains(owner.alarmLengthButton.getText())) {
				owner.alarmLengthButton.setText(TimerCreatorDialog.alarmLengthKeys[0]);
				owner.params.alarmLength = TimerCreatorDialog.alarmLengthValues[0];
			}
		} else {
			owner.alarmLengthButton.setText(TimerCreatorDialog.alarmLengthKeys[which]);
			owner.params.alarmLength = selectedValue;
		}
		// Dismisses in every branch, including while the custom dialog opens.
		dialog.dismiss();
	}

}
