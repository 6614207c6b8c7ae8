package app.core.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.dialog.Logger;
import app.dialog.QuickActionDialog;
import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.mivinia.multitimer.MultiTimerBase;

public class Timer2 extends RelativeLayout {

    public static QuickActionDialog quickDialog;
    public static int xOffset, yOffset;
    public static final DateFormatSymbols dateSymbols;
    public static final int[] firstValues;
    public static final int[] secondValues;
    public static final int[] thirdValues;
    public static boolean alarmEnabled;
    public static Drawable defaultBackground;
    public static int primaryValue;
    public static int secondaryValue;
    public static final HashMap<Timer2, TimerRunnable> runnables;

    public TimerParams params;
    public ActionHandler deleteListener;
    public AlarmedListener listener;

    public MultiTimerBase timer = null;
    public AppContext app = null;

    public String timerId = null;
    public NoteTemplate alarm = null;

    public RelativeLayout content = null;

    public TextView titleView = null;
    public TextView elapsedView = null;
    public TextView counterView = null;

    public ClockDisplay buttonPanel = null;
    public Drawable normalBackground = null;
    public Drawable pauseDrawable = null;
    public Drawable cancelDrawable = null;
    public ImageButton playButton = null;
    public Button actionButton = null;
    public ImageButton deleteButton = null;
    public ImageButton completeButton = null;
    public ImageButton editButton = null;
    public ImageButton copyButton = null;
    public ImageButton menuButton = null;
    public CountDown countdownTask = null;

    public TimerState state = TimerState.INITIAL;
    public TimerState previousState = null;
    public TextView elapsedTextView = null;
    public long elapsedTime = 0L;
    public long elapsedSeconds = 0L;
    public long comparedElapsed = 0L;
    public long currentElapsed = 0L;
    public boolean clockSynced = false;

    public boolean delayPending = false;
    public boolean alarmTriggered = false;
    public boolean controlsLocked = false;
    public boolean running = false;
    public boolean dirty = false;
    public boolean dirty2 = false;
    public boolean initializing = false;
    public boolean paused = false;
    public boolean initialized = false;
    public boolean alarmPrepared = true;
    public boolean enabledFlag = true;

    public long actualStartTime = -1L;
    public long alarmStartTime = 0L;
    public long accumulatedTime = 0L;
    public long accumulatedTime2 = 0L;
    public long resumeTime = 0L;
    public long elapsedTimeC = 0L;
    public long endTime = 0L;
    public int repeatCount = 0;
    public long completedCycles = 0L;
    public int resetCount = 0;
    public String groupName = defaultGroup;
    public long lastClickTime = 0L;

    public String alarmPath = null;

