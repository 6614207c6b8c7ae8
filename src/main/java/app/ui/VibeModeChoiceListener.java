/*
 * Applies a tapped row of the vibration mode list to the button text and params of the owning
 * TimerCreatorDialog, then closes the list.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

//class VibeModeChoiceListener
public class VibeModeChoiceListener implements DialogInterface.OnClickListener
{
	public final TimerCreatorDialog owner;
	
	public VibeModeChoiceListener(TimerCreatorDialog owner_) {
		owner = owner_;
	}
	
    @Override
    public void onClick(DialogInterface dlg, int which)
    {
        // Row 0 means no vibration mode. Later rows are shifted by one, so row 2 maps to
        // values()[1]. vibrationModeStrings needs one more entry than the enum.
        owner.vibeButton.setText(TimerCreatorDialog.vibrationModeStrings[which]);
        // Row 1 stores NO_VIBRATION, which is distinct from the null stored for row 0.
        if(which == 0)
            owner.params.vibeMode = null;
        else
            owner.params.vibeMode = MultiTimerBase.VibrationMode.values()[which-1];
        dlg.dismiss();
    }
}
