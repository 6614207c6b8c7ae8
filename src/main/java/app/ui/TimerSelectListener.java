/*
 * Click handler for the timer list built by LinkDialogManager. It looks up the clicked row's timer
 * id in the parallel timerIds list, reports it as a SELECT_TIMER link, then dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

import org.mivinia.multitimer.MultiTimerBase;

//class TimerSelectListener
public class TimerSelectListener implements DialogInterface.OnClickListener
{
	public final LinkDialogManager.LinkCallback callback;
	public final ArrayList timerIds;
	/**
	 * Holds the old link key, or null, and is sent as the callback's key.
	 */
	public final String group;
	
	public TimerSelectListener(LinkDialogManager handler_, LinkDialogManager.LinkCallback callback_, ArrayList timerIds_, final String group_) {
		callback = callback_;
		timerIds = timerIds_;
		group = group_;
	}
    public void onClick(DialogInterface dialog, int which)
    {
		if(callback!=null) {
			// The row index is valid because timerIds was filled in the same order as the
			// displayed titles.
			String link = (String) timerIds.get(which);
			callback.onLinkSelected(group, MultiTimerBase.NavigationAction.SELECT_TIMER, link);
		}
		dialog.dismiss();
    }
}
