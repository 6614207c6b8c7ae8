package app.ui;

import android.content.DialogInterface;

//
//	onClickListener
//
public class NoOpClickListenerF implements DialogInterface.OnClickListener
{
	/**
	 * Button listener that does nothing; the dialog still closes on the button press.
	 */
	public NoOpClickListenerF(Timer2 dialog_) {
	}
	
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
