/*
 * When a dialog is dismissed, moves the owner's adView out of the dialog's mainLayout and back
 * into the owner's mainLayout2.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import org.mivinia.multitimer.MultiTimerFree;
import org.mivinia.multitimerfree.R;

public class TimerDismissListener implements DialogInterface.OnDismissListener {
    public final MultiTimerFree owner;

    public TimerDismissListener(MultiTimerFree owner) {
        this.owner = owner;
    }

    @Override  // android.content.DialogInterface$OnDismissListener
    public void onDismiss(DialogInterface dialog) {
        try {
            LinearLayout layout = (LinearLayout) ((Dialog)dialog).findViewById(R.id.mainLayout);
            if(layout != null) {
                // The view must be detached first, because addView rejects a child that still has
                // a parent. Any exception is printed and ignored.
                layout.removeView(this.owner.adView);
            }

            this.owner.mainLayout2.addView(this.owner.adView);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
