/*
 * Permission callback that opens the alarm-sound picker on the relay's preference when access is
 * granted; a denial does nothing.
 */
package app.ui;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.RingtoneChangeRelay;

public class PreferenceCallbackListener implements MultiTimerBase.PermissionCallback {
    public final RingtoneChangeRelay preference;

    public PreferenceCallbackListener(RingtoneChangeRelay preference) {
        this.preference = preference;
    }

    @Override  // org.mivinia.multitimer.MultiTimerBase$PermissionCallback
    public void onResult(boolean granted) {
        if(granted) {
            this.preference.preference.pickAlarmSound();
        }
    }
}
