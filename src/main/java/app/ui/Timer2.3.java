package app.ui;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.dialog.Logger;
import app.dialog.QuickActionDialog;
import app.dialog.util.Callback;
import org.mivinia.multitimer.MultiTimerBase;

// The timer widget. Holds the runtime state of a single countdown timer, its controls,
// the alarm sound playback and the saving of its settings and state.
public class Timer2 extends RelativeLayout {

    public static QuickActionDialog appSettings;
    public static QuickActionDialog fontTitle;
    public static QuickActionDialog fontNote;
    public static QuickActionDialog fontLabel;

    public static Locale displayLocale;

    public static int activeCount;
    public static int largeGap;

    public static final DateFormatSymbols dateSymbols;
    public static final int[] accentColors;
    public static final int[] pressedColors;
    public static final int[] digitColors;

    public static boolean staticsLoaded;
    public static Drawable sharedBackground;
    public static int activeCount2;
    public static int activeCount3;

    // Alarm players currently in use, keyed by their widget
    public static final HashMap<Timer2, AlarmPlayer> activeTasks;
    // Widgets with an alarm player, newest first
    public static ArrayList<Timer2> allWidgets;
    public static int maxPlayers;

    public TimerParams params;
    public AudioManager audioManager;
    public GradientDrawable background;
    public ActionHandler actionHandler;
    public AnimationDrawable blinkAnimation;

    public MultiTimerBase timer = null;
    public MultiTimerApplication app = null;

    public SimpleDateFormat timeFormat = null;
    public String timerId = null;

    public NoteTemplate alarm = null;

    public TextView titleView = null;
    public TextView counterView = null;
    public ClockDisplay buttonPanel = null;
    public ImageButton playButton = null;
    public ImageButton resetButton = null;
    public Button actionButton = null;
    public ImageButton alarmButton = null;
    public ImageButton deleteButton = null;
    public ImageButton completeButton = null;
    public ImageButton editButton = null;
    public ImageButton copyButton = null;
    public ImageButton menuButton = null;

    public CountDown countdownTask = null;

    public TimerState state = TimerState.INITIAL;
    public TimerState previousState = null;
    public TimerState pendingState = null;

    public VibrationController alarmHandler = null;
    public ImageButton elapsedResetButton = null;
    public View bottomSpace = null;
    public View dividerView = null;
    public long elapsedMillis = 0L;
    public long elapsedSeconds = 0L;
    public long comparedElapsed = 0L;
    public long currentElapsed = 0L;

    public boolean delayPending = false;
    public boolean alarmTriggered = false;
    public boolean controlsLocked = false;
    public boolean alarmEnabled = false;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean paused = false;
    public boolean initialized = false;
    public boolean alarmPrepared = true;
    public boolean enabledFlag = true;

    public long actualStartTime = -1L;
    public long alarmStartTime = 0L;
    public long accumulatedTime = 0L;
    public long accumulatedTime2 = 0L;
    public long resumeTime = 0L;
    public long alarmStartTime2 = 0L;
    public long elapsedTimeC = 0L;
    public long endTime = 0L;

    public int repeatCount = 0;
    public long completedCycles = 0L;
    public int resetCount = 0;

    public AlertDialog confirmDialog = null;
    public EditText nameInput = null;
    public FrameLayout checkContainer = null;
    public CheckBox checkBox = null;
    public String groupName = Timer2.defaultGroup;
    public long lastClickTime = 0L;
    public String alarmPath = null;

