/*
 * Empty button handler for the vibration mode dialog; the owner is ignored and the button's only
 * effect is the dialog closing.
 */
package app.ui;

import android.content.DialogInterface;

//
//	onClickListener
//
public class VibeModeCancelListener implements DialogInterface.OnClickListener
{
	/**
	 * Button listener that does nothing; the dialog still closes on the button press.
	 */
	public VibeModeCancelListener(TimerCreatorDialog owner_) {}
	
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
