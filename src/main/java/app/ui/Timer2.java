/*
 * Runs one countdown timer as an on-screen row: the widget inflates its layout into itself, wires
 * its buttons and gestures, and keeps the timer's configuration (params) apart from the live clock
 * the user sees (buttonPanel). Every start, pause, reset and finish goes through changeState,
 * which replaces the CountDown task; the task's ticks and its finish are posted to the host
 * activity's UI thread through tickRunnable and timerFinishRunnable. When a run ends, the alarm is
 * played by an AlarmPlayer kept in the static activeTasks pool, and vibration goes through the
 * single VibrationController. The state is saved to SharedPreferences by storeTimerData, using
 * dirty for settings and dirty2 for runtime values, and recoverData reads it back before
 * forceRefreshState rebuilds the clock. Most view updates do nothing until the host field timer is
 * set and reports itself active or ready.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialog.ColorListAdapter;
import app.dialog.CountdownTimer;
import app.dialog.Logger;
import app.dialog.QuickActionDialog;
import app.dialog.QuickActionWindow;
import util.text.TextBuilder;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

/**
 * Compound view for one timer. Static fields hold state shared by every timer on screen; instance
 * fields hold this timer's own state.
 *
 * A single timer widget: it inflates the timer layout into itself, wires up its buttons, gestures
 * and menu, and keeps the running state. Its static members hold dialogs, sizes and drawables
 * shared by every instance.
 *
 * A single timer row: it holds the countdown state, the displayed clock and its controls. Clock
 * and state changes lock on the widget itself, and the nested add calls re-enter that lock, which
 * Java allows.
 */
public class Timer2 extends RelativeLayout {

    //リスナ定義
    public interface AlarmedListener {
    }

    /**
     * Type of stateListener. changeState casts the listener to MultiTimerBase to call
     * onTimerStateChanged and onTimerCompleted, so whatever is stored there must be a
     * MultiTimerBase.
     */
    public interface AlarmHost {
    }

    /**
     * Callbacks for the row's buttons, set by the host. The copy handler and all menu entries pass
     * editButton as v, and the elapsed-reset handler passes playButton, so v does not always name
     * the view that was tapped.
     */
    public interface ActionHandler {
        /**
         * @param widget    The timer widget the action belongs to
         * @param v         The {@link View} the action happened on
         */
        void onButtonClick(Timer2 widget, View v);
    }

    /**
     * Its ordinal is saved under the STATE- key and read back through values()[index] in
     * recoverData, so reordering these constants changes what already saved data means.
     * changeState enforces the allowed transitions between them.
     */
    public enum TimerState {
        /**
         * Reached by a reset; unless clockSynced is set, the clock shows the configured params
         * values again.
         */
        INITIAL,
        /**
         * Running: countdownTask is live and targetTime holds the wall-clock deadline in
         * milliseconds.
         */
        STARTED,
        /**
         * Paused: the clock keeps the time left and targetTime is set back to 0; storeTimerData
         * saves the time left as LAST_TIMER_TIME.
         */
        STOPPED,
        /**
         * The clock is at zero. repeatTimer may start the next run, or alarmTriggered marks the
         * run as the last one.
         */
        FINISHED
    }

    /**
     * Quick-action listener of this widget: the shared +/- popups hand the chosen step to
     * timerWidget.
     */
    public static class ActionGridListener implements QuickActionWindow.SelectionListener {
        /**
         * Widget that the listener was built for; each Timer2 builds one in its animationListener
         * field.
         */
        public Timer2 timerWidget;

        public ActionGridListener(Timer2 timerWidget) {
            this.timerWidget = timerWidget;
        }
    }

    /**
     * Four popups shared by every widget. init drops all four when the display locale changes, and
     * dismissPopups or clearPopupWindows drop them so that the next use builds them again.
     */
    public static QuickActionDialog dayPopup;
    public static QuickActionDialog hourPopup;
    public static QuickActionDialog minutePopup;
    public static QuickActionDialog secondPopup;

    /**
     * Locale that the cached popups were built for; init compares it with the current
     * configuration locale.
     */
    public static Locale displayLocale;

    /**
     * 2 dp in pixels, computed once by the first init and shared from then on. resizeViews uses it
     * as the title's left padding for centred and right-aligned titles.
     */
    public static int smallGap;
    /**
     * 8 dp in pixels, computed once like smallGap; it is the title's left padding when the title
     * is left-aligned.
     */
    public static int largeGap;
    /**
     * US symbols with lowercase am/pm strings, given to timeFormat in init so a 12-hour time reads
     * like "03:05pm" whatever the device locale.
     */
    public static final DateFormatSymbols dateSymbols;
    /**
     * Ten step values per unit for the adjust popups: five increments followed by the same amounts
     * negated, in the same order.
     */
    public static final int[] daySteps;
    public static final int[] hourSteps;
    public static final int[] minuteSteps;
    public static final int[] secondSteps;
    /**
     * Set once in the static block, true only if PopupWindow declares setTouchModal(boolean) on
     * this platform.
     */
    public static boolean touchModalSupported;
    /**
     * Reset-button icon shared by all widgets. The first init builds it, each later init reuses
     * it, and updateNameColor changes its colour filter for every row at once.
     */
    public static Drawable defaultBackground;
    /**
     * Text size of the clock digits, shared by all rows. A value of 0 makes the next resizeViews
     * compute it again; resetCounters sets it back to 0.
     */
    public static int clockTextSize;
    /**
     * Pixel width of the elapsed-time line, measured once by resizeViews and shared; 0 means it
     * has not been measured yet.
     */
    public static int elapsedTextWidth;
    /**
     * Group given to each new widget; the groupName field reads it when the widget is constructed.
     */
    public static String defaultGroup;
    /**
     * Final so it can serve as the lock in setMediaMuted. Any other code touching this map should
     * hold the same lock.
     */
    // Alarm players currently in use, keyed by their widget
    public static final HashMap<Timer2, AlarmPlayer> activeTasks;
    // Widgets with an alarm player, newest first
    public static ArrayList<Timer2> allWidgets;
    /**
     * Pool size for alarm players: once activeTasks holds this many, playSound releases the entry
     * at the end of allWidgets, which is the oldest one, before adding a new player.
     */
    public static int maxPlayers;
    // Left margin of the day box, reused for the hour box while the day box is hidden
    public static int currentIndex;

    /**
     * Attached to actionButton. A single tap adds the link's start amount, a double tap adds its
     * end amount, and a long press opens the extension dialog.
     */
    public GestureDetector gestureDetector;
    /**
     * Configured values of the timer (length, sound, link, repeats, colour, note). The running
     * countdown lives in buttonPanel, so changing params does not change a run that is already
     * going.
     */
    public TimerParams params;
    /**
     * Read by AlarmPlayer for the ringer mode and the alarm stream volume when it decides whether
     * to sound and vibrate.
     */
    public AudioManager audioManager;
    /**
     * Button shape from resources. init wraps it in a StateListDrawable for the four clock boxes
     * until updateBoxBackgrounds replaces it.
     */
    public GradientDrawable background;
    /**
     * The popup menu calls the edit, copy, link and delete handlers without checking them for
     * null, so the host sets them before the menu can be opened.
     */
    public ActionHandler deleteListener;
    public ActionHandler editListener;
    public ActionHandler copyListener;
    public ActionHandler linkListener;
    /**
     * When set, presses on the play and reset buttons that would otherwise reset the timer are
     * passed to this handler instead.
     */
    public ActionHandler clickListener;
    /**
     * When set, the elapsed-reset button calls it instead of resetElapsedTime.
     */
    public ActionHandler elapsedResetListener;
    /**
     * Receives alarm start and stop notices through notifyChangeListener, which casts it to
     * MultiTimerBase.
     */
    public AlarmedListener listener;
    public AlarmHost stateListener;
    /**
     * Animated alarm icon built by loadAlarmIcons. updateAlarmIcon shows it instead of alarmIcon
     * while the host has alarm animation turned on.
     */
    public AnimationDrawable blinkAnimation;
    /**
     * Still icon that matches blinkAnimation, shown when animation is off.
     */
    public Drawable alarmIcon;

    /**
     * Host activity. While it is null, or not yet active or ready, the colour, layout and status
     * methods return without doing anything.
     */
    public MultiTimerBase timer =null;
    /**
     * Application object, cast once in init; it provides the event log, ringtone lookup and title
     * conversion flags.
     */
    public AppContext app =null;
    /**
     * 12-hour format; formatStartTime uses it when the device is not set to 24-hour time.
     */
    public SimpleDateFormat timeFormat =null;
    /**
     * 24-hour format, built with the default locale; formatStartTime uses it when the device is
     * set to 24-hour time.
     */
    public SimpleDateFormat dateFormat =null;

    /**
     * Suffix of every preference key this widget reads or writes, and the only field that equals
     * and hashCode compare.
     */
    public String timerId=null;
    /**
     * Title template. setTimerTitle replaces it, and getTitle returns null until it has been set;
     * storeTimerData reads alarm.original, so a title must be set before saving.
     */
    public NoteTemplate alarm=null;

    //タイマー上のボタンなど
    public RelativeLayout container =null;
    /**
     * Timer name; setHighlighted and updateBackground recolour its background.
     */
    public TextView titleView =null;
    /**
     * Info board next to the title; updateTimeInfo writes the end time and the configured length
     * into it.
     */
    public TextView elapsedView =null;
    /**
     * Status line filled by updateStatusText with the end count, the link count and the repeat
     * count.
     */
    public TextView counterView =null;

    /**
     * Live clock display. Its days, hours, minutes and seconds are what counts down, and
     * getDurationMillis turns them back into milliseconds.
     */
    public ClockDisplay buttonPanel =null;

    /**
     * Mutated copy of the play icon, so that tinting it leaves other users of the same resource
     * alone. updateControlColors swaps it with pauseDrawable.
     */
    public Drawable normalBackground =null;
    public Drawable pauseDrawable =null;
    /**
     * Icon of the reset button, tinted by updateIconTint.
     */
    public Drawable cancelDrawable =null;

    public ImageButton playButton =null;
    public ImageButton resetButton =null;
    /**
     * Extension button; its text comes from params.link.toDisplayString, and all of its touches go
     * to gestureDetector.
     */
    public Button actionButton =null;
    /**
     * Stop-alarm button: hidden until updateAlarmIcon shows it, and hidden again by hideAlarmIcon.
     */
    public ImageButton alarmButton =null;
    public ImageButton deleteButton =null;
    public ImageButton completeButton =null;
    public ImageButton editButton =null;
    public ImageButton copyButton =null;

    public ImageButton menuButton =null;
    /**
     * Countdown of the current run. changeState replaces it on every start, and cancelCountdown
     * cancels it and sets the field to null.
     */
    public CountDown countdownTask =null;

    //タイマーの状態
    public TimerState state =TimerState.INITIAL;
    /**
     * State at the last save; storeTimerData compares it with state to decide whether runtime
     * values need writing.
     */
    public TimerState previousState =null;
    /**
     * State before the transition that changeState is making. It tells a first arrival at FINISHED
     * apart from a repeated one, so counters are not incremented twice.
     */
    public TimerState pendingState =null;

    /**
     * The shared VibrationController.instance, created by the first init.
     */
    public VibrationController alarmHandler =null;

    public TextView elapsedTextView =null;
    public ImageButton elapsedResetButton =null;
    /**
     * Its BELOW rule follows the elapsed line when that line is shown, and the hour box when it is
     * not, so the row ends under the last visible view.
     */
    public View bottomSpace =null;
    /**
     * Its RIGHT_OF rule follows minBox when days are shown and secBox when they are not;
     * ClockDisplay.updateSeparators switches it.
     */
    public View dividerView = null;

    /**
     * Total seconds counted across all runs, fed by addElapsed. resetElapsedTime clears it, and it
     * is saved under ELAPSED_TIME-.
     */
    public long elapsedTime = 0L;
    /**
     * Whole seconds left at the last tick. tickRemaining adds the difference between ticks to the
     * elapsed totals; for example, a value of 125 followed by a tick showing 124 adds 1 second. A
     * value of 0 means no baseline yet.
     */
    public long elapsedSeconds =0L;
    /**
     * Seconds counted in the current run. changeState clears it when a run starts from INITIAL or
     * FINISHED, and copies it into currentElapsed when the run finishes.
     */
    public long comparedElapsed = 0L;
    public long currentElapsed = 0L; ///< Elapsed seconds of the current run.

    /**
     * While true, changeState to INITIAL and repeatTimer leave the clock as shown instead of
     * reloading params, and CountDown keeps elapsedSeconds. recoverData sets it; the end of every
     * changeState that does not return early clears it.
     */
    public boolean clockSynced =false;
    /**
     * True only while startTimerWithDelay runs changeState, so that the new CountDown keeps the
     * elapsedSeconds value just computed.
     */
    public boolean delayPending =false;

    /**
     * Set when the last run finishes: the repeats are used up, or finish() ended the timer. While
     * it is set, complete() does nothing and the menu leaves out force-complete. Entering INITIAL
     * or STARTED clears it.
     */
    public boolean alarmTriggered =false;
    /**
     * Mirror of the last setControlsLocked call. updateControlColors checks it before enabling the
     * play button again.
     */
    public boolean controlsLocked =false;
    /**
     * startCountdown calls start() only while this is false.
     */
    public boolean running =false;
    /**
     * Settings changed since the last save; storeTimerData writes the settings keys only when this
     * is set or saveAll is true.
     */
    public boolean dirty =false;
    /**
     * Runtime values changed since the last save. Almost every method that touches the clock, the
     * counters or the state sets it, and storeTimerData clears it after writing.
     */
    public boolean dirty2 =false;

    /**
     * True while recoverData reads preferences.
     */
    public boolean initializing =false;
    /**
     * Set by pauseTimer. It blocks start, stop, reset, repeat, changeState and the queued tick and
     * finish runnables until recoverData or forceRefreshState clears it.
     */
    public boolean paused=false;
    /**
     * forceRefreshState rebuilds the clock only while this is false. A save through storeTimerData
     * or saveIntPref clears it, so the next refresh reads the new values again.
     */
    public boolean initialized=false;
    /**
     * recoverData sets this to false, so the first playAlarm after a restore runs prepareAlarm to
     * check the sound Uri once.
     */
    public boolean alarmPrepared=true;
    /**
     * Saved under ENABLE-. isEnabled returns it, startTimer does nothing while it is false, and
     * recoverData hides the row when it is false.
     */
    public boolean enabledFlag = true;

    /**
     * Set by finish() for a timer that repeats without end, so that changeState treats that
     * FINISHED as the last run.
     */
    public boolean finishing=false;
    /**
     * The first window focus after init restarts a running blink animation, then clears this.
     */
    public boolean focusPending =true;

    /**
     * -1 means unset; resetStartTime stores -1 here.
     */
    public long startTickTime = -1L;
    /**
     * -1 means unset; resetLastTickTime stores -1 here, and pauseTimer calls it.
     */
    public long lastTickTime = -1L;
    /**
     * When positive, it stands in for the current time: startTimerWithDelay computes the deadline
     * from it, startCountdown uses it as the run's start, and refreshTime measures from it.
     * repeatTimer sets it for one call and then puts -1 back.
     */
    public long actualStartTime =-1L;

    /**
     * Milliseconds left, saved as LAST_TIMER_TIME. While STOPPED, storeTimerData takes it from the
     * clock; refreshTime falls back to it when the timer is not running.
     */
    public long alarmStartTime = 0L;
    /**
     * alarmStartTime as of the last save; storeTimerData compares the two to skip writes when
     * nothing changed.
     */
    public long accumulatedTime = 0L;
    /**
     * Wall-clock deadline of the running countdown in milliseconds; 0 when no deadline is set.
     */
    public long targetTime =0L;
    /**
     * targetTime as of the last save, compared like accumulatedTime.
     */
    public long resumeTime = 0L;
    /**
     * Wall-clock start of the current countdown, set by startCountdown; stop, reset, finish and
     * repeat set it back to 0.
     */
    public long alarmStartTime2 = 0L;
    /**
     * Start time of the run, taken from alarmStartTime2 when a run starts fresh. A restart after
     * adjusting the time keeps it. It is saved under L_S- and used for the $stime placeholders and
     * the start log entries.
     */
    public long elapsedTimeC = 0L;
    /**
     * Wall-clock time of the last arrival at FINISHED, used for the $etime placeholders.
     */
    public long endTime =0L;
    public int repeatCount = 0; ///< Repeat counter.
    /**
     * Number of finished runs, counted only on arrival at FINISHED from another state. It is shown
     * as E: in the status line.
     */
    public long completedCycles = 0L;
    /**
     * Link triggers counted against params.triggerLimit and shown as the L: fraction in the status
     * line.
     */
    public int triggerCount = 0;

    /**
     * Note dialog, built on first use and reused afterwards; nameInput is its text field.
     */
    public AlertDialog confirmDialog = null;
    public EditText nameInput =null;
    /**
     * Check overlay, inflated the first time setCheckboxVisible is called.
     */
    public FrameLayout checkContainer =null;
    public CheckBox checkBox =null;
    public String groupName=Timer2.defaultGroup;		//タイマーの属するグループ

    /**
     * Time of the last click that passed passesClickThrottle.
     */
    public long lastClickTime=0L;
    /**
     * Title of the alarm sound; recoverAlarmUriByTitle uses it to find the Uri again when the
     * saved one no longer works.
     */
    public String alarmPath = null;

    /**
     * Posted to the UI thread by AlarmPlayer.run once the alarm length has passed; it releases
     * this widget's player without deactivating exclusive mode.
     */
    public Runnable alarmEndRunnable = new Runnable() {
        @Override
        public void run() {
            releaseSound(Timer2.this, false);
        }
    };

