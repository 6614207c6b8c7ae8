/*
 * Opens the hour-adjust popup in the same way as the day popup. It is held statically on Timer2
 * and built lazily, once, from Timer2.hourSteps as a five-column grid of signed labels. It is then
 * rebound to the clicking dialog's animation listener and shown at the clicked view.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimerfree.R;

import app.dialog.ListItem;
import app.dialog.QuickActionDialog;

//
//	AdjustHourClickListener
//
public class AdjustHourClickListener implements View.OnClickListener
{
	public final Timer2 dialog;

	public AdjustHourClickListener(Timer2 dialog_) {
		dialog = dialog_;
	}
	
	public void onClick(android.view.View v) {
		if (Timer2.hourPopup == null) {
			if (dialog.timer == null || !dialog.timer.isActivity)
				{}
			else {
				// Repeats the outer null check, so a popup that already exists is never rebuilt.
				if (Timer2.hourPopup == null) {
					Timer2.hourPopup = new QuickActionDialog(dialog.getContext());
					Timer2.hourPopup.gridView.setNumColumns(5);
					for(int i=0; i<Timer2.hourSteps.length; i++) {
						String label = null;
						// Zero and positive steps get a leading plus, so 1 becomes "+1" and the
						// hour suffix, while -1 stays "-1" from %d.
						if (Timer2.hourSteps[i] >= 0) {
							label = String.format("+%d%s", Timer2.hourSteps[i], dialog.getContext().getString(R.string.adjust_hour));
						}
						else {
							label = String.format("%d%s", Timer2.hourSteps[i], dialog.getContext().getString(R.string.adjust_hour));
						}
						Timer2.hourPopup.addItem(new ListItem(label));
					}
					// The dismiss-on-select and style settings are read from the timer that
					// happened to open the popup first, and are not refreshed afterwards.
					Timer2.hourPopup.dismissOnSelect = dialog.timer.dismissQuickWindowOnClose;
					if(Timer2.touchModalSupported) {
						Timer2.hourPopup.applyStyle(dialog.timer.keepAdjustPopupsOpen);
					}
				}
			}
		}
		// Rebinding on every click sends selections to the dialog that most recently showed the
		// popup.
		Timer2.hourPopup.selectionListener = dialog.animationListener;
	    Timer2.hourPopup.showAt(v);
	}
}
