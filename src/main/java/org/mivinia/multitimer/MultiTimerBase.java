/*
 * Hosts the timer screen and the bookkeeping behind it. attach wires the application object,
 * preferences and screen metrics and reads settings; reloadAll then rebuilds the group map
 * timerStore from the group list in timerPrefs, and showGroup loads one group's timers into the
 * list view. Running timers live in app.timers under that list's own lock, and every Timer2 made
 * here goes through wire so that its callbacks reach this object. State changes return through
 * onTimerStateChanged and onTimerAlarmed, which persist data, start linked timers and post
 * notifications. onPause saves and pauses everything and onResume rebuilds from storage, so
 * between sessions the stored data, not the objects, is what counts.
 */
package org.mivinia.multitimer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import app.dialog.FileSharing;
import app.dialog.LayoutDirection;
import app.dialog.Logger;
import app.dialog.OptionMenuDialog;
import app.dialog.SpeechPlayer;
import app.dialog.TimeUnit;
import app.dialog.TimerLogList;
import app.dialog.ToastCache;
import app.ui.AlarmLengthDialog;
import app.ui.AlarmTimerWidget;
import app.ui.AppContext;
import app.ui.EventLogger;
import app.ui.LinkAssistantDialog;
import app.ui.LinkDialogManager;
import app.ui.MultiTimerApplication;
import app.ui.NotificationIcons;
import app.ui.Timer2;
import app.ui.TimerCreatorDialog;
import app.ui.TimerEventHistoryView;
import app.ui.TimerGroup;
import app.ui.TimerGroupDialog;
import app.ui.TtsSettingsDialog;
import app.ui.WebViewDialog;
import org.mivinia.multitimerfree.R;

/**
 * Main screen: the timers of the current group, groups, options menu, managed dialogs, stopwatch
 * and event history. MultiTimerService also creates it without a window and drives it with
 * startBackground/stopBackground (isActivity false), so that alarms ring in the background.
 */
public class MultiTimerBase extends Activity implements TimerCreatorDialog.Callback, Timer2.AlarmedListener, Timer2.AlarmHost {

    // The ordinals of these enums are stored (settings, timer data) and index the lists of
    // res/values: never reorder the constants.
    public enum DialogId { HELP, CREATE_TIMER }
    public enum NotificationStyle { NO_NOTIFICATION, NOTIFICATION, FULL_SCREEN_NOTIFICATION }
    public enum ServiceMode { NO_NOTIF, STAY_ALWAYS, ONLY_IF_RUNNING_TIMERS, ONLY_IF_RUNNING_TIMERS_PERSIST }
    public enum AutoScreenOnMode { AUTO_SCREEN_ON, NO_SCREEN_ON, SCREEN_ON_IF_LOCKED }
    public enum ScreenOnMode { OFF, TILL_APP_IS_CLOSED_AFTER_ALARM, WHILE_ALARM_RINGS }
    public enum VibrationMode { NO_VIBRATION, VIBE_AT_ALARM, VIBE_IN_VIBE_MODE_ONLY, VIBE_IN_SILENT_OR_VIBE_MODE }
    public enum SoundMode { SOUND_ON, VIBRATION }
    public enum AlarmSound { ALARM_CLOCK, BELL, FIREWORKS, CAT }
    public enum AlarmOutput { ALARM_SOUND, TTS }
    public enum NavigationAction { NONE, SELECT_TIMER, SELECT_GROUP, NEXT_TIMER, PREVIOUS_TIMER, FIRST_TIMER, LAST_TIMER }
    public enum AlarmStopMode { AT_ALARM, AT_ALARM_STOP }
    public enum TimeDisplayMode { NO_SHOW, SHOW_TIME_OF_RUNNNING_TIMERS, SHOW_TIME_OF_RUNNNING_AND_PAUSED_TIMERS }
    public enum TimeDisplayMode2 { OFF, ONLY_TIME, DAY_AND_TIME }
    public enum Orientation { HORIZONTAL, VERTICAL }
    public enum DividerMode { ALL, SEPARATOR_ONLY, NONE }
    public enum FontScale { SMALL, NORMAL, LARGE }
    public enum ButtonOrder { CANCEL_START_CREATE, CREATE_START_CANCEL }
    public enum VisibilityMode { SHOW, HIDE }
    /**
     * requestPermissions ignores the pattern and always asks for the one storage permission.
     */
    public enum PermissionPattern { PATTERN1 }

    /**
     * Called at most once per request, from onRequestPermissionsResult, then dropped.
     */
    public interface PermissionCallback { void onResult(boolean granted); }
    public interface GroupSelectionListener { void onGroupsSelected(ArrayList<String> groups); }
    /**
     * Receives the result of the activity started with request code SOUND_PICKER; uri is null when
     * no data came back.
     */
    public interface Listener { void onRingtonePicked(int resultCode, Uri uri); }

    /** Colours of the timers and the stopwatch, from the colour settings. */
    public static class Colors {
        /**
         * Several of these pairs are filled from one setting in loadSettings, such as
         * timerStartButtonColor and startButtonColor.
         */
        public int textColor, text2Color, backgroundColor, timerActionButtonColor, timerStartButtonColor,
                timerPauseButtonColor, timerResumeButtonColor, timerResetButtonColor, lapTextColor,
                elapsedTimeColor, startButtonColor, resetButtonColor, stopButtonColor, lapButtonColor, clockTimeColor;
    }

    public static class Style {
        public int idleTextColor, runningTextColor, finishedTextColor;
        public boolean transparentBottomSpace;
    }

    public static class Theme {
        public Colors colors = new Colors();
        public Style style = new Style();
        /**
         * Set in loadSettings from the frame colour: normal, clock and button share one drawable
         * object, and the two pressed ones share another.
         */
        public Drawable normalBackground, pressedBackground, clockBackground, buttonBackground, buttonPressedBackground;
    }

    /** The groups by name, in the order of groupNames. */
    public class TimerStore extends LinkedHashMap<String, TimerGroup> {
        public TimerGroup findGroup(String name) {
            return get(name);
        }

        /**
         * Linear scan over allTimers, so it finds only timers of loaded groups and running timers;
         * it returns null for an id that exists only in timerPrefs.
         */
        public Timer2 findTimer(String id) {
            for (Timer2 t : allTimers())
                if (t.getTimerId().equals(id))
                    return t;
            return null;
        }
    }

    /** One line of the old end log: a timer that ended. */
    public class HistoryEntry implements TimerLogList.LogEntry {
        public String title, groupName, header;
        public long timestamp;

        /**
         * The state argument is not kept; toText uses only time, header, title and group.
         */
        public HistoryEntry(String title, String group, Timer2.TimerState state, String header, long timestamp) {
            this.title = title;
            this.groupName = group;
            this.header = header;
            this.timestamp = timestamp;
        }

        public String toText(TimerLogList owner) {
            // Gives the date and time with seconds, the header, the title, and the group in
            // brackets; a null group or the text null leaves the bracket part out.
            return formatDateTime(owner.context, timestamp, true) + "  " + header + "  " + title
                    + (groupName == null || groupName.equals("null") ? "" : "  [" + groupName + "]");
        }
    }

    /** The old end log kept in an app file (newest first), used instead of the event history. */
    public class EventLog implements TimerLogList.ReaderHolder, TimerLogList.WriterHolder {
        public final MultiTimerBase owner = MultiTimerBase.this;
        public final EventLog viewBuilder = this;
        public String fileName, header;
        /**
         * reader and writer are set only while TimerLogList reads or writes through the holder
         * interfaces, and are null otherwise.
         */
        public BufferedReader reader;
        public PrintWriter writer;
        public TimerLogList list;

        public EventLog(String fileName, String header, int maxEntries) {
            this.fileName = fileName;
            this.header = header;
            // The list is capped at maxEntries, which trimToMax enforces after each add.
            list = new TimerLogList(context, maxEntries);
        }

        public void loadHistory() {
            try {
                // A missing or unreadable file is ignored and leaves the list empty.
                reader = new BufferedReader(new FileReader(appContext.getFileStreamPath(fileName)));
                list.readEntries(this);
                reader.close();
            } catch (Exception e) {
            }
            reader = null;
        }

        public void add(Timer2 t) {
            // The newest entry goes to index 0, and the list is cut to its cap before the whole
            // file is rewritten.
            list.entries.add(0, new HistoryEntry(t.getTimerTitle(), t.groupName, t.state, header, System.currentTimeMillis()));
            list.trimToMax();
            try {
                // Mode 0 is the private mode and overwrites the file, which then holds exactly the
                // trimmed list; write errors are swallowed.
                writer = new PrintWriter(appContext.openFileOutput(fileName, 0));
                list.writeEntries(this);
                writer.close();
            } catch (Exception e) {
            }
            writer = null;
        }

        public View build() {
            return list.getListView();
        }
    }

    public static class VersionInfoHandler {
        /**
         * HelpLinkListener sets this to the outer activity.
         */
        public MultiTimerBase base;
    }

    /** Link handler of the help and web dialogs (see WebPageClient). */
    public class HelpLinkListener extends VersionInfoHandler implements WebViewDialog.WebLinkListener {
        public MultiTimerBase outer = MultiTimerBase.this;
        public Context context;

        /**
         * The context may differ from the activity, because createHelpDialog passes its own ctx.
         */
        public HelpLinkListener(Context context) {
            this.context = context;
            base = outer;
        }
    }

