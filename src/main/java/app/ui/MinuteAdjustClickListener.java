/*
 * Shows the shared minute-adjust popup under the clicked view, building it on first use. The popup
 * has one item per entry of Timer2.minuteSteps in a five-column grid, with dismiss and style
 * behaviour taken from the timer base.
 */
package app.ui;

import android.view.View;

import app.dialog.ListItem;
import app.dialog.QuickActionDialog;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class MinuteAdjustClickListener implements View.OnClickListener {
    public final Timer2 timer;

    public MinuteAdjustClickListener(Timer2 timer) {
        this.timer = timer;
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View anchor) {
        // Precondition: the first click needs a base that is an activity, since minutePopup is used
        // below without a null check.
        if(Timer2.minutePopup == null) {
            MultiTimerBase base = this.timer.timer;
            if(base != null && base.isActivity && Timer2.minutePopup == null) {
                Timer2.minutePopup = new QuickActionDialog(this.timer.getContext());
                Timer2.minutePopup.gridView.setNumColumns(5);
                for(int index = 0; true; ++index) {
                    int[] adjustments = Timer2.minuteSteps;
                    if(index >= adjustments.length) {
                        break;
                    }

                    // Zero and positive steps get an explicit plus, while negative ones already
                    // carry the minus from %d. So 10 reads +10 and -5 reads -5, each followed by
                    // the adjust_minute text.
                    String label = adjustments[index] >= 0 ? String.format("+%d%s", Integer.valueOf(Timer2.minuteSteps[index]), this.timer.getContext().getString(R.string.adjust_minute)) : String.format("%d%s", Integer.valueOf(Timer2.minuteSteps[index]), this.timer.getContext().getString(R.string.adjust_minute));
                    Timer2.minutePopup.addItem(new ListItem(label));
                }

                Timer2.minutePopup.dismissOnSelect = base.dismissQuickWindowOnClose;
                if(Timer2.touchModalSupported) {
                    Timer2.minutePopup.applyStyle(base.keepAdjustPopupsOpen);
                }
            }
        }

        // The popup is static and shared by every widget, so the selection listener is reassigned
        // on each click to send choices to the widget just tapped.
        Timer2.minutePopup.selectionListener = this.timer.animationListener;
        Timer2.minutePopup.showAt(anchor);
    }
}
