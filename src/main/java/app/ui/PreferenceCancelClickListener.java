/*
 * Cancel handler that reports a denial to the preference's pending permission callback. With no
 * callback set, the click does nothing.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerPreference;

public class PreferenceCancelClickListener implements DialogInterface.OnClickListener {
    public final MultiTimerPreference preference;

    public PreferenceCancelClickListener(MultiTimerPreference preference) {
        this.preference = preference;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        if(this.preference.permissionCallback != null) {
            this.preference.permissionCallback.onResult(false);
        }
    }
}
