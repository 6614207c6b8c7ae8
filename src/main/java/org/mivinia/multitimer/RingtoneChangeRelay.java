/*
 * Relays the ringtone preference's "add sound" request to the settings activity: it opens the
 * audio picker at once when storage may be read, or else prepares the activity's permission state
 * and shows an explanation whose buttons continue or cancel.
 */
package org.mivinia.multitimer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.ui.PreferenceCallbackListener;
import app.ui.PreferenceCancelClickListener;
import app.ui.StoragePermissionClickListener;

import org.mivinia.multitimerfree.R;

public class RingtoneChangeRelay implements RingtonePreference2.SoundPickListener {

    public final MultiTimerPreference preference;

    public RingtoneChangeRelay(MultiTimerPreference _preference) {
        preference = _preference;

    }

    /**
     * "Add sound": opens the audio picker at once when storage may be read; otherwise explains
     * why first and asks for the permission, and the callback opens the picker when granted.
     */
    @Override
    public void onListen() {
        if (ContextCompat.checkSelfPermission(preference, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            preference.pickAlarmSound();
            return;
        }
        // Recorded before the request so the activity's onRequestPermissionsResult can compare it
        // with the rationale state after a denial; the callback set here receives that result.
        preference.rationaleShown = ActivityCompat.shouldShowRequestPermissionRationale(preference, Manifest.permission.READ_EXTERNAL_STORAGE);
        preference.permissionCallback = new PreferenceCallbackListener(this);
        new AlertDialog.Builder(preference)
        .setMessage(R.string.permission_req_exp_pat1_1)
        .setPositiveButton(android.R.string.ok, new StoragePermissionClickListener(preference))
        .setNegativeButton(android.R.string.cancel, new PreferenceCancelClickListener(preference))
        .setCancelable(false)
        .show();
    }
}
