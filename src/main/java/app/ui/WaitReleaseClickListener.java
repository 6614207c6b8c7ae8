/*
 * Button handler that, while the settings dialog holds a media player, wakes threads waiting on
 * that dialog and clears its mediaPlayer field.
 */
package app.ui;

import android.content.DialogInterface;

public class WaitReleaseClickListener implements  DialogInterface.OnClickListener {
    public final TimerCreatorDialog settings;

    public WaitReleaseClickListener(TimerCreatorDialog settings) {
        this.settings = settings;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        if(this.settings.mediaPlayer != null) {
            // Wake up any thread waiting on the settings object
            synchronized(this.settings) {
                // The field is checked again under the lock because another thread may clear it
                // between the first check and taking the lock.
                if(this.settings.mediaPlayer != null) {
                    this.settings.notifyAll();
                }

                this.settings.mediaPlayer = null;
            }
        }
    }
}