    /**
     * With an add value of 0, the filter multiplies each channel by the button color.
     */
    public void updateColorFilters() {
        if(timer == null || !timer.isActivity)
            return;

        LightingColorFilter filter = new LightingColorFilter(timer.alarmState.colors.timerActionButtonColor, 0x000000);
        // The other three buttons are expected to exist whenever editButton does.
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
     * Always refreshes the visible state after reading.
     */
    public synchronized boolean restoreState(SharedPreferences preferences) {
        return recoverData2(preferences, true);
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
        // The link counter appears only when a link mode other than NONE is set and backColorIndex
        // is non-zero.
        if(timer.hasPendingStart && params.linkMode != MultiTimerBase.NavigationAction.NONE
            && params.backColorIndex != 0) {
            if(sb.length() > 0)
                sb.append("&nbsp;&nbsp;");
            sb.append("L:").append(String.format("<sup>%d</sup>/<sub>%d</sub>", resetCount, params.backColorIndex));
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
        counterView.setText(Html.fromHtml(sb.toString()));
    }

    /**
     * Reads this timer's saved settings and run state from data. Returns true only when both a
     * title and a time string are present. When doRefresh is true, the visible state is refreshed
     * afterwards.
     */
    public synchronized boolean recoverData2(SharedPreferences data, boolean doRefresh) {
        if (Logger.isInitialized()) {
            Logger.write("main", "TimerWidget:recoverData() - " + timerId + ", resume=" + doRefresh);
        }

        int stateIndex;
        String defaultTiming, timing;
        String period;
        int days;
        int hours, minutes, seconds;
        String linkString;

        paused = false;
        if(data == null)
            return false;

        initializing = true;
        stateIndex = data.getInt(c.b.a.b.b.i.j.o("STATE-", timerId), 0);

        // The stored index must lie within TimerState. previousState starts equal to the restored
        // state.
        previousState = state = TimerState.values()[stateIndex];

        String alarmTitle = data.getString(c.b.a.b.b.i.j.o("TITLE-", timerId), null);
        // A missing or empty title means nothing usable is stored for this timer.
        if(alarmTitle == null || alarmTitle.length() <= 0) {
            initializing = false;
            return false;
        }

        setTimerTitle(alarmTitle);

        alarmPrepared = false;
        String uri = data.getString(c.b.a.b.b.i.j.o("ALARM_URI-", timerId), null);
        if(uri != null && uri.length() >= 0)
            params.soundUri = Uri.parse(uri);
        alarmPath = data.getString(c.b.a.b.b.i.j.o("ALARM_TITLE-", timerId), null);
        params.dayMode = data.getBoolean(c.b.a.b.b.i.j.o("DAY-", timerId), false);

        defaultTiming = data.getString(c.b.a.b.b.i.j.o("TIME-", timerId), null);
        if (defaultTiming != null && defaultTiming.length() > 0) {
            // stored as [days:]hours:minutes:seconds
            StringTokenizer timeTokenizer = new StringTokenizer(defaultTiming, ":");
            try {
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

            // The parsed days value is kept in repeatFlags.
            params.repeatFlags = days;
            params.hours = hours;
            params.minutes = minutes;
            params.seconds = seconds;

            buttonPanel.setDays(days, false);
            buttonPanel.setHours(params.hours);
            buttonPanel.setMinutes(params.minutes);
            buttonPanel.setSeconds(params.seconds);

            buttonPanel.updateSeparators();

            // Both fields start from the same stored value.
            accumulatedTime = alarmStartTime = data.getLong(c.b.a.b.b.i.j.o("LAST_TIMER_TIME-", timerId), 0L);

            // The target time is only read for STARTED or FINISHED. In other states, resumeTime
            // and accumulatedTime2 keep their previous values.
            if (state == TimerState.STARTED || state == TimerState.FINISHED) {
                accumulatedTime2 = resumeTime = data.getLong(c.b.a.b.b.i.j.o("TARGET_TIME-", timerId)
                        , 0L);
            }

            elapsedTime = data.getLong(c.b.a.b.b.i.j.o("ELAPSED_TIME-", timerId), 0L);
            elapsedSeconds = data.getLong(c.b.a.b.b.i.j.o("LDS-", timerId), 0L);
            // Older saves may lack LDS; the value is then derived from the stored milliseconds,
            // rounded up unless within 10 ms of the lower second. For example, 4010 gives 5 and
            // 4009 gives 4.
            if(elapsedSeconds == 0 && alarmStartTime != 0L) {
                elapsedSeconds = (alarmStartTime + 990L) / 1000L;
            }

            timing = data.getString(c.b.a.b.b.i.j.o("EXT_TIME-", timerId), null);
            // Without a stored value, a 10-second span is used, but only when timer is set.
            // Otherwise the current link is kept.
            if (timing == null) {
                if(timer != null)
                    params.link = new TimeSpan(new TimeSpan(TimeSpan.TimeUnit.SECOND
                        , 10, TimeSpan.TimeUnit.SECOND, 0));
            } else {
                params.link = TimeSpan.parse(timing);
            }
            if (params.link != null)
                actionButton.setText(params.link.toDisplayString());

            params.alarmLength = data.getString(c.b.a.b.b.i.j.o("ALARM_LENG-", timerId), null);
            int enumId;
            // -1 is the "not stored" default and maps to null. Any other value must be a valid
            // ordinal.
            enumId = data.getInt(c.b.a.b.b.i.j.o("VIBE_MODE-", timerId), -1);
            if(enumId < 0)
                params.vibeMode = null;
            else
                params.vibeMode = MultiTimerBase.VibrationMode.values()[enumId];
            MultiTimerBase.AlarmSound prevAnim = params.alarmAnimation;
            enumId = data.getInt(c.b.a.b.b.i.j.o("ALARM_ANIM-", timerId)
                    , -1);
            if(enumId >= 0) {
                MultiTimerBase.AlarmSound.values();
                // Indexes above 3 fall back to 0, so AlarmSound must keep at least four constants.
                // Icons are reloaded only when the animation actually changed.
                if(enumId > 3)
                    enumId = 0;
                params.alarmAnimation = MultiTimerBase.AlarmSound.values()[enumId];
                if(prevAnim == null || prevAnim != params.alarmAnimation) {
                    loadAlarmIcons();
                }
            }

            enumId = data.getInt(c.b.a.b.b.i.j.o("L_MODE-", timerId), -1);
            if(enumId < 0)
                params.linkMode = null;
            else
                params.linkMode = MultiTimerBase.NavigationAction.values()[enumId];
            enumId = data.getInt(c.b.a.b.b.i.j.o("L_T-", timerId), -1);
            if(enumId < 0)
                params.linkTiming = null;
            else
                params.linkTiming = MultiTimerBase.AlarmStopMode.values()[enumId];
            params.backColor = data.getInt(c.b.a.b.b.i.j.o("B_COLOR-", timerId), 0);
            updateBackground();

            params.linkedTimerId = data.getString(c.b.a.b.b.i.j.o("L_T_ID-", timerId), null);
            // The default of 1 means a single run. 0 means endless repetition.
            params.repeatCount = data.getInt(c.b.a.b.b.i.j.o("REP_C-", timerId), 1);
            params.backColorIndex = data.getInt(c.b.a.b.b.i.j.o("L_T_L-", timerId), 0);

            repeatCount = data.getInt(c.b.a.b.b.i.j.o("CUR_C-", timerId), 0);
            completedCycles = data.getLong(c.b.a.b.b.i.j.o("E_C-", timerId), 0L);
            resetCount = data.getInt(c.b.a.b.b.i.j.o("L_T_C-", timerId), 0);

            params.note = data.getString(c.b.a.b.b.i.j.o("NOTE-", timerId), null);

            stateIndex = data.getInt(c.b.a.b.b.i.j.o("A_T-", timerId), 0);
            // The default of 0 selects the first AlarmOutput constant.
            params.alarmType = MultiTimerBase.AlarmOutput.values()[stateIndex];
            linkString = data.getString(c.b.a.b.b.i.j.o("TTS-", timerId), null);
            if(linkString != null) {
                params.speech = new SpeechParam(linkString);
                new HashMap<String, String>(4);
            } else if(params.alarmType == MultiTimerBase.AlarmOutput.TTS && timer != null) {
                params.speech = new SpeechParam(timer.ttsSettings);
                new HashMap<String, String>(4);
            }

            groupName = data.getString(c.b.a.b.b.i.j.o("G-", timerId), null);
            // The fallback requires the application context to be an AppContext.
            if(groupName == null) {
                Context activity = getContext();
                AppContext appContext = (AppContext) activity.getApplicationContext();
                groupName = appContext.defaultGroup;
            }

            endTime = data.getLong(c.b.a.b.b.i.j.o("L_E-", timerId), 0L);
            elapsedTimeC = data.getLong(c.b.a.b.b.i.j.o("L_S-", timerId), 0L);
            comparedElapsed = data.getLong(c.b.a.b.b.i.j.o("C_R_ET-", timerId), 0L);
            currentElapsed = data.getLong(c.b.a.b.b.i.j.o("L_R_ET-", timerId), 0L);

            // A disabled timer is removed from layout rather than just hidden.
            enabledFlag = data.getBoolean(c.b.a.b.b.i.j.o("ENABLE-", timerId), true);
            if (enabledFlag)
                setVisibility(View.VISIBLE);
            else
                setVisibility(View.GONE);

            // initialized is cleared before forceRefreshState2 so the refresh treats the restored
            // values as new.
            clockSynced = true;
            initialized = false;
            if(doRefresh) {
                forceRefreshState2();
            }

            if (alarm != null && !alarm.isResolved) {
                refreshTitle();
            }
            resizeViews();

            String path = alarm.original;
            initializing = false;
            return true;
        } else
            initializing = false;
        return false;
    }

    /**
     * The local totals always change, including for negative diff. The manager and group totals
     * only change for positive diff, under the timer lock.
     */
    public void addElapsed(long diff) {
        dirty2 = true;
        elapsedTime += diff;
        comparedElapsed += diff;
        if(timer != null && diff > 0) {
            synchronized (timer) {
                timer.timerManager.addElapsedTime(diff);
                if (groupName != null) {
                    TimerGroup group2 = timer.timerStore.getGroup(groupName);
                    if (group2 != null)
                        group2.addElapsed(diff);
                }

                timer.updateTotalElapsedTime();
            }
        }

        updateElapsedText();
    }

    public synchronized void refreshTime() {
        long deviation = 0L;
        long time;
        long remainingMs;
        long d, h, m, s;

        getTitlePrefixForLogging();

        // With neither a target nor a duration stored, only the elapsed line is refreshed.
        if(accumulatedTime2 <= 0L && alarmStartTime <= 0L) {
            updateElapsedText();
            return;
        }

        // Outside STARTED, the display shows the stored duration, not the time left.
        remainingMs = alarmStartTime;

        if(state == TimerState.STARTED) {
            // a negative actualStartTime means the current time is used
            time = (actualStartTime >= 0) ? actualStartTime : System.currentTimeMillis();

            // A negative result means the target time has already passed. The display is clamped
            // to zero.
            remainingMs = (accumulatedTime2) - time;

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
                    state = TimerState.FINISHED;

                    addElapsed(elapsedSeconds);
                    dirty2 = true;
                } else {
                    remainingMs = 0;
                }
            }
        } else {
            // Clearing this keeps the next tickRemaining from adding a difference against a stale
            // count.
            elapsedSeconds = 0;
        }

        // For example, 90061500 ms in day mode gives d=1, h=1, m=1 and s=(1500+990)/1000=2.
        // Seconds round up, as in tickRemaining.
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
        buttonPanel.setDays((int) d, true);
        buttonPanel.setHours((int) h);
        buttonPanel.setMinutes((int) m);
        buttonPanel.setSeconds((int) s);
        buttonPanel.updateSeparators();

        updateElapsedText();
    }

    public void updateNameColor() {
        if(timer == null || !timer.isActivity)
            return;

        elapsedTextView.setTextColor(timer.alarmState.colors.text2Color);
        // defaultBackground is static, so this tint applies to every instance sharing it.
        defaultBackground.setColorFilter(timer.alarmState.colors.text2Color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Blinking is cleared first, then restarted according to state. STARTED follows separatorStyle
     * and STOPPED follows dialogMode. ALL passes false and SEPARATOR_ONLY passes true.
     */
    public void updateButtons() {
        buttonPanel.stopBlink();

        if(timer != null) {
            if(state == TimerState.STARTED) {
                if(timer.separatorStyle == MultiTimerBase.DividerMode.ALL) {
                    buttonPanel.startBlink(false);
                } else if(timer.separatorStyle == MultiTimerBase.DividerMode.SEPARATOR_ONLY) {
                    buttonPanel.startBlink(true);
                }
            } else if(state == TimerState.STOPPED) {
                if (timer.dialogMode == MultiTimerBase.DividerMode.ALL) {
                    buttonPanel.startBlink(false);
                } else if (timer.dialogMode == MultiTimerBase.DividerMode.SEPARATOR_ONLY) {
                    buttonPanel.startBlink(true);
                }
            }
        }
    }

    public void updateBackground() {
        if(timer == null || !timer.isActivity)
            return;

        // In this mode, the color goes on the three text views and the widget stays transparent.
        // Otherwise the widget is colored and the views are cleared.
        if(timer.showAlarmDialog) {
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
     * 990 is added before splitting so every field rounds up. Elapsed grows by the drop in whole
     * remaining seconds since the previous tick: 120 then 118 adds 2. No drop is added on the
     * first tick, while elapsedSeconds is still 0.
     */
    public void tickRemaining() {
        long remainingMs;
        long totalMs;
        long d, h,m,s;
        long remainingSeconds2;

        if(countdownTask == null)
            return;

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

        remainingSeconds2 = totalMs / 1000L;
        if(elapsedSeconds != 0L) {
            addElapsed(elapsedSeconds - remainingSeconds2);
        }

        elapsedSeconds = remainingSeconds2;
        dirty2 = true;
    }

    public void updateIconTint() {
        if(timer == null || !timer.isActivity)
            return;

        cancelDrawable.setColorFilter(timer.alarmState.colors.timerResetButtonColor
                , PorterDuff.Mode.SRC_IN);
    }

    public void updateElapsedText() {
        String text;
        Context context;

        // Hidden views skip the string building. The current-run figure is added in parentheses
        // only when showCurrentRunElapsed is set.
        if(elapsedTextView.getVisibility() == VISIBLE) {
            context = getContext();
            text = context.getString(org.mivinia.multitimerfree.R.string.elapsed_time) + "    "
                    + MultiTimerBase.formatElapsed(elapsedTime, params.dayMode);

            if(timer != null) {
                if (timer.showCurrentRunElapsed) {
                    text = c.a.a.a.a_2.j(text, " (")
                            .append(MultiTimerBase.formatElapsed(comparedElapsed, params.dayMode))
                            .append(")").toString();
                }
            }
            elapsedTextView.setText(text);
        }
    }

    /**
     * Picks the play button icon and tint from state. The default guard is the same as for the
     * other color updates: nothing happens without a timer in activity mode.
     */
    public void updateControlColors() {
        if(timer == null || !timer.isActivity)
            return;

        Drawable toUpdate = normalBackground;
        switch (state) {
            case INITIAL:
                toUpdate = normalBackground;
                toUpdate.setColorFilter(timer.alarmState.colors.timerStartButtonColor
                        , PorterDuff.Mode.SRC_IN);
                // While controlsLocked is set, the enabled state is left unchanged.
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
            // FINISHED has three looks: resume when notifications are enabled, pause when
            // exitAfterSave is set, and otherwise a dimmed start icon with the button disabled.
            case FINISHED:
                toUpdate = normalBackground;

                if (timer.isNotificationEnabled) {
                    toUpdate.setColorFilter(timer.alarmState.colors.timerResumeButtonColor
                            , PorterDuff.Mode.SRC_IN);
                    if(!controlsLocked)
                        playButton.setEnabled(true);
                } else if (timer.exitAfterSave) {
                    toUpdate = pauseDrawable;
                    toUpdate.setColorFilter(timer.alarmState.colors.timerPauseButtonColor
                            , PorterDuff.Mode.SRC_IN);
                    if(!controlsLocked)
                        playButton.setEnabled(true);
                } else {
                    int g = timer.alarmState.colors.timerStartButtonColor;
                    int bg = timer.alarmState.colors.backgroundColor;
                    // dimmed start color: two parts button color, one part background
                    toUpdate.setColorFilter(Color.rgb((2*Color.red(g)+Color.red(bg))/3
                            ,(2*Color.green(g)+Color.green(bg))/3
                            ,(2*Color.blue(g)+Color.blue(bg))/3)
                            , PorterDuff.Mode.SRC_IN);
                    // Unlike the other branches, this disables the button even when controlsLocked
                    // is set.
                    playButton.setEnabled(false);
                }
                break;
        }

        playButton.setImageDrawable(toUpdate);
    }

    /**
     * Shifts the day count by diffInDay, clamped at 0: 1 day with -3 gives 0. A running timer is
     * stopped first and restarted afterwards. When refresh is true, only the days change, with no
     * state change or event log entry.
     */
    public void adjustTime(int diffInDay, boolean refresh) {
        synchronized(this) {
            dirty2 = true;
            boolean running = (state == TimerState.STARTED);
            if(!refresh && running) {
                stopTimer2();
                running = true;
            } else {
                running = false;
            }

            int updatedDays = buttonPanel.days + diffInDay;
            if(updatedDays < 0)
                updatedDays = 0;
            buttonPanel.setDays(updatedDays, false);

            if(!refresh) {
                if(running) {
                    startTimer2(true);
                } else {
                    // When not running, a zero duration finishes the timer. A non-zero duration
                    // moves a finished timer back to STOPPED.
                    if(buttonPanel.getDurationMillis() == 0L) {
                        changeState2(TimerState.FINISHED, true);
                    } else {
                        if(state == TimerState.FINISHED) {
                            changeState2(TimerState.STOPPED, true);
                        }
                    }
                }

                if (app.getEventLog() != null) {
                    app.getEventLog().onAdjusted(this, System.currentTimeMillis(), diffInDay);
                }
            }
        }
    }

    /**
     * Only the alarm listener is cleared.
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

    public interface AlarmedListener {
    }

    public interface AlarmHost {
    }

    public interface ActionHandler {
        void onButtonClick(Timer2 timer, View view);
    }

    public enum TimerState {
        INITIAL, STARTED, STOPPED, FINISHED
    }
}
