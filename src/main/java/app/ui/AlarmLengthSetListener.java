/*
 * Callback from AlarmLengthDialog that refreshes the owner's option tables when a new length was
 * added and then applies the returned entry.
 */
package app.ui;

/**
 * Copies the chosen alarm length into the creator dialog's button label and its params.
 */
public class AlarmLengthSetListener implements AlarmLengthDialog.OnAlarmLengthSetListener {
		public final TimerCreatorDialog owner;
		public AlarmLengthSetListener(TimerCreatorDialog owner) {
			this.owner = owner;
		}
		@Override
		public void onAlarmLengthSet(AlarmLengthDialog dialog, AlarmLengthDialog.AlarmLengthEntry result, boolean added) {
			// update options if necessary
			if (added) owner.loadAlarmLengthStrings();

			// A result with no label or summary keeps the previous choice and changes nothing.
			if (result.label != null && result.summary != null) {
				owner.alarmLengthButton.setText(result.label);
				// summary carries the stored value and label carries the button text; both come
				// from the same entry.
				owner.params.alarmLength = result.summary.toString();
			}
		}
	};
