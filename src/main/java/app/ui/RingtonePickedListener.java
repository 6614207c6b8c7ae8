/*
 * Receives the result of a ringtone picker. On RESULT_OK with a non-null Uri, it stores the Uri as
 * both the saved sound and the timer parameter, shows the ringtone's title on the sound button and
 * records the Uri with the app. Any other result leaves everything unchanged.
 */
package app.ui;

import android.app.Activity;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.mivinia.multitimer.MultiTimerBase;

public class RingtonePickedListener implements MultiTimerBase.Listener {
    public final TimerCreatorDialog timer;

    public RingtonePickedListener(final TimerCreatorDialog tmr) {
        super();
        timer = tmr;
    }

    @Override
    public void onRingtonePicked(int resultCode, Uri uri) {
        if (resultCode == Activity.RESULT_OK && uri != null) {
            timer.savedAlarmSoundUri = uri;
            timer.params.soundUri = uri;
            if (uri != null) {
                Ringtone ringTone = RingtoneManager.getRingtone(timer.getContext(), timer.params.soundUri);
                String title = ringTone.getTitle(timer.getContext());
                timer.alarmSoundButton.setText(title);
                timer.app.addUri(uri);
            } else {
                timer.alarmSoundButton.setText(timer.silentString);
            }
        }
    }
}
