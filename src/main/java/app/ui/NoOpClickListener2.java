package app.ui;

import android.content.DialogInterface;

/**
 * Does nothing; the owner is ignored and the button just closes the dialog.
 */
public class NoOpClickListener2 implements DialogInterface.OnClickListener {

	/*
	 * do nothing
	 */
	public NoOpClickListener2(final TimerCreatorDialog owner) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
