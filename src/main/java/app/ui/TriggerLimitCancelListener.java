/*
 * Empty button handler for the trigger limit dialog; the owner passed in is neither stored nor
 * used.
 */
package app.ui;

import android.content.DialogInterface;

//
//	onClickListener
//
public class TriggerLimitCancelListener implements DialogInterface.OnClickListener
{
	/**
	 * Button listener that does nothing; the dialog still closes on the button press.
	 */
	public TriggerLimitCancelListener(TimerCreatorDialog owner_) {}
	
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
