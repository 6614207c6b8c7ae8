/*
 * Applies a row of the alarm animation list to the owning TimerCreatorDialog: the button shows the
 * row's text and params take the matching AlarmSound.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

//class AnimationChoiceListener
public class AnimationChoiceListener implements DialogInterface.OnClickListener
{
	public final TimerCreatorDialog owner;
	
	public AnimationChoiceListener(TimerCreatorDialog owner_) {
		owner = owner_;
	}
	
    @Override
    public void onClick(DialogInterface dlg, int which)
    {
        // Row 0 clears the alarm animation. Row n maps to AlarmSound.values()[n-1], so alarmAnimStrings
        // needs one extra leading entry.
        owner.alarmAnimButton.setText(TimerCreatorDialog.alarmAnimStrings[which]);
        // Example: row 2 stores AlarmSound.values()[1], which is BELL; the list closes in every
        // case.
        if(which == 0)
            owner.params.alarmAnimation = null;
        else
            owner.params.alarmAnimation = MultiTimerBase.AlarmSound.values()[which-1];
        dlg.dismiss();
    }
}
