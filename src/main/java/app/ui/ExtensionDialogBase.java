/*
 * AlertDialog base that exposes a start and an end unit/value pair, so confirm handlers can read
 * an extension span without depending on the concrete picker.
 */
package app.ui;

import android.app.AlertDialog;

import org.mivinia.multitimer.MultiTimerBase;

//
//	  ExtensionDialogBase
//
public abstract class ExtensionDialogBase extends AlertDialog
{
	public abstract Timer2.TimeSpan.TimeUnit getUnit1();
	public abstract Timer2.TimeSpan.TimeUnit getUnit2();
	public abstract int getValue1();
	public abstract int getValue2();

	public ExtensionDialogBase(MultiTimerBase context) {
		super(context);
	}
}