    public class KeyEventForwarder implements OptionMenuDialog.KeyHandler {
        /**
         * Gives OptionMenuDialog a reference to this activity for its key handling.
         */
        public MultiTimerBase multiTimer = MultiTimerBase.this;
    }

    /**
     * Group names are stored joined by ^ and split back on that character, so a group name must
     * not contain ^.
     */
    private static final String GROUP_NAMES = "GROUP_NAMES";
    /**
     * Joined as a whole string but read back with StringTokenizer, which splits on each of its
     * characters and skips empty tokens; ids must contain none of these characters, which the
     * base-36 ids of newTimerId never do.
     */
    private static final String ID_SEPARATOR = ",^#,;";
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult.
     */
    private static final int SOUND_PICKER = 3, PERMISSION_REQUEST = 1;

    /** Set by MultiTimerBackupAgent once restored preferences have been written. */
    public static boolean preferencesRestored = false;
    public static String dayLabel = "D";

    /**
     * isActivity becomes true only in onCreate, so the background instance keeps it false and
     * skips all window work; isPaused spans onPause to onResume, and isReady is set once onCreate
     * has finished.
     */
    public boolean isActivity = false, isPaused = false, isStarted = false, isReady = false;
    /**
     * context is the activity, or the application for the background instance; appContext is
     * always the application.
     */
    public Context context, appContext;
    /**
     * attach points app, timerManager and settings at the same application object.
     */
    public MultiTimerApplication app, timerManager;
    public AppContext settings;
    /** Version name of the app, the {version} of the info page. */
    public String versionName;
    public SharedPreferences prefs, timerPrefs;
    public String endedEventMessage;

    // Settings (multitimer_config_data_001), read by loadSettings.
    public SoundMode soundMode = SoundMode.SOUND_ON;
    public VibrationMode vibrationMode;
    public ScreenOnMode screenOnMode;
    public AlarmSound defaultAlarmAnimation;
    public AlarmStopMode defaultLinkTiming;
    public TimeDisplayMode remainingTimeMode;
    public TimeDisplayMode2 timeDisplayMode;
    public Orientation endTimePosition;
    public DividerMode runningBlinkMode, pausedBlinkMode;
    public FontScale fontScale;
    public VisibilityMode timerListMode = VisibilityMode.SHOW;
    public int alarmStream, fontSizeOffset, titleTextSize, clickInterval;
    public String ttsSettings;
    public boolean forceRing, allowZeroTime, useOldLayout, tapResetsRunning, tapRestartsEnded, colorLabelOnTitleAndTime,
            keepAdjustPopupsOpen, autoReset;
    // Display and behaviour flags of the timer rows (named as Timer2 reads them).
    public boolean enableNotifications = true, confirmDelete3 = true, enableSound, enableVibration, isConfirmDelete,
            showAlarmIcon, isDirty, hasPendingStart, isKeepScreenOn, isLocked2, hasLinkedTimers = true, noConfirmComplete,
            autoStartOnAdd, hideResetButton, showCurrentRunElapsed, showDecimals, isVibrationEnabled, adjustForOverrun,
            alarmAnimationEnabled = true, dismissQuickWindowOnClose = true, isLocked, highlightRunningGroup = true,
            showHints = true, confirmOnExit, isGroupMode;
    public int currentGroupIndex;
    /**
     * theme and alarmState are one Theme object, and colorScheme is its colors, so loadSettings
     * updates all three names at once.
     */
    public Theme alarmState = new Theme(), theme = alarmState;
    public Colors colorScheme = alarmState.colors;

    // Screen metrics in px.
    public int screenWidthPx, displayWidth, displayHeight, timerRightMargin;
    /**
     * Stays 1 until attach reads the display metrics.
     */
    public float density = 1;

    // Timers and groups.
    public List<Timer2> timers = new ArrayList<>();
    public ArrayList<Timer2> checkedTimers = new ArrayList<>();
    /**
     * Never left empty by reloadAll or deleteTimerGroup, which add the default group when needed;
     * showGroup depends on that.
     */
    public List<String> groupNames = new ArrayList<>();
    public TimerStore timerStore = new TimerStore();
    public LinkDialogManager dialogFactory;
    public ToastCache toasts;
    public Listener soundPickerListener;
    public PermissionCallback permissionCallback;
    /**
     * editTimerId is read by onPrepareDialog; targetTimerId comes from the intent extra and is
     * used once in onResume.
     */
    public String editTimerId, targetTimerId;

    public LinearLayout mainLayout, timerList, buttonBar;
    public ScrollView timerScroll;
    public TextView groupInfoBar;
    public View createButton;
    /**
     * Null for the background instance, which never inflates the layout.
     */
    public StopWatchWidget stopWatch;

    //------------------------------------------------------------------
    // Statics

    public static void commitEditor(SharedPreferences.Editor editor) {
        // Writes synchronously, and its success result is ignored.
        editor.commit();
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        // Queues the write and returns at once.
        editor.apply();
    }

    public static String getLogDirectory(Context c) {
        return c.getFilesDir() + "/logs";
    }

    public static String getGroupPrefKey(String groupName) {
        // Example: the group Work uses the key GROUP-Work, which holds its id list.
        return "GROUP-" + groupName;
    }

    /**
     * Data before 4.1.0 kept timers without a group under the name "DE_$#!!": they move to the
     * default group.
     */
    public static void mergeImportedGroups(SharedPreferences timerPrefs, String defaultGroupName) {
        String old = timerPrefs.getString(getGroupPrefKey("DE_$#!!"), null);
        // Nothing happens when the old key is absent, so once the data is merged a later call does
        // nothing.
        if (old == null)
            return;
        String key = getGroupPrefKey(defaultGroupName), ids = timerPrefs.getString(key, "");
        // The old key is removed on the same editor, so all changes land in the one commit at the
        // end.
        SharedPreferences.Editor e = timerPrefs.edit().remove(getGroupPrefKey("DE_$#!!"));
        for (StringTokenizer st = new StringTokenizer(old, ID_SEPARATOR); st.hasMoreTokens(); ) {
            String id = st.nextToken();
            // G- plus the id records each timer's group, the same key changeTimerGroupName
            // rewrites.
            e.putString("G-" + id, defaultGroupName);
            // Example: a default group holding c that merges a and b ends with c, a and b joined
            // by ID_SEPARATOR.
            ids += ids.length() == 0 ? id : ID_SEPARATOR + id;
        }
        if ("DE_$#!!".equals(timerPrefs.getString("CUR_GNAME", null)))
            e.putString("CUR_GNAME", defaultGroupName);
        commitEditor(e.putString(key, ids));
    }

    /** Wall-clock time, with the date in front when showDate is set. */
    public static String formatTime(Context c, long time, boolean showDate) {
        // Uses the platform date and time formats, which follow the user's 12 or 24 hour setting.
        return (showDate ? android.text.format.DateFormat.getDateFormat(c).format(time) + " " : "")
                + android.text.format.DateFormat.getTimeFormat(c).format(time);
    }

    /** Seconds as "00:00:00", with days ("1D 00:00:00") in day mode or from one day on. */
    public static String formatElapsed(long seconds, boolean dayMode) {
        // Example: 90061 seconds give d 1, h 1, m 1, s 1, so 1D 01:01:01; 3725 seconds outside day
        // mode give 01:02:05.
        long d = seconds / 86400, h = seconds / 3600 % 24, m = seconds / 60 % 60, s = seconds % 60;
        return dayMode || d > 0 ? String.format("%dD %02d:%02d:%02d", d, h, m, s)
                : String.format("%02d:%02d:%02d", h + d * 24, m, s);
    }

    public static String formatDateTime(Context c, long millis, boolean withSeconds) {
        // With seconds it uses the default java.text time instance; otherwise the platform's short
        // time format.
        return android.text.format.DateFormat.getDateFormat(c).format(millis) + " "
                + (withSeconds ? java.text.DateFormat.getTimeInstance() : android.text.format.DateFormat.getTimeFormat(c)).format(millis);
    }

    //------------------------------------------------------------------
    // Life cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivity = true;
        // attach, including loadSettings, needs no views and runs before the layout is set;
        // applySettings needs the views and so comes last.
        attach((MultiTimerApplication) getApplication(), this);
        app.activity = this;
        // Kept until onResume, which highlights that timer.
        targetTimerId = getIntent().getStringExtra("TARGET_TIMER_ID");

