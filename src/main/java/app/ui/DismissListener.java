/*
 * Dialog button listener whose click only dismisses the dialog; the constructor ignores its
 * argument.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

public class DismissListener implements DialogInterface.OnClickListener {
	
	
	public DismissListener(MultiTimerBase myApp) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
}
