/*
 * Extension-time dialog: an ExtensionTimePicker wrapped in a scroll view, exposed through the
 * ExtensionDialogBase getters. Callers construct it, then call setParamsAndButtons to preload a
 * TimeSpan and attach the OK and Cancel handlers before showing it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ScrollView;

import org.mivinia.multitimer.MultiTimerBase;

public class ExtensionTimeDialog extends ExtensionDialogBase
{
	public ExtensionTimePicker picker = null;

	//
	//  getParams
	//
	public Timer2.TimeSpan.TimeUnit getUnit1()
	{
		// Without a picker each unit getter returns null and each value getter returns 0.
		if(picker==null) return null;
		return picker.getExtentionUnit1();
	}

	public Timer2.TimeSpan.TimeUnit getUnit2()
	{
		if(picker==null) return null;
		return picker.getExtentionUnit2();
	}

	public int getValue1()
	{
		if(picker==null) return 0;
		return picker.getExtentionValue1();
	}

	public int getValue2()
	{
		if(picker==null) return 0;
		return picker.getExtentionValue2();
	}

	public ExtensionTimeDialog(MultiTimerBase activity)
	{
		super(activity);
		// An icon id of 0 leaves the dialog without an icon.
		setIcon(0);

		picker = new ExtensionTimePicker(activity);

		// The scroll view keeps all four pickers reachable on short screens.
		ScrollView view = new ScrollView(activity);
		view.addView(picker);
		setView(view);
		
		// Keeps the soft keyboard hidden and stops the window from resizing while the number
		// pickers have focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	//
	//  setParamsAndButtons
	//
	public void setParamsAndButtons(final Timer2.TimeSpan params,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener)
	{
		// Without a picker, neither the values nor the buttons are set.
		if(picker==null) return;
		picker.setParams(params);
		this.setButton(AlertDialog.BUTTON_POSITIVE, this.getContext().getString(android.R.string.ok), positiveListener);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, this.getContext().getString(android.R.string.cancel), negativeListener);
	}
}
