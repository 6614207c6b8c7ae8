/*
 * Handles a tap on a row of the sound list dialog. It first wakes any running preview so that
 * preview stops. Then it either clears the chosen sound (row 0 or below) or parses the tapped
 * row's tag as a Uri, stores it on the TimerCreatorDialog and plays it once through a new
 * MediaPlayer. A background thread waits on the TimerCreatorDialog monitor for the clip's length,
 * then stops and releases that player; a notifyAll from another handler ends the wait early. The
 * mediaPlayer and savedAlarmSoundUri fields of the TimerCreatorDialog are shared with the other
 * listeners.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.dialog.Logger;
import app.dialog.MenuAdapter;

public class AlarmSoundClickListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog timer;

    public AlarmSoundClickListener(final TimerCreatorDialog tmr) {
        super();
        timer = tmr;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ends the earlier preview's wait before mediaPlayer is replaced, so that preview stops
        // its own player instead of overlapping the new clip.
        synchronized (timer) {
            if (timer.mediaPlayer != null) {
                timer.notifyAll();
            }
        }
        // Row 0 is the silent choice and only clears the saved Uri; no player is created.
        if (which < 1) {
            timer.savedAlarmSoundUri = null;
        } else {
            AlertDialog d = (AlertDialog) dialog;
            ListView lv = d.getListView();
            ListAdapter adapter = lv.getAdapter();
            // The row's tag carries the sound's Uri as a String; rows with no data or no tag are
            // ignored.
            MenuAdapter.MenuItemData data = (MenuAdapter.MenuItemData) adapter.getItem(which);
            if (data != null && data.tag != null) {
                timer.activity.updateAlarmVolume(true);
                try {
                    timer.savedAlarmSoundUri = Uri.parse((String)data.tag);
                    timer.mediaPlayer = new MediaPlayer();
                    timer.mediaPlayer.setDataSource(timer.getContext(), timer.savedAlarmSoundUri);
                    timer.mediaPlayer.setAudioStreamType(timer.activity.alarmStream);
                    timer.mediaPlayer.prepare();
                    long duration = timer.mediaPlayer.getDuration();
                    // Clamps the wait because wait(0) would block until notified: an unknown
                    // length (for example -1) becomes 5000 ms, and anything above 356400000 ms (99
                    // hours) is capped.
                    if (duration <= 0L) duration = 5000L;
                    else if (duration > 356400000L) duration = 356400000L;
                    // Plays the clip once; the waiting thread is what cleans the player up
                    // afterwards.
                    timer.mediaPlayer.setLooping(false);
                    timer.mediaPlayer.start();
                    final long timeToPlay = duration;
                    // Holds timer's lock and waits up to timeToPlay; wait releases the lock, and a
                    // notifyAll from another handler ends the preview early. The player is read
                    // before the thread starts, so each thread stops its own player.
                    final MediaPlayer player = timer.mediaPlayer;
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                synchronized (timer) {
                                    timer.wait(timeToPlay);
                                    if (player != null) {
                                        // stop is called only while the clip is still playing, but
                                        // reset and release always run, so the player is freed
                                        // whether the clip ended or was cut short.
                                        if (player.isPlaying()) {
                                            player.stop();
                                        }
                                        player.reset();
                                        player.release();
                                    }
                                }
                            } catch (InterruptedException e) {
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    t.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (Logger.isInitialized()){
                        Logger.writeLine("main", "TimerCreatorDialog:createAlarmSoundDialog:run() " + Log.getStackTraceString(e), true);
                    }
                    // On any failure the player is released and no sound stays selected.
                    timer.mediaPlayer.release();
                    timer.savedAlarmSoundUri = null;
                }
            }
        }
    }
}
