/*
 * OK handler of the alarm sound chooser. It first ends any running preview, by notifying the
 * thread that waits on the TimerCreatorDialog monitor and dropping the player reference. It then
 * applies savedAlarmSoundUri, either as a ringtone with a title or, when the URI is null, as
 * silence.
 */
package app.ui;

import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Confirms the sound choice: ends any preview, then copies soundUri into params and the button
 * label.
 */
public class AlarmSoundConfirmListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog timer;

    public AlarmSoundConfirmListener(final TimerCreatorDialog tmr) {
        super();
        timer = tmr;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The unlocked check is repeated inside the lock. notifyAll wakes the preview thread
        // waiting on timer so it stops early.
        if (timer.mediaPlayer != null) {
            // The lock is the dialog object itself, the monitor the preview waits on, so notifyAll
            // has to run while holding it.
            synchronized (timer) {
                if (timer.mediaPlayer != null) {
                    timer.notifyAll();
                }
                timer.mediaPlayer = null;
            }
        }
        try {
            // A null saved URI is the silent choice and always clears the sound.
            if (timer.savedAlarmSoundUri != null) {
                Ringtone ringTone = RingtoneManager.getRingtone(timer.getContext(), timer.savedAlarmSoundUri);
                if (ringTone != null) {
                    String title = ringTone.getTitle(timer.getContext());
                    // Params change only when the ringtone yields a title; otherwise the earlier
                    // sound stays.
                    if (title != null) {
                        timer.params.soundUri = timer.savedAlarmSoundUri;
                        timer.alarmSoundButton.setText(title);
                    }
                }
            } else {
                timer.params.soundUri = null;
                timer.alarmSoundButton.setText(timer.silentString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
