package app.timer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.dialog.CountdownTimer;
import app.dialog.Logger;
import app.timer.dialog.event.TimerCallback;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class Timer2 extends RelativeLayout {
    public static Locale displayLocale;
    public static int activeCount;
    public static String defaultGroup;
    public static int activeCount2;
    // Left margin of the day box, reused for the hour box while the day box is hidden
    public static int currentIndex;
    public static final HashMap<Timer2, AlarmPlayer> alarmPlayers;
    public MultiTimerBase timer = null;
    public ActionHandler primaryHandler;
    public ActionHandler secondaryHandler;
    public StateListener stateListener;
    public AlarmedListener listener;
    public TimerParams params;
    public AudioManager audioManager;
    public Drawable pauseDrawable = null;
    public Drawable cancelDrawable = null;
    public ImageButton playButton = null;
    public TimerState state = TimerState.INITIAL;
    public static ArrayList<Timer2> allWidgets;
    public VibrationController alarmHandler = null;
    public View dividerView = null;
    public long pendingMillis = 0L;
    public long elapsedSeconds = 0L;
    public boolean clockSynced = false;
    public boolean delayPending = false;
    public boolean alarmTriggered = false;
    public boolean controlsLocked = false;
    public SimpleDateFormat timeFormat = null;
    public SimpleDateFormat dateFormat = null;
    public boolean running = false;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean stateFlag = false;
    public boolean paused = false;
    public long actualStartTime = -1L;
    public long pauseTime = 0L;
    public long accumulatedTime2 = 0L;

    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The check is repeated here because a tick posted before a pause can still run after
            // it.
            if (paused) {
                return;
            }
            tickRemaining();
        }
    };

    public TimerCallback timerCallback = new TimerCallback() {};

    public enum TimerState {
        INITIAL,
        STARTED,
        STOPPED,
        FINISHED
    }

    public interface AlarmedListener {}

    public interface StateListener {}

    public interface ActionHandler {
        /**
         * @param widget    The timer widget the action belongs to
         * @param v         The {@link View} the action happened on
         */
        void onButtonClick(Timer2 widget, View v);
    }


    public class AlarmPlayer implements Runnable {
        public MediaPlayer player = null;
        public boolean isStopped = false;
        public boolean isSilenced = false;

        public AlarmPlayer(MediaPlayer mp) {
            player = mp;
        }

        public void playAndVibrate() {
            synchronized (this) {
                if (player != null) {
                    // A non-zero position means the player has played before, so it is prepared
                    // again and rewound to restart from the beginning. Failures are only printed,
                    // and the alarm continues.
                    if (!isSilenced && player.getCurrentPosition() != 0) {
                        try {
                            player.prepare();
                            player.seekTo(0);
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    boolean vibrate = false;
                    isStopped = false;

                    MultiTimerBase.VibrationMode vm = params.vibeMode;

                    // && binds tighter than ||, so each test reads: the per-timer vibeMode
                    // matches, or it is null and the timer-wide vibrationMode matches. A non-null
                    // per-timer mode always overrides the timer-wide one.
                    if (vm != null && vm == MultiTimerBase.VibrationMode.VIBE_AT_ALARM || vm == null && timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_AT_ALARM) {
                        vibrate = true;
                    }
                    else if (vm != null && vm == MultiTimerBase.VibrationMode.VIBE_IN_VIBE_MODE_ONLY || vm == null && timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_IN_VIBE_MODE_ONLY) {
                        if (timer.soundMode == MultiTimerBase.SoundMode.VIBRATION) {
                            vibrate = true;
                        }

                    }
                    else if (vm != null && vm == MultiTimerBase.VibrationMode.VIBE_IN_SILENT_OR_VIBE_MODE || vm == null && timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_IN_SILENT_OR_VIBE_MODE) {
                        // In this mode vibration also covers a muted alarm stream and the silent
                        // or vibrate ringer modes.
                        if (timer.soundMode == MultiTimerBase.SoundMode.VIBRATION || audioManager.getStreamVolume(timer.alarmAudioStreamType) == 0 || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            vibrate = true;
                        }
                    }

                    if (!isSilenced) {
                        // Sound plays only with a normal ringer, unless forceRing is set. A
                        // silenced player never starts.
                        if ((audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) || (timer.forceRing)) {

                            player.start();
                        }
                    }
                    if (vibrate) {
                        alarmHandler.addTimer(Timer2.this);
                    }

                    // With a positive alarm length, a background thread ends the alarm after that
                    // time. Otherwise the alarm lasts until stopAlarm.
                    if (getAlarmLength() > 0) {
                        new Thread(this).start();
                    }

                    notifyChangeListener(false, false);
                }
            }
        }

        public void release() {
            synchronized (this) {
                if (player != null && !isSilenced) {
                    player.reset();
                    player.release();
                }
                // The reference is always cleared, so later playAndVibrate and run calls return
                // without touching a player. A silenced player is dropped without reset or
                // release.
                player = null;
            }
        }

        public void stopAlarm(boolean override) {
            synchronized (this) {
                // stop is called only while the player is playing. An IllegalStateException from
                // stop is ignored so the bookkeeping below still runs.
                if (player != null && player.isPlaying() && !isSilenced) {
                    try {
                        player.stop();
                    } catch (IllegalStateException ise) {
                        // ignored
                    }
                }

                // This block runs once per alarm. isStopped is cleared again only by
                // playAndVibrate, so repeated stopAlarm calls skip the listener, the vibration
                // removal and the auto reset.
                if (!isStopped) {
                    isStopped = true;
                    notifyAll();
                    alarmHandler.removeTimer(Timer2.this);
                    hideAlarmIcon();
                    Timer2.this.notifyChangeListener(true, override);

                    // Auto reset needs all three: the alarm was triggered, the timer has autoReset
                    // on, and no time remains.
                    if (alarmTriggered && timer != null && timer.autoReset && getRemainingTime() <= 0) {
                        resetTimer();
                    }
                }
            }
        }

        @Override
        public void run() {
            // Returns before taking the lock if the player was already released.
            if (player == null) {
                return;
            }

            synchronized (this) {
                long startTime = System.currentTimeMillis();
                long time = System.currentTimeMillis();

                long length = getAlarmLength();
                // The remaining wait is recomputed from the start time on each pass, because wait
                // can return early on notifyAll, a spurious wakeup or an ignored interrupt.
                // Reading getAlarmLength again lets a changed length take effect while the alarm
                // is sounding.
                while (length - (time - startTime) > 0 && !isStopped) {
                    try {
                        // wait releases this player's monitor, so stopAlarm can enter, set
                        // isStopped and call notifyAll to end the loop.
                        wait(length - (time - startTime));
                    } catch (InterruptedException ex) {
                    }
                    time = System.currentTimeMillis();
                    length = getAlarmLength();
                }

                // The alarm is ended on the UI thread only if nothing stopped it during the wait.
                if (!isStopped) {
                    timer.runOnUiThread(alarmEndRunnable);
                }
            }
        }
    }


    public long alarmStartTime2 = 0L;

    public Runnable alarmEndRunnable = new Runnable() {
        @Override
        public void run() {
            releaseSound(Timer2.this, false);
        }
    };


    public class CountDown extends CountdownTimer {
        public boolean finished = false;
        public long millisInFuture = 0L;

        public CountDown(long millis, long countDownInterval) {
            super(millis, countDownInterval);

            millisInFuture = millis;

            // elapsedSeconds is kept only while a delay is pending or the clock is synced.
            // Otherwise it is zeroed so startTimer3 recomputes it from millisInFuture.
            if (!delayPending && !clockSynced) {
                elapsedSeconds = 0;
            }
        }

        @Override
        public void onFinish2() {
            // Callbacks that arrive while paused are dropped.
            if (paused) {
                return;
            }

            dirty2 = true;
            // Without a timer there is no UI thread to post to, so the state is set to FINISHED
            // directly.
            if (timer == null) {
                state = TimerState.FINISHED;
                return;
            }

            getTitlePrefixForLogging();
            if (Logger.isInitialized()) {
                Logger.write("main", "TimerWidget:onFinish() - " + getTitlePrefixForLogging());
            }
            timer.runOnUiThread(finishRunnable);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (paused){
                return;
            }
            dirty2 = true;

            // Ticks reach the UI only while the timer is started, and always through
            // runOnUiThread.
            if (timer != null && timer.isStarted) {
                timer.runOnUiThread(tickRunnable);
            }
        }

        public synchronized void startTimer3() {
            if (paused) {
                return;
            }
            // finished makes this method run once per CountDown. Because the method is
            // synchronized, two callers cannot both pass the check.
            if (finished) {
                return;
            }

            dirty2 = true;
            finished = true;

            // accumulatedTime2 is the target wall-clock time. A value that is already set is kept;
            // otherwise it becomes now plus millisInFuture.
            if (accumulatedTime2 == 0) {
                accumulatedTime2 = System.currentTimeMillis() + millisInFuture;
            }
            updateTimeInfo(accumulatedTime2);

            // A positive actualStartTime wins; -1 means none was recorded.
            if (actualStartTime > 0) {
                alarmStartTime2 = actualStartTime;
            } else {
                alarmStartTime2 = System.currentTimeMillis();
            }
            if (Logger.isInitialized()) {
                Logger.write("main", "TimerWidget:timerStart() - " + getTitlePrefixForLogging() + " startTime=" + Logger.formatTime(alarmStartTime2) + " ,targetTime=" + Logger.formatTime(accumulatedTime2) + " ,millisInFutre=" + millisInFuture);
            }

            getTitlePrefixForLogging();
            Logger.formatTime(alarmStartTime2);
            Logger.formatTime(accumulatedTime2);

            if (elapsedSeconds == 0) {
                // Rounds up to whole seconds unless the leftover is under 10 ms: 59010 ms gives
                // (59010 + 990) / 1000 = 60, while 59009 ms gives 59.
                elapsedSeconds = (millisInFuture + 990) / 1000;
            }


            // start2 is skipped when the timer is already running.
            if (!running) {
                start2();
            }
        }
    }

    public static class VibrationController {
        public static VibrationController instance;
        /** These "active" timers cause constant vibration(s) to occur on the device. */
        public static ArrayList<Timer2> activeTimers = new ArrayList<Timer2>();
        public Vibrator vibrator = null;

        public VibrationController(Context context) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        /**
         * Removes the {@link Timer2}; vibration stops once no timer is left.
         * @param timer
         */
        public synchronized void removeTimer(Timer2 timer) {
            if (activeTimers.size() == 0) {
                return;
            }

            // Removing a timer that is not in the list does nothing.
            if (!activeTimers.contains(timer)) {
                return;
            }

            activeTimers.remove(timer);

            // Vibration stops only when the last timer leaves. notifyAll lets the vibration thread
            // see the empty list and exit.
            if (activeTimers.size() == 0) {
                vibrator.cancel();
                notifyAll();
            }
        }

        /**
         * Add a {@link Timer2} to be included in the current vibrating list of active timers.
         * @param timer {@link Timer2} to be added (if not already a member).
         */
        public synchronized void addTimer(final Timer2 timer) {
            // The first timer starts the single vibration thread. Later timers only join the list,
            // and duplicates are ignored.
            if (activeTimers.size() == 0) {
                vibrator.cancel();
                activeTimers.add(timer);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (VibrationController.this) {
                                long startTime = System.currentTimeMillis();
                                long curTime = System.currentTimeMillis();

                                // vibrate for at most five minutes
                                while (activeTimers.size() > 0 && curTime - startTime < 300000) {
                                    // Each 1.5 s cycle holds one second of vibration. wait
                                    // releases the monitor so addTimer and removeTimer can run,
                                    // and removeTimer's notifyAll wakes the thread early when the
                                    // list empties.
                                    vibrator.vibrate(1000);
                                    VibrationController.this.wait(1500);
                                    curTime = System.currentTimeMillis();
                                }
                            }
                        } catch (InterruptedException iex) {
                        }
                    }
                }).start();
            } else {
                if (!activeTimers.contains(timer)) {
                    activeTimers.add(timer);
                }
            }
        }
    }



    /**
     * soundUri is transient, so it is not serialized and comes back null after deserialization.
     */
    public static class TimerParams implements Serializable {
        public transient Uri soundUri;
        public boolean dayMode;
        public int repeatFlags;
        public int repeatCount;
        public int hours;
        public int minutes;
        public int seconds;
        public String alarmLength;

        public MultiTimerBase.VibrationMode vibeMode;
        public MultiTimerBase.AlarmSound alarmAnimation;
        public TimeSpan link;
        public MultiTimerBase.NavigationAction linkMode;
        public MultiTimerBase.AlarmStopMode linkTiming;
        public String linkedTimerId;
        public int backColorIndex;
        public int backColor;
        public String note;
        public MultiTimerBase.AlarmOutput alarmType;
        public SpeechParam speech;

        public TimerParams() {
            repeatFlags = 0;
            hours = 0;
            minutes = 0;
            seconds = 0;

            soundUri = null;
            vibeMode = null;
            alarmLength = null;
            alarmAnimation = null;

            link = new TimeSpan();
            linkMode = MultiTimerBase.NavigationAction.NONE;
            linkTiming = null;
            linkedTimerId = null;

            dayMode = false;

            repeatCount = 1;
            backColorIndex = 0;
            backColor = 0;

            note = null;
            alarmType = MultiTimerBase.AlarmOutput.ALARM_SOUND;
            speech = null;
        }

        public void copyFrom(TimerParams params) {
            dayMode = params.dayMode;
            repeatFlags = params.repeatFlags;
            hours = params.hours;
            minutes = params.minutes;
            seconds = params.seconds;
            soundUri = params.soundUri;
            vibeMode = params.vibeMode;
            alarmLength = params.alarmLength;
            alarmAnimation = params.alarmAnimation;
            // link is copied into this object's own TimeSpan. A null source link leaves the
            // current one unchanged.
            if (params.link != null) {
                link.copyFrom(params.link);
            }

            repeatCount = params.repeatCount;
            backColorIndex = params.backColorIndex;

            linkMode = params.linkMode;
            linkTiming = params.linkTiming;
            linkedTimerId = params.linkedTimerId;
            backColor = params.backColor;
            note = params.note;
            alarmType = params.alarmType;
            // An existing SpeechParam is reused with only its text copied. A null source clears
            // it.
            if (params.speech != null) {
                if(speech == null){
                    speech = new SpeechParam(params.speech);
                } else {
                    speech.text = params.speech.text;
                }
            } else {
                speech = null;
            }
        }

        /**
         * Create a new <code>TimerParams</code> object with a zero time and the given sound URI.
         *
         * @param soundUri
         *            Sound to play
         */
        public TimerParams(Uri soundUri) {
            this();
            dayMode = false;
            repeatFlags = 0;
            hours = 0;
            minutes = 0;
            seconds = 0;
            this.soundUri = soundUri;
            // A fresh TimeSpan replaces the one set by this().
            this.link = new TimeSpan();
        }

        public void writeTo(OutputStream out) throws IOException {
            // Writes human-readable key=value lines using the platform default charset.
            out.write(("Time=" + this.repeatFlags + "D" + this.hours + ":" + this.minutes + ":" + this.seconds + "\n").getBytes());

            if (this.soundUri != null)
                out.write(("Sound UIR=" + this.soundUri.toString() + "\n").getBytes());
            if (this.alarmLength != null)
                out.write(("Alarm Length=" + this.alarmLength.toString() + "\n").getBytes());
            // Vibe mode, link mode and link timing are written as ordinals, so reordering those
            // enum constants changes the output.
            if (this.vibeMode != null)
                out.write(("Vibe Mode=" + this.vibeMode.ordinal() + "\n").getBytes());
            if (this.alarmAnimation != null)
                out.write(("Alarm Animation=" + this.alarmAnimation.toString() + "\n").getBytes());

            if (this.linkMode != null)
                out.write(("Link Mode=" + this.linkMode.ordinal() + "\n").getBytes());
            if (this.linkTiming != null)
                out.write(("Link Timing=" + this.linkTiming.ordinal() + "\n").getBytes());
            if (this.linkedTimerId != null)
                out.write(("Linked Timer ID=" + this.linkedTimerId + "\n").getBytes());

            out.write(("Day Mode=" + this.dayMode + "\n").getBytes());

            out.write(("Repeat Count=" + this.repeatCount + "\n").getBytes());
            out.write(("Back Color=" + this.backColor + "\n").getBytes());

            // Only the note's length is written, not its text.
            if (this.note != null)
                out.write(("Note=" + this.note.length() + " characters\n").getBytes());

            if (this.alarmType != null)
                out.write(("Alarm Type=" + this.alarmType + "\n").getBytes());
            if (this.speech != null && this.speech.text != null)
                out.write(("Speech Text=" + this.speech.text + "\n").getBytes());
        }
    }

    public class ClockDisplay {
        public TextView dayBox = null;
        public TextView hourBox = null;
        public TextView minBox = null;
        public TextView secBox = null;

        public TextView sep0 = null;
        public TextView sep1 = null;
        public TextView sep2 = null;

        public Animation blinkAnimation = null;
        public int blinkCount;

        public int days = 0;
        public int hours = 0;
        public int minutes = 0;
        public int seconds = 0;
        public int separatorMode = 0;

        public ClockDisplay(View widget) {
            dayBox = widget.findViewById(R.id.dayBox);
            hourBox = widget.findViewById(R.id.hourBox);
            minBox = widget.findViewById(R.id.minBox);
            secBox = widget.findViewById(R.id.secBox);

            sep0 = widget.findViewById(R.id.sep0);
            sep1 = widget.findViewById(R.id.sep1);
            sep2 = widget.findViewById(R.id.sep2);

            blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.text_blink_animation);

            // The margin is captured only while currentIndex is still zero, so the first
            // ClockDisplay fixes the value for all widgets. updateSeparators reads it back.
            if (currentIndex == 0) {
                LayoutParams params = (LayoutParams)dayBox.getLayoutParams();
                currentIndex = params.leftMargin;
            }
        }

        public long getDurationMillis() {
            // The 24L literal makes the whole expression long, so 99 days cannot overflow int.
            // Example: 1 day 2 h 3 min 4 s gives ((24 + 2) * 60 + 3) * 60 + 4 = 93784 s, or
            // 93784000 ms.
            return (((days * 24L + hours) * 60L + minutes) * 60L + seconds) * 1000L;
        }

        public void setDays(int val, boolean intentional){
            // Out-of-range and unchanged values are ignored, so the text is rewritten only on a
            // real change.
            if (val < 0 || val > 99){
                return;
            }

            if(val == days){
                return;
            }

            int oldDays = days;

            days = val;
            dayBox.setText(String.format("%02d", days));

            // Layout is redone only when days switch between zero and non-zero. A change to
            // non-zero made with intentional set keeps the current layout.
            if((!intentional && days >0 && oldDays ==0) || (val ==0 &&oldDays>0)) {
                updateSeparators();
                updateButtons();
            }

        }

        public void setHours(int val){
            // Hours range from 0 to 23 in day mode and from 0 to 99 otherwise. Out-of-range values
            // are ignored without any change.
            if (val < 0 || ((!params.dayMode && val > 99) || (params.dayMode && val > 23))) {
                return;
            }

            if(val == hours){
                return;
            }
            hours = val;
            hourBox.setText(String.format("%02d", hours));
        }

        public void setMinutes(int val){
            if (val < 0 || val > 59) {
                return;
            }

            if(val == minutes){
                return;
            }
            minutes = val;
            minBox.setText(String.format("%02d", minutes));
        }

        public void setSeconds(int val){
            if (val < 0 || val > 59) {
                return;
            }

            if(val == seconds){
                return;
            }

            seconds = val;
            secBox.setText(String.format("%02d", seconds));
        }


        public void setBoxBackground(Drawable background) {
            // Each box gets its own Drawable built from the shared constant state, so bounds and
            // state are not shared across views. background must not be null.
            dayBox.setBackgroundDrawable(background.getConstantState().newDrawable());
            hourBox.setBackgroundDrawable(background.getConstantState().newDrawable());
            minBox.setBackgroundDrawable(background.getConstantState().newDrawable());
            secBox.setBackgroundDrawable(background.getConstantState().newDrawable());
        }

        public void startBlink(boolean timeOnly){
            // Blinks whichever separator is visible: sep0 when days are shown, sep2 otherwise. The
            // same choice applies to dayBox and secBox below.
            if(sep0.getVisibility()==View.VISIBLE) {
                sep0.startAnimation(blinkAnimation);
            }else{
                sep2.startAnimation(blinkAnimation);
            }
            sep1.startAnimation(blinkAnimation);
            if(!timeOnly){
                hourBox.startAnimation(blinkAnimation);
                minBox.startAnimation(blinkAnimation);
                if(dayBox.getVisibility()==View.VISIBLE){
                    dayBox.startAnimation(blinkAnimation);
                }else{
                    secBox.startAnimation(blinkAnimation);
                }
            }
        }

        public void stopBlink(){
            sep0.clearAnimation();
            sep1.clearAnimation();
            sep2.clearAnimation();
            dayBox.clearAnimation();
            hourBox.clearAnimation();
            minBox.clearAnimation();
            secBox.clearAnimation();
        }

        // With days shown, the seconds box is hidden; otherwise the day box is hidden
        public void updateSeparators(){
            if(days>0){
                dayBox.setVisibility(View.VISIBLE);
                sep0.setVisibility(View.VISIBLE);
                secBox.setVisibility(View.GONE);
                sep2.setVisibility(View.GONE);
                LayoutParams params = (LayoutParams) hourBox.getLayoutParams();
                // addRule with 0 removes the rule. The hour box then follows sep0 with no left
                // margin.
                params.addRule(ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.sep0);
                params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
                hourBox.setLayoutParams(params);

                params = (LayoutParams) dividerView.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, R.id.minBox);
                dividerView.setLayoutParams(params);

                sep1.setText(":");

            }else {
                dayBox.setVisibility(View.GONE);
                sep0.setVisibility(View.GONE);
                secBox.setVisibility(View.VISIBLE);
                sep2.setVisibility(View.VISIBLE);
                LayoutParams params = (LayoutParams) hourBox.getLayoutParams();
                // The hour box returns to the parent's left edge at the saved day box margin.
                params.addRule(ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                params.setMargins(currentIndex, params.topMargin, params.rightMargin, params.bottomMargin);
                hourBox.setLayoutParams(params);

                params = (LayoutParams) dividerView.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, R.id.secBox);
                dividerView.setLayoutParams(params);

                // In day mode with no days shown, sep1 shows H.
                if(Timer2.this.params.dayMode) {
                    sep1.setText("H");
                }else{
                    sep1.setText(":");
                }

            }
        }

    }

}
