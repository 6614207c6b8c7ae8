/*
 * Choice handler for the link-timing list: the picked index selects both the button label from
 * linkTimingKeys and the AlarmStopMode stored in the dialog's params, then the list closes.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

public class ModeSelectClickListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog settings;

    public ModeSelectClickListener(TimerCreatorDialog settings) {
        super();
        this.settings = settings;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        this.settings.linkTimingButton.setText(TimerCreatorDialog.linkTimingKeys[which]);
        // The index is used as an enum ordinal, so linkTimingKeys and AlarmStopMode must list
        // entries in the same order.
        this.settings.params.linkTiming = MultiTimerBase.AlarmStopMode.values()[which];
        dialog.dismiss();
    }
}
