/*
 * Shows the shared second-adjust popup under the clicked view, building it on first use. The popup
 * has one item per entry of Timer2.secondSteps in a five-column grid, with dismiss and style
 * behaviour taken from the timer base.
 */
package app.ui;

import android.view.View;

import app.dialog.ListItem;
import app.dialog.QuickActionDialog;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class SecondAdjustClickListener implements View.OnClickListener {
    public final Timer2 timer;

    public SecondAdjustClickListener(Timer2 timer) {
        this.timer = timer;
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View anchor) {
        // Precondition: the first click needs a base that is an activity, since secondPopup is used
        // below without a null check.
        if(Timer2.secondPopup == null) {
            MultiTimerBase base = this.timer.timer;
            if(base != null && base.isActivity && Timer2.secondPopup == null) {
                Timer2.secondPopup = new QuickActionDialog(this.timer.getContext());
                Timer2.secondPopup.gridView.setNumColumns(5);
                for(int index = 0; true; ++index) {
                    int[] adjustments = Timer2.secondSteps;
                    if(index >= adjustments.length) {
                        break;
                    }

                    // Zero and positive steps get an explicit plus, while negative ones already
                    // carry the minus from %d. So 30 reads +30 and -10 reads -10, each followed by
                    // the adjust_second text.
                    String label = adjustments[index] >= 0 ? String.format("+%d%s", Integer.valueOf(Timer2.secondSteps[index]), this.timer.getContext().getString(R.string.adjust_second)) : String.format("%d%s", Integer.valueOf(Timer2.secondSteps[index]), this.timer.getContext().getString(R.string.adjust_second));
                    Timer2.secondPopup.addItem(new ListItem(label));
                }

                Timer2.secondPopup.dismissOnSelect = base.dismissQuickWindowOnClose;
                if(Timer2.touchModalSupported) {
                    Timer2.secondPopup.applyStyle(base.keepAdjustPopupsOpen);
                }
            }
        }

        // The popup is static and shared by every widget, so the selection listener is reassigned
        // on each click to send choices to the widget just tapped.
        Timer2.secondPopup.selectionListener = this.timer.animationListener;
        Timer2.secondPopup.showAt(anchor);
    }
}
