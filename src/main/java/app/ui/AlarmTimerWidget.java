/*
 * Connects one timer widget to the app's shared AlarmSoundManager. playAlarm starts a media player
 * or text-to-speech alarm keyed by the timer id, stopAlarmAndRefresh stops it, and
 * forceRefreshState re-attaches this widget's completion callback to a sound that is still running
 * and resyncs the icon and state. Players and TTS engines live in the manager's maps, and each map
 * is locked on itself while it is read or changed. The id lists alongside the maps are ordered
 * newest first and decide which entry is evicted. When a sound ends, alarmCallback moves to the UI
 * thread, hides the icon once nothing plays for this id, informs the listener, and may auto-reset
 * the timer.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import app.dialog.Logger;
import util.text.TextBuilder;
import org.mivinia.multitimer.MultiTimerBase;

public class AlarmTimerWidget extends Timer2 {
    /**
     * Completion callback given to every player and TTS wrapper this widget starts or re-attaches
     * to. The manager may call it off the UI thread, so all view work is posted through
     * timer.runOnUiThread. Nothing happens if the widget has no timer base at that moment.
     */
    public AlarmSoundManager.SoundCompletionListener alarmCallback = new AlarmSoundManager.SoundCompletionListener() {
        public void onSoundComplete(final AlarmSoundManager manager, String soundId, final long startTime, final boolean manually) {
            if(AlarmTimerWidget.this.timer != null) {
                if(Logger.isInitialized()) {
                    Logger.write("main", TextBuilder.begin("TimerWidget2: Alarm Complete - id=").append(AlarmTimerWidget.this.getTimerId()).append(" manually=").append(manually).append(" isActivity=").append(AlarmTimerWidget.this.timer.isActivity).toString());
                }

                AlarmTimerWidget.this.timer.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Another sound for the same id may still be running, so the icon is
                        // hidden only when the manager has none left.
                        if(!manager.hasSound(AlarmTimerWidget.this.timerId)) {
                            AlarmTimerWidget.this.hideAlarmIcon();
                        }

                        Timer2 finishedWidget = AlarmTimerWidget.this;
                        Timer2.AlarmedListener listener = finishedWidget.listener;
                        if(listener != null) {
                            ((MultiTimerBase) listener).onAlarmFinished(finishedWidget, startTime, true, manually);
                        }

                        Timer2 current = AlarmTimerWidget.this;
                        if(current.alarmTriggered) {
                            MultiTimerBase base = current.timer;
                            // Auto-reset applies only to the alarm run that produced this
                            // completion. startTime must equal the current alarmStartTime2, so a
                            // late callback from an earlier run cannot reset a restarted timer.
                            // The countdown must also be at or below zero.
                            if(base != null && startTime == current.alarmStartTime2 && base.autoReset && current.getRemainingTime() <= 0L) {
                                AlarmTimerWidget.this.resetTimer();
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Each constructor only passes its arguments to the matching Timer2 constructor.
     */
    public AlarmTimerWidget(Context context, String id, String name) {
        super(context, id, name);
    }

    @Override  // app.ui.Timer2
    public boolean isPlaying() {
        return ((AppContext)this.getContext().getApplicationContext()).getHelper().hasSound(this.getTimerId());
    }

    /**
     * Stops whatever alarm output runs for this id and hides the icon. manual is logged and passed
     * to the media player's stop, while the TTS path does not use it.
     */
    @Override  // app.ui.Timer2
    public void stopAlarmAndRefresh(boolean manual) {
        if(Logger.isInitialized()) {
            Logger.write("main", TextBuilder.begin("TimerWidget2:stopAlarm - id=").append(this.getTimerId()).append(" manual=").append(manual).toString());
        }

        AlarmSoundManager soundManager = ((AppContext)this.getContext().getApplicationContext()).getHelper();
        String id = this.getTimerId();
        if(Logger.isInitialized()) {
            Logger.write("main", "AlarmSoundManager:stopAlarmSound() id=" + id + " manually=" + manual);
        }

        boolean ttsStopped = false;
        // TTS is checked first; a media player is stopped only when no TTS entry exists for this
        // id. Each map is locked on itself, as in playAlarm.
        synchronized(soundManager.ttsEngines) {
            AlarmSoundManager.TtsWrapper tts = soundManager.ttsEngines.get(id);
            if(tts != null) {
                tts.stopSpeech(false, true);
                ttsStopped = true;
            }
        }

        if(!ttsStopped) {
            synchronized(soundManager.mediaPlayers) {
                AlarmSoundManager.MediaPlayerWrapper player = soundManager.mediaPlayers.get(id);
                if(player != null) {
                    player.stopSound(manual);
                    player.release();
                }
            }
        }

        // The icon is hidden even when neither map held an entry for this id.
        this.hideAlarmIcon();
    }

    /**
     * Starts the alarm sound or speech for this timer, deciding vibration first, and returns at
     * once if there is no timer base. If output for this id already exists, only the callback is
     * rebound and nothing restarts.
     */
    @Override  // app.ui.Timer2
    public void playAlarm() {
        boolean vibrate;
        if(this.timer == null) {
            return;
        }

        AlarmSoundManager soundManager = ((AppContext)this.getContext().getApplicationContext()).getHelper();
        this.timer.updateAlarmVolume(true);
        // Only sound alarms are prepared here, and only when not already prepared.
        if(this.params.alarmType == MultiTimerBase.AlarmOutput.ALARM_SOUND && !this.alarmPrepared) {
            this.prepareAlarm();
        }

        // A non-null per-timer vibeMode overrides the base's vibrationMode. VIBE_AT_ALARM always
        // vibrates, and VIBE_IN_VIBE_MODE_ONLY vibrates only in the VIBRATION sound mode.
        // VIBE_IN_SILENT_OR_VIBE_MODE also vibrates when the alarm stream volume is zero or the
        // ringer mode is silent (0) or vibrate (1). Any other mode gives no vibration.
        if(this.params.vibeMode != null && this.params.vibeMode == MultiTimerBase.VibrationMode.VIBE_AT_ALARM || this.params.vibeMode == null && this.timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_AT_ALARM) {
            vibrate = true;
        }
        else if(this.params.vibeMode != null && this.params.vibeMode == MultiTimerBase.VibrationMode.VIBE_IN_VIBE_MODE_ONLY || this.params.vibeMode == null && this.timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_IN_VIBE_MODE_ONLY) {
            if(this.timer.soundMode == MultiTimerBase.SoundMode.VIBRATION) {
                vibrate = true;
            }
            else {
                vibrate = false;
            }
        }
        else if(this.params.vibeMode != null && this.params.vibeMode == MultiTimerBase.VibrationMode.VIBE_IN_SILENT_OR_VIBE_MODE || this.params.vibeMode == null && this.timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_IN_SILENT_OR_VIBE_MODE) {
            if(this.timer.soundMode == MultiTimerBase.SoundMode.VIBRATION) {
                vibrate = true;
            }
            else if(this.audioManager.getStreamVolume(this.timer.alarmStream) == 0 || this.audioManager.getRingerMode() == 0 || this.audioManager.getRingerMode() == 1) {
                int streamType = this.timer.alarmStream;
                // A stream muted by a running TTS alarm does not count as silent mode
                boolean mutedByTts = false;
                synchronized(soundManager.ttsEngines) {
                    if(soundManager.ttsEngines.size() > 0) {
                        Iterator<AlarmSoundManager.TtsWrapper> iterator = soundManager.ttsEngines.values().iterator();
                        while(iterator.hasNext()) {
                            AlarmSoundManager.TtsWrapper tts = iterator.next();
                            if(tts.streamType == streamType && tts.muted && tts.savedVolume > 0) {
                                mutedByTts = true;
                                break;
                            }
                        }
                    }
                }

                if(!mutedByTts) {
                    vibrate = true;
                }
                else {
                    vibrate = false;
                }
            }
            else {
                vibrate = false;
            }
        }
        else {
            vibrate = false;
        }

        TimerParams timerParams = this.getParams();
        if(Logger.isInitialized()) {
            Logger.write("main", TextBuilder.begin("TimerWidget2:playAlarm - id=").append(this.getTimerId()).append(" alarmType=").append(this.params.alarmType).append(" soundMode=").append(this.timer.soundMode).toString());
        }

        // Any alarm type other than ALARM_SOUND takes the speech branch.
        if(this.params.alarmType == MultiTimerBase.AlarmOutput.ALARM_SOUND) {
            String id = this.getTimerId();
            long startTime = this.alarmStartTime2;
            Uri soundUri = timerParams.soundUri;
            int streamType = this.timer.alarmStream;
            long alarmLength = this.getAlarmLength();
            boolean forceRing = this.timer.forceRing;
            AlarmSoundManager.SoundCompletionListener callback = this.alarmCallback;
            if(Logger.isInitialized()) {
                Logger.write("main", "AlarmSoundManager:playAlarmSound() id=" + id + " length=" + alarmLength + " vibrate=" + vibrate);
            }

            soundManager.lastSoundId = id;
            synchronized(soundManager.mediaPlayers) {
                AlarmSoundManager.MediaPlayerWrapper player = soundManager.mediaPlayers.get(id);
                if(player == null) {
                    // At most three media players are kept. Ids are inserted at index 0 of
                    // mediaPlayerIds, so the last entry is the oldest. With ids [c, b, a] and a
                    // new id d, a's player is removed, stopped and released, leaving [d, c, b].
                    if(3 <= soundManager.mediaPlayers.size()) {
                        ConcurrentHashMap<String, AlarmSoundManager.MediaPlayerWrapper> players = soundManager.mediaPlayers;
                        ArrayList playerIds = soundManager.mediaPlayerIds;
                        AlarmSoundManager.MediaPlayerWrapper oldest = players.remove(playerIds.remove(playerIds.size() - 1));
                        oldest.stop();
                        oldest.release();
                    }

                    // alarmStartTime2 travels with the player and returns as startTime in
                    // alarmCallback, where it gates the auto-reset.
                    player = soundManager.new MediaPlayerWrapper(id, startTime, soundUri, streamType, alarmLength, vibrate, callback);
                    soundManager.mediaPlayers.put(id, player);
                    soundManager.mediaPlayerIds.add(0, id);
                    player.play(forceRing);
                }
                else {
                    // An alarm already playing for this id keeps playing, and only its completion
                    // callback is pointed at this widget.
                    player.setListener(callback);
                }
            }
        }
        else {
            String readOutText = null;
            // If the speech text cannot be built, the exception is logged and speech still starts
            // with a null text.
            if(this.params.speech != null) {
                try {
                    readOutText = this.params.speech.getReadOutText(this);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    if(Logger.isInitialized()) {
                        TextBuilder.logStackTrace(e, TextBuilder.begin("TimerWidget2:playAlarm()"), "main");
                    }
                }
            }

            String id = this.getTimerId();
            long startTime = this.alarmStartTime2;
            int streamType = this.timer.alarmStream;
            long ttsLength = this.getAlarmLength(false);
            boolean forceRing = this.timer.forceRing;
            AlarmSoundManager.SoundCompletionListener callback = this.alarmCallback;
            if(Logger.isInitialized()) {
                Logger.write("main", "AlarmSoundManager:playTTS() id=" + id + " length=" + ttsLength);
            }

            soundManager.lastSoundId = id;
            synchronized(soundManager.ttsEngines) {
                AlarmSoundManager.TtsWrapper tts = soundManager.ttsEngines.get(id);
                if(tts == null) {
                    // Only one TTS engine is kept, and since no entry exists for this id, any
                    // existing one belongs to another id. It is found through the last entry of
                    // ttsIds, removed, its speech stopped and its engine shut down before the new
                    // wrapper is added.
                    if(1 <= soundManager.ttsEngines.size()) {
                        HashMap<String, AlarmSoundManager.TtsWrapper> engines = soundManager.ttsEngines;
                        ArrayList ttsIds = soundManager.ttsIds;
                        AlarmSoundManager.TtsWrapper oldest = engines.remove(ttsIds.remove(ttsIds.size() - 1));
                        oldest.stopSpeech(true, false);
                        oldest.shutdownEngine();
                    }

                    AlarmSoundManager.TtsWrapper newTts = soundManager.new TtsWrapper(id, startTime, readOutText, streamType, ttsLength, vibrate, callback);
                    soundManager.ttsEngines.put(id, newTts);
                    soundManager.ttsIds.add(0, id);
                    newTts.speak(forceRing);
                }
                else {
                    tts.setListener(callback);
                }
            }
        }

        // Both branches end here, whether a new output started or an existing one was reused.
        this.updateAlarmIcon();
        this.notifyChangeListener(false, false);
    }

    /**
     * Resyncs this widget with any alarm still running for its id and re-attaches the completion
     * callback. It then restores or clears the alarm icon, and either auto-resets a finished timer
     * or reapplies the current state. Only refreshTime runs when there is no timer base.
     */
    @Override  // app.ui.Timer2
    public void forceRefreshState() {
        if(Logger.isInitialized()) {
            Logger.write("main", TextBuilder.begin("TimerWidget2:forceRefreshState() id=").append(this.getTimerId()).toString());
        }

        this.refreshTime();
        if(this.timer != null) {
            AlarmSoundManager soundManager = ((AppContext)this.getContext().getApplicationContext()).getHelper();
            String id = this.getTimerId();
            AlarmSoundManager.SoundCompletionListener callback = this.alarmCallback;
            boolean playing = false;
            HashMap<String, AlarmSoundManager.TtsWrapper> ttsEngines = soundManager.ttsEngines;
            // As in stopAlarmAndRefresh, a TTS entry wins, and the media players are checked only
            // when none exists.
            synchronized(ttsEngines) {
                AlarmSoundManager.TtsWrapper tts = soundManager.ttsEngines.get(id);
                if(tts != null) {
                    tts.setListener(callback);
                    if(Logger.isInitialized()) {
                        Logger.write("main", "AlarmSoundManager:setCompleteCallbackIfBeingPlayed() complete callback for TTS has been set. id=" + id);
                    }

                    playing = true;
                }
            }

            if(!playing) {
                synchronized(soundManager.mediaPlayers) {
                    AlarmSoundManager.MediaPlayerWrapper player = soundManager.mediaPlayers.get(id);
                    if(player != null) {
                        if(Logger.isInitialized()) {
                            Logger.write("main", "AlarmSoundManager:setCompleteCallbackIfBeingPlayed() complete callback has been set. id=" + id);
                        }

                        player.setListener(callback);
                        playing = true;
                    }
                }
            }

            if(playing) {
                // The icon update and the currentGroupIndex increment happen only while the
                // stop-alarm control is not already shown.
                if(!this.isStopAlarmShown()) {
                    this.updateAlarmIcon();
                    if(this.timer != null) {
                        ++this.timer.currentGroupIndex;
                    }
                }
            }
            else {
                if(this.blinkAnimation != null && this.blinkAnimation.isRunning()) {
                    this.blinkAnimation.stop();
                }

                // 8 is View.GONE, so the alarm button also leaves the layout.
                this.alarmButton.setVisibility(8);
            }

            // A finished auto-reset timer with no sound left is reset here, with clockSynced
            // cleared first. Otherwise changeState reapplies the unchanged state with its second
            // argument true.
            if(this.state == TimerState.FINISHED && this.timer.autoReset && !soundManager.hasSound(this.getTimerId())) {
                this.clockSynced = false;
                this.resetTimer();
            }
            else {
                this.changeState(this.state, true);
            }

            this.updateStatusText();
        }
    }

    public AlarmTimerWidget(Context context, String id, boolean flag) {
        super(context, id, flag);
    }

    public AlarmTimerWidget(Context context, String id, String name, boolean flag) {
        super(context, id, name, flag);
    }
}