    /**
     * Posted by CountDown.onTick, so the clock and elapsed totals change only on the UI thread.
     */
    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick queued before pauseTimer can still arrive afterwards; this check drops it.
            if (paused) {
                return;
            }
            tickRemaining();
        }
    };

    /**
     * Posted by CountDown.onFinish. The order matters: show the end time, count the last seconds,
     * drop any old alarm, switch to FINISHED, and only then start the new alarm.
     */
    public Runnable timerFinishRunnable = new Runnable(){
        @Override
        public void run() {
            // 一時停止中はスキップ
            if(paused) return;

            updateTimeInfo(targetTime);

            // Adds the seconds that the last tick still showed, so the totals cover the whole run.
            // For example, if the last tick left elapsedSeconds at 1, one more second is added
            // here.
            if(elapsedSeconds!=0L){
                addElapsed(elapsedSeconds);
            }
            elapsedSeconds = 0L;

            // Releases any alarm still held from an earlier run before playAlarm starts a new one
            // for this widget.
            stopAlarmAndRefresh(false);

            // changeState may call repeatTimer and start the next run at once; the alarm below
            // still sounds for the run that just ended.
            changeState(TimerState.FINISHED, false);
            playAlarm();
            if(timer!=null) timer.setStopwatchVisible(false);
        }
    };

    /**
     * Listener object for this widget, built with the widget itself as its target.
     */
    public ActionGridListener animationListener = new ActionGridListener(this);

    static {
        System.getProperty("line.separator");
        // Symbols are fixed to US so the am/pm strings set below are the ones used.
        dateSymbols = new DateFormatSymbols(Locale.US);
        dateSymbols.setAmPmStrings(new String[]{"am", "pm"});
        // Each table lists five steps up and then the same five steps down.
        daySteps = new int[]{1, 2, 3, 5, 10, -1, -2, -3, -5, -10};
        hourSteps = new int[]{1, 2, 3, 5, 10, -1, -2, -3, -5, -10};
        minuteSteps = new int[]{1, 3, 5, 10, 30, -1, -3, -5, -10, -30};
        secondSteps = new int[]{10, 20, 30, 40, 50, -10, -20, -30, -40, -50};
        // reading the field makes sure QuickActionWindow is initialized
        int sdkVersion = QuickActionWindow.apiLevel;
        // PopupWindow.setTouchModal is not available on every platform version
        boolean touchModal = true;
        // Asks by reflection whether this platform's PopupWindow has setTouchModal; any exception
        // counts as unsupported.
        try {
            PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
        } catch (Exception e) {
            touchModal = false;
        }
        touchModalSupported = touchModal;
        defaultBackground = null;
        clockTextSize = 0;
        elapsedTextWidth = 0;
        defaultGroup = "";
        // The pool starts empty, with room for three players before eviction begins.
        activeTasks = new HashMap<>();
        allWidgets = new ArrayList<>();
        maxPlayers = 3;
        currentIndex = 0;
    }

    /**
     * The string argument reaches init's third parameter, which init passes to setTimerTitle; the
     * elapsed line starts hidden.
     */
    public Timer2(Context context, String id, String group){
        super(context);
        init(context, id, group, false);
    }

    /**
     * Builds a row with no title yet; showElapsed decides whether the elapsed line is shown.
     */
    public Timer2(Context context, String id, boolean showElapsed){
        super(context);
        init(context, id, null, showElapsed);
    }

    /**
     * Sets the title as well; showElapsed decides whether the elapsed line is shown.
     */
    public Timer2(Context context, String id, String title, boolean showElapsed){
        super(context);
        init(context, id, title, showElapsed);
    }


    /**
     * Reads the ENABLE- key for the timer id. It defaults to true, the same default that
     * recoverData uses for enabledFlag.
     */
    public static boolean isTimerEnabled(SharedPreferences prefs, String timerId) {
        return prefs.getBoolean(c.b.a.b.b.i.KeysAndAssets.key("ENABLE-", timerId), true);
    }

    /**
     * Changes the volume of every registered alarm player at once: 0 on both channels when muted,
     * 1 otherwise. Players created later take their volume from soundMode in playSound instead.
     */
    public static void setMediaMuted(boolean muted) {
        synchronized(activeTasks) {
            if (activeTasks.size() <= 0) return;
            float volume = muted ? 0.0F : 1.0F;
            for (AlarmPlayer player : activeTasks.values()) {
                MediaPlayer p = player.player;
                if (p != null) p.setVolume(volume, volume);
            }
        }
    }

    /**
     * Removes every per-timer key that storeTimerData and recoverData use. A key added there must
     * be added here too, or a deleted timer leaves it behind. A null editor or id does nothing.
     */
    public static void removeTimerPrefs(SharedPreferences.Editor editor, String id) {
        if (editor == null || id == null) return;
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ENABLE-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("G-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("TITLE-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ALARM_URI-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ALARM_TITLE-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("TIME-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("STATE-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("LAST_TIMER_TIME-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("TIME_AT_LAST_TIMER_TIME-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ELAPSED_TIME-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("EXT_TIME-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ALARM_LENG-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("VIBE_MODE-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("TARGET_TIME-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("LDS-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("DAY-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("REP_C-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("CUR_C-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_MODE-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_T-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_T_ID-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ALARM_ANIM-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("B_COLOR-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("A_T-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("TTS-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("NOTE-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_E-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_S-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("E_C-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_T_L-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_T_C-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("C_R_ET-", id));
        editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_R_ET-", id));
    }

    /**
     * Makes the next resizeViews measure both the clock text size and the elapsed line width
     * again.
     */
    public static void resetCounters(){
        clockTextSize = 0;
        elapsedTextWidth = 0;
    }

    /**
     * Clears only elapsedTextWidth; clockTextSize keeps its value.
     */
    public static void resetElapsedTextWidth() {
        elapsedTextWidth = 0;
    }

    /**
     * Hides each popup that is showing. With clearAnchor it also drops them, so they are rebuilt
     * on next use.
     */
    public static void dismissPopups(boolean clearAnchor) {
        if(dayPopup != null && dayPopup.isShowing()) dayPopup.dismiss();
        if(hourPopup != null && hourPopup.isShowing()) hourPopup.dismiss();
        if(minutePopup != null && minutePopup.isShowing()) minutePopup.dismiss();
        if(secondPopup != null && secondPopup.isShowing()) secondPopup.dismiss();
        if(clearAnchor){
            dayPopup = null;
            hourPopup = null;
            minutePopup = null;
            secondPopup = null;
        }
    }

    /**
     * Drops the shared popups without dismissing them.
     */
    public static void clearPopupWindows(){
        dayPopup = null;
        hourPopup = null;
        minutePopup = null;
        secondPopup = null;
    }

    /**
     * A translucent grey marks the highlight. Turning it off restores the same title background
     * that updateBackground would set.
     */
    public void setHighlighted(boolean highlighted){
        if(timer==null || !timer.isActivity) return;
        if (highlighted){
            int highlightColor = Color.parseColor("#44999999");
            titleView.setBackgroundColor(highlightColor);
        } else if (timer.colorLabelOnTitleAndTime){
            titleView.setBackgroundColor(params.backColor);
        } else {
            titleView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Moves bottomSpace below whichever view now ends the row. Showing the line also fills its
     * text right away.
     */
    public void setElapsedVisible(boolean visible){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomSpace.getLayoutParams();
        if (visible){
            params.addRule(RelativeLayout.BELOW,R.id.elapsed_time_text);
            elapsedTextView.setVisibility(View.VISIBLE);
            elapsedResetButton.setVisibility(View.VISIBLE);
            updateElapsedText();
        } else {
            params.addRule(RelativeLayout.BELOW,R.id.hourBox);
            elapsedTextView.setVisibility(View.GONE);
            elapsedResetButton.setVisibility(View.GONE);
        }
    }

    /**
     * init must run once per widget before anything else: it inflates the layout, finds every
     * child view and builds buttonPanel. The reuse argument only chooses whether the elapsed line
     * starts shown.
     */
    public void init(Context context, String anId, String theGroup, boolean reuse) {
        focusPending = true;

        app = (AppContext) getContext().getApplicationContext();
        timerId = anId;

        params = new TimerParams();

        // Both gaps are static, so only the first widget converts them from dp.
        if (smallGap == 0) {
            smallGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f / 4, getResources().getDisplayMetrics());
        }

        if (largeGap == 0) {
            largeGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        }

        Locale currentLocale = getResources().getConfiguration().locale;

        // 言語が変わった場合はキャッシュ済みのダイアログを破棄する
        if (displayLocale == null || !currentLocale.equals(displayLocale)) {
            dayPopup = null;
            hourPopup = null;
            minutePopup = null;
            secondPopup = null;
            displayLocale = currentLocale;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // inflate with this widget as the root attaches the layout to the widget and returns the
        // widget itself, so container is this row.
        container = (RelativeLayout) inflater.inflate(R.layout.timer, this);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Without a link span nothing is added; addTime also ignores amounts of zero or
                // less.
                if (params.link != null) {
                    addTime(params.link.endUnit, params.link.endValue);
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (params.link != null) {
                    addTime(params.link.startUnit, params.link.startValue);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press without a span creates a zero span, so the dialog always has one to
                // edit.
                if (params.link == null) {
                    params.link = new TimeSpan(TimeSpan.TimeUnit.SECOND, 0, TimeSpan.TimeUnit.SECOND, 0);
                }

                // The dialog is built on the host activity, and its listeners are given this
                // widget.
                ExtensionTimeDialog dialog = new ExtensionTimeDialog(timer);
                dialog.setTitle(getContext().getResources().getString(R.string.ext_time_dialog_title));
                dialog.setParamsAndButtons(
                        Timer2.this.params.link,
                        new ExtensionConfirmListener(Timer2.this),
                        new ExtensionCancelListener(Timer2.this));
                dialog.show();
            }
        });

        titleView = (TextView) findViewById(R.id.timerwidget_title);
        // The string argument becomes the title only when one is passed.
        if (theGroup != null) {
            setTimerTitle(theGroup);
        }

        elapsedView = (TextView) findViewById(R.id.time_info_board);
        counterView = (TextView) findViewById(R.id.counter);

        playButton = findViewById(R.id.start_button1);
        // mutate gives this widget its own copy of the play icon, so later tinting does not reach
        // other users of the resource.
        normalBackground = playButton.getDrawable().mutate();
        playButton.setImageDrawable(normalBackground);

        resetButton = findViewById(R.id.reset_button1);
        cancelDrawable = resetButton.getDrawable();

        pauseDrawable = getContext().getResources().getDrawable(R.drawable.timer_pause);

        actionButton = findViewById(R.id.extend_button1);
        // Returning the detector's result lets the button's own touch handling take over whenever
        // the detector does not consume the event.
        actionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        alarmButton = findViewById(R.id.stop_alarm_button1);

        deleteButton = findViewById(R.id.delete_button1);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onButtonClick(Timer2.this, deleteButton);
                }
            }
        });

        completeButton = findViewById(R.id.complete_button1);
        completeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                complete();
            }
        });

        editButton = findViewById(R.id.edit_button1);
        editButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (editListener != null) {
                    editListener.onButtonClick(Timer2.this, editButton);
                }
            }
        });

        copyButton = findViewById(R.id.copy_button1);
        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (copyListener != null) {
                    copyListener.onButtonClick(Timer2.this, editButton);
                }
            }
        });

        menuButton = findViewById(R.id.timer_menu_button1);
        // A long press opens the editor only while the edit button is hidden, and always consumes
        // the press.
        menuButton.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (!editButton.isShown() && editListener != null) {
                    editListener.onButtonClick(Timer2.this, editButton);
                }
                return true;
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewAPI")
            @Override
            public void onClick(final View v) {
                // The menu is inflated again on each press, so entries removed for one press come
                // back the next time.
                final PopupMenu popup = new PopupMenu(timer, menuButton);
                popup.inflate(R.menu.timer_action_menu);

                // Each entry is removed when its own button is already on the bar: showAlarmIcon
                // shows editButton, isConfirmDelete shows copyButton, and enableVibration shows
                // deleteButton, as updateButtons does.
                if (timer.showAlarmIcon) {
                    popup.getMenu().removeItem(R.id.menu_edit);
                }

                if (timer.isConfirmDelete) {
                    popup.getMenu().removeItem(R.id.menu_copy);
                }

                if (timer.enableVibration) {
                    popup.getMenu().removeItem(R.id.menu_delete);
                }

                // The reset entry for the end count is kept only while that count is shown in the
                // status line.
                if (!timer.isDirty) {
                    popup.getMenu().removeItem(R.id.menu_reset_ended_count);
                }

                // Force-complete is left out when the complete button is on the bar, or when the
                // last run has already finished.
                if (timer.enableSound || alarmTriggered) {
                    popup.getMenu().removeItem(R.id.menu_force_complete);
                }

                if (app.eventLogOff) {
                    popup.getMenu().removeItem(R.id.menu_history);
                }

                // The count entry is kept only when a link mode is set and triggerLimit is
                // non-zero; its title shows progress, for example "(2/5)" when triggerCount is 2 and
                // triggerLimit is 5.
                if (params.linkMode != MultiTimerBase.NavigationAction.NONE && params.triggerLimit != 0) {
                    MenuItem item = popup.getMenu().findItem(R.id.menu_reset_triggered_count);
                    if (item != null) {
                        item.setTitle(getContext().getString(R.string.reset_triggered_count)
                                + " (" + triggerCount + "/" + params.triggerLimit + ")");
                    }
                }
                else {
                    popup.getMenu().removeItem(R.id.menu_reset_triggered_count);
                }

                // 各項目の選択時に遷移
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_edit:
                                editListener.onButtonClick(Timer2.this, editButton);
                                return true;
                            case R.id.menu_copy:
                                copyListener.onButtonClick(Timer2.this, editButton);
                                return true;
                            case R.id.menu_color:
                                showColorPicker();
                                return true;
                            case R.id.menu_reset_ended_count:
                                // Does the same as resetEndedCount, inline.
                                completedCycles = 0;
                                dirty2 = true;
                                if (timer != null && timer.isDirty) {
                                    updateStatusText();
                                }
                                return true;
                            case R.id.menu_reset_triggered_count:
                                resetTriggerCount();
                                return true;
                            case R.id.menu_link:
                                linkListener.onButtonClick(Timer2.this, editButton);
                                return true;
                            case R.id.menu_delete:
                                deleteListener.onButtonClick(Timer2.this, editButton);
                                return true;
                            case R.id.menu_note:
                                showNoteDialog();
                                return true;
                            case R.id.menu_move:
                                showMoveDialog();
                                return true;
                            case R.id.menu_force_complete:
                                complete();
                                return true;
                            case R.id.menu_history:
                                timer.showTimerDetailDialog(Timer2.this);
                                return true;
                        }
                        return false;
                    }
                });

                popup.show();
            }
        });

        // Looks up the clock boxes inside the inflated layout, so it must come after the inflate
        // above.
        buttonPanel = new ClockDisplay(container);

        background = (GradientDrawable) getResources().getDrawable(R.drawable.timer_button_shape);
        StateListDrawable stateDrawable = new StateListDrawable();
        // Until updateBoxBackgrounds runs, the boxes show the shape only while not selected.
        stateDrawable.addState(new int[]{-android.R.attr.state_selected}, background);
        buttonPanel.setBoxBackground(stateDrawable);

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A press that comes too soon after the last accepted one is dropped here, before
                // any state change.
                if (!passesClickThrottle()) {
                    return;
                }

                // Holds the widget lock so the state read by the switch cannot change before
                // startTimer or stopTimer acts on it.
                synchronized (Timer2.this) {
                    switch (state) {
                        case INITIAL:
                        case STOPPED:
                            // A true result from checkMaxRunningTimers stops the start; nothing
                            // else changes.
                            if (timer.checkMaxRunningTimers(1, true)) {
                                return;
                            }

                            // A fresh start copies the new run's start time into elapsedTimeC,
                            // which is the time logged next.
                            startTimer(false);

                            if (app.getEventLog() != null) {
                                app.getEventLog().logStarted(Timer2.this, elapsedTimeC);
                            }
                            break;
                        case STARTED:
                            // With tapResetsRunning set, a press on a running timer resets it (or
                            // hands off to clickListener) instead of pausing it.
                            if (timer.tapResetsRunning) {
                                if (clickListener != null) {
                                    clickListener.onButtonClick(Timer2.this, playButton);
                                }
                                else {
                                    resetTimer();
                                }
                            }
                            else {
                                stopTimer();
                                if (app.getEventLog() != null) {
                                    app.getEventLog().logStopped(Timer2.this, System.currentTimeMillis());
                                }
                            }
                            break;
                        // The three outcomes here match the three FINISHED looks that
                        // updateControlColors gives the play button.
                        case FINISHED:
                            if (timer.tapRestartsEnded) {
                                if (timer.checkMaxRunningTimers(1, true)) {
                                    return;
                                }

                                // Resets first, so the restart runs the full configured length
                                // instead of the zero clock.
                                resetTimer();
                                startTimer(false);

                                if (app.getEventLog() != null) {
                                    app.getEventLog().logStarted(Timer2.this, elapsedTimeC);
                                }
                            }
                            else if (timer.tapResetsRunning) {
                                if (clickListener != null) {
                                    clickListener.onButtonClick(Timer2.this, playButton);
                                }
                                else {
                                    resetTimer();
                                }
                            }
                            else {
                                stopTimer();
                                if (app.getEventLog() != null) {
                                    app.getEventLog().logStopped(Timer2.this, System.currentTimeMillis());
                                }
                            }
                            break;
                    }
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the timer is already reset and the clock matches params, a second tap
                // clears the elapsed time (if isLocked2 is set) and the link trigger count instead
                // of resetting again.
                if (state == TimerState.INITIAL
                        && buttonPanel.days == params.days
                        && buttonPanel.hours == params.hours && buttonPanel.minutes == params.minutes && buttonPanel.seconds == params.seconds) {
                    if (timer != null && timer.isLocked2) {
                        resetElapsedTime();
                    }
                    if (timer != null && timer.hasLinkedTimers
                            && params.linkMode != MultiTimerBase.NavigationAction.NONE) {
                        resetTriggerCount();
                    }
                }
                else {
                    // When clickListener takes over the reset, resetTriggerCount is not called
                    // from here.
                    if (clickListener != null) {
                        clickListener.onButtonClick(Timer2.this, resetButton);
                    }
                    else {
                        resetTimer();
                        if (timer != null && timer.hasLinkedTimers
                                && params.linkMode != MultiTimerBase.NavigationAction.NONE) {
                            resetTriggerCount();
                        }
                    }
                }
            }
        });

        alarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result is ignored, but a passing call updates lastClickTime, so a play tap
                // right after stopping the alarm falls inside the throttle window.
                passesClickThrottle();
                stopAlarmAndRefresh(true);
            }
        });
        // Hidden until an alarm shows it.
        alarmButton.setVisibility(View.GONE);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        Context appContext = getContext();
        // The single vibration controller is created from the first widget's context and shared by
        // all widgets.
        if (VibrationController.instance == null) {
            VibrationController.instance = new VibrationController(appContext);
        }
        alarmHandler = VibrationController.instance;

        bottomSpace = findViewById(R.id.bottomSpace);
        dividerView = findViewById(R.id.space2);

        elapsedTextView = (TextView) findViewById(R.id.elapsed_time_text);
        elapsedResetButton = (ImageButton) findViewById(R.id.elapsed_time_reset_button);

        // The first widget builds the shared reset icon: the default text colour at 150 of 255
        // alpha. Later widgets reuse it as it is.
        if (defaultBackground == null) {
            defaultBackground = elapsedResetButton.getDrawable().mutate();
            defaultBackground.setColorFilter(getResources().getColor(R.color.default_text_color), PorterDuff.Mode.SRC_IN);
            defaultBackground.setAlpha(150);
        }
        elapsedResetButton.setImageDrawable(defaultBackground);

        elapsedResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (elapsedResetListener != null) {
                    elapsedResetListener.onButtonClick(Timer2.this, playButton);
                }
                else {
                    resetElapsedTime();
                }
            }
        });

        getContext().getString(R.string.elapsed_time);
        // reuse chooses whether the elapsed line starts shown.
        if (!reuse) {
            setElapsedVisible(false);
        }
        else {
            setElapsedVisible(true);
        }

        // 12-hour format using the lowercase am/pm symbols.
        timeFormat = new SimpleDateFormat("hh:mmaa", Locale.US);
        timeFormat.setDateFormatSymbols(dateSymbols);
        // 24-hour format for devices set to 24-hour time.
        dateFormat = new SimpleDateFormat("HH:mm");
    }

    /**
     * タイマーを別のグループへ移動またはコピーするダイアログを表示する
     */
    public void showMoveDialog() {
        // The dialog comes from the host's factory and may be shared, so its copy box and listener
        // are set again each time it opens.
        TimerGroupDialog dialog = timer.dialogFactory.getGroupDialog();
        dialog.setCopyCheckVisible(true);
        dialog.setButton3Visible(true);
        dialog.listener = new TimerGroupDialog.Listener() {
            @Override
            public void onGroupAction(final TimerGroupDialog dialog, final String group, final Bundle options) {
                // Nothing happens without a host, without a current or target group, or when the
                // target is the group the timer is already in.
                if (timer == null) {
                    return;
                }
                if (groupName == null) {
                    return;
                }
                if (group == null) {
                    return;
                }
                if (groupName.equals(group)) {
                    return;
                }
                // When the copy box is checked, the timer is copied; otherwise it is moved.
                CheckBox copyCheck = dialog.copyCheckBox;
                if (copyCheck != null ? copyCheck.isChecked() : false) {
                    // In group mode the action runs at once; otherwise the user confirms it in a
                    // dialog first.
                    if (timer.isGroupMode) {
                        // confirmOnExit is true only for the length of the copy call.
                        timer.confirmOnExit = true;
                        timer.copyTimerToGroup(group, Timer2.this, false, true);
                        timer.confirmOnExit = false;
                    }
                    else {
                        // The confirmation shows the timer's title and the target group, rendered
                        // from HTML.
                        new android.app.AlertDialog.Builder(timer)
                                .setMessage(Html.fromHtml(String.format(getContext().getString(R.string.copy_timer_confirmation), alarm.getText(false), group)))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        timer.confirmOnExit = true;
                                        timer.copyTimerToGroup(group, Timer2.this, false, true);
                                        timer.confirmOnExit = false;
                                    }
                                }).setNegativeButton(R.string.cancel_string, null)
                                .show();
                    }
                }
                else {
                    if (timer.isGroupMode) {
                        timer.confirmOnExit = true;
                        timer.moveTimer(group, Timer2.this, false, true);
                        timer.confirmOnExit = false;
                    }
                    else {
                        new android.app.AlertDialog.Builder(timer)
                                .setMessage(Html.fromHtml(String.format(getContext().getString(R.string.move_timer_confirmation), alarm.getText(false), group)))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        timer.confirmOnExit = true;
                                        timer.moveTimer(group, Timer2.this, false, true);
                                        timer.confirmOnExit = false;
                                    }
                                }).setNegativeButton(R.string.cancel_string, null)
                                .show();
                    }
                }
            }

            @Override
            public void onGroupSelected(final TimerGroupDialog dialog, final Bundle options) {
            }
        };
        dialog.show();
    }

    /**
     * True while the stop-alarm button is visible.
     */
    public boolean isStopAlarmShown() {
        return alarmButton.getVisibility() == View.VISIBLE;
    }

    /**
     * The note dialog is built on first use and reused. An empty entry clears the note, and the
     * title is then resolved again so that $note placeholders change.
     */
    public void showNoteDialog() {
        if (timer == null) {
            return;
        }
        if (confirmDialog == null) {
            nameInput = new EditText(getContext());
            nameInput.setMinLines(1);
            nameInput.setMaxLines(8);
            confirmDialog =
                    new AlertDialog.Builder(timer).setTitle(org.mivinia.multitimerfree.R.string.note).setView(nameInput)
                            .setPositiveButton(org.mivinia.multitimerfree.R.string.ok_string,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface intrfce, int n) {
                                            Editable ed = nameInput.getText();
                                            if (ed == null || ed.length() == 0) {
                                                params.note = null;
                                            } else {
                                                params.note = ed.toString();
                                            }
                                            dirty = true;
                                            refreshTitle();
                                        }
                                    }).setNegativeButton(org.mivinia.multitimerfree.R.string.cancel_string, null).create();
        }
        // Filled with the current note each time it opens, so text left over from a cancelled edit
        // is replaced.
        nameInput.setText(this.params.note);
        confirmDialog.show();
    }

    /**
     * False while the check overlay has never been inflated.
     */
    public boolean isTimerChecked() {
        if (checkBox == null) {
            return false;
        }
        return checkBox.isChecked();
    }

    /**
     * The first call inflates the overlay and keeps the host's checkedTimers list in step with the
     * box, without duplicates. Later calls only show or hide it.
     */
    public void setCheckboxVisible(boolean show) {
        if (checkContainer == null) {
            LayoutInflater.from(getContext()).inflate(org.mivinia.multitimerfree.R.layout.timer_checkbox_layout, this);
            checkContainer = (FrameLayout) findViewById(org.mivinia.multitimerfree.R.id.timer_checkbox_layout);
            checkBox = (CheckBox) findViewById(org.mivinia.multitimerfree.R.id.timer_checkbox);
            checkContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.toggle();
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (timer != null) {
                        if (checked) {
                            if (timer.checkedTimers == null) {
                                timer.checkedTimers = new ArrayList<Timer2>();
                            }
                            if (!timer.checkedTimers.contains(Timer2.this)) {
                                timer.checkedTimers.add(Timer2.this);
                            }
                            timer.onTimerCheckChanged();
                        } else if (timer.checkedTimers != null) {
                            timer.checkedTimers.remove(Timer2.this);
                            timer.onTimerCheckChanged();
                        }
                    }
                }
            });
        }
        if (show) {
            // The overlay takes the widget's current height, which is 0 before the first layout
            // pass.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, getHeight());
            layoutParams.addRule(10, 1);
            checkContainer.setLayoutParams(layoutParams);
            checkContainer.setVisibility(VISIBLE);
            // Brought to the front so it covers the row and receives the taps.
            checkContainer.bringToFront();
        } else {
            checkContainer.setVisibility(GONE);
        }
    }

    /**
     * Example with clickInterval 500: a click at time 1000 passes; one at 1300 fails and leaves
     * lastClickTime at 1000; one at 1500 passes. An interval of 0, or no host, lets every click
     * through.
     */
    public boolean passesClickThrottle() {
        if (timer == null || timer.clickInterval == 0) {
            return true;
        }
        long clock = System.currentTimeMillis();
        if (clock - lastClickTime >= timer.clickInterval) {
            lastClickTime = clock;
            return true;
        }
        return false;
    }

    /**
     * Stopping before starting makes the animation restart from its first frame. Nothing happens
     * until the host is ready and has animation turned on.
     */
    public void restartBlinkAnimation() {
        if (timer != null && timer.isReady && timer.alarmAnimationEnabled) {
            if (blinkAnimation != null) {
                if (blinkAnimation.isRunning()) {
                    blinkAnimation.stop();
                }
                blinkAnimation.start();
            }
        }
    }

    /**
     * Reports alarmTriggered, the last-run flag that changeState sets; isPlaying is the method
     * that looks at the player itself.
     */
    public boolean isSoundStarted() {
        return alarmTriggered;
    }

    public void startTimerNow() {
        startTimer(false);
    }

    /**
     * restart is true when a running timer is restarted after its time was adjusted. In that case
     * elapsedTimeC keeps the run's first start time.
     */
    public void startTimer(boolean restart) {
        // Unlike startTimerWithDelay, this also refuses when the timer is disabled.
        if (paused || !enabledFlag) {
            return;
        }
        getTitlePrefixForLogging();
        if (Logger.isInitialized()) Logger.write("main", "TimerWidget:startTimer() - " + getTitlePrefixForLogging() + " - " + restart);
        changeState(TimerState.STARTED, false);
        // Runs after changeState, whose startCountdown has just set alarmStartTime2.
        if (!restart) {
            elapsedTimeC = alarmStartTime2;
        }

        // Resolves the title again so start-time placeholders show the new values.
        refreshTitle();
        dirty2 = true;
    }

    /**
     * For example, a limit of 3 with triggerCount 3 returns true.
     */
    public boolean isTriggerLimitReached() {
        // A limit of 0 means no limit, so the limit is never reached.
        if (this.params.triggerLimit != 0) {
            return params.triggerLimit <= triggerCount;
        }
        return false;
    }

    public void startTimerDelayed(long delay) {
        startTimerWithDelay(delay, false);
    }

    /**
     * Under the pool lock: true only while this widget has a player registered and not yet
     * stopped.
     */
    public boolean isPlaying() {
        synchronized (activeTasks) {
            AlarmPlayer handler = activeTasks.get(this);
            if (handler != null && handler.player != null && !handler.isStopped) {
                return true;
            }
            return false;
        }
    }

    /**
     * The delay is time that has already passed, so it shortens the run. For example, a 60000 ms
     * clock with a 5000 ms delay gets a deadline 55000 ms after the base time. force is passed to
     * changeState, so this can start from FINISHED.
     */
    public void startTimerWithDelay(long delay, boolean force) {
        if (paused) {
            return;
        }
        getTitlePrefixForLogging();
        if (Logger.isInitialized()) Logger.write("main", "TimerWidget:startTimerWithDelay() delay=" + delay + " - " + getTitlePrefixForLogging());
        if (delay < 0) {
            delay = 0L;
        }
        // The clock's full duration minus the delay, floored at 0.
        long len = buttonPanel.getDurationMillis() - delay;
        if (len < 0) {
            len = 0L;
        }
        // The base is actualStartTime when the caller set one, and the current time otherwise.
        if (actualStartTime > 0L) {
            targetTime = (actualStartTime + len);
        } else {
            targetTime = (System.currentTimeMillis() + len);
        }

        delayPending = true;
        // Starts the baseline at the full length in seconds. The first tick then counts the
        // skipped delay as elapsed: for example 60 - 55 = 5 seconds.
        elapsedSeconds = buttonPanel.getDurationMillis() / 1000;
        changeState(TimerState.STARTED, force);
        elapsedTimeC = alarmStartTime2;

        refreshTitle();
        // Cleared right after changeState, so later CountDowns reset elapsedSeconds as usual.
        delayPending = false;
        dirty2 = true;
    }

    /**
     * True while a countdown task exists and has started.
     */
    public boolean isAlarmVisible() {
        if (countdownTask != null && countdownTask.started) {
            return true;
        }
        return false;
    }

    public void dismissAlarm() {
        stopAlarmAndRefresh(false);
    }

    public boolean isAlarmPrepared() {
        return alarmPrepared;
    }

    /**
     * Releases this widget's player, then hides the alarm button and stops its animation.
     */
    public void stopAlarmAndRefresh(boolean deactivateExclusive) {
        releaseSound(this, deactivateExclusive);
        hideAlarmIcon();
    }

    /**
     * With a limit of 0 nothing is counted. The status line is refreshed only while it shows the
     * L: fraction.
     */
    public void incrementTriggerCount() {
        if (params.triggerLimit != 0) {
            triggerCount++;
            if (timer != null && timer.hasPendingStart && params.linkMode != MultiTimerBase.NavigationAction.NONE) {
                updateStatusText();
            }
        }
    }

    public void stopBlinkAnimation() {
        if (blinkAnimation != null) {
            blinkAnimation.stop();
        }
    }

    /**
     * Turns every box and button off or on together. updateControlColors later checks
     * controlsLocked, so it does not enable the play button again while locked.
     */
    public void setControlsLocked(boolean locked) {
        controlsLocked = locked;
        boolean clickable = !locked;
        buttonPanel.dayBox.setClickable(clickable);
        buttonPanel.hourBox.setClickable(clickable);
        buttonPanel.minBox.setClickable(clickable);
        buttonPanel.secBox.setClickable(clickable);
        titleView.setEnabled(! controlsLocked);
        playButton.setEnabled(! controlsLocked);
        resetButton.setEnabled(! controlsLocked);
        actionButton.setEnabled(! controlsLocked);
        alarmButton.setEnabled(! controlsLocked);
        deleteButton.setEnabled(! controlsLocked);
        completeButton.setEnabled(! controlsLocked);
        editButton.setEnabled(! controlsLocked);
        copyButton.setEnabled(! controlsLocked);
        menuButton.setEnabled(! controlsLocked);
        elapsedResetButton.setEnabled(! controlsLocked);
    }

    /**
     * caller's entry leaves both activeTasks and allWidgets. The blink animation stopped first is
     * this widget's own, even when caller is another widget.
     */
    public void releaseSound(Timer2 caller, boolean deactivateExclusive) {
        stopBlinkAnimation();
        // Held for the whole stop and release, so playSound cannot register a new player halfway
        // through.
        synchronized (activeTasks) {
            AlarmPlayer handler = activeTasks.get(caller);
            if (handler != null) {
                handler.stopAlarm(deactivateExclusive);
                handler.release();
                allWidgets.remove(caller);
                activeTasks.remove(caller);
            }
        }
    }

    /**
     * Without force, changeState pauses only a timer that is STARTED.
     */
    public void stopTimer() {
        if (paused) {
            return;
        }
        if (Logger.isInitialized()) Logger.write("main", "TimerWidget:stopTimer() - " + getTitlePrefixForLogging());
        changeState(TimerState.STOPPED, false);
    }

    /**
     * paused is set before anything else, so ticks and finishes queued from now on are dropped.
     */
    public synchronized void pauseTimer() {
        paused = true;
        if (Logger.isInitialized()) Logger.write("main", "TimerWidget:pauseTimer() - " + getTitlePrefixForLogging());
        getTitlePrefixForLogging();
        // cancelCountdown applies one last tick first, so the clock and elapsed totals are current
        // when the task stops.
        cancelCountdown();
        resetLastTickTime();
    }

    public void storeStateInEditor(SharedPreferences.Editor editor) {
        storeTimerData(editor, false, false);
    }

    /**
     * The Uri check runs at most once after a restore, and only for the sound alarm type. The host
     * is told that the alarm is ringing before playback starts.
     */
    public synchronized void playAlarm() {
        if (params.alarmType == MultiTimerBase.AlarmOutput.ALARM_SOUND && !alarmPrepared) {
            prepareAlarm();
        }
        if (timer != null) {
            timer.setAlarmRinging(true);
        }
        // Always plays params.soundUri; a null Uri gives a silenced player that can still vibrate.
        playSound(getContext(), this, params.soundUri);
        this.updateAlarmIcon();
    }

    /**
     * Two locked passes. The first writes settings when dirty or saveAll is set; the second writes
     * runtime values when something changed. With addHistory true, the snapshots and flags are
     * left alone, so the next normal save still writes.
     */
    public void storeTimerData(SharedPreferences.Editor editor, boolean saveAll, boolean addHistory) {
        synchronized (this) {
            if (editor != null && (dirty || saveAll)) {
                getTitlePrefixForLogging();

                // Clearing initialized makes the next forceRefreshState rebuild from these values.
                if (!addHistory) {
                    initialized = false;
                }
                if (groupName != null) {
                    editor.putString(c.b.a.b.b.i.KeysAndAssets.key("G-", timerId), groupName);
                }
                // alarm must be set, because its original text is what gets saved.
                editor.putString(c.b.a.b.b.i.KeysAndAssets.key("TITLE-", timerId), alarm.original);
                if (this.getAlarmUri() != null) {
                    editor.putString(c.b.a.b.b.i.KeysAndAssets.key("ALARM_URI-", timerId), getAlarmUri().toString());
                } else {
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ALARM_URI-", timerId));
                }

                if (alarmPath != null) {
                    editor.putString(c.b.a.b.b.i.KeysAndAssets.key("ALARM_TITLE-", timerId), alarmPath);
                } else {
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ALARM_TITLE-", timerId));
                }
                // The link span is always written, in the "unit:value:unit:value" form that
                // TimeSpan.parse reads.
                editor.putString(c.b.a.b.b.i.KeysAndAssets.key("EXT_TIME-", timerId), params.link.serialize());
                if (params.alarmLength == null) { // alarm length
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ALARM_LENG-", timerId));
                } else {
                    editor.putString(c.b.a.b.b.i.KeysAndAssets.key("ALARM_LENG-", timerId), params.alarmLength);
                }
                if (params.vibeMode == null) { // vibration
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("VIBE_MODE-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("VIBE_MODE-", timerId), params.vibeMode.ordinal());
                }
                if (params.alarmAnimation == null) { // animation
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("ALARM_ANIM-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("ALARM_ANIM-", timerId), params.alarmAnimation.ordinal());
                }
                if (params.linkMode == null) { // link mode
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_MODE-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("L_MODE-", timerId), params.linkMode.ordinal());
                }
                if (params.linkTiming == null) { // link timing
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_T-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("L_T-", timerId), params.linkTiming.ordinal());
                }
                if (params.linkedTimerId == null) { // link timer id
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("L_T_ID-", timerId));
                } else {
                    editor.putString(c.b.a.b.b.i.KeysAndAssets.key("L_T_ID-", timerId), params.linkedTimerId);
                }
                editor.putBoolean(c.b.a.b.b.i.KeysAndAssets.key("DAY-", timerId), params.dayMode);
                editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("REP_C-", timerId), params.repeatCount);
                if (params.backColor == 0) { // background color
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("B_COLOR-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("B_COLOR-", timerId), params.backColor);
                }
                if (params.note == null) { // note
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("NOTE-", timerId));
                } else {
                    editor.putString(c.b.a.b.b.i.KeysAndAssets.key("NOTE-", timerId), params.note);
                }
                // A missing alarm type is stored as ALARM_SOUND in params as well as in the file.
                if (params.alarmType == null) { // alarm type
                    params.alarmType = MultiTimerBase.AlarmOutput.ALARM_SOUND;
                }
                editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("A_T-", timerId), params.alarmType.ordinal());
                if (params.speech == null) { // speech
                    editor.remove(c.b.a.b.b.i.KeysAndAssets.key("TTS-", timerId));
                } else {
                    editor.putString(c.b.a.b.b.i.KeysAndAssets.key("TTS-", timerId), params.speech.text);
                }
                // Written on every settings save, the same key that isTimerEnabled reads.
                editor.putBoolean(c.b.a.b.b.i.KeysAndAssets.key("ENABLE-", timerId), enabledFlag);
                editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("L_T_L-", timerId), params.triggerLimit);
                // dirty is cleared only by a normal save.
                if (!addHistory) {
                    dirty = false;
                }
            }
        }
        synchronized (this) {
            if (editor != null) {
                // A paused timer keeps the time it has left under LAST_TIMER_TIME.
                if (state == TimerState.STOPPED) {
                    // For example, a paused clock showing 0:01:30 stores 90000.
                    alarmStartTime = buttonPanel.getDurationMillis();
                }
                // Skip when the state has not changed since the last save
                if (saveAll || dirty2 || state == TimerState.STARTED || state != previousState || accumulatedTime != alarmStartTime || targetTime != resumeTime) {
                    // Only a normal save updates the snapshots that the check above compares
                    // against.
                    if (!addHistory) {
                        initialized = false;
                        accumulatedTime = alarmStartTime;
                        resumeTime = targetTime;
                        previousState = state;
                    }
                    TimerState f = state;
                    // Saves the configured length from params, not the clock, as
                    // days:hours:minutes:seconds, for example "0:1:30:0"; recoverData splits it on
                    // colons.
                    editor.putString(c.b.a.b.b.i.KeysAndAssets.key("TIME-", timerId), String.format("%s:%s:%s:%s", this.getDay(), this.getHour(), this.getMinute(), this.getSecond()));
                    // Saved as an ordinal, read back through TimerState.values().
                    editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("STATE-", timerId), f.ordinal());
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("TARGET_TIME-", timerId), targetTime);
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("LAST_TIMER_TIME-", timerId), alarmStartTime);
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("ELAPSED_TIME-", timerId), elapsedTime);
                    editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("CUR_C-", timerId), repeatCount);
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("E_C-", timerId), completedCycles);
                    editor.putInt(c.b.a.b.b.i.KeysAndAssets.key("L_T_C-", timerId), triggerCount);
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("LDS-", timerId), elapsedSeconds);
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("L_E-", timerId), endTime);
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("L_S-", timerId), elapsedTimeC);
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("C_R_ET-", timerId), comparedElapsed);
                    editor.putLong(c.b.a.b.b.i.KeysAndAssets.key("L_R_ET-", timerId), currentElapsed);
                    if (!addHistory) {
                        dirty2 = false;
                    }
                }
            }
        }
    }

    /**
     * Registers a new looping player for caller, replacing any existing one and evicting the
     * oldest entry when the pool is full; everything runs under the pool lock.
     */
    public void playSound(Context context, Timer2 caller, Uri mediaUri) {
        synchronized (activeTasks) {
            if (activeTasks.get(caller) != null) {
                this.releaseSound(this, false);
            }
            // Free the oldest player once the pool is full
            if (maxPlayers <= activeTasks.size()) {
                // allWidgets is kept newest first, so its last entry is the oldest. For example,
                // with [C, B, A] and maxPlayers 3, A's player is stopped and released.
                AlarmPlayer oldest = activeTasks.remove(allWidgets.remove(allWidgets.size() - 1));
                oldest.stopAlarm(false);
                oldest.release();
            }
            MediaPlayer player = new MediaPlayer();

            // The volume follows the host's sound mode when the player is made; setMediaMuted can
            // change it later.
            if (timer.soundMode == MultiTimerBase.SoundMode.SOUND_ON) {
                player.setVolume(1.0f, 1.0f);
            } else {
                player.setVolume(0.0f, 0.0f);
            }

            if (mediaUri != null) {
                // A failed load is printed, and the player is then registered as silenced below.
                try {
                    player.setDataSource(context, mediaUri);
                    player.setAudioStreamType(timer.alarmStream);
                    player.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    mediaUri = null;
                }
                // Loops until stopAlarm, or until the length thread ends it through
                // alarmEndRunnable.
                player.setLooping(true);
            }

            AlarmPlayer handler = new AlarmPlayer(player);
            // Without a Uri, or when it failed to load, the handler is flagged silenced.
            if (mediaUri == null) {
                handler.isSilenced = true;
            }
            // Added at the front of allWidgets, which keeps the list ordered newest first.
            activeTasks.put(caller, handler);
            allWidgets.add(0, caller);
            // Starts sound, vibration and the length thread as the settings allow.
            handler.playAndVibrate();
        }
    }

    /**
     * Writes only what changed; it does not force a full save.
     */
    public void saveState(SharedPreferences sharedPreferences) {
        persistState(sharedPreferences, false, false);
    }

    /**
     * A leftIndex of 0 fixes the view to the parent's edge; any other value places it beside that
     * view id. updateButtons passes 0 for the first visible button and the previous button's id
     * for each one after it.
     */
    public void anchorLeftOf(View view, int leftIndex) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (leftIndex == 0) {
            layoutParams.addRule(0, 0);
            layoutParams.addRule(11, 1);
        } else {
            layoutParams.addRule(0, leftIndex);
            layoutParams.addRule(11, 0);
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * A null prefs is a no-op. Unlike saveIntPref, this writes through MultiTimerBase.commitEditor.
     */
    public synchronized void persistState(SharedPreferences prefs, boolean m, boolean n) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        storeTimerData(editor, m, n);
        MultiTimerBase.commitEditor(editor);
    }

    /**
     * Does nothing until the host is ready. It then installs the four adjust listeners and
     * repaints everything from the host's theme; the alarm icons are loaded only if they were not
     * loaded before.
     */
    public void bindViews(boolean resize) {
        if (timer == null || !timer.isReady) {
            return;
        }
        buttonPanel.dayBox.setOnClickListener(new AdjustDayClickListener(this));
        buttonPanel.hourBox.setOnClickListener(new AdjustHourClickListener(this));
        buttonPanel.minBox.setOnClickListener(new MinuteAdjustClickListener(this));
        buttonPanel.secBox.setOnClickListener(new SecondAdjustClickListener(this));
        if (alarm != null && !alarm.isResolved) {
            refreshTitle();
        }
        updateButtons(false, false);
        updateClockTextColor();
        updateBoxBackgrounds();
        updateColorFilters();
        updateControlColors();
        updateIconTint();
        updateTextColors();
        updateNameColor();
        updateBackground();
        if (blinkAnimation == null) {
            loadAlarmIcons();
        }
        // The status line is shown when repeats are displayed for a timer that repeats (a repeat
        // count above 1, or 0 for endless), when the end count is shown, or when a link start is
        // pending.
        if ((timer.isKeepScreenOn && (params.repeatCount > 1 || params.repeatCount == 0)) || timer.isDirty || timer.hasPendingStart) {
            updateStatusText();
        }
        if (resize) {
            resizeViews();
        }
    }

    /**
     * Writes one key with apply, unlike persistState, which commits through
     * MultiTimerBase.commitEditor.
     */
    public void saveIntPref(SharedPreferences prefs, String key, int value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(c.b.a.b.b.i.KeysAndAssets.key(key, timerId), value);
        editor.apply();
        // Makes the next forceRefreshState read the state again.
        initialized = false;
    }

    /**
     * Looks the sound up by its saved title. It changes params and marks the settings dirty only
     * when the Uri found differs from the current one.
     */
    public boolean recoverAlarmUriByTitle() {
        if (alarmPath == null) {
            return false;
        }
        Uri found = app.getRingtoneUri(alarmPath);
        if (found != null && (params.soundUri == null || !params.soundUri.equals(found))) {
            params.soundUri = found;
            markDirty();
            if (Logger.isInitialized()) {
                Logger.write("main",
                        "TimerWidget:recoverAlarmUriByTitle() - recovered Uri by title:" + alarmPath);
            }
            return true;
        }
        return false;
    }


    /**
     * silent is true for carries made by addMinutes: the timer is not stopped or restarted and
     * nothing is logged. Otherwise a running timer is paused, adjusted and restarted.
     */
    public void addHours(int add, boolean silent) {
        int hours = 0;
        // This local records whether to restart; the state field is written as this.state.
        TimerState state = TimerState.FINISHED;

        synchronized (this) {
            dirty2 = true;
            if (!silent && this.state == TimerState.STARTED) {
                stopTimer();
                state = TimerState.STARTED;
            } else {
                state = TimerState.FINISHED;
            }
            // The sum is taken from the clock, not from params.
            hours = buttonPanel.hours + add;
            if (params.dayMode) {
                int days = 0;
                if (hours < 0) {		// Reduced below zero
                    if (buttonPanel.days > 0) {
                        // Borrowing example: with hours at 0 and days above 0, adding -1 gives -1;
                        // days = -1/24 - 1 = -1, hours becomes -1 + 24 = 23, and one day is taken
                        // away.
                        days = hours / 24 - 1;
                        hours -= days * 24;
                        adjustTime(days, true);
                    } else {			// Remains zero
                        hours = 0;
                    }
                } else if (hours >= 24) {	// Expanded over 24
                    // Carry example: 20 + 5 = 25 hours gives days = 1 and hours = 1.
                    days = hours / 24;
                    hours -= days * 24;
                    adjustTime(days, true);
                }
            } else {
                // Outside day mode, hours floor at 0. setHours ignores values above 99, so the
                // clock keeps its old hours in that case.
                if (hours < 0) {		// Reduced below zero
                    hours = 0;			// Remains zero
                }
            }
            // In day mode, setHours accepts only 0 to 23, which the carry above ensures.
            buttonPanel.setHours(hours);
            if (!silent) {
                if (state == TimerState.STARTED) {
                    startTimer(true);
                } else {
                    // A clock adjusted down to zero counts as finished. A non-zero clock on a
                    // FINISHED timer becomes STOPPED so it can be started again.
                    if (buttonPanel.getDurationMillis() == 0) {
                        changeState(TimerState.FINISHED, true);
                    } else {
                        if (this.state == TimerState.FINISHED) {
                            changeState(TimerState.STOPPED, true);
                        }
                    }
                }
                if (app.getEventLog() != null) {
                    app.getEventLog().logHoursChange(this, System.currentTimeMillis(), add);
                }
            }
        }
    }

    /**
     * Removes the link: mode NONE, the host's default timing, no limit and a count of 0. The
     * status line is refreshed only when the mode actually changed.
     */
    public void clearLink() {
        markDirty();
        MultiTimerBase.NavigationAction mode = params.linkMode;
        params.linkedTimerId = null;
        params.linkMode = MultiTimerBase.NavigationAction.NONE;
        params.linkTiming = timer.defaultLinkTiming;
        params.triggerLimit = 0;
        triggerCount = 0;
        if (mode != params.linkMode) {
            updateStatusText();
        }
    }

    public void updateClockTextColor() {
        int color = Color.WHITE;

        if (timer == null || !timer.isActivity) return;

        // INITIAL and STOPPED share the idle colour, so only running and finished clocks look
        // different.
        switch (state) {
        case INITIAL:
            color = timer.alarmState.style.idleTextColor;
            break;
        case STARTED:
            color = timer.alarmState.style.runningTextColor;
            break;
        case STOPPED:
            color = timer.alarmState.style.idleTextColor;
            break;
        case FINISHED:
            color = timer.alarmState.style.finishedTextColor;
            break;
        }
        buttonPanel.dayBox.setTextColor(color);
        buttonPanel.hourBox.setTextColor(color);
        buttonPanel.minBox.setTextColor(color);
        buttonPanel.secBox.setTextColor(color);
        buttonPanel.sep0.setTextColor(color);
        buttonPanel.sep1.setTextColor(color);
        buttonPanel.sep2.setTextColor(color);
    }

    /**
     * Same pattern as addHours: a negative result borrows one hour and a result of 60 or more
     * carries one. For example, 50 + 30 = 80 becomes 20 plus one hour, and 0 - 3 with hours left
     * becomes 57 minus one hour.
     */
    public void addMinutes(int add, boolean silent) {
        int minutes = 0;
        TimerState state = TimerState.FINISHED;

        synchronized (this) {
            dirty2 = true;
            if (!silent && this.state == TimerState.STARTED) {
                stopTimer();
                state = TimerState.STARTED;
            } else {
                state = TimerState.FINISHED;
            }
            minutes = buttonPanel.minutes + add;
            if (minutes < 0) {		// Reduced below zero
                // In day mode the borrow can also come from days, through addHours.
                if (buttonPanel.hours > 0 || (params.dayMode
                        && buttonPanel.days > 0)) {
                    addHours(-1, true);
                    minutes += 60;
                } else {			// Remains zero
                    minutes = 0;
                }
            } else if (minutes >= 60) {
                addHours(1, true);
                minutes -= 60;
            }
            // setMinutes ignores values outside 0 to 59, so a step bigger than one carry leaves
            // the minutes unchanged.
            buttonPanel.setMinutes(minutes);
            if (!silent) {
                if (state == TimerState.STARTED) {
                    startTimer(true);
                } else {
                    if (buttonPanel.getDurationMillis() == 0) {
                        changeState(TimerState.FINISHED, true);
                    } else {
                        if (this.state == TimerState.FINISHED) {
                            changeState(TimerState.STOPPED, true);
                        }
                    }
                }
                if (app.getEventLog() != null) {
                    app.getEventLog().logMinutesChange(this, System.currentTimeMillis(), add);
                }
            }
        }
    }

    public void clearStateListener() {
        stateListener = null;
    }

    /**
     * Does nothing until the host is active. It builds pressed and normal backgrounds from the
     * theme and gives each button its own copy.
     */
    public void updateBoxBackgrounds() {
        StateListDrawable drawable = null;
        
        if (timer == null || !timer.isActivity) return;

        drawable = new StateListDrawable();
        drawable.addState(new int[] { -android.R.attr.state_pressed },
                timer.alarmState.normalBackground);
        drawable.addState(new int[] { android.R.attr.state_pressed },
                timer.alarmState.pressedBackground);
        buttonPanel.setBoxBackground(drawable);
        // newDrawable makes a separate copy for each view, so pressing one button does not change
        // how another is drawn.
        playButton.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        resetButton.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        actionButton.setBackgroundDrawable(drawable.getConstantState().newDrawable());
        // The bottom strip is transparent or coloured, as the theme's style says.
        if(timer.alarmState.style.transparentBottomSpace){
            bottomSpace.setBackgroundResource(R.color.transparent);
        } else {
            bottomSpace.setBackgroundResource(R.color.timer_bottom_space_color);
        }
    }

    /**
     * Unlike the hour and minute versions, this has no silent mode: it always pauses and restarts
     * a running timer, and always logs.
     */
    public void addSeconds(int add) {
        int seconds = 0;
        boolean restart = false;

        synchronized (this) {
            dirty2 = true;
            if (state == TimerState.STARTED) {
                stopTimer();
                restart = true;
            }
            seconds = buttonPanel.seconds + add;
            if (seconds < 0) {		// Reduced below zero
                // Borrows one minute when any higher unit is left; for example, 0 - 10 with
                // minutes left becomes 50.
                if (buttonPanel.minutes > 0 || buttonPanel.hours > 0 || (params.dayMode
                        && buttonPanel.days > 0)) {
                    addMinutes(-1, true);
                    seconds += 60;
                } else {			// Remains zero
                    seconds = 0;
                }
            } else if (seconds >= 60) {
                // Carry example: 50 + 20 = 70 becomes 10 plus one minute.
                addMinutes(1, true);
                seconds -= 60;
            }
            buttonPanel.setSeconds(seconds);
            if (restart) {
                startTimer(true);
            } else {
                if (buttonPanel.getDurationMillis() == 0) {
                    changeState(TimerState.FINISHED, true);
                } else {
                    if (state == TimerState.FINISHED) {
                        changeState(TimerState.STOPPED, true);
                    }
                }
            }
            if (app.getEventLog() != null) {
                app.getEventLog().logSecondsChange(this, System.currentTimeMillis(), add);
            }
        }
    }

    /**
     * startTime only decides between clearing and filling the board; the time shown always comes
     * from targetTime.
     */
    public void updateTimeInfo(long startTime) {
        Context context = null;
        StringBuffer s = null;
        
        if (timer == null || !timer.isActivity) return;
        
        // When both parts are turned off, the board keeps whatever it last showed.
        if (timer.timeDisplayMode == MultiTimerBase.TimeDisplayMode2.OFF && !timer.isVibrationEnabled) {
            return;
        }

        if (startTime == 0) {
            elapsedView.setText("");
            return;
        }

        s = new StringBuffer();

        if (timer.timeDisplayMode != MultiTimerBase.TimeDisplayMode2.OFF) {
            context = getContext();
            boolean dayAndTime = timer.timeDisplayMode == MultiTimerBase.TimeDisplayMode2.DAY_AND_TIME;
            // With showDecimals and repeats left, the end time includes the later runs. For
            // example, with 3 runs, one done, and 600 s each, it moves 600000 ms later.
            long time = targetTime;
            // Extend the shown time by the repeats still to come
            if (timer.showDecimals && params.repeatCount - repeatCount > 1) {
                time = targetTime + getTime() * 1000L * (params.repeatCount - repeatCount - 1);
            }
            s.append(formatStartTime(time, context, dayAndTime));
        }
        // The configured length is added after the end time, on the same line or the next, as
        // endTimePosition says.
        if (timer.isVibrationEnabled) {
            if (s.length() > 0) {
                if (timer.endTimePosition == MultiTimerBase.Orientation.HORIZONTAL) {
                    s.append(" ");
                } else {
                    s.append(System.getProperty("line.separator"));
                }
            }
            s.append(getOriginalTimeString());
        }
        elapsedView.setText(s);
    }

    /**
     * The listener must be a MultiTimerBase, because of the cast. The two flags are passed on
     * unchanged, together with -1 as the time.
     */
    public void notifyChangeListener(boolean save1, boolean save2) {
        AlarmedListener listener = this.listener;
        if (listener != null) {
            ((MultiTimerBase) listener).onTimerAlarmed(this, -1L, save1, save2);
        }
    }

    /**
     * Removes every key of this timer, through removeTimerPrefs, and commits.
     */
    public synchronized void removeSavedState(SharedPreferences prefs) {
        String timerId = this.timerId;
        if (prefs == null || timerId == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        removeTimerPrefs(editor, timerId);
        MultiTimerBase.commitEditor(editor);
    }

    /**
     * Marks the alarm as prepared first, so this check runs only once. A Uri that is not reported
     * INVALID is kept; otherwise the saved title is used to look it up again.
     */
    public void prepareAlarm() {
        alarmPrepared = true;

        if (params.soundUri == null && alarmPath == null) {
            return;
        }

        // A still valid sound URI needs no recovery
        if (params.soundUri != null) {
            if (app.checkUriValidity(params.soundUri) !=
                    AppContext.UriValidity.INVALID) {
                return;
            }
        }

        recoverAlarmUriByTitle();
    }

    @Override
    public boolean equals(Object o) {
        // A widget without an id is equal to nothing, not even to itself.
        if (o == null || this.timerId == null || !(o instanceof Timer2))
            return false;
        String s = ((Timer2)o).timerId;

        if (s == null)
            return false;
        return timerId.equals(s);
    }

    @Override
    public int hashCode() {
        // Matches equals: widgets of the same timer id are one key in activeTasks.
        return timerId == null ? 0 : timerId.hashCode();
    }

    /**
     * Applies one last tick, then marks the task stopped and cancelled and cancels its scheduler
     * under the task's lock. The field is then null, so a later start builds a fresh task.
     */
    public synchronized void cancelCountdown() {
        if (countdownTask != null) {
            // Brings the clock and elapsed totals up to date before the task stops.
            tickRemaining();
            CountDown task = countdownTask;
            synchronized (task) {
                dirty2 = true;
                task.started = false;
                synchronized (task) {
                    task.cancelled = true;
                    Timer scheduler = task.scheduler;
                    if (scheduler != null) {
                        scheduler.cancel();
                    }
                }
            }
            countdownTask = null;
        }
    }

    /**
     * Starts the next run after a finish, but only from FINISHED and only while repeats are left;
     * a params repeat count of 0 means without end.
     */
    public void repeatTimer() {
        long currentTime = 0;
        long accumulatedTime = 0;

        if (paused) return;

        if (Logger.isInitialized()) {
            Logger.write("main", TextBuilder
                .begin("TimerWidget:repeatTimer() - ").append(getTitlePrefixForLogging())
                .append(" ").append(repeatCount).append("/").append(params.repeatCount).toString());
        }

        // For example, with params.repeatCount 3 and repeatCount 3 nothing happens; with a params
        // value of 0 the run always repeats.
        if (repeatCount >= params.repeatCount && params.repeatCount != 0) {
            return;
        }

        if (state != TimerState.FINISHED) {
            return;
        }

        // Auto start next session
        currentTime = targetTime;
        // Clearing the deadline makes startCountdown compute a new one from the full length.
        targetTime = 0;
        alarmStartTime2 = 0;
        updateTimeInfo(0);

        // Reload initial value of the timer
        if (clockSynced) {
            // Keep displayed time
        } else {
            buttonPanel.setDays(params.days, false);
            buttonPanel.setHours(params.hours);
            buttonPanel.setMinutes(params.minutes);
            buttonPanel.setSeconds(params.seconds);
        }

        // Calculate the time since the timer completed
        if (timer != null && timer.adjustForOverrun && currentTime > 0) {
            // With adjustForOverrun, the time since the old deadline is taken off the next run, so
            // the runs keep their rhythm. For example, a 60 s run started 2 s late gets a deadline
            // at the old deadline + 60 s.
            accumulatedTime = System.currentTimeMillis();
            actualStartTime = accumulatedTime;
            startTimerWithDelay(
                    accumulatedTime - currentTime, true);
            // Put back to -1 so later starts measure from the current time again.
            actualStartTime = -1;
            if (app.getEventLog() != null) {
                app.getEventLog().logStarted(this, elapsedTimeC);
            }
        } else {
            changeState(TimerState.STARTED, true);
            if (app.getEventLog() != null) {
                app.getEventLog().logStarted(this, System.currentTimeMillis());
            }
        }
        dirty2 = true;
    }

    /**
     * Every state change passes through here under the widget lock. Without force, only
     * INITIAL/STOPPED to STARTED, STARTED to STOPPED, and a first arrival at FINISHED are allowed;
     * force lets finish, the time adjusters and restores skip these checks.
     */
    public void changeState(TimerState state, boolean force) {
        long time = 0;
        boolean force2 = force;
        TimerState prevState = TimerState.INITIAL;

        synchronized (this) {
            if (paused) {
                return;
            }
            // Any real change counts as unsaved runtime data.
            if (this.state != state) {
                dirty2 = true;
            }
            pendingState = this.state;
            switch (state) {
            case INITIAL:
                // A reset also starts the repeat count and the last-run flag again and drops any
                // alarm.
                repeatCount = 0;
                alarmTriggered = false;
                stopAlarmAndRefresh(false);
                this.state = state;
                cancelCountdown();
                buttonPanel.stopBlink();
                targetTime = 0;
                alarmStartTime2 = 0;
                updateTimeInfo(0);
                updateStatusText();
                alarmStartTime = 0;
                // Unless a restore asked to keep the shown clock, the configured length is loaded
                // back.
                if (!clockSynced) {
                    buttonPanel.setDays(params.days, false);
                    buttonPanel.setHours(params.hours);
                    buttonPanel.setMinutes(params.minutes);
                    buttonPanel.setSeconds(params.seconds);
                }
                updateControlColors();
                updateClockTextColor();
                break;
            case STARTED:
                // Starting is refused when the timer is already running or finished, unless
                // forced.
                if (!force2) {
                    prevState = this.state;
                    if (prevState == TimerState.STARTED
                            || (prevState != TimerState.INITIAL
                            && prevState != TimerState.STOPPED)) {
                        return;
                    }
                }
                prevState = this.state;
                // elapsed time for the run starts again only for a fresh run; resuming from
                // STOPPED keeps it.
                if (prevState == TimerState.INITIAL ||
                        prevState == TimerState.FINISHED) {
                    comparedElapsed = 0;
                    updateElapsedText();
                }
                this.state = state;
                alarmTriggered = false;
                updateControlColors();
                updateClockTextColor();
                // A positive targetTime is kept from a restore or from startTimerWithDelay, so the
                // countdown lines up with that deadline.
                if (targetTime > 0) {
                    // A positive targetTime is treated as an absolute deadline; a deadline
                    // already passed starts with 0 ms left.
                    time = targetTime - System.currentTimeMillis();
                    if (time < 0) {
                        time = 0;
                    }
                } else {
                    time = buttonPanel.getDurationMillis();
                }
                synchronized (this) {
                    if (!paused) {
                        dirty2 = true;
                        cancelCountdown();
                        // Ticks every 500 ms, twice per displayed second, so the seconds change
                        // without visible lag.
                        countdownTask = new CountDown(time, 500L);
                        countdownTask.startCountdown();
                    }
                }
                updateButtons();
                break;
            case STOPPED:
                // The alarm is released even when the pause below is refused.
                stopAlarmAndRefresh(false);
                if (!force2) {
                    prevState = this.state;
                    if (prevState != TimerState.STARTED
                            || prevState == TimerState.STOPPED) {
                        return;
                    }
                }
                this.state = state;
                cancelCountdown();
                // A paused timer has no deadline; a later start recomputes it from the clock.
                targetTime = 0;
                alarmStartTime2 = 0;
                updateTimeInfo(0);
                updateControlColors();
                updateClockTextColor();
                updateButtons();
                break;
            case FINISHED:
                // Reaching FINISHED again without force is ignored; a forced repeat writes endTime
                // again but does not count again.
                if (!force2 && this.state == TimerState.FINISHED) {
                    return;
                }
                // Recorded before the counters change; logFinished reports this time.
                endTime = System.currentTimeMillis();
                this.state = state;
                cancelCountdown();
                buttonPanel.stopBlink();
                alarmStartTime2 = 0;
                // Shows zero whatever the countdown reached.
                buttonPanel.setDays(0, false);
                buttonPanel.setHours(0);
                buttonPanel.setMinutes(0);
                buttonPanel.setSeconds(0);
                updateControlColors();
                updateClockTextColor();
                // Increment repeat count
                if (pendingState != TimerState.FINISHED) {
                    // The repeat count stops at the configured number: with 3 it goes 1, 2, 3 and
                    // stays there. With 0 it keeps counting.
                    if ((repeatCount < params.repeatCount
                        || params.repeatCount == 0)) {
                        repeatCount++;
                    }
                }
                // Increment alarm count
                if (pendingState != TimerState.FINISHED) {
                    completedCycles++;
                }
                if (timer != null && (timer.isKeepScreenOn ||
                        timer.isDirty)) {
                    updateStatusText();
                }
                // Keeps the finished run's elapsed time for the $celaps placeholder.
                currentElapsed = comparedElapsed;
                if (app.getEventLog() != null) {
                    app.getEventLog().logFinished(this, endTime);
                }
                break;
            }
            // Any completed transition ends the clockSynced hold that a restore set up.
            clockSynced = false;

            // The run is the last one when the repeats are used up (for example the second of 2),
            // or when finish() set finishing for a timer without end.
            if (this.state == TimerState.FINISHED &&
                    (repeatCount >= params.repeatCount && params.repeatCount != 0
                        || finishing)) {
                alarmTriggered = true;
                finishing = false;
            }

            // Notify the host of the state change
            if (null != stateListener) {
                ((MultiTimerBase) stateListener).onTimerStateChanged(this, pendingState, this.state);
            }

            // Raise an event after the last run finished
            if (pendingState != TimerState.FINISHED && alarmTriggered) {
                if (null != stateListener) {
                    ((MultiTimerBase) stateListener).onTimerCompleted(this);
                }
            }

            // Re-activate this timer if 'repeat' configured
            if (pendingState != TimerState.FINISHED &&
                    this.state == TimerState.FINISHED && !alarmTriggered) {
                // Runs with the lock still held; repeatTimer calls back into changeState to
                // start the next run.
                repeatTimer();
            }

            // Titles are resolved again after any change except starting, since startTimer
            // resolves them itself.
            if (this.state != TimerState.STARTED) {
                refreshTitle();
            }
        }
    }

    /**
     * Picks the animated and still alarm icons from the timer's own animation, or the host
     * default, or the alarm clock when there is no host. Both icons are tinted white.
     */
    public synchronized void loadAlarmIcons() {
        MultiTimerBase.AlarmSound style = null;
        int animId = R.drawable.alarm_clock_animation;
        int iconId = R.drawable.alarm_clock1;
    
        stopBlinkAnimation();
        
        style = params.alarmAnimation;
        if (style == null) {
            if (timer != null) {
                style = timer.defaultAlarmAnimation;
            } else {
                style = MultiTimerBase.AlarmSound.ALARM_CLOCK;
            }
        }
        // Ordinals 1, 2 and 3 choose the bell, fireworks and cat drawables; any other value keeps
        // the alarm clock.
        switch (style.ordinal()) {
        case 1:
            animId = R.drawable.alarm_bell_animation;
            iconId = R.drawable.alarm_bell1;
            break;
        case 2:
            animId = R.drawable.alarm_fireworks_animation;
            iconId = R.drawable.fireworks4;
            break;
        case 3:
            animId = R.drawable.alarm_cat_animation;
            iconId = R.drawable.cat_icon1;
            break;
        default:
            break;
        }
        blinkAnimation = (AnimationDrawable) getContext().
                getResources().getDrawable(animId);
        blinkAnimation.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        alarmIcon = getContext().getResources().getDrawable(iconId);
        alarmIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Uses the app default when the timer has no alarm length of its own.
     */
    public long getAlarmLength() {
        return getAlarmLength(true);
    }

    public Uri getAlarmUri() {
        return params.soundUri;
    }

    public ClockDisplay getClock() {
        return buttonPanel;
    }

    public TextView getCounterView() {
        return counterView;
    }

    public int getDay() {
        return params.days;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public long getEndTime() {
        // The deadline of the current run only, without later repeats.
        return getDisplayEndTime(false);
    }

    public String getGroup() {
        return groupName;
    }

    public int getHour()
    {
        return params.hours;
    }

    public long getLastEndTime() {
        return endTime;
    }

    public int getMinute()
    {
        return params.minutes;
    }

    /**
     * Configured length in brackets, for example "(00:05:30)". In day mode seconds are dropped and
     * MultiTimerBase.dayLabel sits between the days and the hours.
     */
    public String getOriginalTimeString() {
        String s = "(%02d:%02d:%02d)";
        
        if (params.dayMode) {
            s = "(%02d%s%02d:%02d)";
            s = String.format(s, params.days, MultiTimerBase.dayLabel, params.hours, params.minutes);
        } else {
            s = String.format(s, params.hours, params.minutes, params.seconds);
        }
        return s;
    }

    public TimerParams getParams()
    {
        return params;
    }

    public long getRemainingTime() {
        return getRemainingTime(false);
    }

    /**
     * Adds 990 and then divides, so anything but the last 10 ms of a second rounds up: 1005 ms
     * gives 1 and 1011 ms gives 2.
     */
    public long getRemainingTimeInSec() {
        return (getRemainingTime(false) + 999 - 9) / 1000;
    }

    public int getSecond() {
        return params.seconds;
    }

    public TimerState getState() {
        return state;
    }

    public long getTime() {
        // The configured length in seconds: days, hours, minutes, seconds 1, 2, 3, 4 give
        // ((1*24+2)*60+3)*60+4 = 93784.
        return ((((params.days * 24 + params.hours) * 60
                + params.minutes) * 60) + params.seconds);
    }

    public TextView getTimeInfoBoardView() {
        return elapsedView;
    }

    /**
     * Clock values, then the configured values in brackets, then the repeats, for example
     * "1:2:3(1:5:0) 1/3", with a leading days part in day mode.
     */
    public String getTimeInfoForLogging() {
        StringBuilder s = new StringBuilder();
        if (params.dayMode) {
            s.append(buttonPanel.days).append("D");
            s.append(buttonPanel.hours);
            s.append(":").append(buttonPanel.minutes);
            s.append(":").append(buttonPanel.seconds);
            s.append("(").append(params.days).append("D");
            s.append(params.hours);
            s.append(":").append(params.minutes);
            s.append(":").append(params.seconds).append(")");
            s.append(" ").append(repeatCount).append("/").append(params.repeatCount);
            return s.toString();
        }
        s.append(buttonPanel.hours);
        s.append(":").append(buttonPanel.minutes);
        s.append(":").append(buttonPanel.seconds);
        s.append("(").append(params.hours);
        s.append(":").append(params.minutes);
        s.append(":").append(params.seconds).append(")");
        s.append(" ").append(repeatCount).append("/").append(params.repeatCount);
        return s.toString();
    }

    public String getTimerId() {
        return timerId;
    }

    public String getTimerTimeString() {
        String s = "%02d:%02d:%02d";

        if (params == null) {
            return null;
        }
        // Day mode leaves out seconds, for example "01D02:03"; otherwise the format is "01:30:00".
        if (params.dayMode) {
            s = String.format("%02dD%02d:%02d", params.days, params.hours, params.minutes);
        } else {
            s = String.format("%02d:%02d:%02d", params.hours, params.minutes, params.seconds);
        }
        return s;
    }


    /**
     * A LightingColorFilter with no added colour multiplies the icons by the theme's action
     * colour.
     */
    public void updateColorFilters() {
        if(timer == null || !timer.isActivity)
            return;

        LightingColorFilter filter = new LightingColorFilter(timer.alarmState.colors.timerActionButtonColor, 0x000000);
        if(editButton != null) {
            editButton.setColorFilter(filter);
            copyButton.setColorFilter(filter);
            deleteButton.setColorFilter(filter);
            completeButton.setColorFilter(filter);
        }

        if(menuButton != null)
            menuButton.setColorFilter(filter);
    }

    /**
     * Restores and rebuilds the display in one step.
     */
    public synchronized boolean restoreState(SharedPreferences preferences) {
        return recoverData(preferences, true);
    }

    /**
     * Shown only when at least one of the three flags is on. Parts are joined as HTML with two
     * non-breaking spaces, for example "E:3&nbsp;&nbsp;L:<sup>1</sup>/<sub>2</sub>".
     */
    public void updateStatusText() {
        if(timer == null)
            return;
        if(!timer.isKeepScreenOn && !timer.isDirty && !timer.hasPendingStart)
            return;
        StringBuffer sb = new StringBuffer();
        if(timer.isDirty) {
            sb.append("E:").append(completedCycles);
        }
        // The link counter appears only when a link mode other than NONE is set and triggerLimit
        // is non-zero.
        if(timer.hasPendingStart && params.linkMode != MultiTimerBase.NavigationAction.NONE
            && params.triggerLimit != 0) {
            if(sb.length() > 0)
                sb.append("&nbsp;&nbsp;");
            sb.append("L:").append(String.format("<sup>%d</sup>/<sub>%d</sub>", triggerCount, params.triggerLimit));
        }
        if(timer.isKeepScreenOn) {
            if(sb.length() > 0)
                sb.append("&nbsp;&nbsp;");
            // a repeat count of 0 means endless repetition
            if(params.repeatCount == 0)
                sb.append(String.format("<sup>%d</sup>/<sub>&infin;</sub>", repeatCount));
            else
                sb.append(String.format("<sup>%d</sup>/<sub>%d</sub>", repeatCount, params.repeatCount));
        }
        // Html.fromHtml renders the sup/sub markup as a stacked fraction.
        counterView.setText(Html.fromHtml(sb.toString()));
    }

    /**
     * Restores one timer from preferences. It returns false when no title is saved, which means
     * the timer does not exist, or when the saved length cannot be parsed. On success the clock is
     * kept as saved through clockSynced.
     */
    public synchronized boolean recoverData(SharedPreferences data, boolean doRefresh) {
        if (Logger.isInitialized()) {
            Logger.write("main", "TimerWidget:recoverData() - " + timerId + ", resume=" + doRefresh);
        }

        int stateIndex;
        String defaultTiming, timing;
        String period;
        int days;
        int hours, minutes, seconds;
        String linkString;

        // A restore always lifts a pause, even when nothing is found.
        paused = false;
        if(data == null)
            return false;

        initializing = true;
        stateIndex = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("STATE-", timerId), 0);

        // The state is read before the title check, so it is overwritten even when the method then
        // returns false.
        previousState = state = TimerState.values()[stateIndex];

        String alarmTitle = data.getString(c.b.a.b.b.i.KeysAndAssets.key("TITLE-", timerId), null);
        if(alarmTitle == null || alarmTitle.length() <= 0) {
            initializing = false;
            return false;
        }

        setTimerTitle(alarmTitle);

        // Makes the first playAlarm check the restored sound Uri.
        alarmPrepared = false;
        String uri = data.getString(c.b.a.b.b.i.KeysAndAssets.key("ALARM_URI-", timerId), null);
        if(uri != null && uri.length() >= 0)
            params.soundUri = Uri.parse(uri);
        alarmPath = data.getString(c.b.a.b.b.i.KeysAndAssets.key("ALARM_TITLE-", timerId), null);
        params.dayMode = data.getBoolean(c.b.a.b.b.i.KeysAndAssets.key("DAY-", timerId), false);

        defaultTiming = data.getString(c.b.a.b.b.i.KeysAndAssets.key("TIME-", timerId), null);
        if (defaultTiming != null && defaultTiming.length() > 0) {
            // stored as [days:]hours:minutes:seconds
            StringTokenizer timeTokenizer = new StringTokenizer(defaultTiming, ":");
            try {
                // Four parts hold days first; three parts mean no days. For example, "0:1:30:0"
                // gives 1 h 30 m, and "1:30:0" gives the same.
                if(timeTokenizer.countTokens() == 4) {
                    period = timeTokenizer.nextToken();
                    days = Integer.parseInt(period);
                    if (!timeTokenizer.hasMoreTokens())
                        return false;
                } else {
                    days = 0;
                }
                period = timeTokenizer.nextToken();
                hours = Integer.parseInt(period);
                if (!timeTokenizer.hasMoreTokens())
                    return false;
                period = timeTokenizer.nextToken();
                minutes = Integer.parseInt(period);
                if (!timeTokenizer.hasMoreTokens())
                    return false;
                period = timeTokenizer.nextToken();
                seconds = Integer.parseInt(period);
            } catch (NumberFormatException e) {
                return false;
            }

            params.days = days;
            params.hours = hours;
            params.minutes = minutes;
            params.seconds = seconds;

            // The clock is loaded from the saved length; refreshTime corrects it later when the
            // timer was running.
            buttonPanel.setDays(days, false);
            buttonPanel.setHours(params.hours);
            buttonPanel.setMinutes(params.minutes);
            buttonPanel.setSeconds(params.seconds);

            buttonPanel.updateSeparators();

            // Both the snapshot and the value come from the same key, so an unchanged restore does
            // not trigger a save.
            accumulatedTime = alarmStartTime = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("LAST_TIMER_TIME-", timerId), 0L);

            // The target time is only read for STARTED or FINISHED. In other states, resumeTime
            // and targetTime keep their previous values.
            if (state == TimerState.STARTED || state == TimerState.FINISHED) {
                targetTime = resumeTime = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("TARGET_TIME-", timerId)
                        , 0L);
            }

            elapsedTime = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("ELAPSED_TIME-", timerId), 0L);
            elapsedSeconds = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("LDS-", timerId), 0L);
            // Without a saved tick baseline, one is built from the time left: 90500 ms gives
            // (90500 + 990) / 1000 = 91 s.
            if(elapsedSeconds == 0 && alarmStartTime != 0L) {
                elapsedSeconds = (alarmStartTime + 990L) / 1000L;
            }

            timing = data.getString(c.b.a.b.b.i.KeysAndAssets.key("EXT_TIME-", timerId), null);
            // A timer saved without a span gets a 10-second single-tap extension, but only when a
            // host is set.
            if (timing == null) {
                if(timer != null)
                    params.link = new TimeSpan(new TimeSpan(TimeSpan.TimeUnit.SECOND
                        , 10, TimeSpan.TimeUnit.SECOND, 0));
            } else {
                params.link = TimeSpan.parse(timing);
            }
            // The extension button shows the span, for example "+10s".
            if (params.link != null)
                actionButton.setText(params.link.toDisplayString());

            params.alarmLength = data.getString(c.b.a.b.b.i.KeysAndAssets.key("ALARM_LENG-", timerId), null);
            int enumId;
            enumId = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("VIBE_MODE-", timerId), -1);
            if(enumId < 0)
                params.vibeMode = null;
            else
                params.vibeMode = MultiTimerBase.VibrationMode.values()[enumId];
            MultiTimerBase.AlarmSound prevAnim = params.alarmAnimation;
            enumId = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("ALARM_ANIM-", timerId)
                    , -1);
            if(enumId >= 0) {
                MultiTimerBase.AlarmSound.values();
                // Ordinals above 3 fall back to the first animation.
                if(enumId > 3)
                    enumId = 0;
                params.alarmAnimation = MultiTimerBase.AlarmSound.values()[enumId];
                // Icons are rebuilt only when the animation actually changed.
                if(prevAnim == null || prevAnim != params.alarmAnimation) {
                    loadAlarmIcons();
                }
            }

            enumId = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("L_MODE-", timerId), -1);
            if(enumId < 0)
                params.linkMode = null;
            else
                params.linkMode = MultiTimerBase.NavigationAction.values()[enumId];
            enumId = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("L_T-", timerId), -1);
            if(enumId < 0)
                params.linkTiming = null;
            else
                params.linkTiming = MultiTimerBase.AlarmStopMode.values()[enumId];
            params.backColor = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("B_COLOR-", timerId), 0);
            updateBackground();

            params.linkedTimerId = data.getString(c.b.a.b.b.i.KeysAndAssets.key("L_T_ID-", timerId), null);
            // A missing repeat count means one run.
            params.repeatCount = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("REP_C-", timerId), 1);
            params.triggerLimit = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("L_T_L-", timerId), 0);

            repeatCount = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("CUR_C-", timerId), 0);
            completedCycles = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("E_C-", timerId), 0L);
            triggerCount = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("L_T_C-", timerId), 0);

            params.note = data.getString(c.b.a.b.b.i.KeysAndAssets.key("NOTE-", timerId), null);

            // The alarm type ordinal is read through the same local variable used for the state.
            stateIndex = data.getInt(c.b.a.b.b.i.KeysAndAssets.key("A_T-", timerId), 0);
            params.alarmType = MultiTimerBase.AlarmOutput.values()[stateIndex];
            // Saved speech text wins; a TTS timer without its own text copies the host's settings.
            linkString = data.getString(c.b.a.b.b.i.KeysAndAssets.key("TTS-", timerId), null);
            if(linkString != null) {
                params.speech = new SpeechParam(linkString);
            } else if(params.alarmType == MultiTimerBase.AlarmOutput.TTS && timer != null) {
                params.speech = new SpeechParam(timer.ttsSettings);
            }

            // A timer saved without a group joins the app's default group.
            groupName = data.getString(c.b.a.b.b.i.KeysAndAssets.key("G-", timerId), null);
            if(groupName == null) {
                Context activity = getContext();
                AppContext appContext = (AppContext) activity.getApplicationContext();
                groupName = appContext.defaultGroup;
            }

            endTime = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("L_E-", timerId), 0L);
            elapsedTimeC = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("L_S-", timerId), 0L);
            comparedElapsed = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("C_R_ET-", timerId), 0L);
            currentElapsed = data.getLong(c.b.a.b.b.i.KeysAndAssets.key("L_R_ET-", timerId), 0L);

            // A disabled timer is restored hidden.
            enabledFlag = data.getBoolean(c.b.a.b.b.i.KeysAndAssets.key("ENABLE-", timerId), true);
            if (enabledFlag)
                setVisibility(View.VISIBLE);
            else
                setVisibility(View.GONE);

            // initialized is cleared before forceRefreshState so the refresh treats the restored
            // values as new.
            clockSynced = true;
            initialized = false;
            if(doRefresh) {
                forceRefreshState();
            }

            // A title not yet resolved is resolved now so its placeholders show values.
            if (alarm != null && !alarm.isResolved) {
                refreshTitle();
            }
            resizeViews();

            initializing = false;
            return true;
        } else
            initializing = false;
        return false;
    }

    /**
     * diff is in seconds. Only positive amounts reach the host's totals and the group's totals,
     * under the host's lock; a negative diff, which comes from time added during a run, lowers
     * only this widget's counters.
     */
    public void addElapsed(long diff) {
        dirty2 = true;
        elapsedTime += diff;
        comparedElapsed += diff;
        if(timer != null && diff > 0) {
            synchronized (timer) {
                timer.timerManager.addElapsedTime(diff);
                if (groupName != null) {
                    TimerGroup group2 = timer.timerStore.findGroup(groupName);
                    if (group2 != null)
                        group2.addElapsed(diff);
                }

                timer.updateTotalElapsedTime();
            }
        }

        // Shown at once if the elapsed line is visible.
        updateElapsedText();
    }

    /**
     * Rebuilds the clock from the saved deadline when running, or from the saved time left
     * otherwise. It is used after a restore, so a long sleep may end the run here.
     */
    public synchronized void refreshTime() {
        long deviation = 0L;
        long time;
        long remainingMs;
        long d, h, m, s;

        getTitlePrefixForLogging();

        // With neither a deadline nor a saved time left there is nothing to rebuild.
        if(targetTime <= 0L && alarmStartTime <= 0L) {
            updateElapsedText();
            return;
        }

        remainingMs = alarmStartTime;

        if(state == TimerState.STARTED) {
            // a negative actualStartTime means the current time is used
            time = (actualStartTime >= 0) ? actualStartTime : System.currentTimeMillis();

            // For example, a deadline 3725400 ms ahead becomes 1 h, 2 m and 5400 ms, and (5400 +
            // 990) / 1000 gives 6 s, so the clock shows 1:02:06.
            remainingMs = (targetTime) - time;

            if(remainingMs < 0) {
                deviation = -remainingMs;

                if (Logger.isInitialized()) {
                    Logger.write("main", "Timer " + getTitlePrefixForLogging() + " Woke up with Delay=" + deviation);
                }
                // a delay of more than 16 minutes finishes the timer
                if(deviation > 960000L) {
                    if (Logger.isInitialized()) {
                        Logger.write("main", "Timer " + getTitlePrefixForLogging() + " state changed to FINISHED due to Huge Delay=" + deviation);
                    }
                    remainingMs = 0;
                    // Set directly without changeState, so forceRefreshState's forced changeState
                    // does the finishing work afterwards.
                    state = TimerState.FINISHED;

                    // Counts the seconds left at the last tick as elapsed, as a normal finish
                    // would.
                    addElapsed(elapsedSeconds);
                    dirty2 = true;
                } else {
                    remainingMs = 0;
                }
            }
        } else {
            // Not running, so there is no tick baseline.
            elapsedSeconds = 0;
        }

        if (params.dayMode) {
            d = remainingMs / 1000L / 60L / 60L / 24L;
            remainingMs -= d * 1000L * 60L * 60L * 24L;
            h = remainingMs / 1000L / 60L / 60L;
            remainingMs -= h * 1000L * 60L * 60L;
            m = remainingMs / 1000L / 60L;
            remainingMs -= m * 1000L * 60L;
            s = (remainingMs + 990L) / 1000L;
        } else {
            h = remainingMs / 1000L / 60L / 60L;
            remainingMs -= h * 1000L * 60L * 60L;
            m = remainingMs / 1000L / 60L;
            remainingMs -= m * 1000L * 60L;
            s = (remainingMs + 990L) / 1000L;
            d = 0;
        }
        // Passing true stops setDays from switching the layout itself; updateSeparators below does
        // it once for all the units.
        buttonPanel.setDays((int) d, true);
        buttonPanel.setHours((int) h);
        buttonPanel.setMinutes((int) m);
        buttonPanel.setSeconds((int) s);
        buttonPanel.updateSeparators();

        updateElapsedText();
    }

    /**
     * The elapsed text and the shared reset icon follow the theme's secondary colour. MULTIPLY
     * here replaces the SRC_IN tint that init applied.
     */
    public void updateNameColor() {
        if(timer == null || !timer.isActivity)
            return;

        elapsedTextView.setTextColor(timer.alarmState.colors.text2Color);
        defaultBackground.setColorFilter(timer.alarmState.colors.text2Color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Blinking is cleared first, then restarted according to state. STARTED follows runningBlinkMode
     * and STOPPED follows pausedBlinkMode. ALL passes false and SEPARATOR_ONLY passes true.
     */
    public void updateButtons() {
        // Blinking stops on every call, so only the current state's rule is left running.
        buttonPanel.stopBlink();

        if(timer != null) {
            if(state == TimerState.STARTED) {
                if(timer.runningBlinkMode == MultiTimerBase.DividerMode.ALL) {
                    buttonPanel.startBlink(false);
                } else if(timer.runningBlinkMode == MultiTimerBase.DividerMode.SEPARATOR_ONLY) {
                    buttonPanel.startBlink(true);
                }
            } else if(state == TimerState.STOPPED) {
                if (timer.pausedBlinkMode == MultiTimerBase.DividerMode.ALL) {
                    buttonPanel.startBlink(false);
                } else if (timer.pausedBlinkMode == MultiTimerBase.DividerMode.SEPARATOR_ONLY) {
                    buttonPanel.startBlink(true);
                }
            }
        }
    }

    public void updateBackground() {
        if(timer == null || !timer.isActivity)
            return;

        // The label colour either fills the title, the info board and the counter with the row
        // left transparent, or fills the whole row with those three cleared.
        if(timer.colorLabelOnTitleAndTime) {
            titleView.setBackgroundColor(params.backColor);
            elapsedView.setBackgroundColor(params.backColor);
            counterView.setBackgroundColor(params.backColor);
            setBackgroundColor(android.graphics.Color.TRANSPARENT);
        } else {
            setBackgroundColor(params.backColor);
            titleView.setBackgroundColor(0);
            elapsedView.setBackgroundColor(0);
            counterView.setBackgroundColor(0);
        }
    }

    /**
     * Sets the clock from the time left and adds the seconds passed since the last tick to the
     * elapsed totals. It runs on the UI thread through tickRunnable, and from cancelCountdown.
     */
    public void tickRemaining() {
        long remainingMs;
        long totalMs;
        long d, h,m,s;
        long remainingSeconds2;

        // Without a task there is no run to measure.
        if(countdownTask == null)
            return;

        // Adding 990 before dividing rounds up. For example, 59020 ms becomes 60010 and shows
        // 0:01:00, so the display reaches 0 only when the time is almost gone.
        remainingMs = getRemainingTime() + 990L;
        totalMs = remainingMs;

        if (params.dayMode) {
            d = remainingMs / 1000L / 60L / 60L / 24L;
            remainingMs -= d * 1000L * 60L * 60L * 24L;
            h = remainingMs / 1000L / 60L / 60L;
            remainingMs -= h * 1000L * 60L * 60L;
            m = remainingMs / 1000L / 60L;
            remainingMs -= m * 1000L * 60L;
            s = (remainingMs) / 1000L;
        } else {
            h = remainingMs / 1000L / 60L / 60L;
            remainingMs -= h * 1000L * 60L * 60L;
            m = remainingMs / 1000L / 60L;
            remainingMs -= m * 1000L * 60L;
            s = (remainingMs) / 1000L;
            d = 0;
        }

        buttonPanel.setDays((int) d, false);
        buttonPanel.setHours((int) h);
        buttonPanel.setMinutes((int) m);
        buttonPanel.setSeconds((int) s);

        // Whole seconds left, rounded the same way as the display.
        remainingSeconds2 = totalMs / 1000L;
        // The first tick after a reset only records the baseline.
        if(elapsedSeconds != 0L) {
            addElapsed(elapsedSeconds - remainingSeconds2);
        }

        elapsedSeconds = remainingSeconds2;
        dirty2 = true;
    }

    /**
     * Tints the reset icon with the theme's reset colour.
     */
    public void updateIconTint() {
        if(timer == null || !timer.isActivity)
            return;

        cancelDrawable.setColorFilter(timer.alarmState.colors.timerResetButtonColor
                , PorterDuff.Mode.SRC_IN);
    }

    /**
     * Skipped while the line is hidden; setElapsedVisible fills it when it is shown again.
     */
    public void updateElapsedText() {
        String text;
        Context context;

        if(elapsedTextView.getVisibility() == VISIBLE) {
            context = getContext();
            text = context.getString(org.mivinia.multitimerfree.R.string.elapsed_time) + "    "
                    + MultiTimerBase.formatElapsed(elapsedTime, params.dayMode);

            if(timer != null) {
                // The current run's time is added in brackets after the total when the host asks
                // for it.
                if (timer.showCurrentRunElapsed) {
                    text = util.text.TextBuilder.of(text, " (")
                            .append(MultiTimerBase.formatElapsed(comparedElapsed, params.dayMode))
                            .append(")").toString();
                }
            }
            elapsedTextView.setText(text);
        }
    }

    public void updateControlColors() {
        if(timer == null || !timer.isActivity)
            return;

        // The play button shows the start icon when idle, the pause icon while running and the
        // resume colour when paused, each tinted from the theme.
        Drawable toUpdate = normalBackground;
        switch (state) {
            case INITIAL:
                toUpdate = normalBackground;
                toUpdate.setColorFilter(timer.alarmState.colors.timerStartButtonColor
                        , PorterDuff.Mode.SRC_IN);
                if(!controlsLocked)
                    playButton.setEnabled(true);
                break;
            case STARTED:
                toUpdate = pauseDrawable;
                toUpdate.setColorFilter(timer.alarmState.colors.timerPauseButtonColor
                        , PorterDuff.Mode.SRC_IN);
                if(!controlsLocked)
                    playButton.setEnabled(true);
                break;
            case STOPPED:
                toUpdate = normalBackground;
                toUpdate.setColorFilter(timer.alarmState.colors.timerResumeButtonColor
                        , PorterDuff.Mode.SRC_IN);
                if(!controlsLocked)
                    playButton.setEnabled(true);
                break;
            // FINISHED has three looks: resume when tapRestartsEnded is set, pause when
            // tapResetsRunning is set, and otherwise a dimmed start icon with the button disabled.
            case FINISHED:
                toUpdate = normalBackground;

                if (timer.tapRestartsEnded) {
                    toUpdate.setColorFilter(timer.alarmState.colors.timerResumeButtonColor
                            , PorterDuff.Mode.SRC_IN);
                    if(!controlsLocked)
                        playButton.setEnabled(true);
                } else if (timer.tapResetsRunning) {
                    toUpdate = pauseDrawable;
                    toUpdate.setColorFilter(timer.alarmState.colors.timerPauseButtonColor
                            , PorterDuff.Mode.SRC_IN);
                    if(!controlsLocked)
                        playButton.setEnabled(true);
                } else {
                    // Example: a start colour of (0, 200, 0) on a black background gives (0, 133,
                    // 0), since 2 × 200 / 3 = 133.
                    int g = timer.alarmState.colors.timerStartButtonColor;
                    int bg = timer.alarmState.colors.backgroundColor;
                    // dimmed start color: two parts button color, one part background
                    toUpdate.setColorFilter(Color.rgb((2*Color.red(g)+Color.red(bg))/3
                            ,(2*Color.green(g)+Color.green(bg))/3
                            ,(2*Color.blue(g)+Color.blue(bg))/3)
                            , PorterDuff.Mode.SRC_IN);
                    playButton.setEnabled(false);
                }
                break;
        }

        // The same mutated drawables are reused, so each call only changes which one is shown and
        // its tint.
        playButton.setImageDrawable(toUpdate);
    }

    /**
     * refresh is true for carries from addHours: no pause, no restart and no log. Days are floored
     * at 0, and setDays ignores values above 99.
     */
    public void adjustTime(int diffInDay, boolean refresh) {
        synchronized(this) {
            dirty2 = true;
            boolean running = (state == TimerState.STARTED);
            if(!refresh && running) {
                stopTimer();
                running = true;
            } else {
                running = false;
            }

            int updatedDays = buttonPanel.days + diffInDay;
            if(updatedDays < 0)
                updatedDays = 0;
            buttonPanel.setDays(updatedDays, false);

            // Only a user-level change settles the state and writes a log entry.
            if(!refresh) {
                if(running) {
                    startTimer(true);
                } else {
                    if(buttonPanel.getDurationMillis() == 0L) {
                        changeState(TimerState.FINISHED, true);
                    } else {
                        if(state == TimerState.FINISHED) {
                            changeState(TimerState.STOPPED, true);
                        }
                    }
                }

                if (app.getEventLog() != null) {
                    app.getEventLog().logDaysChange(this, System.currentTimeMillis(), diffInDay);
                }
            }
        }
    }

    /**
     * Removes the alarm listener that notifyChangeListener would call.
     */
    public void clearRunnable() {
        listener = null;
    }

    public void updateTextColors() {
        if(timer == null || !timer.isActivity)
            return;

        elapsedView.setTextColor(timer.alarmState.colors.textColor);
        counterView.setTextColor(timer.alarmState.colors.textColor);
        titleView.setTextColor(timer.alarmState.colors.textColor);
        actionButton.setTextColor(timer.alarmState.colors.textColor);
    }



    public String getTimerTitle(){
        return getTitle(false);
    }

    public TextView getTimerTitleView(){
        return titleView;
    }

    /**
     * Uses the raw title, as "[title:id:group]".
     */
    public String getTitlePrefixForLogging(){
        return "[" + getTitle(true) + ":" + timerId + ":" + groupName + "]";
    }

    /**
     * Ends the timer for good: it pauses a running run, zeroes the clock, uses up the repeats,
     * forces FINISHED and drops any alarm. No alarm is played.
     */
    public void finish(){
        if(state == TimerState.STARTED){
            stopTimer();
        }

        buttonPanel.setDays(0, false);
        buttonPanel.setHours(0);
        buttonPanel.setMinutes(0);
        buttonPanel.setSeconds(0);

        // A finite repeat count is used up; a timer without end gets the finishing flag instead,
        // so changeState still treats this as the last run.
        if(params.repeatCount != 0){
            repeatCount = params.repeatCount;
        }else{
            finishing = true;
        }

        changeState(TimerState.FINISHED, true);
        // True passes deactivateExclusive on to the release.
        stopAlarmAndRefresh(true);

        finishing = false;
    }

    public void resetLastTickTime(){
        lastTickTime = -1;
    }

    /**
     * Rearranges the action buttons, repaints them and resizes the row.
     */
    public void refreshLayout(){
        updateButtons(true, true);
    }

    public void resetStartTime(){
        startTickTime = -1;
    }

    /**
     * Reports enabledFlag, the saved enable setting, instead of the View's own enabled state.
     */
    @Override
    public boolean isEnabled(){
        return enabledFlag;
    }

    /**
     * Builds the action bar from right to left. Each visible button is placed left of the one
     * before, and the info board goes left of the last; for example, with only menu and edit on,
     * menu sits at the edge, edit left of it, and the board left of edit.
     */
    public void updateButtons(boolean changeColor, boolean resize) {
        if (timer == null || !timer.isReady) {
            return;
        }

        int buttonId = 0;

        if (timer.enableNotifications) {
            menuButton.setVisibility(View.VISIBLE);
            anchorLeftOf(menuButton, buttonId);
            buttonId = R.id.timer_menu_button1;
        }else{
            menuButton.setVisibility(View.GONE);
        }

        if (timer.enableSound) {
            completeButton.setVisibility(View.VISIBLE);
            anchorLeftOf(completeButton, buttonId);
            buttonId = R.id.complete_button1;
        }else{
            completeButton.setVisibility(View.GONE);
        }

        if (timer.enableVibration) {
            deleteButton.setVisibility(View.VISIBLE);
            anchorLeftOf(deleteButton, buttonId);
            buttonId = R.id.delete_button1;
        }else{
            deleteButton.setVisibility(View.GONE);
        }

        if(timer.isConfirmDelete) {
            copyButton.setVisibility(View.VISIBLE);
            anchorLeftOf(copyButton, buttonId);
            buttonId = R.id.copy_button1;
        }else{
            copyButton.setVisibility(View.GONE);
        }

        if(timer.showAlarmIcon){
            editButton.setVisibility(View.VISIBLE);
            anchorLeftOf(editButton, buttonId);
            buttonId = R.id.edit_button1;
        }else{
            editButton.setVisibility(View.GONE);
        }

        // With no button visible, buttonId is still 0, so the board goes to the right edge.
        anchorLeftOf(elapsedView, buttonId);

        if (changeColor) {
            updateColorFilters();
        }

        if (resize) {
            resizeViews();
        }
    }

    /**
     * Copies through setParams, so the other widget also refreshes its clock, icons and title.
     */
    public void copyParamsTo(final Timer2 other) {
        other.setParams(this.getParams());
    }

    /**
     * Clears only this widget's counters; the host and group totals keep what they were given.
     */
    public void resetElapsedTime(){
        dirty2 =true;
        elapsedTime =0;
        comparedElapsed =0;
        updateElapsedText();
    }

    public void disable(){
        setEnabled(false);
    }

    /**
     * Clears the finished-run count and refreshes the E: value if it is shown.
     */
    public void resetEndedCount(){
        completedCycles =0;
        dirty2 =true;
        if(timer == null) return;
        if(timer.isDirty){
            updateStatusText();
        }
    }

    public void enable(){
        setEnabled(true);
    }

    /**
     * Starts the link count from zero again.
     */
    public void resetTriggerCount(){
        triggerCount =0;
        dirty2 =true;
        if(timer == null) return;
        // The status text is refreshed only with a pending start, a link mode other than NONE and
        // a nonzero trigger limit.
        if(timer.hasPendingStart) {
            TimerParams params = this.params;
            if(params.linkMode == MultiTimerBase.NavigationAction.NONE) return;
            if(params.triggerLimit == 0) return;
            updateStatusText();
        }
    }

    /**
     * Adds to the clock in the given unit. Amounts of zero or less are ignored completely,
     * auto-start included.
     */
    public void addTime(TimeSpan.TimeUnit unit, int amount) {
        if(amount <= 0) {
            return;
        }
        else if(unit == TimeSpan.TimeUnit.SECOND) {
            this.addSeconds(amount);
        } else if(unit == TimeSpan.TimeUnit.MINUTE) {
            this.addMinutes(amount, false);
        } else if(unit == TimeSpan.TimeUnit.HOUR) {
            this.addHours(amount, false);
        }

        if(timer == null) {
            return;
        }
        // With autoStartOnAdd, a timer that is not running starts after the addition, unless the
        // running-timer limit stops it.
        if (timer.autoStartOnAdd && state != TimerState.STARTED && !timer.checkMaxRunningTimers(1, true)) {
            this.startTimer(false);
            if(app.getEventLog() != null){
                app.getEventLog().logStarted(this, elapsedTimeC);
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only the first focus after init restarts the animation, which brings back a blink that
        // started before the window was shown.
        if (hasFocus && focusPending){
            if(blinkAnimation != null && blinkAnimation.isRunning()) {
                restartBlinkAnimation();
            }
            focusPending = false;
        }
    }

    /**
     * Forces the timer to end. It does nothing after the last run has finished, and asks for
     * confirmation unless the host turns that off.
     */
    public void complete() {
        if(alarmTriggered){
            return;
        }else if(timer.noConfirmComplete){
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(timer);
        builder.setMessage(String.format(this.getContext().getString(R.string.complete_one), getTimerTitle())).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                finish();
            }
        }).setNegativeButton(R.string.cancel_string, null).show();
    }

    /**
     * Returns to INITIAL. A reset that changes nothing is neither marked dirty nor logged; with
     * isLocked2 the elapsed time is cleared as well.
     */
    public void resetTimer() {
        if (paused) {
            return;
        }

        if (Logger.isInitialized()) {
            Logger.write("main", "TimerWidget:resetTimer() - " + this.getTitlePrefixForLogging());
        }

        boolean tempFlag = false;
        // The reset counts as a no-op when the timer is already INITIAL and the clock shows
        // exactly the configured values. In that case nothing is marked dirty or logged.
        if (state == TimerState.INITIAL
                && buttonPanel.days == this.params.days
                && buttonPanel.hours == this.params.hours
                && buttonPanel.minutes == this.params.minutes
                && buttonPanel.seconds == this.params.seconds) {
            tempFlag = true;
        }
        // Without force, so clockSynced still decides whether the clock is reloaded.
        changeState(TimerState.INITIAL, false);

        if(!tempFlag){
            dirty2 =true;
            if(app.getEventLog() != null) {
                EventLogger eventLog = app.getEventLog();
                long now = System.currentTimeMillis();

                eventLog.logWithoutExtra(timerId, getTimerTitle(), getGroup(), "3", now, getRemainingTimeInSec(), getTime());
            }
        }

        // When the host sets isLocked2, every reset also clears the elapsed totals.
        if(timer != null) {
            if (timer.isLocked2) {
                this.resetElapsedTime();
            }
        }
    }

    /**
     * Rebuilds the display after a restore: the clock from the deadline, then the saved state
     * entered again with force so the countdown restarts. It runs once until initialized is
     * cleared again.
     */
    public void forceRefreshState(){
        paused = false;
        if(!initialized){
            refreshTime();

            if(timer != null){
                // With autoReset, a timer restored as FINISHED resets straight away; clockSynced
                // is cleared so the configured length comes back.
                if(state == TimerState.FINISHED && timer.autoReset) {
                    clockSynced = false;
                    resetTimer();
                }else{
                    // Forcing the same state again restarts the countdown for a STARTED timer,
                    // aimed at the restored targetTime.
                    changeState(state, true);
                }
                updateStatusText();
            }
        }
        initialized = true;
    }

    public void resizeViews() {
        if(timer != null && timer.isReady) {
            // confirmDelete3 decides whether the extension button is shown.
            if(timer.confirmDelete3 && actionButton.getVisibility() != View.VISIBLE){
                actionButton.setVisibility(View.VISIBLE);
            }
            else if(!timer.confirmDelete3 && actionButton.getVisibility() != View.GONE){
                actionButton.setVisibility(View.GONE);
            }

            // Worked example: screen 1080 px and timerRightMargin 20 give widgetWidth 1060,
            // buttonWidth 1060 / 2.2 = 481 and unitWidth (1060 - 481 - 2) / 7 = 82.
            int widgetWidth = timer.screenWidthPx - timer.timerRightMargin;
            int baseSize = timer.scaleDimension(timer.clampValue(30, 360, 30, 40));

            // Continuing the example above: with the reset button hidden the share becomes 1060 /
            // 1.8 = 588.
            int buttonWidth = (int) (widgetWidth / 2.2);
            if (timer.hideResetButton) {
                buttonWidth = (int) (widgetWidth / 1.8);
            }

            float baseSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseSize, getResources().getDisplayMetrics());
            // Buttons are one and a half times the base text size in pixels.
            int buttonHeight = (int)(baseSizePx * 1.5);

            int unitWidth = (widgetWidth - buttonWidth - 2) / 7;//-margins
            int resetUnits;

            // Without the extension button, the clock takes half the width and the reset button
            // takes one of the two units left. For example, 1060 gives 530 and (1060 - 530 - 2) /
            // 2 = 264.
            if (!timer.confirmDelete3) {
                buttonWidth = widgetWidth / 2;
                unitWidth = (widgetWidth - buttonWidth - 2) / 2;
                if (timer.hideResetButton) {
                    buttonWidth = (int) (widgetWidth / 1.6);
                }
                resetUnits = 1;
            } else {
                resetUnits = 2;
            }

            // clock digits and separators
            int separatorWidth = buttonWidth / 14;
            // Continuing the example: 481 / 14 gives separators of 34 and digits of (481 - 68) / 3
            // = 137 px.
            int digitWidth = (buttonWidth - separatorWidth * 2) / 3;
            buttonPanel.dayBox.setWidth(digitWidth);
            buttonPanel.hourBox.setWidth(digitWidth);
            buttonPanel.minBox.setWidth(digitWidth);
            buttonPanel.secBox.setWidth(digitWidth);
            buttonPanel.dayBox.setHeight(buttonHeight);
            buttonPanel.hourBox.setHeight(buttonHeight);
            buttonPanel.minBox.setHeight(buttonHeight);
            buttonPanel.secBox.setHeight(buttonHeight);
            buttonPanel.sep0.setWidth(separatorWidth);
            buttonPanel.sep0.setHeight(buttonHeight);
            buttonPanel.sep1.setWidth(separatorWidth);
            buttonPanel.sep1.setHeight(buttonHeight);
            buttonPanel.sep2.setWidth(separatorWidth);
            buttonPanel.sep2.setHeight(buttonHeight);
            // blinkCount here holds the digit width; the text size code below reads it.
            buttonPanel.blinkCount = digitWidth;

            // Computed by the first row that gets here and shared, fitting the text to half the
            // digit width minus 4.
            if (clockTextSize == 0) {
                int defaultSize = timer.clampValue(30, 360, 30, 40);
                int maxWidth = buttonPanel.blinkCount / 2 - 4;
                float defaultSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultSize, getResources().getDisplayMetrics());
                int size = timer.computeTextSize(defaultSize, maxWidth, (int)(defaultSizePx * 1.5));

                if (size < defaultSize) {
                    clockTextSize = timer.scaleDimension(size);
                } else {
                    clockTextSize = baseSize;
                }
            }

            // Text sizes are applied only when the shared size changed.
            int oldTextSize = buttonPanel.digitTextSize;
            if (clockTextSize != oldTextSize) {
                buttonPanel.digitTextSize = clockTextSize;
                buttonPanel.dayBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, clockTextSize);
                buttonPanel.hourBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonPanel.digitTextSize);
                buttonPanel.minBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonPanel.digitTextSize);
                buttonPanel.secBox.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonPanel.digitTextSize);
                // Shrinking sets the text again so it is measured at the new size.
                if (buttonPanel.digitTextSize < oldTextSize) {
                    // set the text again so it is laid out at the smaller size
                    buttonPanel.dayBox.setText(buttonPanel.dayBox.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.secBox.setText(buttonPanel.secBox.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.hourBox.setText(buttonPanel.hourBox.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.minBox.setText(buttonPanel.minBox.getText(), TextView.BufferType.SPANNABLE);
                }
                // Separators use half the digit size.
                float separatorTextSize = (int)(buttonPanel.digitTextSize * 0.5);
                buttonPanel.sep0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, separatorTextSize);
                buttonPanel.sep1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, separatorTextSize);
                buttonPanel.sep2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, separatorTextSize);
                if (buttonPanel.digitTextSize < oldTextSize) {
                    buttonPanel.sep0.setText(buttonPanel.sep0.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.sep1.setText(buttonPanel.sep1.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.sep2.setText(buttonPanel.sep2.getText(), TextView.BufferType.SPANNABLE);
                }
            }

            // Padding is 10% of the button height on every side.
            int padding = (int) (buttonHeight * 0.1);

            RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
            playParams.height = buttonHeight;

            RelativeLayout.LayoutParams alarmParams = (RelativeLayout.LayoutParams) alarmButton.getLayoutParams();

            // With the reset button shown, play sits left of reset, and reset sits left of the
            // extension button or at the edge. The stop-alarm button lines up with the right edge
            // of whichever button is last.
            if (!timer.hideResetButton) {
                resetButton.setVisibility(View.VISIBLE);
                playParams.rightMargin = 0;

                //reset button
                RelativeLayout.LayoutParams resetParams = (RelativeLayout.LayoutParams) resetButton.getLayoutParams();
                resetParams.width = resetUnits * unitWidth;

                if (timer.confirmDelete3) {
                    resetParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    resetParams.addRule(RelativeLayout.LEFT_OF, R.id.extend_button1);
                    resetParams.rightMargin = 0;
                } else {
                    resetParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    resetParams.addRule(RelativeLayout.LEFT_OF, 0);
                    resetParams.rightMargin = timer.timerRightMargin;
                }
                resetButton.setLayoutParams(resetParams);
                resetButton.setPadding(padding, padding, padding, padding);

                // The stop-alarm button lines up with the reset button's right edge.
                alarmParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.reset_button1);

                playParams.addRule(RelativeLayout.LEFT_OF, R.id.reset_button1);
                playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            } else {
                resetButton.setVisibility(View.GONE);

                if (timer.confirmDelete3) {
                    playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    playParams.addRule(RelativeLayout.LEFT_OF, R.id.extend_button1);
                    playParams.rightMargin = 0;
                } else {
                    playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    playParams.addRule(RelativeLayout.LEFT_OF, 0);
                    playParams.rightMargin = timer.timerRightMargin;
                }
                // Without reset, the stop-alarm button lines up with the play button.
                alarmParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.start_button1);
            }
            playButton.setLayoutParams(playParams);
            playButton.setPadding(padding, padding, padding, padding);

            alarmButton.setLayoutParams(alarmParams);

            //extend button
            if(timer.confirmDelete3) {
                int confirmDeleteFontSize = timer.scaleDimension(timer.clampValue(12, 360,12, 18));

                actionButton.setTextSize(confirmDeleteFontSize);
                RelativeLayout.LayoutParams actionLayoutParams = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
                actionLayoutParams.width = unitWidth * 2;
                actionLayoutParams.height = buttonHeight;
                actionLayoutParams.rightMargin = timer.timerRightMargin;
                actionButton.setLayoutParams(actionLayoutParams);
            }
            //timer title
            int nameFontSize = timer.scaleDimension(timer.clampValue(15, 360,15, 19));

            // Only the value 5 uses the computed name size. Any other titleTextSize value is passed
            // straight through as the text size.
            if(timer.titleTextSize == 5){
                titleView.setTextSize(nameFontSize);
            }else{
                titleView.setTextSize(timer.titleTextSize);
            }

            // The info board is 90% of the name size.
            int subFontSize = (int) (nameFontSize * 0.9);

            {
                int minWidth = 0;
                boolean flag = false;
                // A stacked two-line board gets 75% instead, so both lines fit.
                if(timer.endTimePosition == MultiTimerBase.Orientation.VERTICAL
                        && timer.isVibrationEnabled
                        && timer.timeDisplayMode !=  MultiTimerBase.TimeDisplayMode2.OFF){
                    subFontSize = (int)(nameFontSize * 0.75);
                }
                elapsedView.setTextSize(subFontSize);

                // Minimum widths are estimated as characters × size / 1.9: 14 for date and time, 8
                // for time only, 11 for the length. For example, 15 dp × 14 at density 1 gives
                // about 110 px.
                if(timer.timeDisplayMode == MultiTimerBase.TimeDisplayMode2.DAY_AND_TIME){
                    minWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize * 14, getResources().getDisplayMetrics()) / 1.9);
                    flag = true;
                }else if(timer.timeDisplayMode == MultiTimerBase.TimeDisplayMode2.ONLY_TIME){
                    minWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize * 8, getResources().getDisplayMetrics()) / 1.9);
                    flag = true;
                }

                // Side by side the two widths add up; stacked, the wider one wins.
                if(timer.isVibrationEnabled){
                    int extraWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize * 11, getResources().getDisplayMetrics()) / 1.9);

                    if(timer.endTimePosition == MultiTimerBase.Orientation.HORIZONTAL){
                        minWidth += extraWidth;
                    }else{
                        if(extraWidth > minWidth){
                            minWidth = extraWidth;
                        }
                    }
                    flag = true;
                }

                // The board stays visible only when it has something to show.
                if(flag) {
                    elapsedView.setMinWidth(minWidth);
                    // A running or finished timer shows its deadline; others clear the board.
                    if(state == TimerState.STARTED || state == TimerState.FINISHED){
                        updateTimeInfo(targetTime);
                    }else{
                        updateTimeInfo(0);
                    }
                    elapsedView.setVisibility(View.VISIBLE);
                }else
                {
                    elapsedView.setVisibility(View.GONE);
                }
            }

            // The status line is 80% of the name size, wide enough for about five characters.
            subFontSize = (int)(nameFontSize * 0.8);
            counterView.setTextSize(subFontSize);
            float minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize * 5, getResources().getDisplayMetrics());
            counterView.setMinWidth((int)(minWidth / 1.9));
            // The same three flags as in updateStatusText decide whether the line is shown.
            if(timer.isKeepScreenOn || timer.isDirty || timer.hasPendingStart) {
                counterView.setVisibility(View.VISIBLE);
                updateStatusText();
            }else{
                counterView.setVisibility(View.GONE);
            }

            subFontSize = timer.clampValue(32, 360,32, (int)(32 * 1.4));
            subFontSize = timer.scaleSize(subFontSize, 0.6, 18);

            buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize, getResources().getDisplayMetrics());
            // Icon buttons are 5/4 as wide as they are tall; for example, a height of 40 px gives
            // 50 px.
            buttonWidth = (int) Math.floor(buttonHeight * 5 / 4);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            editButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) copyButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            copyButton.setLayoutParams(params);


            params = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            deleteButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) completeButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            completeButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            menuButton.setLayoutParams(params);

            // Text rows are at least as tall as the icon buttons, so the bar lines up.
            titleView.setMinHeight(buttonHeight);
            elapsedView.setMinHeight(buttonHeight);
            counterView.setMinHeight(buttonHeight);

            // Size of the elapsed line, scaled like the other text.
            int elapsedTextViewFontSize = timer.clampValue(14, 360, 14, 18);
            elapsedTextViewFontSize = timer.scaleSize(elapsedTextViewFontSize, 0.7, 12);
            elapsedTextView.setTextSize((float)(elapsedTextViewFontSize));

            // elapsedTextWidth is static and measured once, from a sample string at its widest.
            // Changing showCurrentRunElapsed later does not measure again while it is nonzero.
            if(elapsedTextWidth == 0) {
                // Measured once from sample strings at their widest, the longer sample when the
                // current run is shown too.
                Paint p = new Paint();
                int textSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elapsedTextViewFontSize, getResources().getDisplayMetrics()));
                p.setTextSize((float)(textSize));
                if(timer.showCurrentRunElapsed) {
                    elapsedTextWidth = (int)(p.measureText("Elapsed Time 000D 00:00:00 (00D 00:00:00)"));
                }else{
                    elapsedTextWidth = (int)(p.measureText("Elapsed Time 000D 00:00:00 "));
                }
            }

            // Every row gets the same width, so the lines align across timers.
            elapsedTextView.setWidth(elapsedTextWidth);

            // The title position setting: 0, 1 and 2 give centered, left and right titles. Any
            // other value leaves gravity and padding as they were. The top, right and bottom
            // padding come from this widget, not from the title view.
            switch(Integer.parseInt(timer.prefs.getString("t_pos", "0"))){
                case 0:{
                    titleView.setPadding(smallGap, getPaddingTop(), getPaddingRight(), getPaddingBottom());
                    titleView.setGravity(Gravity.CENTER);
                }break;
                case 1:{
                    titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    titleView.setPadding(largeGap, getPaddingTop(), getPaddingRight(), getPaddingBottom());
                }break;
                case 2:{
                    titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    titleView.setPadding(smallGap, getPaddingTop(), getPaddingRight(), getPaddingBottom());
                }break;
            }

            // Repaints the play icon, since the layout changes may have replaced it.
            updateControlColors();
        }
    }

    /**
     * Shows the title without resolving placeholders and marks the settings for saving.
     */
    public void setTimerTitle(String title) {
        alarm = new NoteTemplate(title);
        titleView.setText(alarm.getText(false));
        markDirty();
    }

    /**
     * Resolves placeholders such as start and end times and shows the result.
     */
    public void refreshTitle() {
        if (alarm != null) {
            titleView.setText(alarm.getText(true));
        }
    }

    /**
     * raw gives the title as entered; otherwise the text shown, placeholders as last resolved.
     */
    public String getTitle(boolean raw) {
        if (alarm == null) {
            return null;
        }
        return raw ? alarm.original : alarm.getText(false);
    }

    /**
     * Stops the blink and hides the stop-alarm button.
     */
    public void hideAlarmIcon() {
        stopBlinkAnimation();
        alarmButton.setVisibility(View.GONE);
    }

    /**
     * Loads the icons if needed, shows the animated one when the host allows it, and restarts the
     * animation.
     */
    public void updateAlarmIcon() {
        if (blinkAnimation == null) {
            loadAlarmIcons();
        }
        alarmButton.setImageDrawable(timer != null && timer.alarmAnimationEnabled ? blinkAnimation : alarmIcon);
        alarmButton.setVisibility(View.VISIBLE);
        restartBlinkAnimation();
    }

    /**
     * Marks the settings for the next storeTimerData.
     */
    public void markDirty() {
        dirty = true;
    }

    /**
     * The colour dialog comes from the host's factory and its listener is replaced on each use; a
     * choice is stored, marked for saving and painted at once.
     */
    public void showColorPicker() {
        ColorListDialog dialog = timer.dialogFactory.getColorListDialog();
        dialog.setSelectedColor(params.backColor);
        dialog.listener = new ColorListDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(ColorListDialog d, ColorListAdapter.ColorItem item) {
                params.backColor = item.color;
                markDirty();
                updateBackground();
            }
        };
        dialog.show();
    }

    /**
     * A wall-clock time as "HH:mm" or "hh:mmaa", after the 24-hour setting; withDay puts the date
     * in front.
     */
    public String formatStartTime(long time, Context c, boolean withDay) {
        // For example, a time at 15:05 gives "15:05" or "03:05pm"; with withDay a numeric date is
        // put in front.
        String s = (DateFormat.is24HourFormat(c) ? dateFormat : timeFormat).format(new Date(time));
        if (withDay) {
            s = DateUtils.formatDateTime(c, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE) + " " + s;
        }
        return s;
    }

    /**
     * Alarm length in ms from params.alarmLength (seconds). With useDefault a timer without a
     * length of its own takes the app's "alarm_length"; without, it gets -4000 (speech: once).
     * 0 rings until stopped, so it gives the players a length without end.
     */
    public long getAlarmLength(boolean useDefault) {
        // Examples: "10" gives 10000 ms and "0" gives Long.MAX_VALUE. null with no default gives
        // -4000, and no length thread is started for it.
        String length = params.alarmLength;
        if (length == null && useDefault) {
            length = app.getConfigPrefs().getString("alarm_length", "10");
        }
        // A non-numeric saved length throws NumberFormatException here.
        long ms = length == null ? -4000 : Long.parseLong(length) * 1000L;
        return ms == 0 ? Long.MAX_VALUE : ms;
    }

    /**
     * Time left in ms: up to the target time while one is set, else what the clock shows.
     * withRepeats adds the runs still to come.
     */
    public long getRemainingTime(boolean withRepeats) {
        // Floored at 0, so a passed deadline reports no time left.
        long time = targetTime > 0 ? targetTime - System.currentTimeMillis() : buttonPanel.getDurationMillis();
        if (time < 0) {
            time = 0;
        }
        // For example, with 5 runs, 2 done and 300 s each, 600000 ms is added for runs four and
        // five.
        if (withRepeats && params.repeatCount - repeatCount > 1) {
            time += getTime() * 1000L * (params.repeatCount - repeatCount - 1);
        }
        return time;
    }

    /**
     * The target wall-clock time; withRepeats moves it past the runs still to come.
     */
    public long getDisplayEndTime(boolean withRepeats) {
        // Same repeat rule as getRemainingTime, applied to the deadline instead.
        if (withRepeats && params.repeatCount - repeatCount > 1) {
            return targetTime + getTime() * 1000L * (params.repeatCount - repeatCount - 1);
        }
        return targetTime;
    }

    /**
     * Time left as "h:mm:ss", or as "h:mm" rounded up to the minute.
     */
    public String formatTime(Context context, boolean showSeconds, boolean withRepeats) {
        // For example, 3725400 ms gives s = 3726 and "1:02:06".
        long s = (getRemainingTime(withRepeats) + 990) / 1000;
        if (showSeconds) {
            return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        // Rounds up to whole minutes: 3726 s gives 63 minutes, shown as "1:03".
        s = (s + 59) / 60;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    /**
     * For a repeating timer whose end passed while nothing ran: counts the runs it missed, moves
     * the target time past them (the last run at most) and saves.
     */
    public void resumeExpiredRepeatTimer(SharedPreferences prefs) {
        // Example: with 60 s runs and a deadline 150 s ago, runs = 150000 / 60000 + 1 = 3. With 5
        // repeats and 1 done the cap is 5 - 1 - 1 = 3, so repeatCount becomes 4 and the deadline
        // moves 180000 ms later, 30 s from now.
        long period = getTime() * 1000L;
        long now = System.currentTimeMillis();
        // A zero length, or a deadline still ahead, needs nothing.
        if (period <= 0 || targetTime > now) {
            return;
        }
        long runs = (now - targetTime) / period + 1;
        if (params.repeatCount != 0 && runs > params.repeatCount - 1 - repeatCount) {
            runs = params.repeatCount - 1 - repeatCount;
        }
        if (runs <= 0) {
            return;
        }
        repeatCount += runs;
        targetTime += runs * period;
        // The run's start is set one period before the new deadline.
        alarmStartTime2 = targetTime - period;
        // Saved right away, because the host may not save again before the next restore.
        persistState(prefs, false, false);
    }

    /**
     * Stores the group under "G-" followed by the timer id, and writes it with apply.
     */
    public void saveGroup(String group, SharedPreferences prefs) {
        groupName = group;
        prefs.edit().putString("G-" + timerId, group).apply();
    }

    /**
     * Copies all settings in. The clock is reloaded only while the timer is INITIAL, so a running
     * or paused countdown keeps its time.
     */
    public void setParams(TimerParams p) {
        params.copyFrom(p);
        markDirty();
        if (state == TimerState.INITIAL) {
            buttonPanel.setDays(params.days, false);
            buttonPanel.setHours(params.hours);
            buttonPanel.setMinutes(params.minutes);
            buttonPanel.setSeconds(params.seconds);
        }
        // params.link always exists after copyFrom, since copyFrom fills the span the constructor
        // made.
        actionButton.setText(params.link.toDisplayString());
        loadAlarmIcons();
        updateBackground();
        updateStatusText();
        refreshTitle();
    }

    /**
     * Clears the day box before the day mode changes.
     */
    public void resetDisplay() {
        // Setting 0 days also switches the clock back to the layout without days.
        buttonPanel.setDays(0, false);
        buttonPanel.updateSeparators();
    }

    /**
     * Speech text with placeholders. getReadOutText fills the custom placeholder map ($rep, $crep,
     * $ecount) before expanding.
     */
    static public class SpeechParam implements Serializable
    {
        public String text = null; 
        
        /// Placeholder map for custom placeholders chain.
        public HashMap<String, String> placeholders = new HashMap<String, String>(3);
        
        /**
         * Keeps the text; the placeholder map starts empty.
         */
        public SpeechParam(String text){ this.text = text; }	
        /**
         * Copies only the text; the copy gets its own empty placeholder map.
         */
        public SpeechParam(Timer2.SpeechParam s)
        { 	
            if(s != null)
            {
                this.text = s.text;
                
            }
        }
        
        /**
         * Generate read-out string and expand placeholders
         * @param t Timer instance to process.
         * @return Resolved string.
         */
        public String getReadOutText(Timer2 t)
        {
            // Which duration strings are built is decided by the timer's own speech text, not by
            // this object's text.
            String ttime = null;
            String telaps = null;
            String celaps = null;				
            
            // Empty or null text is returned as it is.
            if(text == null || text.length() == 0) return text;
            
            if (t.params.speech != null && t.params.speech.text != null)
            {
                // Compose $ttime - this tag contains full timer time in format "%days% %hours% %minutes% %seconds%"
                if(t.params.speech.text.contains("$ttime"))
                {
                    // The days part comes only in day mode. Outside
                    // day mode the string starts empty and holds only hours, minutes and seconds.
                    ttime = t.params.dayMode ? (t.params.days > 1 ? String.valueOf(t.params.days) + t.getContext().getString(R.string.day_plural) + " " : (t.params.days == 1 ? String.valueOf(t.params.days) + t.getContext().getString(R.string.day_singular) + " " : "")) : "";
                    // For example, 1 h 30 m gives "1" + hour_singular + " 30" + min_plural + " ";
                    // units of zero are left out.
                    if(t.params.hours > 1)
                        ttime += String.valueOf(t.params.hours) + t.getContext().getString(R.string.hour_plural) + " ";
                    else if(t.params.hours == 1)
                        ttime += String.valueOf(t.params.hours) + t.getContext().getString(R.string.hour_singular) + " ";	
                    if(t.params.minutes > 1)
                        ttime += String.valueOf(t.params.minutes) + t.getContext().getString(R.string.min_plural) + " ";	
                    else if(t.params.minutes == 1)
                        ttime += String.valueOf(t.params.minutes) + t.getContext().getString(R.string.min_singular) + " ";																
                    if(t.params.seconds > 1)
                        ttime += String.valueOf(t.params.seconds) + t.getContext().getString(R.string.sec_plural);
                    else if(t.params.seconds == 1)
                        ttime += String.valueOf(t.params.seconds) + t.getContext().getString(R.string.sec_singular);			
                }				
                
                // Compose $celaps. This is the elapsed time of the current run
                if(t.params.speech.text.contains("$celaps"))
                {
                    celaps = formatDuration(t.getContext(), t.currentElapsed, t.params.dayMode);
                }
                
                // Compose $telaps. This is an accumulation of elapsed time
                if(t.params.speech.text.contains("$telaps"))
                {
                    telaps = formatDuration(t.getContext(), t.elapsedTime, t.params.dayMode);
                }	
            }
            
            // Repeat and completion counters
            if(t.params.repeatCount == 0)
                this.placeholders.put("$rep", t.getContext().getString(R.string.infinite_string));
            else
                this.placeholders.put("$rep",  String.valueOf(t.params.repeatCount));
                
            // The map is filled again on every call, so the values are always current.
            this.placeholders.put("$crep", String.valueOf(t.repeatCount));
            this.placeholders.put("$ecount", String.valueOf(t.completedCycles));
                
            String ret = this.expand(t.getContext(), this.text, t.getTimerTitle(), t.params.note, ttime, telaps, celaps, this.placeholders);
            if(Logger.isInitialized())
                Logger.write("main", "SpeechParam.getReadOutText() - " + ret);
                    
            return ret;
        }		
        
        /**
         * Formats a duration given in seconds.
         * 
         * @return Value formatted as "%days% %hours% %minutes% %seconds%"; days only in day mode.
         */
        public String formatDuration(Context c, long value, boolean isDayMode)
        {
            // Splits a number of seconds into units and leaves out the empty ones. For example,
            // 3725 gives 1 h, 2 m and 5 s; 0 gives "".
            int days = 0;
            int minutes = 0;
            int hours = 0;
            int seconds = 0;
            String s = "";

            if(isDayMode)
            {
                days = (int)(value / 60 / 60 / 24);
                value -= (days * 60 * 60 * 24);
                hours = (int)(value / 60 / 60);
                value -= (hours * 60 * 60);
                minutes = (int)(value / 60);
                seconds = (int)(value - minutes * 60);			
            }
            else
            {
                hours = (int)((value / 60) / 60);				
                value -= (hours * 60 * 60);
                minutes = (int)(value / 60);
                seconds = (int)(value - minutes * 60);				
            }				
            
            if(days > 1)
                s += days + c.getString(R.string.day_plural) + " ";
            else if(days == 1)
                s += days + c.getString(R.string.day_singular) + " ";
            
            if(hours > 1)
                s += hours + c.getString(R.string.hour_plural) + " ";
            else if(hours == 1)
                s += hours + c.getString(R.string.hour_singular) + " ";			
            
            if(minutes > 1)
                s += minutes + c.getString(R.string.min_plural) + " ";	
            else if(minutes == 1)
                s += minutes + c.getString(R.string.min_singular) + " ";
            
            if(seconds > 1)
                s += seconds + c.getString(R.string.sec_plural);
            else if(seconds == 1)
                s += seconds + c.getString(R.string.sec_singular);			
            
            return s;
        }	
        
        /**
         * Placeholder string expansion routine. 
         * @param c Context
         * @param text Input string
         * @param title Timer title
         * @param note Timer note
         * @param ttime Timer setting
         * @param telaps Total elapsed
         * @param celaps Current elapsed
         * @param placeholders Custom placeholders and their values.
         * @return Expanded string.
         */
        public String expand(Context c, String text, String title, String note, String ttime, String telaps, String celaps, Map<String, String> placeholders)
        {
            return expandPlaceholders(c, text, title, note, ttime, telaps, celaps, placeholders, false);
        }

        @Override
        public Object clone()
        {
            return new SpeechParam(this);
        }

        /**
         * Replaces the fixed placeholders first, then $note (expanded once more, with skipNote set
         * so it cannot recurse), then the custom map in whatever order the map iterates.
         */
        public String expandPlaceholders(Context c, String text, String title, String note, String ttime, String telaps, String celaps, Map<String, String> placeholders, boolean skipNote)
        {
            // $time and $etime both become the current time of day.
            if(text.contains("$time"))
                text = text.replace("$time", DateUtils.formatDateTime(c,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));

            if(text.contains("$etime"))
                text = text.replace("$etime", DateUtils.formatDateTime(c,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
            
            // A missing value becomes an empty string instead of the text "null".
            if(text.contains("$ttime"))
                text = text.replace("$ttime", (ttime==null?"":ttime));

            if(text.contains("$date"))
                text = text.replace("$date", DateUtils.formatDateTime(c,System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE));
            
            if(text.contains("$title"))
                text = text.replace("$title", (title==null?"":title));
            
            if(text.contains("$telaps"))
                text = text.replace("$telaps", (telaps==null?"":telaps));
            
            if(text.contains("$celaps"))
                text = text.replace("$celaps", (celaps==null?"":celaps));
            
            // The note's own placeholders are expanded with a null note, which keeps the recursion
            // one level deep.
            if(!skipNote)
                if(text.contains("$note"))
                    text = text.replace("$note", note != null ? this.expandPlaceholders(c, note, title, null, ttime, telaps, celaps, placeholders, true) : "");
            
            if(placeholders != null)
            {
                for(String s: placeholders.keySet()) 
                { 
                    text = text.replace(s, placeholders.get(s));
                } 
            }
            
            return text;
        }		
    }
    
    /**
     * Two extension amounts, each a unit and a value: start is added on a single tap, end on a
     * double tap. They are stored as text such as "SECOND:10:MINUTE:1".
     */
    public static class TimeSpan implements Serializable
    {		
        /**
         * Time unit enumeration
         */
        public static enum TimeUnit {SECOND, MINUTE, HOUR};
        
        /**
         * Time units suffixes. The indices must correspond to the items in
         * {@link TimeSpan.TimeUnit} enumeration.
         */
        public static String[] unitSuffixes = {"s", "m", "h"}; 
        
        /**
         * The unit suffix table is indexed by these ordinals.
         */
        public TimeUnit startUnit = TimeUnit.SECOND; //< First value time units
        public TimeUnit endUnit = TimeUnit.SECOND; //< Last value time units
        
        public int startValue = 0; //< First value
        public int endValue = 0;  //< Last value
        
        /**
         * Parse string into TimeSpan object.
         * @param spanString String with TimeSpan value. The format is:
         * "unit_1:value_1:unit_2:value_2"
         *  where unit_1 and unit_2 are names of TimeSpan.TimeUnit enumeration.
         *  value_1 and value_2 are values of corresponding time units.
         * @return Parsed TimeSpan.
         */
        static public TimeSpan parse(String spanString)
        {
            // Fewer than four parts gives null. An unknown unit name throws
            // IllegalArgumentException from valueOf, and a bad number throws
            // NumberFormatException.
            String[] sv = spanString.split(":");
            
            if(sv.length < 4) return null;			
             
            return 
                new TimeSpan(	
                    TimeSpan.TimeUnit.valueOf(sv[0]),
                    Integer.parseInt(sv[1]),
                    TimeSpan.TimeUnit.valueOf(sv[2]),
                    Integer.parseInt(sv[3])
                );
        }
        
        /**		
         * @return String that contains formatted version of the TimeSpan.
         */
        public String toDisplayString()
        {
            // For example, 10 s with an end of 1 m gives "+10s\n(1m)"; an end of 0 gives just
            // "+10s".
            String s = "+" + String.valueOf(this.startValue) + TimeSpan.unitSuffixes[this.startUnit.ordinal()];
            return s + (this.endValue > 0 ? ("\n(" + String.valueOf(this.endValue) + TimeSpan.unitSuffixes[this.endUnit.ordinal()] + ")") : ""); 
        }
        
        /**
         * Serialize object into String.
         * @return String that contains serialized version of the TimeSpan. The format is:
         * "unit_1:value_1:unit_2:value_2"
         *  where unit_1 and unit_2 are names of TimeSpan.TimeUnit enumerated items.
         *  value_1 and value_2 are values of corresponding time units.
         */
        public String serialize()
        {
            return 
                this.startUnit.name() + ":" + this.startValue + ":" + this.endUnit.name() + ":" + this.endValue;
        }

        /**
         * Constructor. 
         * @param startUnit First value time units.
         * @param startValue First value time units value. 
         * @param endUnit Last time units.
         * @param endValue Last time units value.
         */
        public TimeSpan(TimeUnit startUnit, int startValue, TimeUnit endUnit, int endValue)
        {
            // A null unit keeps the SECOND default.
            if(startUnit != null) this.startUnit = startUnit;
            if(endUnit != null) this.endUnit = endUnit;
            
            this.startValue = startValue;
            this.endValue = endValue;
        }
        
        /**
         * Constructor. Creates a copy of spot.
         * @param spot TimeSpan to copy data from.
         */
        public TimeSpan(TimeSpan spot)
        {
            // Copying a null span leaves the field defaults: SECOND units and 0 values.
            this.copyFrom(spot);
        }
        
        /**
         * A zero span, with seconds for both units.
         */
        public TimeSpan()
        {
            this(TimeSpan.TimeUnit.SECOND, 0, TimeSpan.TimeUnit.SECOND, 0);
        }
        
        @Override
        public Object clone()
        {
            return new TimeSpan(this);
        }
        
        public void copyFrom(TimeSpan spot)
        {
            // A null source changes nothing, and null units in the source keep the current ones.
            if(spot == null) return;
            
            if(spot.startUnit != null) this.startUnit = spot.startUnit;
            if(spot.endUnit != null) this.endUnit = spot.endUnit;
            
            this.startValue = spot.startValue;
            this.endValue = spot.endValue;			
        }
    }
    
    /**
     * Visual note data/template provider. 
     */
    public class NoteTemplate
    {
        public boolean hasTimerTime = false; ///< True if note contains $ttime placeholder. Initialized as false.		
        public boolean hasStartTime1 = false; ///< True if note contains $stime1 placeholder. Initialized as false.		
        public boolean hasStartTime2 = false; ///< True if note contains $stime2 placeholder. Initialized as false.
        public boolean hasEndTime1 = false; ///< True if note contains $etime1 placeholder. Initialized as false.		
        public boolean hasEndTime2 = false; ///< True if note contains $etime2 placeholder. Initialized as false.
        public boolean hasEstTime1 = false; ///< True if note contains $estime1 placeholder. Initialized as false.		
        public boolean hasEstTime2 = false; ///< True if note contains $estime2 placeholder. Initialized as false.				
        public boolean hasNote = false; ///< True if note contains $note placeholder. Initialized as false.		
        public boolean hasGroup = false; ///< True if note contains $group placeholder. Initialized as false.
        public boolean hasCnote1 = false; ///< True if note contains $cnote1 placeholder. Initialized as false.
        public boolean hasCnote2 = false; ///< True if note contains $cnote2 placeholder. Initialized as false.
        public boolean hasEcount = false; ///< True if note contains $ecount placeholder. Initialized as false.
        
        public String original = null; ///< Data as entered by user.
        public String resolved = null; ///< Current resolved template.
        
        public boolean hasPlaceholders = false; ///< True if note contains placeholders. Initialized as false.		
        public boolean isResolved = false; ///< True if template has been processed by {@link Timer2.NoteTemplate.resolve()}
        
        // $cnote1(NoteText) search patterns
        public Pattern cnote1Pattern = null; ///< Compiled note placeholder search pattern
        public Pattern cnote2Pattern = null; ///< Compiled note placeholder search pattern

        /**
         * Both texts start as the note itself. Each placeholder flag is set from a substring test,
         * and $cnote1/$cnote2 also compile a pattern that captures the text inside their brackets.
         */
        public NoteTemplate(String note)
        {
            this.original = note;
            this.resolved = note;
            
            // Empty or null text has no placeholders to look for.
            if(note == null || note.length() == 0) return;
                        
            this.hasTimerTime = 
            this.hasStartTime1 =
            this.hasStartTime2 = 
            this.hasEndTime1 =
            this.hasEndTime2 = 
            this.hasEstTime1 =
            this.hasEstTime2 = 
            this.hasNote =
            this.hasGroup =
            this.hasCnote1 =
            this.hasCnote2 = false;
            
            if(this.original.contains("$ttime"))
            {
                this.hasPlaceholders = this.hasTimerTime = true;
            }
            
            if(this.original.contains("$stime1"))
            {
                this.hasPlaceholders = this.hasStartTime1 = true;
            }
            
            if(this.original.contains("$stime2"))
            {
                this.hasPlaceholders = this.hasStartTime2 = true;
            }
            
            if(this.original.contains("$etime1"))
            {
                this.hasPlaceholders = this.hasEndTime1 = true;
            }
            
            if(this.original.contains("$etime2"))
            {
                this.hasPlaceholders = this.hasEndTime2 = true;
            }		
            
            if(this.original.contains("$estime1"))
            {
                this.hasPlaceholders = this.hasEstTime1 = true;
            }
            
            if(this.original.contains("$estime2"))
            {
                this.hasPlaceholders = this.hasEstTime2 = true;
            }					
            
            if(this.original.contains("$note"))
            {
                this.hasPlaceholders = this.hasNote = true;
            }				
            
            if(this.original.contains("$group"))
            {
                this.hasPlaceholders = this.hasGroup = true;
            }	
            
            if(this.original.contains("$ecount"))
            {
                this.hasPlaceholders = this.hasEcount = true;
            }
            
            if(this.original.contains("$cnote1"))
            {
                // Matches "$cnote1(...)" with optional spaces before the bracket and captures what
                // is inside.
                this.cnote1Pattern = Pattern.compile("\\$cnote1\\s*\\(([^\\)]*)\\)");
                this.hasPlaceholders = this.hasCnote1 = true;
            }
            
            if(this.original.contains("$cnote2"))
            {
                this.cnote2Pattern = Pattern.compile("\\$cnote2\\s*\\(([^\\)]*)\\)");
                this.hasPlaceholders = this.hasCnote2 = true;
            }			
            
            System.currentTimeMillis();
        }

        /**
         * Template text conversion method, resolves placeholders and converts from HTML format.
         * @param ignoreResulotionState If true, the template is resolved before the text is returned.
         * @return String to be displayed on a view.
         */
        public String getText(boolean ignoreResulotionState)
        {
            // Text is converted only when the app turns conversion on and there is something to
            // convert. Otherwise the original is returned as typed.
            if(Timer2.this.app.convertTimerText && (this.hasPlaceholders || Timer2.this.app.htmlConversion))
            {
                if(ignoreResulotionState) this.resolve();				
                // HTML conversion strips markup, leaving plain text for the view.
                return Timer2.this.app.htmlConversion ? Html.fromHtml(this.resolved).toString() : this.resolved;
            }
            
            return this.original;
        }	
        
        /**
         * A method that resolves template text.
         */
        public synchronized void resolve()
        {			
            // Starts from the original each time, so values from earlier resolutions do not stay.
            this.isResolved = true;
            this.resolved = this.original;
            
            if(this.hasTimerTime)
            {
                this.resolved = this.resolved.replace("$ttime", Timer2.this.getTimerTimeString());
            }
            
            if(this.hasStartTime1)
            {
                this.resolved = this.resolved.replace("$stime1", Timer2.this.formatStartTime(Timer2.this.elapsedTimeC, Timer2.this.getContext(), false));
            }			
            
            if(this.hasStartTime2)
            {
                this.resolved = this.resolved.replace("$stime2", Timer2.this.formatStartTime(Timer2.this.elapsedTimeC, Timer2.this.getContext(), true));
            }
            
            if(this.hasEndTime1)
            {
                this.resolved = this.resolved.replace("$etime1", Timer2.this.formatStartTime(Timer2.this.endTime, Timer2.this.getContext(), false));
            }
            
            if(this.hasEndTime2)
            {
                this.resolved = this.resolved.replace("$etime2", Timer2.this.formatStartTime(Timer2.this.endTime, Timer2.this.getContext(), true));
            }			
            
            if(this.hasEstTime1)
            {
                this.resolved = this.resolved.replace("$estime1", Timer2.this.formatStartTime(Timer2.this.targetTime, Timer2.this.getContext(), false));
            }
            
            if(this.hasEstTime2)
            {
                this.resolved = this.resolved.replace("$estime2", Timer2.this.formatStartTime(Timer2.this.targetTime, Timer2.this.getContext(), true));
            }			
            
            // A missing note removes the placeholder.
            if(this.hasNote)
            {
                if(Timer2.this.params.note != null)
                    this.resolved = this.resolved.replace("$note", Timer2.this.params.note);
                else
                    this.resolved = this.resolved.replace("$note", "");
            }
            
            // The group is shown through the app's name resolution.
            if(this.hasGroup)
            {
                this.resolved = this.resolved.replace("$group", Timer2.this.app.resolveGroupName(Timer2.this.groupName));
            }
            
            if(this.hasEcount)
            {
                this.resolved = this.resolved.replace("$ecount", String.valueOf(Timer2.this.completedCycles));
            }			
            
            if(this.hasCnote1)
            {
                // Each "$cnote1(fallback)" becomes the note or, when there is no note, the
                // fallback text. For example, "$cnote1(none)" without a note gives "none".
                Matcher m = this.cnote1Pattern.matcher(this.resolved);
                StringBuffer sb = new StringBuffer();
                
                while (m.find()) 
                {				    
                    if(m.groupCount() > 0)
                    {
                        if(Timer2.this.params.note != null)
                            m.appendReplacement(sb, Matcher.quoteReplacement(Timer2.this.params.note));
                        else
                            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)));
                    }
                }				
                
                m.appendTail(sb);
                this.resolved = sb.toString();				
            }
            
            if(this.hasCnote2)
            {
                // "$cnote2(label,delim)" becomes label + delim + note, with " / " as the default
                // delimiter, or the label alone when there is no note. For example, "$cnote2(Tea,:
                // )" with the note "green" gives "Tea: green".
                Matcher m = this.cnote2Pattern.matcher(this.resolved);
                StringBuffer sb = new StringBuffer();
                
                while (m.find()) 
                {					
                    String delim = " / ";
                    
                    if(m.groupCount() > 0)
                    {
                        String s = m.group(1);
                        
                        if(s.contains(","))
                        {
                            String[] v = s.split(",");
                            
                            s = v[0];
                            if(v.length >= 2)
                                delim = v[1];
                        }
                        
                        if(Timer2.this.params.note != null)
                            m.appendReplacement(sb, Matcher.quoteReplacement(s + delim + Timer2.this.params.note));
                        else
                            m.appendReplacement(sb, Matcher.quoteReplacement(s));
                    }
                }				
                
                m.appendTail(sb);
                this.resolved = sb.toString();				
            }
        }
    }


    /**
     * Wraps one alarm's MediaPlayer. As a Runnable it waits on its own lock for the alarm length,
     * and stopAlarm's notifyAll ends that wait early.
     */
    public class AlarmPlayer implements Runnable {
        public MediaPlayer player = null;
        /**
         * Set once by stopAlarm, so the stop work runs only once per player.
         */
        public boolean isStopped = false;
        /**
         * True when there was no Uri or loading failed; such a player is never started, reset or
         * released, and only vibration and notices happen.
         */
        public boolean isSilenced = false;

        public AlarmPlayer(MediaPlayer mp) {
            player = mp;
        }

        /**
         * Starts one alarm: rewinds a player that has already played, works out vibration, starts
         * sound if the ringer allows it, starts the length thread and tells the listener.
         */
        public void playAndVibrate() {
            synchronized (this) {
                if (player != null) {
                    // A player that has moved is prepared again and rewound, so each alarm plays
                    // from the start.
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

                    // The timer's own vibration mode, when set, is used instead of the host's
                    // default.
                    MultiTimerBase.VibrationMode vm = params.vibeMode;

                    // Each condition reads as: the timer's own mode is this one, or it has none
                    // and the host default is this one. && binds tighter than ||.
                    if (vm != null && vm == MultiTimerBase.VibrationMode.VIBE_AT_ALARM || vm == null && timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_AT_ALARM) {
                        vibrate = true;
                    }
                    else if (vm != null && vm == MultiTimerBase.VibrationMode.VIBE_IN_VIBE_MODE_ONLY || vm == null && timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_IN_VIBE_MODE_ONLY) {
                        if (timer.soundMode == MultiTimerBase.SoundMode.VIBRATION) {
                            vibrate = true;
                        }

                    }
                    else if (vm != null && vm == MultiTimerBase.VibrationMode.VIBE_IN_SILENT_OR_VIBE_MODE || vm == null && timer.vibrationMode == MultiTimerBase.VibrationMode.VIBE_IN_SILENT_OR_VIBE_MODE) {
                        // This mode vibrates when the host is in vibration mode, when the alarm
                        // stream is at volume 0, or when the ringer is silent or set to vibrate.
                        if (timer.soundMode == MultiTimerBase.SoundMode.VIBRATION || audioManager.getStreamVolume(timer.alarmStream) == 0 || audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            vibrate = true;
                        }
                    }

                    if (!isSilenced) {
                        // A silent or vibrate ringer mutes the sound unless the host forces the
                        // ring.
                        if ((audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) || (timer.forceRing)) {

                            player.start();
                        }
                    }
                    if (vibrate) {
                        alarmHandler.addTimer(Timer2.this);
                    }

                    // A positive length starts the thread that ends the alarm; the -4000 "no
                    // length" value starts none.
                    if (getAlarmLength() > 0) {
                        new Thread(this).start();
                    }

                    // Tells the listener that an alarm started, with both flags false.
                    notifyChangeListener(false, false);
                }
            }
        }

        /**
         * Releases the player under its lock and sets the field to null, so run() and stopAlarm
         * see that it is gone.
         */
        public void release() {
            synchronized (this) {
                if (player != null && !isSilenced) {
                    player.reset();
                    player.release();
                }
                player = null;
            }
        }

        /**
         * Stops the sound if it is playing. The first call then wakes the length thread, stops
         * vibration for this timer, hides the icon and notifies the listener, with override passed
         * on.
         */
        public void stopAlarm(boolean override) {
            synchronized (this) {
                if (player != null && player.isPlaying() && !isSilenced) {
                    try {
                        player.stop();
                    } catch (IllegalStateException ise) {
                        // ignored
                    }
                }

                if (!isStopped) {
                    isStopped = true;
                    // Wakes run() from its wait, so it returns without posting alarmEndRunnable.
                    notifyAll();
                    alarmHandler.removeTimer(Timer2.this);
                    hideAlarmIcon();
                    Timer2.this.notifyChangeListener(true, override);

                    // With autoReset, a last run whose time is up resets once its alarm stops.
                    if (alarmTriggered && timer != null && timer.autoReset && getRemainingTime() <= 0) {
                        resetTimer();
                    }
                }
            }
        }

        /**
         * Waits on this player's lock until the alarm length has passed or stopAlarm sets
         * isStopped. The length is read again after each wake-up, so a change to it takes effect
         * at once.
         */
        @Override
        public void run() {
            // A player already released needs no length timer.
            if (player == null) {
                return;
            }

            synchronized (this) {
                long startTime = System.currentTimeMillis();
                long time = System.currentTimeMillis();

                long length = getAlarmLength();
                // For example, a 10000 ms length waits 10000 ms at most; after an early wake at
                // 4000 ms it waits the remaining 6000.
                while (length - (time - startTime) > 0 && !isStopped) {
                    try {
                        wait(length - (time - startTime));
                    } catch (InterruptedException ex) {
                    }
                    time = System.currentTimeMillis();
                    length = getAlarmLength();
                }

                // Only an alarm that ran its full length is ended here, on the UI thread.
                if (!isStopped) {
                    timer.runOnUiThread(alarmEndRunnable);
                }
            }
        }
    }


    /**
     * One run's countdown, created by changeState with a 500 ms interval. Its callbacks post work
     * to the host's UI thread and do nothing while the widget is paused.
     */
    public class CountDown extends CountdownTimer {
        /**
         * Set once by startCountdown; cancelCountdown sets it back to false.
         */
        public boolean started = false;
        /**
         * Length of the run in milliseconds, kept for startCountdown.
         */
        public long millisInFuture = 0L;

        public CountDown(long millis, long countDownInterval) {
            super(millis, countDownInterval);

            millisInFuture = millis;

            // elapsedSeconds is kept only while a delay is pending or the clock is synced.
            // Otherwise it is zeroed so startCountdown recomputes it from millisInFuture.
            if (!delayPending && !clockSynced) {
                elapsedSeconds = 0;
            }
        }

        /**
         * Posts the finish handling to the UI thread. Without a host there is no thread to post
         * to, so only the state is set.
         */
        @Override
        public void onFinish() {
            if (paused) {
                return;
            }

            dirty2 = true;
            if (timer == null) {
                state = TimerState.FINISHED;
                return;
            }

            getTitlePrefixForLogging();
            if (Logger.isInitialized()) {
                Logger.write("main", "TimerWidget:onFinish() - " + getTitlePrefixForLogging());
            }
            // The finish work runs on the UI thread through timerFinishRunnable.
            timer.runOnUiThread(timerFinishRunnable);
        }

        /**
         * Each tick posts the clock update to the UI thread, but only while the host reports
         * itself started.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (paused){
                return;
            }
            dirty2 = true;

            if (timer != null && timer.isStarted) {
                timer.runOnUiThread(tickRunnable);
            }
        }

        /**
         * Sets the deadline and the run's start, seeds the tick baseline, then starts the
         * countdown.
         */
        public synchronized void startCountdown() {
            if (paused) {
                return;
            }
            // started makes this method run once per CountDown. Because the method is
            // synchronized, two callers cannot both pass the check.
            if (started) {
                return;
            }

            dirty2 = true;
            started = true;

            // targetTime is the target wall-clock time. A value that is already set is kept;
            // otherwise it becomes now plus millisInFuture.
            if (targetTime == 0) {
                targetTime = System.currentTimeMillis() + millisInFuture;
            }
            // The end time is shown as soon as the deadline is known.
            updateTimeInfo(targetTime);

            // A start time set by repeatTimer is used instead of the current time.
            if (actualStartTime > 0) {
                alarmStartTime2 = actualStartTime;
            } else {
                alarmStartTime2 = System.currentTimeMillis();
            }
            if (Logger.isInitialized()) {
                Logger.write("main", "TimerWidget:timerStart() - " + getTitlePrefixForLogging() + " startTime=" + Logger.formatTime(alarmStartTime2) + " ,targetTime=" + Logger.formatTime(targetTime) + " ,millisInFutre=" + millisInFuture);
            }

            getTitlePrefixForLogging();
            Logger.formatTime(alarmStartTime2);
            Logger.formatTime(targetTime);

            // A baseline kept from a restore or a delayed start is left alone; otherwise the full
            // length rounded up gives it, for example 60000 ms gives 60 s.
            if (elapsedSeconds == 0) {
                elapsedSeconds = (millisInFuture + 990) / 1000;
            }


            // start() is skipped when the timer is already running.
            if (!running) {
                start();
            }
        }
    }

    /**
     * Vibrates the device while any timer is in its static list. One thread runs the pattern for
     * all of them, and removing the last timer stops it.
     */
    public static class VibrationController {
        /**
         * Single controller, created by the first Timer2.init.
         */
        public static VibrationController instance;
        /** These "active" timers cause constant vibration(s) to occur on the device. */
        public static ArrayList<Timer2> activeTimers = new ArrayList<Timer2>();
        /**
         * The system vibrator, looked up once from the context.
         */
        public Vibrator vibrator = null;

        public VibrationController(Context context) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        /**
         * Removes the {@link Timer2}; vibration stops once no timer is left.
         * @param timer
         */
        public synchronized void removeTimer(Timer2 timer) {
            // Removing a timer that is not in the list does nothing. When the last one leaves,
            // vibration stops and the waiting thread is woken so it can exit.
            if (activeTimers.size() == 0) {
                return;
            }

            if (!activeTimers.contains(timer)) {
                return;
            }

            activeTimers.remove(timer);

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
            // The first timer starts the thread; later ones only join the list, without
            // duplicates.
            if (activeTimers.size() == 0) {
                vibrator.cancel();
                activeTimers.add(timer);

                // The thread holds the controller's lock, but wait releases it, so addTimer and
                // removeTimer can run between pulses.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (VibrationController.this) {
                                long startTime = System.currentTimeMillis();
                                long curTime = System.currentTimeMillis();

                                // vibrate for at most five minutes
                                while (activeTimers.size() > 0 && curTime - startTime < 300000) {
                                    // Pulses of 1000 ms, one every 1500 ms, until the list is
                                    // empty or five minutes have passed.
                                    vibrator.vibrate(1000);
                                    // A removal's notifyAll ends this wait early, so the thread
                                    // sees the empty list at once.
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
     * Settings of one timer. soundUri is transient, so Java serialization leaves it out, and
     * storeTimerData saves it separately.
     */
    public static class TimerParams implements Serializable {
        public transient Uri soundUri;
        public boolean dayMode;
        public int days;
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
        public int triggerLimit;
        public int backColor;
        public String note;
        public MultiTimerBase.AlarmOutput alarmType;
        public SpeechParam speech;

        public TimerParams() {
            days = 0;
            hours = 0;
            minutes = 0;
            seconds = 0;

            soundUri = null;
            vibeMode = null;
            alarmLength = null;
            alarmAnimation = null;

            // Each object gets its own span, which copyFrom fills in place.
            link = new TimeSpan();
            linkMode = MultiTimerBase.NavigationAction.NONE;
            linkTiming = null;
            linkedTimerId = null;

            dayMode = false;

            // One run, with no link limit and no colour by default.
            repeatCount = 1;
            triggerLimit = 0;
            backColor = 0;

            note = null;
            alarmType = MultiTimerBase.AlarmOutput.ALARM_SOUND;
            speech = null;
        }

        /**
         * Copies every setting. The span and the speech text go into this object's own instances,
         * while soundUri and the other references are shared.
         */
        public void copyFrom(TimerParams params) {
            dayMode = params.dayMode;
            days = params.days;
            hours = params.hours;
            minutes = params.minutes;
            seconds = params.seconds;
            soundUri = params.soundUri;
            vibeMode = params.vibeMode;
            alarmLength = params.alarmLength;
            alarmAnimation = params.alarmAnimation;
            // A null source span leaves this span as it was.
            if (params.link != null) {
                link.copyFrom(params.link);
            }

            repeatCount = params.repeatCount;
            triggerLimit = params.triggerLimit;

            linkMode = params.linkMode;
            linkTiming = params.linkTiming;
            linkedTimerId = params.linkedTimerId;
            backColor = params.backColor;
            note = params.note;
            alarmType = params.alarmType;
            // The speech text is copied, or the speech is cleared when the source has none.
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
            // this() has already set these defaults; only soundUri really changes.
            this();
            dayMode = false;
            days = 0;
            hours = 0;
            minutes = 0;
            seconds = 0;
            this.soundUri = soundUri;
            this.link = new TimeSpan();
        }

        /**
         * Writes a readable dump of the settings, one "Name=value" line each, encoded with the
         * platform's default charset. Fields that are null are left out.
         */
        public void writeTo(OutputStream out) throws IOException {
            out.write(("Time=" + this.days + "D" + this.hours + ":" + this.minutes + ":" + this.seconds + "\n").getBytes());

            if (this.soundUri != null)
                out.write(("Sound UIR=" + this.soundUri.toString() + "\n").getBytes());
            if (this.alarmLength != null)
                out.write(("Alarm Length=" + this.alarmLength.toString() + "\n").getBytes());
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

    /**
     * The clock's four boxes and three separators, together with the values they show. The setters
     * ignore values out of range and values that did not change.
     */
    public class ClockDisplay {
        public TextView dayBox = null;
        public TextView hourBox = null;
        public TextView minBox = null;
        public TextView secBox = null;

        public TextView sep0 = null;
        public TextView sep1 = null;
        public TextView sep2 = null;

        /**
         * Blink animation loaded once per clock and shared by its boxes.
         */
        public Animation blinkAnimation = null;
        /**
         * Set by resizeViews to the digit width; it is then used to fit the text size.
         */
        public int blinkCount;

        /**
         * The values shown; getDurationMillis turns them into the time left.
         */
        public int days = 0;
        public int hours = 0;
        public int minutes = 0;
        public int seconds = 0;
        /**
         * Last text size applied; resizeViews compares it with the shared size.
         */
        public int digitTextSize = 0;

        public ClockDisplay(View widget) {
            dayBox = widget.findViewById(R.id.dayBox);
            hourBox = widget.findViewById(R.id.hourBox);
            minBox = widget.findViewById(R.id.minBox);
            secBox = widget.findViewById(R.id.secBox);

            sep0 = widget.findViewById(R.id.sep0);
            sep1 = widget.findViewById(R.id.sep1);
            sep2 = widget.findViewById(R.id.sep2);

            // Loaded from the widget's context, so this inner class needs a Timer2 around it.
            blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.text_blink_animation);

            // The first clock built records the day box's left margin, and the hour box uses it
            // when the day box is hidden.
            if (currentIndex == 0) {
                LayoutParams params = (LayoutParams)dayBox.getLayoutParams();
                currentIndex = params.leftMargin;
            }
        }

        /**
         * For example, 1 d 2 h 3 m 4 s gives 93784000 ms.
         */
        public long getDurationMillis() {
            return (((days * 24L + hours) * 60L + minutes) * 60L + seconds) * 1000L;
        }

        /**
         * Accepts only 0 to 99. The layout switches when days go from 0 to positive (unless
         * intentional is set) or from positive to 0, since the boxes shown and the blink targets
         * change.
         */
        public void setDays(int val, boolean intentional){
            if (val < 0 || val > 99){
                return;
            }

            // An unchanged value does not touch the text or the layout.
            if(val == days){
                return;
            }

            int oldDays = days;

            days = val;
            dayBox.setText(String.format("%02d", days));

            if((!intentional && days >0 && oldDays ==0) || (val ==0 &&oldDays>0)) {
                updateSeparators();
                updateButtons();
            }

        }

        /**
         * Day mode allows 0 to 23 hours, and otherwise up to 99.
         */
        public void setHours(int val){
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


        /**
         * Each box gets its own copy of the drawable.
         */
        public void setBoxBackground(Drawable background) {
            dayBox.setBackgroundDrawable(background.getConstantState().newDrawable());
            hourBox.setBackgroundDrawable(background.getConstantState().newDrawable());
            minBox.setBackgroundDrawable(background.getConstantState().newDrawable());
            secBox.setBackgroundDrawable(background.getConstantState().newDrawable());
        }

        /**
         * Blinks the visible outer separator and the middle one. Unless timeOnly is set, it also
         * blinks hours, minutes and the visible outer box (days, or seconds when days are hidden).
         */
        public void startBlink(boolean timeOnly){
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

        /**
         * Clears every box, whether or not it is blinking.
         */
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
            // Days above 0 show the day box and hide seconds, moving the hour box right of sep0
            // with no left margin.
            if(days>0){
                dayBox.setVisibility(View.VISIBLE);
                sep0.setVisibility(View.VISIBLE);
                secBox.setVisibility(View.GONE);
                sep2.setVisibility(View.GONE);
                LayoutParams params = (LayoutParams) hourBox.getLayoutParams();
                params.addRule(ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.sep0);
                params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
                hourBox.setLayoutParams(params);

                // The divider follows whichever box is last.
                params = (LayoutParams) dividerView.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, R.id.minBox);
                dividerView.setLayoutParams(params);

                sep1.setText(":");

            }else {
                dayBox.setVisibility(View.GONE);
                sep0.setVisibility(View.GONE);
                secBox.setVisibility(View.VISIBLE);
                sep2.setVisibility(View.VISIBLE);
                // Without days, the hour box goes back to the left edge with the margin recorded
                // in currentIndex.
                LayoutParams params = (LayoutParams) hourBox.getLayoutParams();
                params.addRule(ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.RIGHT_OF, 0);
                params.setMargins(currentIndex, params.topMargin, params.rightMargin, params.bottomMargin);
                hourBox.setLayoutParams(params);

                params = (LayoutParams) dividerView.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, R.id.secBox);
                dividerView.setLayoutParams(params);

                // In day mode the middle separator reads "H" while no days are shown.
                if(Timer2.this.params.dayMode) {
                    sep1.setText("H");
                }else{
                    sep1.setText(":");
                }

            }
        }

    }

}
