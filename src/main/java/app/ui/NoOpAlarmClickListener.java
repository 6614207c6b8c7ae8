/*
 * Click handler that does nothing; the owner passed to the constructor is ignored.
 */
package app.ui;

import android.content.DialogInterface;

public class NoOpAlarmClickListener implements DialogInterface.OnClickListener {

	public NoOpAlarmClickListener(final TimerCreatorDialog owner) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
