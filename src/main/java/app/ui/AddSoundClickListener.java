/*
 * Click handler of the add-sound button in the timer creator. It opens the sound picker at once
 * when the activity already holds its storage permission, and otherwise asks for the permission
 * first and opens the picker from the permission result.
 */
package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

public class AddSoundClickListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog settings;

    public AddSoundClickListener(TimerCreatorDialog settings) {
        this.settings = settings;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // With permissions already held the picker opens at once; otherwise it opens only after a
        // granted request, and a denial does nothing.
        if(this.settings.activity.hasPermissions()) {
            TimerCreatorDialog.startSoundPicker(this.settings);
        }
        else {
            // requestPermissions keeps this callback in the activity until
            // onRequestPermissionsResult calls it once; a second request made before the answer
            // replaces it.
            this.settings.activity.requestPermissions(MultiTimerBase.PermissionPattern.PATTERN1, new MultiTimerBase.PermissionCallback() {  // org.mivinia.multitimer.MultiTimerBase$PermissionCallback
                @Override  // org.mivinia.multitimer.MultiTimerBase$PermissionCallback
                public void onResult(boolean granted) {
                    if(granted) {
                        TimerCreatorDialog.startSoundPicker(AddSoundClickListener.this.settings);
                    }
                }
            });
        }
    }
}
