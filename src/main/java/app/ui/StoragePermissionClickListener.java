/*
 * Confirm handler that asks the system for READ_EXTERNAL_STORAGE on behalf of the preference
 * activity, with request code 1. The outcome arrives later through that activity's
 * permission-result callback.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import org.mivinia.multitimer.MultiTimerPreference;

public class StoragePermissionClickListener implements DialogInterface.OnClickListener {
    public final MultiTimerPreference preference;

    public StoragePermissionClickListener(MultiTimerPreference preference) {
        this.preference = preference;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this.preference, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
    }
}
