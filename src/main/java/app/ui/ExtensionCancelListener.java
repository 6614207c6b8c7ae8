/*
 * Button handler with no action for a Timer2 dialog; the dialog argument is accepted and dropped.
 */
package app.ui;

import android.content.DialogInterface;

//
//	onClickListener
//
public class ExtensionCancelListener implements DialogInterface.OnClickListener
{
	/**
	 * Button listener that does nothing; the dialog still closes on the button press.
	 */
	public ExtensionCancelListener(Timer2 dialog_) {
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