    /**
     * Releases this widget's player without the exclusive deactivation.
     */
    public Runnable alarmEndRunnable = new Runnable() {
        @Override
        public void run() {
            releaseSound(Timer2.this, false);
        }
    };

    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks arriving after pauseTimer2 are dropped.
            if (!paused) {
                tickRemaining();
            }
        }
    };

    public Callback callback = new Callback() {};

    /**
     * States are saved by ordinal under STATE-, so reordering these constants changes the meaning
     * of stored data.
     */
    public enum TimerState {
        INITIAL,
        STARTED,
        STOPPED,
        FINISHED
    }

    public void showNoteDialog() {
        if (timer == null) {
            return;
        }
        // The dialog is built once and reused. Its text is reset on every show, so cancelled edits
        // are discarded.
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
                                            // Empty text stores null, which removes the NOTE-
                                            // entry on the next save.
                                            if (ed == null || ed.length() == 0) {
                                                params.note = null;
                                            } else {
                                                params.note = ed.toString();
                                            }
                                            // Makes the next storeTimerData write the settings
                                            // block.
                                            dirty = true;
                                            refreshTitle();
                                        }
                                    }).setNegativeButton(org.mivinia.multitimerfree.R.string.cancel_string, null).create();
        }
        nameInput.setText(this.params.note);
        confirmDialog.show();
    }

    public boolean isTimerChecked() {
        if (checkBox == null) {
            return false;
        }
        return checkBox.isChecked();
    }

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
                            // The list is created on first use. The contains check prevents
                            // duplicates when the box is toggled repeatedly.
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
            // -1 is MATCH_PARENT and rule 10 is ALIGN_PARENT_TOP. The height is read from the
            // current layout, so it is 0 before the first layout pass.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, getHeight());
            layoutParams.addRule(10, 1);
            checkContainer.setLayoutParams(layoutParams);
            checkContainer.setVisibility(VISIBLE);
            checkContainer.bringToFront();
        } else {
            checkContainer.setVisibility(GONE);
        }
    }

    public boolean passesClickThrottle() {
        // An interval of 0 turns throttling off.
        if (timer == null || timer.clickInterval == 0) {
            return true;
        }
        long clock = System.currentTimeMillis();
        // With an interval of 500, clicks at 1000 and 1500 pass and one at 1300 is rejected. Only
        // accepted clicks move lastClickTime.
        if (clock - lastClickTime >= timer.clickInterval) {
            lastClickTime = clock;
            return true;
        }
        return false;
    }

    public void restartBlinkAnimation() {
        if (timer != null && timer.isReady && timer.alarmAnimationEnabled) {
            if (blinkAnimation != null) {
                // Stopping first makes the animation restart from its first frame.
                if (blinkAnimation.isRunning()) {
                    blinkAnimation.stop();
                }
                blinkAnimation.start();
            }
        }
    }

    public boolean isSoundStarted() {
        return alarmTriggered;
    }

    public void startTimerNow() {
        startTimer2(false);
    }

    public void startTimer2(boolean i2) {
        // Unlike startTimerWithDelay2, this also refuses when the timer is disabled.
        if (paused || !enabledFlag) {
            return;
        }
        getTitlePrefixForLogging();
        if (Logger.isInitialized()) Logger.write("main", "TimerWidget:startTimer() - " + getTitlePrefixForLogging() + " - " + i2);
        changeState2(TimerState.STARTED, false);
        // Only a plain start copies alarmStartTime2 into elapsedTimeC.
        if (!i2) {
            elapsedTimeC = alarmStartTime2;
        }

        refreshTitle();
        dirty2 = true;
    }

    public boolean isRepeatLimitReached() {
        // An index of 0 means no limit, so the limit is never reached.
        if (this.params.backColorIndex != 0) {
            return params.backColorIndex <= resetCount;
        }
        return false;
    }

    public void startTimerDelayed(long elapsedDisplayInSeconds) {
        startTimerWithDelay2(elapsedDisplayInSeconds, false);
    }

    public boolean isPlaying() {
        // activeTasks is the lock shared with playSound and releaseSound, so the lookup sees a
        // consistent pool.
        synchronized (activeTasks) {
            AlarmPlayer handler = activeTasks.get(this);
            if (handler != null && handler.player != null && !handler.isStopped) {
                return true;
            }
            return false;
        }
    }

    public void startTimerWithDelay2(long elapsedDisplayInSeconds, boolean i2) {
        if (paused) {
            return;
        }
        getTitlePrefixForLogging();
        if (Logger.isInitialized()) Logger.write("main", "TimerWidget:startTimerWithDelay() delay=" + elapsedDisplayInSeconds + " - " + getTitlePrefixForLogging());
        // The delay is subtracted from a millisecond duration, so it is treated as milliseconds.
        // Example: duration 60000, delay 15000 gives len 45000, and the target becomes start +
        // 45000. Negative inputs and delays longer than the duration are clamped to 0.
        if (elapsedDisplayInSeconds < 0) {
            elapsedDisplayInSeconds = 0L;
        }
        long len = buttonPanel.getDurationMillis() - elapsedDisplayInSeconds;
        if (len < 0) {
            len = 0L;
        }
        // actualStartTime is -1 when unset, so the target counts from now unless a start time was
        // recorded.
        if (actualStartTime > 0L) {
            accumulatedTime2 = (actualStartTime + len);
        } else {
            accumulatedTime2 = (System.currentTimeMillis() + len);
        }

        // delayPending is true only while the state change and title refresh below run.
        delayPending = true;
        // Whole seconds, truncated: 90500 ms gives 90.
        elapsedSeconds = buttonPanel.getDurationMillis() / 1000;
        changeState2(TimerState.STARTED, i2);
        elapsedTimeC = alarmStartTime2;

        refreshTitle();
        delayPending = false;
        dirty2 = true;
    }

    public boolean isAlarmVisible() {
        if (countdownTask != null && countdownTask.finished) {
            return true;
        }
        return false;
    }

    public void dismissAlarm() {
        stopAlarmAndRefresh(false);
    }

    public boolean isTimerEnabled() {
        return alarmPrepared;
    }

    public void stopAlarmAndRefresh(boolean deactivateExclusive) {
        releaseSound(this, deactivateExclusive);
        hideAlarmIcon();
    }

    public void incrementLoopCount() {
        // Counts only when a limit is set. The status text is refreshed only when link counts are
        // shown and a link mode is chosen.
        if (params.backColorIndex != 0) {
            resetCount++;
            if (timer != null && timer.showLinkCount && params.linkMode != MultiTimerBase.NavigationAction.NONE) {
                updateStatusText();
            }
        }
    }

    public void stopBlinkAnimation() {
        if (blinkAnimation != null) {
            blinkAnimation.stop();
        }
    }

    public void setControlsLocked(boolean locked) {
        controlsLocked = locked;
        boolean clickable = !locked;
        // The time boxes are made non-clickable, while the buttons below are disabled.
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
     * Always stops this widget's blink animation, even when caller is another widget. Nothing else
     * happens if caller has no player.
     */
    public void releaseSound(Timer2 caller, boolean deactivateExclusive) {
        stopBlinkAnimation();
        synchronized (activeTasks) {
            AlarmPlayer handler = activeTasks.get(caller);
            if (handler != null) {
                handler.stopAlarm(deactivateExclusive);
                handler.release();
                // Removing from both collections keeps allWidgets and activeTasks in step for the
                // eviction in playSound.
                allWidgets.remove(caller);
                activeTasks.remove(caller);
            }
        }
    }

    public void stopTimer2() {
        if (paused) {
            return;
        }
        if (Logger.isInitialized()) Logger.write("main", "TimerWidget:stopTimer() - " + getTitlePrefixForLogging());
        changeState2(TimerState.STOPPED, false);
    }

    /**
     * paused is set first, so ticks and later start and stop calls become no-ops before the
     * countdown is cancelled.
     */
    public synchronized void pauseTimer2() {
        paused = true;
        if (Logger.isInitialized()) Logger.write("main", "TimerWidget:pauseTimer() - " + getTitlePrefixForLogging());
        getTitlePrefixForLogging();
        cancelCountdown();
        resetElapsed2();
    }

    public void storeStateInEditor(SharedPreferences.Editor editor) {
        storeTimerData(editor, false, false);
    }

    public synchronized void playAlarm2() {
        // Prepares only for the sound alarm type, and only once.
        if (params.alarmType == MultiTimerBase.AlarmOutput.ALARM_SOUND && !alarmPrepared) {
            prepareAlarm();
        }
        if (timer != null) {
            timer.setAlarmRinging(true);
        }
        playSound(getContext(), this, params.soundUri);
        this.updateAlarmIcon();
    }

    /**
     * Writes two blocks. Settings are written only when dirty or saveAll is set. Runtime state is
     * written when it changed. With addHistory set, the dirty flags and snapshots are left alone,
     * so a history write does not count as a save.
     */
    public void storeTimerData(SharedPreferences.Editor editor, boolean saveAll, boolean addHistory) {
        synchronized (this) {
            if (editor != null && (dirty || saveAll)) {
                getTitlePrefixForLogging();

                if (!addHistory) {
                    initialized = false;
                }
                if (groupName != null) {
                    editor.putString(c.b.a.b.b.i.j.o("G-", timerId), groupName);
                }
                editor.putString(c.b.a.b.b.i.j.o("TITLE-", timerId), alarm.original);
                if (this.getAlarmUri() != null) {
                    editor.putString(c.b.a.b.b.i.j.o("ALARM_URI-", timerId), getAlarmUri().toString());
                } else {
                    editor.remove(c.b.a.b.b.i.j.o("ALARM_URI-", timerId));
                }

                if (alarmPath != null) {
                    editor.putString(c.b.a.b.b.i.j.o("ALARM_TITLE-", timerId), alarmPath);
                } else {
                    editor.remove(c.b.a.b.b.i.j.o("ALARM_TITLE-", timerId));
                }
                editor.putString(c.b.a.b.b.i.j.o("EXT_TIME-", timerId), params.link.serialize());
                if (params.alarmLength == null) { // alarm length
                    editor.remove(c.b.a.b.b.i.j.o("ALARM_LENG-", timerId));
                } else {
                    editor.putString(c.b.a.b.b.i.j.o("ALARM_LENG-", timerId), params.alarmLength);
                }
                if (params.vibeMode == null) { // vibration
                    editor.remove(c.b.a.b.b.i.j.o("VIBE_MODE-", timerId));
                } else {
                    // Enums are stored by ordinal here and below, so their constant order must
                    // stay fixed.
                    editor.putInt(c.b.a.b.b.i.j.o("VIBE_MODE-", timerId), params.vibeMode.ordinal());
                }
                if (params.alarmAnimation == null) { // animation
                    editor.remove(c.b.a.b.b.i.j.o("ALARM_ANIM-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.j.o("ALARM_ANIM-", timerId), params.alarmAnimation.ordinal());
                }
                if (params.linkMode == null) { // link mode
                    editor.remove(c.b.a.b.b.i.j.o("L_MODE-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.j.o("L_MODE-", timerId), params.linkMode.ordinal());
                }
                if (params.linkTiming == null) { // link timing
                    editor.remove(c.b.a.b.b.i.j.o("L_T-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.j.o("L_T-", timerId), params.linkTiming.ordinal());
                }
                if (params.linkedTimerId == null) { // link timer id
                    editor.remove(c.b.a.b.b.i.j.o("L_T_ID-", timerId));
                } else {
                    editor.putString(c.b.a.b.b.i.j.o("L_T_ID-", timerId), params.linkedTimerId);
                }
                editor.putBoolean(c.b.a.b.b.i.j.o("DAY-", timerId), params.dayMode);
                editor.putInt(c.b.a.b.b.i.j.o("REP_C-", timerId), params.repeatCount);
                if (params.backColor == 0) { // background color
                    editor.remove(c.b.a.b.b.i.j.o("B_COLOR-", timerId));
                } else {
                    editor.putInt(c.b.a.b.b.i.j.o("B_COLOR-", timerId), params.backColor);
                }
                if (params.note == null) { // note
                    editor.remove(c.b.a.b.b.i.j.o("NOTE-", timerId));
                } else {
                    editor.putString(c.b.a.b.b.i.j.o("NOTE-", timerId), params.note);
                }
                // A null type is replaced in params itself, not only in the saved value.
                if (params.alarmType == null) { // alarm type
                    params.alarmType = MultiTimerBase.AlarmOutput.ALARM_SOUND;
                }
                editor.putInt(c.b.a.b.b.i.j.o("A_T-", timerId), params.alarmType.ordinal());
                if (params.speech == null) { // speech
                    editor.remove(c.b.a.b.b.i.j.o("TTS-", timerId));
                } else {
                    editor.putString(c.b.a.b.b.i.j.o("TTS-", timerId), params.speech.text);
                }
                editor.putBoolean(c.b.a.b.b.i.j.o("ENABLE-", timerId), enabledFlag);
                editor.putInt(c.b.a.b.b.i.j.o("L_T_L-", timerId), params.backColorIndex);
                if (!addHistory) {
                    dirty = false;
                }
            }
        }
        synchronized (this) {
            if (editor != null) {
                // Skip when the state has not changed since the last save
                if (saveAll || dirty2 || state == TimerState.STARTED || state != previousState || accumulatedTime != alarmStartTime || accumulatedTime2 != resumeTime) {
                    if (!addHistory) {
                        initialized = false;
                        // The snapshots compared above are refreshed only on a real save, never on
                        // a history write.
                        accumulatedTime = alarmStartTime;
                        resumeTime = accumulatedTime2;
                        previousState = state;
                    }
                    String logLine = "storeStateData() Timer: " + getTitlePrefixForLogging() + ", state:" + state;
                    TimerState f = state;
                    // Stored as day:hour:minute:second, e.g. "0:1:30:0" for ninety minutes.
                    editor.putString(c.b.a.b.b.i.j.o("TIME-", timerId), String.format("%s:%s:%s:%s", this.getDay(), this.getHour(), this.getMinute(), this.getSecond()));
                    editor.putInt(c.b.a.b.b.i.j.o("STATE-", timerId), f.ordinal());
                    editor.putLong(c.b.a.b.b.i.j.o("TARGET_TIME-", timerId), accumulatedTime2);
                    editor.putLong(c.b.a.b.b.i.j.o("LAST_TIMER_TIME-", timerId), alarmStartTime);
                    editor.putLong(c.b.a.b.b.i.j.o("ELAPSED_TIME-", timerId), elapsedMillis);
                    editor.putInt(c.b.a.b.b.i.j.o("CUR_C-", timerId), repeatCount);
                    editor.putLong(c.b.a.b.b.i.j.o("E_C-", timerId), completedCycles);
                    editor.putInt(c.b.a.b.b.i.j.o("L_T_C-", timerId), resetCount);
                    editor.putLong(c.b.a.b.b.i.j.o("LDS-", timerId), elapsedSeconds);
                    editor.putLong(c.b.a.b.b.i.j.o("L_E-", timerId), endTime);
                    editor.putLong(c.b.a.b.b.i.j.o("L_S-", timerId), elapsedTimeC);
                    editor.putLong(c.b.a.b.b.i.j.o("C_R_ET-", timerId), comparedElapsed);
                    editor.putLong(c.b.a.b.b.i.j.o("L_R_ET-", timerId), currentElapsed);
                    if (!addHistory) {
                        dirty2 = false;
                    }
                }
            }
        }
    }

    public void playSound(Context context, Timer2 caller, Uri mediaUri) {
        synchronized (activeTasks) {
            if (activeTasks.get(caller) != null) {
                this.releaseSound(this, false);
            }
            // Free the oldest player once the pool is full
            if (maxPlayers <= activeTasks.size()) {
                // allWidgets is kept newest first, so its last entry is the oldest player; it is
                // removed from both collections at once so they keep holding the same widgets.
                // This relies on allWidgets being non-empty whenever the pool is full, so
                // maxPlayers must be at least 1.
                AlarmPlayer oldest = activeTasks.remove(allWidgets.remove(allWidgets.size() - 1));
                oldest.stopAlarm(false);
                oldest.release();
            }
            MediaPlayer player = new MediaPlayer();

            // Any mode other than SOUND_ON keeps the player but mutes it, so it still takes a slot
            // in the pool.
            if (timer.soundMode == MultiTimerBase.SoundMode.SOUND_ON) {
                player.setVolume(1.0f, 1.0f);
            } else {
                player.setVolume(0.0f, 0.0f);
            }

            if (mediaUri != null) {
                // A failed load is only printed; the player is still registered and started below.
                try {
                    player.setDataSource(context, mediaUri);
                    player.setAudioStreamType(timer.alarmStreamType);
                    player.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                player.setLooping(true);
            }

            AlarmPlayer handler = new AlarmPlayer(player);
            // Without a Uri no data source is set, and the handler is flagged silenced.
            if (mediaUri == null) {
                handler.isSilenced = true;
            }
            // Both collections change under the same lock, with the newest widget placed at index
            // 0.
            activeTasks.put(caller, handler);
            allWidgets.add(0, caller);
            handler.playAndVibrate();
        }
    }

    public void saveState(SharedPreferences sharedPreferences) {
        persistState(sharedPreferences, false, false);
    }

    /**
     * leftIndex 0 aligns the view to the parent's right (rule 11) and clears LEFT_OF (rule 0). Any
     * other value places it left of that id and clears the right alignment, so the two rules are
     * never set together.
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
     * A null prefs is a no-op. Unlike saveIntPref, this writes through MultiTimerBase.commit.
     */
    public synchronized void persistState(SharedPreferences prefs, boolean m, boolean n) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        storeTimerData(editor, m, n);
        MultiTimerBase.commit(editor);
    }

    public void bindViews(boolean resize) {
        // Does nothing until the timer reports ready.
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
        updateTextColors2();
        updateBackground2();
        updateColorFilters();
        updateControlColors();
        updateIconTint();
        updateTextColors();
        updateNameColor();
        updateBackground();
        if (blinkAnimation == null) {
            loadAlarmIcons();
        }
        // A repeat count of 1 shows no status, unless status text or link counts are turned on.
        if ((timer.showRepeatCount && (params.repeatCount > 1 || params.repeatCount == 0)) || timer.showStatusText || timer.showLinkCount) {
            updateStatusText();
        }
        if (resize) {
            resizeViews();
        }
    }

    public void saveIntPref(SharedPreferences prefs, String key, int value) {
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(c.b.a.b.b.i.j.o(key, timerId), value);
        // apply writes asynchronously.
        editor.apply();
        initialized = false;
    }

    public boolean recoverAlarmUriByTitle2() {
        if (alarmPath == null) {
            return false;
        }
        Uri found = app.getRingtoneUri(alarmPath);
        // Changes the Uri only when a match is found that differs from the current one. It returns
        // true only then and marks the timer dirty, so the next save writes ALARM_URI.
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

}
