/*
 * An alarm volume dialog: seek bar changes set the alarm stream volume through the timer manager's
 * AlarmSoundManager and are saved as alarm_volume, and releasing the bar plays a short preview of
 * the default alarm sound. show() creates audioManager, sizes the bar and attaches its listener,
 * so key handling depends on it having run. dismiss() detaches the listener and releases the
 * SoundPool. Each preview plays for at most 2 seconds and is stopped by a helper thread that waits
 * on the dialog's monitor, which stopPlayer notifies to end it early.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class VolumeDialog extends AlertDialog {
    public MultiTimerBase host = null;
    public SeekBar volumeBar = null;
    public AudioManager audioManager = null;
    public SoundPool soundPool = null;
    /**
     * Set by each progress change and cleared after a preview, so releasing the thumb without
     * moving it plays nothing.
     */
    public boolean volumeChanged = false;
    /**
     * Checked by playAlarmPreview and not changed inside this class.
     */
    public boolean soundEnabled = true;
    /**
     * The current preview player; stopPlayer nulls it and leaves stopping and releasing to the
     * helper thread.
     */
    public MediaPlayer alarmPlayer;

    public VolumeDialog(MultiTimerBase theMain) {
        super(theMain);
        host = theMain;
        setIcon(0);
        setTitle(R.string.alarm_volume_title);

        // Inflating through a themed wrapper applies CustomDialogTheme1 to the layout.
        Context context2 = new ContextThemeWrapper(host, R.style.CustomDialogTheme1);
        LayoutInflater layoutInflater = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vmLayout = layoutInflater.inflate(R.layout.alarm_volume_view, null);

        volumeBar = (SeekBar) vmLayout.findViewById(R.id.volume_bar);

        // The handler is empty because an AlertDialog button dismisses the dialog, which runs the
        // dismiss below.
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        setView(vmLayout);
    }


    public void playAlarmPreview() {
        if (!soundEnabled) return;

        // Wakes the previous stop thread, so an earlier preview ends before the new one starts.
        stopPlayer();

        host.refreshTimersIfNotLoaded();

        String alarmSoundPath = host.prefs.getString("default_alarm_sound", null);
        if (alarmSoundPath == null) return;

        long alarmDuration = 0;
        alarmPlayer = new MediaPlayer();
        try {
            alarmPlayer.setDataSource(host, Uri.parse(alarmSoundPath));
            alarmPlayer.setAudioStreamType(host.alarmStream);
            alarmPlayer.prepare();
            alarmPlayer.setLooping(false);
            alarmPlayer.start();
            alarmDuration = alarmPlayer.getDuration();
            // For example, a 5000 ms sound is cut to 2000 ms, while a 1200 ms one keeps its
            // length.
            if (alarmDuration > 2000) alarmDuration = 2000;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A duration of 0 means setup failed or the sound is empty; the player is released and
        // no stop thread is started.
        if (alarmDuration == 0) {
            alarmPlayer.release();
            alarmPlayer = null;
            return;
        }

        // Captured locally because stopPlayer nulls the field while the thread still has to stop
        // this player.
        final MediaPlayer current = alarmPlayer;
        final long timeout = alarmDuration;
        // stops the preview after the timeout or when stopPlayer() wakes this thread
        new Thread(new Runnable() {
            public void run() {
                // The thread must hold the dialog's monitor to wait on it, and stopPlayer's
                // notifyAll takes the same lock because the method is synchronized.
                synchronized (VolumeDialog.this) {
                    try {
                        VolumeDialog.this.wait(timeout);
                    } catch (InterruptedException e) {
                    }
                    if (current != null) {
                        try {
                            if (current.isPlaying()) current.stop();
                            current.release();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Synchronized so that notifyAll holds the monitor; it wakes every waiting stop thread, and
     * each stops and releases its own player.
     */
    public synchronized void stopPlayer() {
        if (alarmPlayer != null) notifyAll();
        alarmPlayer = null;
    }

    /**
     * Stops the preview, frees the SoundPool built in show(), unhooks the bar and lets the host
     * refresh its alarm state.
     */
    public void dismiss() {
        stopPlayer();
        if (soundPool != null) soundPool.release();
        volumeBar.setOnSeekBarChangeListener(null);
        if (host != null) host.updateAlarmState(true, false);
        super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only volume keys are intercepted; they move the bar one step within 0 and the stream
        // maximum.
        if (!(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP))
            return super.onKeyDown(keyCode, event);
        else {
            int curr = volumeBar.getProgress();
            // audioManager is assigned in show(), so this path needs show() to have run.
            int max = audioManager.getStreamMaxVolume(host.alarmStream);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (curr > 0)
                        volumeBar.setProgress(curr - 1);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (curr < max)
                        volumeBar.setProgress(curr + 1);
                    break;
            }
            // Plays a preview after every volume key press, even when the bar is already at a
            // limit.
            playAlarmPreview();
            return true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) host.updateAlarmVolume(true);
    }

    @Override
    public void show() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Any stream other than STREAM_MUSIC gets alarm usage; music gets media usage.
                AudioAttributes sp = new AudioAttributes.Builder().setUsage((host.alarmStream != AudioManager.STREAM_MUSIC) ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA).build();
                soundPool = new SoundPool.Builder().setAudioAttributes(sp).setMaxStreams(1).build();
            } else {
                // The older constructor, limited to one stream.
                soundPool = new SoundPool(1, host.alarmStream, 0);
            }
            soundPool.load(host, R.raw.vol_up2, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        host.updateAlarmVolume(true);

        // Created on the first show and reused on later shows.
        if (audioManager == null)
            audioManager = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        volumeBar.setMax(audioManager.getStreamMaxVolume(host.alarmStream));

        int savedValue = host.prefs.getInt("alarm_volume", -1);
        // Only positive saved values are applied; 0 or the -1 default leaves the bar where it was.
        if (savedValue > 0) volumeBar.setProgress(savedValue);

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!volumeChanged) return;

                AlarmSoundManager manager = host.timerManager.getHelper();
                if (manager == null) return;

                // No preview plays while muted or while getActiveCount(true) reports any.
                // volumeChanged stays true then, so the next release tries again.
                if (manager.muted || manager.getActiveCount(true) > 0) return;

                playAlarmPreview();
                volumeChanged = false;
            }

            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                AlarmSoundManager manager = host.timerManager.getHelper();
                if(manager == null) return;

                // Since fromUser is not checked, this also runs for setProgress calls from show()
                // and from the volume keys, each applying and saving the level.
                manager.setVolume(host.alarmStream, progress, false, false);

                SharedPreferences.Editor editor = host.prefs.edit();
                editor.putInt("alarm_volume", progress);
                editor.apply();

                volumeChanged = true;
            }
        });

        super.show();
    }

}
