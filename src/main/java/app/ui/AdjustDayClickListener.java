/*
 * Opens a day-adjust popup anchored to the clicked view. The popup is held statically on Timer2,
 * so it is built once and then reused by every dialog. On first use it gets one five-column grid
 * entry per Timer2.daySteps value. On every click it is re-pointed at this dialog's animation
 * listener.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimerfree.R;

import app.dialog.ListItem;
import app.dialog.QuickActionDialog;

//
//	AdjustDayClickListener
//
public class AdjustDayClickListener implements View.OnClickListener
{
	public final Timer2 dialog;

	public AdjustDayClickListener(Timer2 dialog_) {
		dialog = dialog_;
	}
	
	public void onClick(android.view.View v) {
		if (Timer2.dayPopup == null) {
			// The popup is built only for an activity-backed timer.
			if (dialog.timer == null || !dialog.timer.isActivity)
				{}
			else {
				if (Timer2.dayPopup == null) {
					Timer2.dayPopup = new QuickActionDialog(dialog.getContext());
					Timer2.dayPopup.gridView.setNumColumns(5);
					for(int i=0; i<Timer2.daySteps.length; i++) {
						String label = null;
						// Non-negative steps get an explicit plus, so 3 becomes "+3" followed by
						// the day suffix, while -2 prints as "-2" because %d already adds the
						// minus.
						if (Timer2.daySteps[i] >= 0) {
							label = String.format("+%d%s", Timer2.daySteps[i], dialog.getContext().getString(R.string.adjust_day));
						}
						else {
							label = String.format("%d%s", Timer2.daySteps[i], dialog.getContext().getString(R.string.adjust_day));
						}
						Timer2.dayPopup.addItem(new ListItem(label));
					}
					// Copied only at build time, so later changes to the timer's setting do not
					// reach the cached popup.
					Timer2.dayPopup.dismissOnSelect = dialog.timer.dismissQuickWindowOnClose;
					if(Timer2.touchModalSupported) {
						Timer2.dayPopup.applyStyle(dialog.timer.keepAdjustPopupsOpen);
					}
				}
			}
		}
		// Reassigned on each click so a selection is routed to whichever dialog opened the popup
		// last.
		Timer2.dayPopup.selectionListener = dialog.animationListener;
	    Timer2.dayPopup.showAt(v);
	}
}