        setContentView(R.layout.main);
        mainLayout = findViewById(R.id.multitimer_main_layout);
        timerList = findViewById(R.id.timer_list);
        timerScroll = findViewById(R.id.timer_scroll);
        groupInfoBar = findViewById(R.id.group_info_bar);
        groupInfoBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The default action 2 opens the group dialog.
                runAction(listValue("ginfo_tap_a", 2));
            }
        });
        groupInfoBar.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The default 0 is no action: runAction returns false, so the long click is not
                // consumed.
                return runAction(listValue("ginfo_ltap_a", 0));
            }
        });
        createButton = findViewById(R.id.create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Action 1 opens the editor for a new timer.
                runAction(1);
            }
        });
        createButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return runAction(listValue("create_b_l_a", 0));
            }
        });
        // The bar's buttons: menu, groups, stopwatch, sound mode; a long press runs the action of their setting.
        buttonBar = findViewById(R.id.button_bar);
        // Child i of the bar runs actions[i] on a tap and the action of keys[i] on a long press,
        // so the bar needs at least four children in this order.
        final int[] actions = {7, 2, 3, 6};
        final String[] keys = {"menu_b_l_a", "g_b_l_a", "s_b_l_a", "soundm_b_l_a"};
        for (int i = 0; i < actions.length; i++) {
            final int n = i;
            buttonBar.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    runAction(actions[n]);
                }
            });
            buttonBar.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    return runAction(listValue(keys[n], 0));
                }
            });
        }
        stopWatch = findViewById(R.id.stop_watch_widget);
        stopWatch.setMultiTimer(this);
        stopWatch.initialize();
        // Restored after initialize so that the saved state goes onto a prepared widget.
        stopWatch.restoreState(getSharedPreferences("stopwatch_pref_001", 0));
        // Needed by the group, volume and link dialogs that runAction and wire open.
        dialogFactory = new LinkDialogManager(this);
        toasts = new ToastCache(this);
        applySettings();
        // Set last, once views, dialogs and settings are in place.
        isReady = true;
    }

    /** Common set-up of the activity and of the background instance. */
    public void attach(MultiTimerApplication application, Context ctx) {
        // For the background instance the application is also ctx, so context and appContext are
        // the same object.
        app = timerManager = application;
        settings = application;
        context = ctx;
        appContext = application;
        prefs = app.getConfigPrefs();
        timerPrefs = app.timerPrefs;
        // With readAgain false the defaults of R.xml.pref are written only on the first run; keys
        // not declared there fall back to the defaults passed to listValue and the getters.
        PreferenceManager.setDefaultValues(application, "multitimer_config_data_001", 0, R.xml.pref, false);
        try {
            // versionName stays null when the lookup fails.
            versionName = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        endedEventMessage = ctx.getString(R.string.end_event);
        DisplayMetrics m = ctx.getResources().getDisplayMetrics();
        screenWidthPx = displayWidth = m.widthPixels;
        displayHeight = m.heightPixels;
        density = m.density;
        // Example: at density 2.0 the margin is 8 px.
        timerRightMargin = (int) (4 * density);
        // Runs last because it needs prefs, context and the application fields set above.
        loadSettings();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent lets later getIntent calls see this intent; the new target is handled by the
        // onResume that follows.
        setIntent(intent);
        targetTimerId = intent.getStringExtra("TARGET_TIMER_ID");
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        app.activity = this;
        // busy stays true until onPause.
        app.busy = true;
        // Runs before reloadAll below reads the timer data.
        if (app.service != null)
            app.service.stopBackgroundActivity(false);
        // Clears the notifications posted while away, including 998, which onTimerStateChanged
        // posts for ended timers.
        for (int id : new int[] {999, 996, 997, 998})
            SystemEventHandler.cancelNotification(this, id);
        stopService(new Intent(this, NotificationUpdateService.class));
        // After a restore the files on disk are newer than the preferences in memory: read them again.
        if (preferencesRestored) {
            for (String n : new String[] {"multitimer_config_data_001", "multitimer_pref_001", "stopwatch_pref_001"})
                getSharedPreferences(n, MODE_MULTI_PROCESS);
            stopWatch.restoreState(getSharedPreferences("stopwatch_pref_001", 0));
        }
        SharedPreferences.Editor e = prefs.edit();
        // When the flag is set, it and every key starting with DNS- are removed in the commit
        // below.
        if (prefs.getBoolean("c_n_s_d_c", false))
            for (String key : prefs.getAll().keySet())
                if (key.startsWith("DNS-") || key.equals("c_n_s_d_c"))
                    e.remove(key);
        // When this flag is set, all timer data is wiped: alarms stop, countdowns pause, the
        // running list and timerPrefs are cleared, the current group is reset, and the flag is
        // removed.
        if (prefs.getBoolean("d_a_tg", false)) {
            app.getHelper().stopAll(false);
            pauseAll();
            app.timers.clear();
            commitEditor(timerPrefs.edit().clear());
            app.clearCurrentGroup();
            e.remove("d_a_tg");
        }
        // One commit applies the removals from both branches.
        commitEditor(e);
        // Preferences restored from a backup are read below, as on every resume.
        preferencesRestored = false;
        // Settings are read before reloadAll so that the rebuilt timers and views use them.
        loadSettings();
        applySettings();
        reloadAll();
        stopWatch.resume();
        if (targetTimerId != null) {
            // refresh is true, so a timer not in use is restored and set going; its group is
            // shown, the row highlighted and the screen turned on over the lock screen as
            // setAlarmRinging allows.
            Timer2 t = getOrLoadTimer(targetTimerId, true);
            if (t != null) {
                showGroup(t.groupName);
                t.setHighlighted(true);
                setAlarmRinging(true);
            }
            // Cleared so that a later resume does not repeat the jump.
            targetTimerId = null;
        }
    }

    @Override
    public void onPause() {
        isPaused = true;
        // Popups close before the data is saved.
        Timer2.dismissPopups(true);
        // State is saved before pauseAll stops the countdowns.
        saveAll();
        pauseAll();
        stopWatch.pause();
        app.busy = false;
        // Reschedules the timers' alarms for the time the activity is not in front.
        new SystemEventHandler().rescheduleTimers(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        isStarted = false;
        // Clears the flags setAlarmRinging adds, so only a new alarm shows the screen over the
        // lock again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // onResume of another instance may already have replaced app.activity, and only this
        // instance's own reference is cleared.
        if (app.activity == this)
            app.activity = null;
        Timer2.clearPopupWindows();
        super.onDestroy();
    }

    public Activity getHostActivity() {
        return this;
    }

    /** True for the edition that shows the paid app name. */
    public boolean shouldShowTimers() {
        // Always true here; sendFeedbackEmail uses it to choose app_name over free_app_name.
        return true;
    }

    public String getPrivacyPolicyUrl() {
        return "https://help.example/android/MultiTimer/docs/privacy_policy.html";
    }

    /** Runs the timers without a window, for MultiTimerService. */
    public void startBackground(MultiTimerApplication application) {
        // With the application as context there are no views, so isActivity stays false, timerList
        // stays null, and UI paths return early.
        attach(application, application);
        // Only running timers are restored; groups load later on demand.
        reloadRunning();
    }

    public void stopBackground(boolean saveSettings) {
        // With saveSettings false it only pauses: nothing is saved or rescheduled.
        if (saveSettings)
            saveAll();
        pauseAll();
        if (saveSettings)
            new SystemEventHandler().rescheduleTimers(appContext);
    }

    //------------------------------------------------------------------
    // Settings

    /** Reads the settings the timers, the dialogs and the screen use. */
    public void loadSettings() {
        // Loaded first so the alarm length entries exist before the dialogs read them.
        AlarmLengthDialog.load(context, prefs);
        // Each listValue result indexes values() directly, so a stored number must lie within that
        // enum's range; default_alarm_anim is taken modulo 4, the size of AlarmSound, so 5 maps to
        // 1, BELL.
        vibrationMode = VibrationMode.values()[listValue("vibration_mode", 1)];
        screenOnMode = ScreenOnMode.values()[listValue("show_o_l_m", 1)];
        defaultAlarmAnimation = AlarmSound.values()[listValue("default_alarm_anim", 0) % 4];
        defaultLinkTiming = AlarmStopMode.values()[listValue("default_link_timing", 0)];
        remainingTimeMode = TimeDisplayMode.values()[listValue("s_t_r_t", 1)];
        timeDisplayMode = TimeDisplayMode2.values()[listValue("end_time_mode", 1)];
        endTimePosition = Orientation.values()[listValue("e_n_t", 0)];
        runningBlinkMode = DividerMode.values()[listValue("timer_blink_running", 1)];
        pausedBlinkMode = DividerMode.values()[listValue("timer_blink_paused", 0)];
        // The timer editor's text size; the rest follows text_size and ts_tweak (textScale).
        fontScale = FontScale.values()[listValue("e_text_size", 1)];
        fontSizeOffset = prefs.getInt("ets_tweak", 0);
        titleTextSize = prefs.getInt("title_t_s", 5);
        clickInterval = listValue("m_sb_ce_g", 0);
        // With play_as_media set, alarms use the music stream instead of the alarm stream.
        alarmStream = prefs.getBoolean("play_as_media", false) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM;
        ttsSettings = prefs.getString("tts_t", "");
        forceRing = prefs.getBoolean("force_ring", false);
        allowZeroTime = prefs.getBoolean("allow_zero_time", false);
        useOldLayout = prefs.getBoolean("u_o_s_d", false);
        // Only the list value 1 turns each of these two options on; timer_colorlabel_mode turns
        // its flag on for 0.
        tapResetsRunning = listValue("start_mode", 0) == 1;
        tapRestartsEnded = listValue("t_b_re_m", 0) == 1;
        colorLabelOnTitleAndTime = listValue("timer_colorlabel_mode", 0) == 0;
        keepAdjustPopupsOpen = prefs.getBoolean("m_qw", false);
        Colors c = alarmState.colors;
        Style s = alarmState.style;
        // The text colour also serves as lap colour, and the stored text2_color falls back to it,
        // so textColor has to be set first.
        c.textColor = c.lapTextColor = color("text_color", R.color.default_text_color);
        c.text2Color = c.elapsedTimeColor = prefs.getInt("text2_color", c.textColor);
        c.backgroundColor = color("background_color", R.color.default_background_color);
        c.timerActionButtonColor = color("timer_action_button_color", R.color.default_timer_action_button_color);
        c.timerStartButtonColor = c.startButtonColor = color("timer_start_button_color", R.color.default_timer_start_button_color);
        c.timerPauseButtonColor = c.stopButtonColor = color("timer_pause_button_color", R.color.default_timer_pause_button_color);
        c.timerResumeButtonColor = c.lapButtonColor = color("timer_resume_button_color", R.color.default_timer_resume_button_color);
        c.timerResetButtonColor = c.resetButtonColor = color("timer_reset_button_color", R.color.default_timer_reset_button_color);
        s.idleTextColor = color("non_running_time_color", R.color.default_non_running_time_color);
        s.runningTextColor = c.clockTimeColor = color("running_time_color", R.color.default_running_time_color);
        s.finishedTextColor = color("ended_time_color", R.color.default_ended_time_color);
        int frame = color("timer_time_frame_color", R.color.default_timer_time_frame_color);
        // Example: a frame of 0xFF336699 gives a pressed fill of 0x60336699, since the mask keeps
        // the colour and cuts its alpha to 0x60.
        alarmState.normalBackground = alarmState.clockBackground = alarmState.buttonBackground = frame(frame, 0);
        alarmState.pressedBackground = alarmState.buttonPressedBackground = frame(frame, frame & 0x60FFFFFF);
        // The old end log replaces the event history while "u_o_e_l" is set; turned off, it is kept
        // as the backup the settings can show.
        app.eventLogOff = prefs.getBoolean("u_o_e_l", false);
        // The cap is passed on to the live event log when it exists.
        app.maxEventLog = listValue("max_event_logging", 1000);
        if (app.eventLog != null)
            app.eventLog.setMaxEntries(app.maxEventLog);
        if (!app.eventLogOff)
            appContext.getFileStreamPath("event.log").renameTo(appContext.getFileStreamPath("event.log.back"));
    }

    private EventLog endLog() {
        // A new object reads the file on each call, so every caller sees what is on disk.
        EventLog log = new EventLog("event.log", endedEventMessage, app.maxEventLog);
        log.loadHistory();
        return log;
    }

    private int listValue(String key, int def) {
        try {
            // List preferences keep numbers as strings; a missing key gives def, and so does a
            // value that is not a number or not a String.
            return Integer.parseInt(prefs.getString(key, String.valueOf(def)));
        } catch (Exception e) {
            return def;
        }
    }

    private int color(String key, int defRes) {
        // Colour settings are stored as ints; the resource colour is the default.
        return prefs.getInt(key, context.getResources().getColor(defRes));
    }

    private static Drawable frame(int stroke, int fill) {
        GradientDrawable d = new GradientDrawable();
        // The corner radius and stroke width are given in px.
        d.setCornerRadius(8);
        d.setStroke(3, stroke);
        d.setColor(fill);
        return d;
    }

    /** Applies the settings of the main screen. */
    public void applySettings() {
        // Needs the views of onCreate, so only the activity calls it.
        mainLayout.setBackgroundColor(alarmState.colors.backgroundColor);
        buttonBar.setBackgroundColor(color("action_bar_background_color", R.color.default_action_bar_background_color));
        for (int i = 0; i < buttonBar.getChildCount(); i++)
            ((TextView) buttonBar.getChildAt(i)).setTextColor(color("action_bar_foreground_color", R.color.default_action_bar_foreground_color));
        groupInfoBar.setTextColor(alarmState.colors.textColor);
        // Example: align 1 gives CENTER_HORIZONTAL; modulo 3 keeps any value that is not negative
        // within the table.
        groupInfoBar.setGravity(new int[] {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT}[listValue("group_info_bar_text_align", 0) % 3]);
        int size = prefs.getInt("group_info_bar_text_size", 5);
        // Size 5 scales 16 dp to the screen, clamped to 16 to 20, and then by the text size
        // settings; any other stored size is used as sp.
        groupInfoBar.setTextSize(size == 5 ? scaleDimension(clampValue(16, 360, 16, 20)) : size);
        mainLayout.removeView(groupInfoBar);
        // Location 1 puts the bar at the top; otherwise it goes right after createButton, at
        // createButton's index before createButton itself is moved below.
        mainLayout.addView(groupInfoBar, listValue("group_info_bar_loc", 1) == 1 ? 0 : mainLayout.indexOfChild(createButton) + 1);
        mainLayout.removeView(createButton);
        mainLayout.addView(createButton, listValue("create_button_position", 0) == 1 ? 0 : mainLayout.indexOfChild(stopWatch) + 1);
        stopWatch.setExtraLargeButton(listValue("sw_b_s", 0) == 1);
        stopWatch.applyTheme();
        Timer2.resetCounters();
    }

    //------------------------------------------------------------------
    // Sizes

    /** A size in dp for a screen of refDp, scaled to this screen and kept within min and max. */
    public int clampValue(int size, int refDp, int min, int max) {
        // Example: size 16, refDp 360, on a 1440 px short side at density 3.5: 16 × 1440 / 3.5 /
        // 360 ≈ 18.3, so 18, within 16 to 20.
        int v = (int) (size * Math.min(displayWidth, displayHeight) / density / refDp);
        return v < min ? min : v > max ? max : v;
    }

    private double textScale() {
        int size = listValue("text_size", 1);
        // Example: text_size 2 (LARGE) with ts_tweak 10 gives 1.2 × 1.1 = 1.32.
        return (size == FontScale.SMALL.ordinal() ? 0.8 : size == FontScale.LARGE.ordinal() ? 1.2 : 1.0) * (1 + prefs.getInt("ts_tweak", 0) / 100.0);
    }

    /** Applies the text size settings. */
    public int scaleDimension(int size) {
        // Rounds to nearest: at scale 1.32, 16 gives (int) (21.12 + 0.5) = 21.
        return (int) (size * textScale() + 0.5);
    }

    /** Applies the text size settings with the given weight, not below min. */
    public int scaleSize(int size, double factor, int min) {
        // factor weighs the change from 1: at scale 1.32, 20 with factor 0.5 gives 20 × 1.16 +
        // 0.5, so 23; min is a floor.
        return Math.max(min, (int) (size * (1 + (textScale() - 1) * factor) + 0.5));
    }

    /** The largest text size up to size (dp) whose digit fits maxWidth and maxHeight (px). */
    public int computeTextSize(int size, int maxWidth, int maxHeight) {
        Paint p = new Paint();
        // Counts down one dp at a time; if nothing above 1 fits, 1 is returned without being
        // measured.
        for (; size > 1; size--) {
            p.setTextSize(size * density);
            if (p.measureText("0") <= maxWidth && p.getFontSpacing() <= maxHeight)
                break;
        }
        return size;
    }

    //------------------------------------------------------------------
    // Timers and groups

    /** Every timer object in use: those of loaded groups and the running ones. */
    public List<Timer2> allTimers() {
        // The set drops duplicates, so a running timer of a loaded group appears once, after the
        // group timers come the running ones of other groups, and callers get a copy they can
        // iterate while the lists change.
        LinkedHashSet<Timer2> all = new LinkedHashSet<>();
        for (TimerGroup g : timerStore.values())
            if (g.timers != null)
                all.addAll(g.timers);
        // Same lock as onTimerStateChanged, which changes this list.
        synchronized (app.timers) {
            all.addAll(app.timers);
        }
        return new ArrayList<>(all);
    }

    /** Sets the host members that Timer2 leaves to the host. */
    public Timer2 wire(Timer2 t) {
        // Every Timer2 made or restored here must pass through this so its buttons and events
        // reach this object; it returns t for chaining.
        t.timer = this;
        t.listener = this;
        t.stateListener = this;
        t.editListener = new Timer2.ActionHandler() {
            public void onButtonClick(Timer2 w, View v) {
                showTimerCreator(w.getTimerId());
            }
        };
        t.copyListener = new Timer2.ActionHandler() {
            public void onButtonClick(Timer2 w, View v) {
                // The copy goes into the same group with a new id.
                copyTimerToGroup(w.groupName, w, false, false);
            }
        };
        t.deleteListener = new Timer2.ActionHandler() {
            public void onButtonClick(final Timer2 w, View v) {
                new AlertDialog.Builder(MultiTimerBase.this)
                        .setMessage(String.format(getString(R.string.delete_one), w.getTimerTitle()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                // Runs only after the confirmation's OK.
                                deleteTimer(w);
                            }
                        })
                        .setNegativeButton(R.string.cancel_string, null).show();
            }
        };
        t.linkListener = new Timer2.ActionHandler() {
            public void onButtonClick(final Timer2 w, View v) {
                dialogFactory.createLinkModeDialog(w.getTimerId(), w.params.linkMode, w.params.linkedTimerId,
                        new LinkDialogManager.LinkCallback() {
                            public void onLinkSelected(String key, NavigationAction mode, String link) {
                                w.params.linkMode = mode;
                                w.params.linkedTimerId = link;
                                // linkTiming gets the default only when unset, so a choice made
                                // earlier is kept.
                                if (w.params.linkTiming == null)
                                    w.params.linkTiming = defaultLinkTiming;
                                updateTimer(w);
                                w.updateStatusText();
                            }

                            public void onCancel() {
                            }
                        }).show();
            }
        };
        return t;
    }

    /** Restores the running timers (all groups) from the timer data and lets them run. */
    public void reloadRunning() {
        // Fills app.timers with the restored running timers, which are then wired and refreshed
        // under the lock.
        app.recoverRunningTimers(context, true);
        synchronized (app.timers) {
            for (Timer2 t : app.timers)
                wire(t).forceRefreshState();
        }
    }

    /** Rebuilds timers and groups from the stored data. */
    public void reloadAll() {
        // The old objects are paused before timerStore drops them.
        pauseAll();
        timerStore.clear();
        reloadRunning();
        String names = timerPrefs.getString(GROUP_NAMES, "");
        // Example: Home^Work gives Home and Work; an empty string gives an empty list instead of
        // one empty name.
        groupNames = new ArrayList<>(names.length() == 0 ? Collections.<String>emptyList() : Arrays.asList(names.split("\\^")));
        if (groupNames.isEmpty())
            groupNames.add(app.defaultGroup);
        for (String g : groupNames)
            addGroupObject(g);
        // The stored current group may be null or gone; showGroup then falls back to the first
        // group.
        showGroup(app.getCurrentGroup());
    }

    private TimerGroup addGroupObject(String name) {
        TimerGroup g = new TimerGroup(name, app);
        g.restoreElapsed(timerPrefs);
        timerStore.put(name, g);
        return g;
    }

    /** Shows the timers of a group (the first group for null or an unknown name). */
    public void showGroup(String group) {
        if (group == null || !groupNames.contains(group))
            group = groupNames.get(0);
        TimerGroup old = timerStore.findGroup(app.getCurrentGroup());
        // A loaded old group is discarded only when a different group is shown.
        if (old != null && old.isLoaded() && !old.group.equals(group))
            old.discard();
        app.setCurrentGroup(group);
        Timer2.defaultGroup = group;
        TimerGroup g = timerStore.findGroup(group);
        // A group is loaded only when first shown.
        if (!g.isLoaded())
            g.reload();
        timers = g.timers;
        // The background instance stops here, with timers set but no views.
        if (timerList == null)
            return;
        timerList.removeAllViews();
        for (Timer2 t : timers)
            addTimerView(t);
        // sortTimers also saves the resulting id order.
        sortTimers(null);
        updateGroupInfo();
    }

    /** Orders the shown group's timers as the sort settings say (rows and stored order); top goes first of its kind. */
    public void sortTimers(Timer2 top) {
        if (timerList == null || timers == null)
            return;
        final boolean alarmingFirst = prefs.getBoolean("alarming_first", false);
        final boolean activeFirst = prefs.getBoolean("active_first", false);
        // Sorting by remaining time is off while either top setting is on.
        final boolean byRemainingTime = listValue("auto_sort", 0) == 1 && !prefs.getBoolean("last_started_timer_top", false) && !prefs.getBoolean("last_alarmed_timer_top", false);
        // top moves to the front before a stable sort, so among equal timers it stays first and
        // the rest keep their order.
        if (top != null && timers.remove(top))
            timers.add(0, top);
        Collections.sort(timers, new Comparator<Timer2>() {
            public int compare(Timer2 a, Timer2 b) {
                if (alarmingFirst && a.isStopAlarmShown() != b.isStopAlarmShown())
                    return a.isStopAlarmShown() ? -1 : 1;
                if (activeFirst && isActive(a) != isActive(b))
                    return isActive(a) ? -1 : 1;
                return byRemainingTime ? new SystemEventHandler.RemainingTimeComparator().compare(a, b) : 0;
            }
        });
        for (int i = 0; i < timers.size(); i++) {
            // Timer2 rows are views: only rows not at their sorted index are moved.
            if (timerList.getChildAt(i) != timers.get(i)) {
                timerList.removeView(timers.get(i));
                timerList.addView(timers.get(i), i);
            }
        }
        // The shown group's stored id list follows the new order.
        saveGroupTimerIds(app.getCurrentGroup());
    }

    /** Running, for the "running timers first" sort: ended and paused timers as its options say. */
    private boolean isActive(Timer2 t) {
        // Example: a finished timer counts as active only when inc_comp_t is set, and a paused one
        // only when inc_pause_t is set.
        return t.state == Timer2.TimerState.STARTED
                || t.state == Timer2.TimerState.FINISHED && prefs.getBoolean("inc_comp_t", false)
                || t.state == Timer2.TimerState.STOPPED && prefs.getBoolean("inc_pause_t", false);
    }

    /** Sorts the list once the current event is handled, with t on top when its setting says so. */
    private void sortTimersLater(final Timer2 t, String topKey) {
        final Timer2 top = prefs.getBoolean(topKey, false) ? t : null;
        if (isActivity && timerList != null) {
            // Posted to run after the current event on the UI thread; the background instance
            // never sorts.
            timerList.post(new Runnable() {
                public void run() {
                    sortTimers(top);
                }
            });
        }
    }

    private void addTimerView(Timer2 t) {
        // A view can have only one parent, so the row leaves its old list first.
        if (t.getParent() != null)
            ((ViewGroup) t.getParent()).removeView(t);
        timerList.addView(t);
        t.bindViews(true);
    }

    public void updateGroupInfo() {
        if (groupInfoBar == null || timers == null)
            return;
        // Assumes the current group exists in timerStore, which showGroup ensures.
        TimerGroup g = timerStore.findGroup(app.getCurrentGroup());
        int running = g.countRunning();
        String text = g.group + "   " + String.format(getString(R.string.group_info_string), g.count(), running);
        if (remainingTimeMode != TimeDisplayMode.NO_SHOW) {
            long total = g.getTotalElapsedSeconds(true);
            // t_r_t_f: the remaining time, or the time it ends.
            text += "   " + (listValue("t_r_t_f", 0) == 1 ? formatTime(this, System.currentTimeMillis() + total * 1000, false)
                    : formatElapsed(total, listValue("total_elapsed_format", 0) == 1));
        }
        groupInfoBar.setText(text);
        int sleep = listValue("sleep_control", 0);
        // sleep_control 2 always keeps the screen on, and 1 keeps it on only while any timer runs.
        if (sleep == 2 || sleep == 1 && !app.timers.isEmpty())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void updateTotalElapsedTime() {
        if (isActivity) {
            // Posted to the UI thread because it changes views and window flags; the background
            // instance skips it.
            runOnUiThread(new Runnable() {
                public void run() {
                    updateGroupInfo();
                }
            });
        }
    }

    /** Saves every timer, the groups, the totals, the stopwatch and the events logged so far. */
    public void saveAll() {
        // All timers and group totals go through one editor and are committed once.
        SharedPreferences.Editor e = timerPrefs.edit();
        for (Timer2 t : allTimers())
            t.storeStateInEditor(e);
        for (TimerGroup g : timerStore.values())
            g.saveElapsed(e);
        commitEditor(e);
        // Group summaries are synced after the commit, from the saved state.
        for (TimerGroup g : timerStore.values())
            g.syncSummary();
        app.saveRunningTimers();
        app.saveTotalElapsedTime();
        if (app.eventLog != null)
            app.eventLog.flushWriter();
        if (stopWatch != null)
            stopWatch.saveState(getSharedPreferences("stopwatch_pref_001", 0));
    }

    /** Stops the countdowns of every timer object (they keep their end times). */
    public void pauseAll() {
        for (Timer2 t : allTimers())
            t.pauseTimer();
    }

    public List<String> loadTimerIds(String group, SharedPreferences p) {
        ArrayList<String> ids = new ArrayList<>();
        // Example: an absent key gives an empty list.
        for (StringTokenizer st = new StringTokenizer(p.getString(getGroupPrefKey(group), ""), ID_SEPARATOR); st.hasMoreTokens(); )
            ids.add(st.nextToken());
        return ids;
    }

    public List<String> loadTimerIds(String group) {
        return loadTimerIds(group, timerPrefs);
    }

    public String getTimerIdsString(List<Timer2> list) {
        StringBuilder sb = new StringBuilder();
        // Locked on the list itself, the same lock used for app.timers.
        synchronized (list) {
            for (Timer2 t : list)
                sb.append(sb.length() == 0 ? "" : ID_SEPARATOR).append(t.getTimerId());
        }
        return sb.toString();
    }

    private void saveIds(String group, List<String> ids) {
        // Written with the whole separator, which loadTimerIds splits back on its characters.
        commitEditor(timerPrefs.edit().putString(getGroupPrefKey(group), String.join(ID_SEPARATOR, ids)));
    }

    public void saveGroupTimerIds(String group) {
        TimerGroup g = timerStore.findGroup(group);
        // Only loaded groups are written; otherwise the stored list is left as is.
        if (g != null && g.timers != null)
            commitEditor(timerPrefs.edit().putString(getGroupPrefKey(group), getTimerIdsString(g.timers)));
    }

    /** Timer objects of a group's ids, restored from the timer data where not in use. */
    public List<Timer2> loadTimers(String group, boolean create, boolean refresh) {
        List<Timer2> list = new ArrayList<>();
        // Ids that cannot be restored are skipped.
        for (String id : loadTimerIds(group)) {
            Timer2 t = getOrLoadTimer(id, create);
            if (t != null)
                list.add(t);
        }
        return list;
    }

    /** Saves a group's timers and drops those not running. */
    public void unloadTimers(String group) {
        TimerGroup g = timerStore.findGroup(group);
        if (g == null || g.timers == null)
            return;
        SharedPreferences.Editor e = timerPrefs.edit();
        for (Timer2 t : g.timers) {
            t.storeStateInEditor(e);
            // Running timers keep going after their group is unloaded.
            if (!app.timers.contains(t))
                t.pauseTimer();
        }
        commitEditor(e);
    }

    /** The timer object in use, else one restored from the timer data (set going with refresh). */
    public Timer2 getOrLoadTimer(String id, boolean refresh) {
        Timer2 t = timerStore.findTimer(id);
        if (t == null && id != null) {
            t = wire(new AlarmTimerWidget(context, id, prefs.getBoolean("show_elapsed_time", false)));
            // The new object is dropped when no stored data exists for the id.
            if (!t.recoverData(timerPrefs, refresh))
                return null;
        }
        return t;
    }

    public Timer2 findNextTimer(List<Timer2> list, Timer2 current, boolean wrap) {
        int i = list.indexOf(current) + 1;
        // Example: in a list of 3, the last timer wraps to the first only with wrap set; a timer
        // not in the list gives index 0, the first.
        return i < list.size() ? list.get(i) : wrap && !list.isEmpty() ? list.get(0) : null;
    }

    private String newTimerId() {
        // The id is the current time in ms in base 36, raised by one while a stored TITLE- key
        // already uses it, so ids are unique and contain only 0-9 and a-z.
        long n = System.currentTimeMillis();
        while (timerPrefs.contains("TITLE-" + Long.toString(n, 36)))
            n++;
        return Long.toString(n, 36);
    }

    /** Adds a timer to a group's list, and to the screen when the group is shown. */
    private void addToGroup(String group, Timer2 t) {
        TimerGroup g = timerStore.findGroup(group);
        if (g != null && g.isLoaded()) {
            g.timers.add(t);
            saveGroupTimerIds(group);
            // The view is added only when this is the shown group's list, found by identity.
            if (g.timers == timers && timerList != null)
                addTimerView(t);
        } else {
            // Unloaded group: the id is appended to the stored list, and the object is paused
            // unless it runs, since no list keeps it.
            List<String> ids = loadTimerIds(group);
            ids.add(t.getTimerId());
            saveIds(group, ids);
            if (!app.timers.contains(t))
                t.pauseTimer();
        }
        updateGroupInfo();
    }

    private void removeFromGroup(Timer2 t) {
        // For an unknown group only the view and the checked list are cleaned up.
        TimerGroup g = timerStore.findGroup(t.groupName);
        if (g != null && g.isLoaded()) {
            g.timers.remove(t);
            saveGroupTimerIds(g.group);
        } else if (g != null) {
            List<String> ids = loadTimerIds(g.group);
            ids.remove(t.getTimerId());
            saveIds(g.group, ids);
        }
        if (timerList != null)
            timerList.removeView(t);
        checkedTimers.remove(t);
        updateGroupInfo();
    }

    /** Creates a timer in the current group (TimerCreatorDialog). */
    public Timer2 createTimer(String title, Timer2.TimerParams params) {
        Timer2 t = newTimer(title, params, app.getCurrentGroup());
        addToGroup(t.groupName, t);
        return t;
    }

    private Timer2 newTimer(String title, Timer2.TimerParams params, String group) {
        Timer2 t = wire(new AlarmTimerWidget(context, newTimerId(), title, prefs.getBoolean("show_elapsed_time", false)));
        t.setParams(params);
        t.groupName = group;
        // Persisted at once so that the timer can be restored later by its id.
        t.persistState(timerPrefs, true, false);
        return t;
    }

    /** Saves an edited timer (TimerCreatorDialog). */
    public void updateTimer(Timer2 t) {
        t.persistState(timerPrefs, true, false);
        updateGroupInfo();
    }

    public String getDefaultTimerTitle() {
        return prefs.getString("def_t_t", "Timer");
    }

    public void scrollToLastTimer() {
        if (timerScroll != null) {
            // Posted so that the scroll runs after the new row has been laid out.
            timerScroll.post(new Runnable() {
                public void run() {
                    timerScroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    public void deleteTimer(Timer2 t) {
        // The alarm and countdown stop before the timer leaves the running list, its group and
        // storage, and the running list is saved last.
        t.stopAlarmAndRefresh(true);
        t.pauseTimer();
        app.timers.remove(t);
        removeFromGroup(t);
        t.removeSavedState(timerPrefs);
        app.saveRunningTimers();
    }

    public void copyTimerToGroup(String group, Timer2 t, boolean show, boolean confirmed) {
        // Only title and params are copied; the copy gets a new id and starts from its own state.
        Timer2 copy = newTimer(t.getTitle(true), t.getParams(), group);
        addToGroup(group, copy);
    }

    public void moveTimer(String group, Timer2 t, boolean show, boolean confirmed) {
        // Runs first, while t.groupName still names the old group.
        removeFromGroup(t);
        t.saveGroup(group, timerPrefs);
        t.saveState(timerPrefs);
        addToGroup(group, t);
    }

    /** True when starting toStart more timers is refused. */
    public boolean checkMaxRunningTimers(int toStart, boolean showMessage) {
        // Always false here, so no start is refused.
        return false;
    }

    public void refreshTimersIfNotLoaded() {
        if (timerStore.isEmpty())
            reloadAll();
    }

    /** Stores the group names in this order; the groups keep their objects by name. */
    public void saveGroupList(List<String> names) {
        groupNames = new ArrayList<>(names);
        LinkedHashMap<String, TimerGroup> old = new LinkedHashMap<>();
        for (TimerGroup g : timerStore.values())
            old.put(g.group, g);
        timerStore.clear();
        for (String n : groupNames)
            timerStore.put(n, old.containsKey(n) ? old.get(n) : new TimerGroup(n, app));
        commitEditor(timerPrefs.edit().putString(GROUP_NAMES, String.join("^", groupNames)));
    }

    public boolean addTimerGroup(String name) {
        // A duplicate name is refused with false.
        if (groupNames.contains(name))
            return false;
        addGroupObject(name);
        // The new name is appended at the end of the group order.
        saveGroupList(new ArrayList<>(timerStore.keySet()));
        return true;
    }

    public boolean copyTimerGroup(String from, String to) {
        // The target must be a new group; each timer that can be restored is copied into it.
        if (!addTimerGroup(to))
            return false;
        for (String id : loadTimerIds(from)) {
            Timer2 t = getOrLoadTimer(id, true);
            if (t != null)
                copyTimerToGroup(to, t, false, false);
        }
        return true;
    }

    public boolean changeTimerGroupName(String from, String to) {
        if (groupNames.contains(to) || !groupNames.contains(from))
            return false;
        // Everything is saved first, so the keys rewritten below hold current data.
        saveAll();
        List<String> ids = loadTimerIds(from);
        TimerGroup g = timerStore.findGroup(from);
        // The old id list and the old total elapsed key are removed.
        SharedPreferences.Editor e = timerPrefs.edit().remove(getGroupPrefKey(from)).remove(g.totalElapsedKey());
        for (String id : ids)
            e.putString("G-" + id, to);
        commitEditor(e);
        saveIds(to, ids);
        for (Timer2 t : allTimers())
            if (from.equals(t.groupName))
                t.groupName = to;
        // The object is renamed in place; saveGroupList then keys it under the new name.
        g.group = to;
        g.changed = true;
        // The group keeps its place in the order.
        groupNames.set(groupNames.indexOf(from), to);
        saveGroupList(groupNames);
        if (from.equals(app.getCurrentGroup())) {
            app.setCurrentGroup(to);
            Timer2.defaultGroup = to;
            updateGroupInfo();
        }
        return true;
    }

    public void deleteTimerGroup(String group) {
        // deleteTimer also drops each id from the stored list of the group.
        for (String id : loadTimerIds(group)) {
            Timer2 t = getOrLoadTimer(id, true);
            if (t != null)
                deleteTimer(t);
        }
        // Applied asynchronously, unlike the commits elsewhere.
        timerPrefs.edit().remove(getGroupPrefKey(group)).apply();
        groupNames.remove(group);
        // At least one group always remains.
        if (groupNames.isEmpty())
            groupNames.add(app.defaultGroup);
        saveGroupList(groupNames);
        if (group.equals(app.getCurrentGroup())) {
            app.clearCurrentGroup();
            // The deleted current group is replaced on screen by the first group.
            showGroup(null);
        }
    }

    /** The main screen shows nothing that depends on the checked timers. */
    public void onTimerCheckChanged() {
    }

    //------------------------------------------------------------------
    // Timer events

    public void onTimerStateChanged(Timer2 t, Timer2.TimerState previous, Timer2.TimerState current) {
        synchronized (app.timers) {
            // Membership of the running list is updated even when the state did not change.
            if (current != Timer2.TimerState.STARTED)
                app.timers.remove(t);
            else if (!app.timers.contains(t))
                app.timers.add(t);
        }
        if (previous == current)
            return;
        t.persistState(timerPrefs, false, false);
        app.saveRunningTimers();
        // The activity reschedules in onPause instead.
        if (!isActivity)
            new SystemEventHandler().rescheduleTimers(appContext);
        // Linked timers start at the finish unless linkTiming is AT_ALARM_STOP, which
        // onTimerAlarmed handles when the alarm stops; a null linkTiming starts them here.
        if (current == Timer2.TimerState.FINISHED && t.params.linkTiming != AlarmStopMode.AT_ALARM_STOP)
            startLinked(t);
        // Only when ended_notif is 1 and the screen is not in front; onResume cancels this
        // notification id.
        if (current == Timer2.TimerState.FINISHED && (!isActivity || isPaused) && listValue("ended_notif", 0) == 1) {
            NotificationIcons icons = app.getStorage();
            SystemEventHandler.showNotification(context, 998, "expired_timer_channel", context.getString(R.string.a_pre_notif_msg_title),
                    String.format(context.getString(R.string.a_notif_msg_content), t.getTimerTitle()), null, null,
                    icons.getFinishedIconRes(), icons.getEndedIcon(), true, false, null);
        }
        // Raises the started timer when last_started_timer_top is set.
        if (current == Timer2.TimerState.STARTED)
            sortTimersLater(t, "last_started_timer_top");
        updateTotalElapsedTime();
    }

    public void onTimerCompleted(Timer2 t) {
        // Logs to the old end log only while it replaces the event history.
        if (app.eventLogOff)
            endLog().add(t);
    }

    /** An alarm started (stopped false) or stopped. */
    public void onTimerAlarmed(Timer2 t, long startTime, boolean stopped, boolean manual) {
        MultiTimerService service = app.service;
        if (!stopped) {
            // Audio focus is taken when an alarm starts.
            app.getHelper().requestAudioFocus();
            sortTimersLater(t, "last_alarmed_timer_top");
        }
        // Only the background instance notifies; the third argument is true for timers outside the
        // default group, and the fourth asks for full screen when a_notif equals 2.
        if (!stopped && !isActivity && service != null && service.isAlarmNotificationEnabled())
            service.notifyAlarms(t, false, !app.defaultGroup.equals(t.groupName),
                    listValue("a_notif", 1) == NotificationStyle.FULL_SCREEN_NOTIFICATION.ordinal());
        // Starts links at the alarm's stop for AT_ALARM_STOP timers.
        if (stopped && t.params.linkTiming == AlarmStopMode.AT_ALARM_STOP)
            startLinked(t);
        // The lock screen flag clears only once no alarm is still active.
        if (stopped && isActivity && screenOnMode == ScreenOnMode.WHILE_ALARM_RINGS && app.getHelper().getActiveCount(true) == 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            });
        }
    }

    public void onAlarmFinished(Timer2 t, long startTime, boolean fromManager, boolean manually) {
        // The volume set for the alarm (updateAlarmVolume) goes back once no alarm sounds.
        app.getHelper().recoverPreviousVolume(true, true);
        // Audio focus is released only when no alarm sounds.
        if (app.getHelper().getActiveCount(true) == 0)
            app.getHelper().releaseAudioFocus();
        // Forwards the end as a stop, which starts AT_ALARM_STOP links.
        onTimerAlarmed(t, startTime, true, manually);
    }

    /** Starts the timers a timer links to, up to its trigger limit. */
    public void startLinked(Timer2 t) {
        Timer2.TimerParams p = t.params;
        // When the limit is reached nothing happens and the count stays.
        if (p.linkMode == null || p.linkMode == NavigationAction.NONE || t.isTriggerLimitReached())
            return;
        // The count rises before the targets start.
        t.incrementTriggerCount();
        // For SELECT_GROUP, linkedTimerId holds a group name; the other modes use the timer's own
        // group.
        List<Timer2> list = loadTimers(p.linkMode == NavigationAction.SELECT_GROUP ? p.linkedTimerId : t.groupName, true, false);
        int n = list.size(), i = list.indexOf(t);
        List<Timer2> targets = list;
        if (p.linkMode == NavigationAction.SELECT_TIMER)
            targets = Collections.singletonList(getOrLoadTimer(p.linkedTimerId, true));
        else if (n > 0 && p.linkMode != NavigationAction.SELECT_GROUP)
            targets = Collections.singletonList(list.get(p.linkMode == NavigationAction.NEXT_TIMER ? (i + 1) % n
                    : p.linkMode == NavigationAction.PREVIOUS_TIMER ? (i + n - 1) % n : p.linkMode == NavigationAction.FIRST_TIMER ? 0 : n - 1));
        for (Timer2 x : targets) {
            // The source, null, disabled and running targets are skipped.
            if (x == null || x == t || !x.isEnabled() || x.state == Timer2.TimerState.STARTED)
                continue;
            // A finished target is reset so it can start again.
            if (x.state == Timer2.TimerState.FINISHED)
                x.resetTimer();
            x.startTimer(false);
        }
    }

    /** Alarm output of the screen: screen on, over the lock screen, per the settings. */
    public void setAlarmRinging(boolean ringing) {
        // false is ignored; the flags are cleared in onStop and onTimerAlarmed.
        if (!isActivity || !ringing)
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                // turn_screen_on defaults to on; the lock screen flag needs a screenOnMode other
                // than OFF.
                getWindow().addFlags((prefs.getBoolean("turn_screen_on", true) ? WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON : 0)
                        | (screenOnMode != ScreenOnMode.OFF ? WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED : 0));
            }
        });
    }

    /** Shows the stopwatch in place of the timer list, or the list again. */
    public void setStopwatchVisible(boolean visible) {
        if (stopWatch == null)
            return;
        stopWatch.setVisibility(visible ? View.VISIBLE : View.GONE);
        timerScroll.setVisibility(visible ? View.GONE : View.VISIBLE);
        // HIDE means the list is hidden behind the stopwatch.
        timerListMode = visible ? VisibilityMode.HIDE : VisibilityMode.SHOW;
    }

    //------------------------------------------------------------------
    // Sound

    public void updateAlarmVolume(boolean keepCurrent) {
        int volume = prefs.getInt("alarm_volume", -1);
        // -1, the default, means no volume set; the system volume is then left as is.
        if (prefs.getBoolean("override_system_volume", false) && volume >= 0)
            app.getHelper().setVolume(alarmStream, volume, keepCurrent, false);
    }

    /** After a settings or sound dialog: reads the settings again, restores the volume. */
    public void updateAlarmState(boolean reload, boolean restoreVolume) {
        // Settings are reread only when asked.
        if (reload)
            loadSettings();
        app.getHelper().recoverPreviousVolume(true, true);
    }

    public void checkTtsLocaleSupport(Context ctx, SpeechPlayer player) {
        // Values below LANG_AVAILABLE mean the default locale's language is missing or not
        // supported.
        if (player.tts != null && player.tts.isLanguageAvailable(Locale.getDefault()) < TextToSpeech.LANG_AVAILABLE)
            Toast.makeText(ctx, R.string.tts_init_failed, Toast.LENGTH_LONG).show();
    }

    private void toggleSoundMode() {
        // Mutes both the timers' media and the app's audio helper together.
        soundMode = soundMode == SoundMode.SOUND_ON ? SoundMode.VIBRATION : SoundMode.SOUND_ON;
        Timer2.setMediaMuted(soundMode != SoundMode.SOUND_ON);
        app.getHelper().mute(soundMode != SoundMode.SOUND_ON);
    }

    //------------------------------------------------------------------
    // Menu, actions, keys

    /** Runs one of the actions the settings offer for keys and taps (R.array.pref_actions). */
    public boolean runAction(int action) {
        // The numbers match R.array.pref_actions and the options menu ids; 0 and unknown numbers
        // return false, so the caller's default handling runs.
        switch (action) {
            case 1:
                showTimerCreator(null);
                break;
            case 2:
                TimerGroupDialog d = dialogFactory.getGroupDialog();
                d.setCopyCheckVisible(false);
                d.setButton3Visible(true);
                d.listener = new TimerGroupDialog.Listener() {
                    public void onGroupSelected(TimerGroupDialog dialog, Bundle param) {
                    }

                    public void onGroupAction(TimerGroupDialog dialog, String groupName, Bundle param) {
                        // Choosing a group in the dialog shows it.
                        showGroup(groupName);
                    }
                };
                d.show();
                break;
            case 3:
                // Toggles between the stopwatch and the timer list.
                setStopwatchVisible(stopWatch.getVisibility() != View.VISIBLE);
                break;
            case 4:
                showTimerDetailDialog(null);
                break;
            case 5:
                openPreferences(null, false);
                break;
            case 6:
                toggleSoundMode();
                break;
            case 7:
                openOptionsMenu();
                break;
            case 8:
                dialogFactory.getVolumeDialog().show();
                break;
            case 9:
                new TtsSettingsDialog(this, getString(R.string.tts_settings)).show();
                break;
            case 10:
                showLinkAssistant();
                break;
            case 11:
                // Made afresh with arguments, so that every host prepares it with them (MultiTimerFree).
                removeDialog(DialogId.HELP.ordinal());
                showDialog(DialogId.HELP.ordinal(), new Bundle());
                break;
            default:
                return false;
        }
        return true;
    }

    /** Items: the actions of R.array.pref_actions 2 to 6, volume, speech, link assistant, help. */
    public void createOptionsMenu(Menu menu, boolean extended) {
        // Menu item ids equal action numbers, so onOptionsItemSelected passes them straight to
        // runAction; the array needs at least 7 entries.
        String[] actions = getResources().getStringArray(R.array.pref_actions);
        for (int i = 2; i <= 6; i++)
            menu.add(0, i, 0, actions[i]);
        // Item 6 is checked while sound is off.
        menu.findItem(6).setCheckable(true).setChecked(soundMode != SoundMode.SOUND_ON);
        menu.add(0, 8, 0, R.string.alarm_volume_title);
        menu.add(0, 9, 0, R.string.tts_settings);
        menu.add(0, 10, 0, R.string.link_assistant_title);
        menu.add(0, 11, 0, R.string.help);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return runAction(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** The options menu as a dialog (menu key, stopwatch menu button). */
    @Override
    public void openOptionsMenu() {
        // The PopupMenu only supplies an empty Menu to fill; the menu is shown by OptionMenuDialog
        // instead.
        Menu menu = new PopupMenu(this, mainLayout).getMenu();
        createOptionsMenu(menu, true);
        OptionMenuDialog d = new OptionMenuDialog(this, this);
        d.setKeyHandler(new KeyEventForwarder());
        d.populateMenu(menu);
        d.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String key = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "vol_up_b_a" : keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? "vol_down_b_a" : null;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
            return true;
        }
        // A volume key whose action is 0 goes to super, keeping the normal volume change.
        return key != null && runAction(listValue(key, 0)) || super.onKeyDown(keyCode, event);
    }

    /** Links the timers of the shown group in a chain, each starting the next, run a number of times. */
    private void showLinkAssistant() {
        final LinkAssistantDialog d = new LinkAssistantDialog(this);
        d.setupButtons(1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int w) {
                int runs;
                try {
                    // A count that is not a number leaves all timers unchanged.
                    runs = Integer.parseInt(d.runCountInput.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                for (Timer2 t : timers) {
                    // The last timer is found by identity; an empty list skips the loop.
                    boolean last = t == timers.get(timers.size() - 1);
                    // Example with 3 timers and runs 3: all link to the next, the last with limit
                    // 2 and the others with 0; with runs 1 or less the last gets NONE.
                    t.params.linkMode = last && runs <= 1 ? NavigationAction.NONE : NavigationAction.NEXT_TIMER;
                    if (t.params.linkTiming == null)
                        t.params.linkTiming = defaultLinkTiming;
                    // The last timer starts the first again runs - 1 times.
                    t.params.triggerLimit = last ? Math.max(runs - 1, 0) : 0;
                    t.resetTriggerCount();
                    updateTimer(t);
                    t.updateStatusText();
                }
            }
        }, null);
        d.show();
    }

    //------------------------------------------------------------------
    // Dialogs

    /** The timer editor for a new timer (null) or for the timer of the id, made afresh each time. */
    public void showTimerCreator(String timerId) {
        // Set before showDialog, because onPrepareDialog reads it; removeDialog makes
        // onCreateDialog build a new editor.
        editTimerId = timerId;
        removeDialog(DialogId.CREATE_TIMER.ordinal());
        showDialog(DialogId.CREATE_TIMER.ordinal());
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Uses the localized asset folder.
        if (id == DialogId.HELP.ordinal())
            return createDialog(c.b.a.b.b.i.KeysAndAssets.assetUrl(this, true) + "help.htm", null, true);
        // Any id other than HELP gets a new timer editor.
        TimerCreatorDialog d = new TimerCreatorDialog(this).setCallback(this);
        // Stored list values index these enums directly.
        d.setButtonOrder(ButtonOrder.values()[listValue("cd_b_b_od", 0)]);
        d.setFocusBehavior(LayoutDirection.values()[listValue("t_f_f_s_d", 1)], TimeUnit.values()[listValue("t_f_i_f_p", 0)]);
        // Created here, before onPrepareDialog fills it, as Activity.showDialog does too.
        d.create();
        return d;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DialogId.CREATE_TIMER.ordinal())
            return;
        TimerCreatorDialog d = (TimerCreatorDialog) dialog;
        // Only timers in use are found; for any other id the editor opens with new timer values.
        Timer2 t = editTimerId == null ? null : timerStore.findTimer(editTimerId);
        d.setEditMode(t != null, editTimerId);
        d.setParams(t != null ? t.getTitle(true) : "", t != null ? t.getParams() : newTimerParams());
        d.focusTitle();
    }

    /** Settings of a new timer from the defaults of the settings. */
    public Timer2.TimerParams newTimerParams() {
        Timer2.TimerParams p = new Timer2.TimerParams();
        // A missing setting falls back to the default text, which is parsed here.
        p.link = Timer2.TimeSpan.parse(prefs.getString("def_ext_time", "SECOND:10:SECOND:0"));
        p.dayMode = listValue("default_timer_mode", 0) == 1;
        p.alarmType = AlarmOutput.values()[listValue("alarm_type", 0)];
        p.linkTiming = defaultLinkTiming;
        String sound = prefs.getString("default_alarm_sound", "");
        // An empty setting leaves the new timer's sound unset.
        if (sound.length() > 0)
            p.soundUri = Uri.parse(sound);
        return p;
    }

    /** A web dialog for a URL or a help page ("help:page.html"). */
    public Dialog createDialog(String url, String title, boolean fullScreen) {
        return createHelpDialog(this, url, title, fullScreen, false);
    }

    public Dialog createHelpDialog(Context ctx, String url, String title, boolean fullScreen, boolean unused) {
        WebViewDialog d = new WebViewDialog(ctx, title, fullScreen);
        d.setLinkListener(new HelpLinkListener(ctx));
        // Example: help:page.html becomes the help URL followed by page.html.
        d.loadUrl(url.startsWith("help:") ? AppContext.getHelpUrl(ctx, true) + url.substring(5) : url);
        return d;
    }

    /** A list of items to check; OK passes the checked ones. The neutral button checks all. */
    public Dialog createSelectionDialog(List<String> items, String title, boolean checked, final GroupSelectionListener listener) {
        final String[] names = items.toArray(new String[0]);
        boolean[] states = new boolean[names.length];
        // Every item starts checked, or every item starts unchecked.
        Arrays.fill(states, checked);
        AlertDialog d = new AlertDialog.Builder(this).setTitle(title).setMultiChoiceItems(names, states, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int w) {
                        // The checked positions are read when OK is pressed.
                        SparseBooleanArray s = ((AlertDialog) di).getListView().getCheckedItemPositions();
                        ArrayList<String> result = new ArrayList<>();
                        for (int i = 0; i < names.length; i++)
                            if (s.get(i))
                                result.add(names[i]);
                        listener.onGroupsSelected(result);
                    }
                })
                .setNegativeButton(R.string.cancel_string, null)
                .setNeutralButton(android.R.string.selectAll, null).create();
        // The neutral button is given no click listener here; it is handed to
        // SelectAllOnShowListener when the dialog shows.
        d.setOnShowListener(new SelectAllOnShowListener(this, d));
        return d;
    }

    /** Event history of a timer, or of all timers for null; the old end log when that is used. */
    public void showTimerDetailDialog(Timer2 t) {
        EventLogger log = app.getEventLog();
        // Without the event log, the old end log file is read and shown.
        if (log == null) {
            new AlertDialog.Builder(this).setTitle(R.string.ended_timer_log).setView(endLog().build())
                    .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        TimerEventHistoryView view = new TimerEventHistoryView(this, log);
        // A stored size of 0 keeps the view's default.
        if (prefs.getInt("hist_t_s", 0) > 0)
            view.setTextSize(prefs.getInt("hist_t_s", 0));
        Dialog d = new Dialog(this, R.style.FullScreenDialogTheme);
        d.setContentView(view);
        view.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                d.dismiss();
            }
        });
        if (t != null)
            view.showTimerHistory(t);
        else
            view.showAllTimerHistory();
        d.show();
    }

    public void onTimerCountChanged(String key, int messageId, int duration) {
        // Toasts are kept by key so cancelToast can reach them.
        toasts.showToast(key, messageId, duration);
    }

    public void cancelToast(String key) {
        Toast t = toasts.get(key);
        // Unknown keys are ignored.
        if (t != null)
            t.cancel();
    }

    /** A dialog of the timer editor that may play sounds is shown: updateAlarmState restores the volume after any dialog. */
    public void setSubDialogShown(boolean shown) {
    }

    public void openPreferences(String key, boolean focusOnly) {
        Intent i = new Intent(this, MultiTimerPreference.class);
        if (key != null)
            i.putExtra(focusOnly ? "FOCUS_PREFERENCE" : "OPEN_PREFERENCE", key);
        startActivity(i);
    }

    public void openStoreListing() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }

    public void sendFeedbackEmail() {
        FileSharing.sendEmail(this, "support@example.com", getString(shouldShowTimers() ? R.string.app_name : R.string.free_app_name),
                Logger.deviceInfo(), null);
    }

    //------------------------------------------------------------------
    // Permissions, results

    public boolean hasPermissions() {
        return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(PermissionPattern pattern, PermissionCallback callback) {
        // Replaces any callback still pending.
        permissionCallback = callback;
        requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode == PERMISSION_REQUEST && permissionCallback != null)
            permissionCallback.onResult(results[0] == PackageManager.PERMISSION_GRANTED);
        // Cleared after any result, so each callback runs at most once.
        permissionCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SOUND_PICKER && soundPickerListener != null)
            soundPickerListener.onRingtonePicked(resultCode, data == null ? null : data.getData());
    }
}
