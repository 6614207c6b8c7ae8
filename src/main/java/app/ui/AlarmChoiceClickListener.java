package app.ui;

import android.content.DialogInterface;

import java.util.Arrays;

import org.mivinia.multitimerfree.R;

public class AlarmChoiceClickListener implements DialogInterface.OnClickListener {

	public final AlarmSettingsActivity owner;
	
	public AlarmChoiceClickListener(final AlarmSettingsActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// "-2" opens the custom length dialog. "-3" clears custom lengths and reloads the options.
		// Any other value is applied directly.
		final String selectedValue = AlarmSettingsActivity.alarmLengthValues[which];
		
		if(selectedValue != null && selectedValue.compareTo("-2") == 0) {
			//Show custom selector
			AlarmLengthDialog alarmLenSelector = new AlarmLengthDialog(owner.activity);
			alarmLenSelector.setTitle(owner.getContext().getString(R.string.custom_alarm_length_dialog_title));
			alarmLenSelector.listener = new FilterResultHandler(owner);
			alarmLenSelector.show();
		} else if(selectedValue != null && selectedValue.compareTo("-3") == 0) {
			//Reset custom alarm length
			AlarmLengthDialog.resetEntries(owner.activity);
			owner.loadAlarmLengthOptions();
			// If the button's current text is no longer offered, it falls back to the first option
			// and its value.
			if(!Arrays.asList(AlarmSettingsActivity.alarmLengthNames).contains(owner.alarmLengthButton.getText())) {
				owner.alarmLengthButton.setText(AlarmSettingsActivity.alarmLengthNames[0]);
				owner.params.alarmLength = AlarmSettingsActivity.alarmLengthValues[0];
			}
		} else {
			owner.alarmLengthButton.setText(AlarmSettingsActivity.alarmLengthNames[which]);
			owner.params.alarmLength = selectedValue;
		}
		// Dismisses in every branch, including while the custom dialog opens.
		dialog.dismiss();
	}

}
