/*
 * Application-wide state holder for a multi-timer app. onCreate opens two SharedPreferences files,
 * reads settings, converts older stored formats and loads the list of user-added ringtone URIs.
 * Other code then reaches shared objects through this instance: the list of running timers, the
 * current timer group, the sound helper, the speech engine and the event log, most of them created
 * lazily on first request. Ringtone titles, URIs and URI validity results are cached in three
 * in-memory maps that are filled as lookups succeed. Total elapsed time, the current group and
 * running timer IDs are written back to preferences by explicit save calls.
 */
package app.ui;

import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import app.dialog.Logger;
import app.dialog.SpeechPlayer;
import org.mivinia.multitimer.MultiTimer;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimer.MultiTimerService;
import org.mivinia.multitimer.SystemEventHandler;
import org.mivinia.multitimerfree.R;

public class AppContext extends androidx.multidex.MultiDexApplication {


    public static final Uri PREF_URI = Uri.parse("content://org.example.multitimerfree.PREF");

    /**
     * Sentinel group name stored for timers that have no group; resolveGroupName maps it to
     * defaultGroup for display.
     */
    private static final String NAME_NO_GROUP = "DE_$#!!";

    private static final String KEY_RUNNING_TIMERS = "RUNNING_TIMERS";
    private static final String KEY_CURRENT_GNAME = "CUR_GNAME";

    private static final String PREF_FILENAME = "multitimer_pref_001";
    private static final String CONFIG_DATA_FILENAME = "multitimer_config_data_001";

    private static final String KEY_CURRENT_VERSION = "CURRENT_VERSION";

    private static final String KEY_ADDED_URI = "rp2_added_uri_list";
    /**
     * Joins added URIs into one preference string; loadAddedUris splits on this exact sequence,
     * and none of its characters has a special meaning as a regular expression.
     */
    private static final String ADDED_URI_SEPARATOR = "#  ,;&";

    private static final String KEY_TOTAL_ELAPSED_TIME = "total_elapsed_time";

    private static final String KEY_SHOW_ELAPSED_TIME = "show_elapsed_time";

    private static final String KEY_CONVERT_TIMER_TEXT = "e_t_conv";
    private static final String KEY_HTML_CONVERSION = "e_t_html_c";

    private static final String KEY_MAX_EVENT_LOGGING = "max_event_logging";
    private static final String KEY_USER_OFF_EVENT_LOGGING = "u_o_e_l";
    private static final String KEY_OVER_LOCK_MODE = "show_o_l_m";
    private static final String KEY_OVER_LOCK = "over_lock";

    /**
     * Upper bound applied to the parsed max-event-log setting in onCreate.
     */
    private static final int MAX_SUPPORTED_MAX_EVENT_LOGGING = 20000;

    /**
     * Static, so it survives across Application instances in the same process; onCreate only opens
     * or closes the debug log when the stored setting differs from this value.
     */
    public static boolean loggingEnabled = false;

    public AlarmSoundManager helper = null;
    public SpeechPlayer ttsEngine = null;

    public boolean busy = false;

    public boolean running = false;

    public MultiTimerService service = null;

    public NotificationIcons storage =null;

    public MultiTimerBase activity = null;

    /**
     * Timers currently in the STARTED state, rebuilt from preferences by recoverRunningTimers;
     * onCreate finally sets it to a synchronized list.
     */
    public List<Timer2> timers = null;
    public boolean recovered = false;

    /**
     * configPrefs holds settings and the added-URI list; timerPrefs holds timer data, the running
     * timer IDs and the current group name.
     */
    public SharedPreferences configPrefs = null;
    public SharedPreferences timerPrefs = null;

    public long totalElapsedTime = 0;

    public EventLogger eventLog = null;

    public String currentGroup = null;
    public String defaultGroup = null;

    public boolean convertTimerText = true;
    public boolean htmlConversion = false;

    // Note: default is 1000
    public boolean eventLogOff = false;
    public int maxEventLog = 1000;

    //-----------------------
    // Added ringtone URIs, saved under KEY_ADDED_URI.
    //
    public List<String> addedUris = null;
    /**
     * Caches in both directions between ringtone title and URI, filled by title and URI lookups;
     * removeAddedUri drops both directions for one URI.
     */
    public HashMap<String, Uri> titleToUri = null;
    public HashMap<Uri, String> uriToTitle = null;
    /**
     * Cached results of checkUriValidity, holding VALID and INVALID only, so NO_PERMISSION is
     * checked again on every call.
     */
    public HashMap<Uri, UriValidity> uriValidity = null;

    public enum UriValidity {
        VALID,
        INVALID,
        NO_PERMISSION,
    }


    /**
     * Only Japanese gets its own help folder; every other locale falls back to "en". With fromWeb
     * false, the path is built from the app's asset URL instead of the web base.
     */
    public static String getHelpUrl(Context context, boolean fromWeb) {
        String path = null;
        String lang = Locale.getDefault().getLanguage();
        if (!lang.equals("ja")) {
            lang = "en";
        }
        if (fromWeb) {
            path = util.text.TextBuilder.concat("https://help.example/android/MultiTimer/docs/help/ver_1/", lang, "/");
        }
        else {
            path = c.b.a.b.b.i.KeysAndAssets.assetUrl(context, false) + "help/ver_1/" + lang + "/";
        }
        return path;
    }

    /**
     * Does nothing when nothing was saved, so addedUris stays null until addUri creates it. Loaded
     * entries are checked at once and invalid ones removed.
     */
    public void loadAddedUris() {
        String values = configPrefs.getString(KEY_ADDED_URI, null);
        if (values == null)
            return;
        String [] parts = values.split(ADDED_URI_SEPARATOR);
        if (parts.length > 0) {
            addedUris = new ArrayList<>(Arrays.asList(parts));
            removeInvalidUris();
        }
    }

    /**
     * Rebuilds the stored string from addedUris, calling KeysAndAssets.key with the separator
     * after every entry except the last. An empty list removes the key instead of storing an empty
     * string.
     */
    public void saveAddedUris() {
        if (addedUris == null)
            return;
        String uriString = null;
        for (int i=0;i<addedUris.size();i++) {
            if (uriString == null)
                uriString = addedUris.get(i);
            else
                uriString = util.text.TextBuilder.begin(uriString).append(addedUris.get(i)).toString();
            if (i != addedUris.size() - 1)
                uriString = c.b.a.b.b.i.KeysAndAssets.key(uriString, ADDED_URI_SEPARATOR);
        }

        SharedPreferences.Editor editor = configPrefs.edit();
        if (uriString != null && uriString.length() > 0)
            editor.putString(KEY_ADDED_URI, uriString);
        else
            editor.remove(KEY_ADDED_URI);
        editor.apply();
    }

    /**
     * Writes the IDs of STARTED timers only, joined by a separator. recoverRunningTimers
     * tokenizes on each separator character, so empty pieces between separators are skipped.
     */
    public synchronized void saveRunningTimers() {
        SharedPreferences.Editor editor = timerPrefs.edit();

        String timerIdString = new String();
        for (int i = 0; i < timers.size(); ++i) {
            Timer2 t = timers.get(i);
            if (t.state == Timer2.TimerState.STARTED) {
                timerIdString += t.getTimerId();

                if (i != timers.size() - 1) {
                    timerIdString += ",^#,;";
                }
            }
        }

        editor.putString(KEY_RUNNING_TIMERS, timerIdString);
        editor.apply();
    }

    /**
     * Rebuilds the running timer list from the IDs saved by saveRunningTimers. When the list is
     * already filled and forceReRecover is false, it returns without reloading. When no ID string
     * exists and the stored app version sorts before "4.1.0", it falls back to
     * migrateRunningTimers. In both paths the saved IDs are rewritten, so entries that are no
     * longer STARTED are dropped from storage.
     */
    public void recoverRunningTimers(Context context, boolean forceReRecover) {

        if (Logger.isInitialized())
            Logger.write("main", util.text.TextBuilder.begin("recoverRunningTimers() - force=").append(currentGroup).toString());

        if (timers != null && timers.size() > 0 && !forceReRecover)
            return;

        timers.clear();

        String timerIds = timerPrefs.getString(KEY_RUNNING_TIMERS, null);
        boolean savePref = false;
        if (timerIds == null) {
            String vers = configPrefs.getString(KEY_CURRENT_VERSION, null);
            // This is a string comparison, so for example "4.0.9" sorts before "4.1.0" and
            // triggers the migration.
            if (vers != null && vers.compareTo("4.1.0") < 0) {
                migrateRunningTimers(context);
                savePref = true;
            }
        }
        else if (timerIds.length()>0) {

            boolean front = configPrefs.getBoolean(KEY_SHOW_ELAPSED_TIME, false);

            // Each character of the separator is its own delimiter, so IDs are split at every
            // comma, caret, hash and semicolon, and empty tokens are skipped.
            StringTokenizer st = new StringTokenizer(timerIds, ",^#,;");
            while (st.hasMoreTokens()) {
                String timerId = st.nextToken();

                Timer2 t = new AlarmTimerWidget(context, timerId, front);
                t.recoverData(timerPrefs, false);

                // A timer that has stopped since it was saved is left out, and savePref makes the
                // saved ID string be rewritten without it.
                if (t.state == Timer2.TimerState.STARTED) {
                    timers.add(t);

                    if (Logger.isInitialized())
                        Logger.write("main", util.text.TextBuilder.begin("recoverRunningTimers() - Added To The List. id=").append(t.getTimerId()).toString());
                }
                else
                    savePref = true;
            }
        }

        if (savePref)
            saveRunningTimers();
    }

    /**
     * Removes the URI from the validity and title caches before it is removed from the list.
     * Preferences are saved only if the string was actually in addedUris.
     */
    public void removeAddedUri(String value) {
        if (value == null)
            return;
        if (addedUris == null)
            return;
        Uri u = Uri.parse(value);
        uriValidity.remove(u);
        String title = uriToTitle.remove(u);
        if (title != null)
            titleToUri.remove(title);
        if (addedUris.remove(value)) {
            saveAddedUris();
        }
    }

    public void loadDefaultGroupName() {
        defaultGroup= getString(R.string.default_group_name);
    }

    public synchronized void resetTotalElapsedTime() {
        totalElapsedTime = 0;
    }

    /**
     * Null is ignored. Preferences are written and the backup service told only when the name
     * really changes.
     */
    public synchronized void setCurrentGroup(String gname) {

        if (gname == null)
            return;

        if (!gname.equals(currentGroup)) {
            currentGroup = gname;
            SharedPreferences.Editor editor = timerPrefs.edit();
            editor.putString(KEY_CURRENT_GNAME, gname);
            editor.apply();

            BackupManager.dataChanged(getPackageName());
        }
    }

    public synchronized void saveTotalElapsedTime() {
        SharedPreferences.Editor editor = configPrefs.edit();
        editor.putLong(KEY_TOTAL_ELAPSED_TIME, totalElapsedTime);
        editor.apply();
        BackupManager.dataChanged(getPackageName());
    }

    /**
     * The total is capped at 359999999; once it reaches the cap, further additions return at once.
     * Example: 359999990 plus 20 becomes 359999999.
     */
    public synchronized void addElapsedTime(long elapsedTime) {

        if (totalElapsedTime == 359999999L)
            return;

        totalElapsedTime += elapsedTime;
        if (totalElapsedTime > 359999999L)
            totalElapsedTime = 359999999L;
    }

    //------------------------------------------------
    // 無効な URI をリストから削除する
    //
    public void removeInvalidUris() {
        // Each entry is checked through checkUriString. Only INVALID entries are dropped, so
        // NO_PERMISSION entries stay, and the list is saved only when its size changed.
        if (addedUris == null || addedUris.size() == 0)
            return;

        int count = addedUris.size();
        Iterator<String> it = addedUris.iterator();

        while (it.hasNext()) {
            String uriString = it.next();
            UriValidity v = this.checkUriString(uriString);
            if (v == UriValidity.INVALID) {
                it.remove();
            }
        }

        if (count != addedUris.size())
            saveAddedUris();
    }

    /**
     * URIs that check as INVALID are not added; NO_PERMISSION and VALID URIs are added and saved
     * at once. Duplicates are not filtered.
     */
    public void addUri(Uri uri) {
        if (addedUris == null)
            addedUris = new ArrayList<>();
        UriValidity v = this.checkUriValidity(uri);
        if (v == UriValidity.INVALID)
            return;
        addedUris.add(uri.toString());
        saveAddedUris();
    }

    public synchronized void clearCurrentGroup() {
        this.currentGroup=null;
        SharedPreferences.Editor editor = timerPrefs.edit();
            editor.remove(KEY_CURRENT_GNAME);
        editor.apply();
    }

    /**
     * Holds the logger's lock so that clearing, refreshing the file and reloading run as one step
     * against other users of the same logger.
     */
    public void flushEventLog() {
        EventLogger el = this.eventLog;
        if (el != null) {
            synchronized (el) {
                el.clearEvents();
                el.refreshFile2();
                el.reloadEvents2();
            }
        }
    }

    /**
     * Closes the writer and drops the instance; the next getEventLog call creates a new logger
     * unless logging is off.
     */
    public void closeEventLog() {
        EventLogger el = this.eventLog;
        if (el != null)
            el.closeWriter();
        eventLog = null;
    }

    public void disableDebugLog() {
        Logger.closeAll();
    }

    public void enableDebugLog() {
        String logDir = MultiTimerBase.getLogDirectory(this);
        Logger.init(logDir);
    }

    /**
     * Conversion for data stored before "4.1.0": reads the timer IDs listed under the current
     * group's preference key, falling back to the no-group sentinel. Each timer whose stored group
     * differs is saved under that group. Only STARTED timers with remaining time above zero are
     * kept in the list.
     */
    private void migrateRunningTimers(Context context) {

        timers.clear();

        String gname = timerPrefs.getString(KEY_CURRENT_GNAME, NAME_NO_GROUP);
        String key = MultiTimerBase.getGroupPrefKey(gname);
        String groupContent = timerPrefs.getString(key, null);
        if (groupContent != null && groupContent.length() > 0) {
            StringTokenizer st = new StringTokenizer(groupContent, ",^#,;");
            while (st.hasMoreTokens()) {
                String timerId = st.nextToken();

                Timer2 t = new AlarmTimerWidget(context, timerId, false);
                t.recoverData(timerPrefs, false);
                if (t.groupName == null || !t.groupName.equals(gname)) {
                    t.saveGroup(gname, timerPrefs);
                }

                if (t.getState() == Timer2.TimerState.STARTED) {
                    if (t.getRemainingTime() > 0)
                        timers.add(t);
                }
            }
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Notification channels exist from Android O on, so they are created only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SystemEventHandler.createNotificationChannels(this);
        }

        timers = new ArrayList<>();

        this.titleToUri = new HashMap<>();
        this.uriToTitle = new HashMap<>();
        this.uriValidity = new HashMap<>();

        this.helper = null;
        this.ttsEngine = null;

        configPrefs = getSharedPreferences(CONFIG_DATA_FILENAME, Context.MODE_PRIVATE);
        timerPrefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

        // The log is switched only on a change, so a repeated onCreate with the same setting
        // leaves an open log as it is.
        boolean oldLogMode = loggingEnabled;
        loggingEnabled = configPrefs.getBoolean("e_l", false);
        if (loggingEnabled != oldLogMode) {
            if (loggingEnabled)
                enableDebugLog();
            else
                disableDebugLog();
        }

        loadDefaultGroupName();

        this.eventLogOff = configPrefs.getBoolean(KEY_USER_OFF_EVENT_LOGGING, false);
        // The setting is stored as a string. A value that fails to parse leaves maxLog at 0; the
        // result is then clamped to 0..20000, so "50000" becomes 20000 and "-5" becomes 0.
        String maxEventLog = configPrefs.getString(KEY_MAX_EVENT_LOGGING, "1000");
        int maxLog = 0;
        try {
            maxLog = Integer.parseInt(maxEventLog);
        }
        catch (Exception e) {
            Log.e("MultiTimerApplication", "Failed to get EVENT_LOGGING: ", e);
        }
        if (maxLog < 0)
            maxLog = 0;
        else if (maxLog > MAX_SUPPORTED_MAX_EVENT_LOGGING)
            maxLog = MAX_SUPPORTED_MAX_EVENT_LOGGING;
        this.maxEventLog = maxLog;

        // Same string comparison of versions as in recoverRunningTimers: data from before "4.1.0"
        // has its imported groups merged.
        String vers = configPrefs.getString(KEY_CURRENT_VERSION, null);
        if (vers != null && vers.compareTo("4.1.0") < 0) {
            MultiTimerBase.mergeImportedGroups(timerPrefs, defaultGroup);
        }

        // Convert the old boolean KEY_OVER_LOCK into KEY_OVER_LOCK_MODE
        if (configPrefs.contains(KEY_OVER_LOCK)) {
            // The old boolean is replaced by a mode stored as the enum's ordinal in string form:
            // true maps to TILL_APP_IS_CLOSED_AFTER_ALARM, false to OFF. The old key is removed,
            // so the conversion runs only once.
            boolean bOverLock = configPrefs.getBoolean(KEY_OVER_LOCK, true);

            MultiTimerBase.ScreenOnMode newMode = bOverLock
                    ? MultiTimerBase.ScreenOnMode.TILL_APP_IS_CLOSED_AFTER_ALARM
                    : MultiTimerBase.ScreenOnMode.OFF;

            SharedPreferences.Editor editor = configPrefs.edit();
            editor.remove(KEY_OVER_LOCK);
            String newModeName = String.valueOf(newMode.ordinal());
            editor.putString(KEY_OVER_LOCK_MODE, newModeName);
            editor.apply();
        }

        this.currentGroup = timerPrefs.getString(KEY_CURRENT_GNAME, null);
        if (Logger.isInitialized())
            Logger.write("main", util.text.TextBuilder.begin("Recovered Current Group=").append(this.currentGroup).toString());

        this.convertTimerText = configPrefs.getBoolean(KEY_CONVERT_TIMER_TEXT, true);
        this.htmlConversion = configPrefs.getBoolean(KEY_HTML_CONVERSION, false);

        // Other access to totalElapsedTime goes through synchronized methods, so the initial read
        // takes the same lock.
        synchronized (this) {
            totalElapsedTime = configPrefs.getLong(KEY_TOTAL_ELAPSED_TIME, 0);
        }

        timers = Collections.synchronizedList(new ArrayList<Timer2>());

        // Runs last because the URI check it triggers reads the caches and preferences set up
        // above.
        loadAddedUris();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Created once on first request and then shared; synchronized so that two threads do not
     * create two helpers.
     */
    public synchronized AlarmSoundManager getHelper() {

        if (helper == null) {
            helper = new AlarmSoundManager(this);
        }

        return helper;
    }

    public SharedPreferences getConfigPrefs() {
        return getSharedPreferences(CONFIG_DATA_FILENAME, Context.MODE_PRIVATE);
    }
    public synchronized String getCurrentGroup() {
        return currentGroup;
    }
    /**
     * Returns the default group name for the no-group sentinel and any other name unchanged.
     */
    public String resolveGroupName(String gname) {
        return gname.equals(NAME_NO_GROUP) ? this.defaultGroup : gname;
    }

    public NotificationIcons getStorage() {
        if (this.storage == null)
            storage = new NotificationIcons(this);
        return this.storage;
    }

    public Class getMainActivityClass() { return MultiTimer.class; }

    //-----------------------------------------------------------
    // Get Ringtone title from a URI string. The URI string was created
    // with RingtoneManger.getRingtoneUri();
    //
    public String lookupRingtoneTitle(Uri u) {
        // Answers from the cache first. Otherwise it asks RingtoneManager; a SecurityException or
        // any other failure leaves the title null, and only found titles are cached in both maps.
        String title = uriToTitle.get(u);
        if (title != null)
            return title;

        Ringtone r = null;
        try {
            r = RingtoneManager.getRingtone(this, u);
        }
        catch (SecurityException e) {
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (r != null) {
            title = r.getTitle(this);
            titleToUri.put(title, u);
            uriToTitle.put(u, title);
        }
        return title;
    }

    /**
     * Returns null for null or empty input; any exception during parsing or lookup is printed and
     * also gives null.
     */
    public String getRingtoneTitle(String uri) {

        String title = null;

        try {

            if (uri != null && uri.length() > 0) {

                Uri u = Uri.parse(uri);
                if (u == null)
                    return null;

                title = lookupRingtoneTitle(u);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return title;
    }

    /**
     * Checks the title cache first, then scans the system ringtone list. A URI found there is
     * cached in both directions.
     */
    public Uri getRingtoneUri(String ringtoneTitle) {
        Uri u = titleToUri.get(ringtoneTitle);
        if (u != null)
            return u;

        String uriString = findRingtoneUriByTitle(ringtoneTitle);
        if (uriString == null)
            return null;

        u = Uri.parse(uriString);
        if (u != null) {
            titleToUri.put(ringtoneTitle, u);
            uriToTitle.put(u, ringtoneTitle);
        }
        return u;
    }

    /**
     * Scans only TYPE_RINGTONE entries and returns the URI of the first row whose column 1 equals
     * the title exactly. Rows with two or fewer columns or a null title are skipped. Returns null
     * when nothing matches or the query fails.
     */
    public String findRingtoneUriByTitle(String title) {

        if (title == null)
            return null;

        String uriString = null;
        try {
            RingtoneManager rm = new RingtoneManager(this);
            rm.setType(RingtoneManager.TYPE_RINGTONE);
            Cursor cursor = rm.getCursor();
            while (cursor.moveToNext()) {

                int count = cursor.getColumnCount();
                if (count <= 2)
                    continue;

                String t = cursor.getString(1);
                if (t == null)
                    continue;

                if (t.equals(title)) {

                    Uri u = rm.getRingtoneUri(cursor.getPosition());
                    uriString = u.toString();

                    break;
                }
            }

            cursor.close();
        }
        catch (SecurityException e) {
        }
        catch (Exception e) {
            e.printStackTrace();
            if (Logger.isInitialized()) {
                String stackText = Log.getStackTraceString(e);
                Logger.writeLine("main", util.text.TextBuilder.begin("MultiTimerApplication:getRingtoneUriString() ").append(stackText).toString(), true);
            }
        }

        return uriString;
    }

    public List<Timer2> getTimers() {
        return timers;
    }

    public int getTimerCount() {
        List<Timer2> list = this.timers;
        if (list == null)
            return 0;

        return list.size();
    }

    /**
     * Creates and initializes the engine on first request. If the existing engine reports
     * NOT_INITIALIZED from initOrNotify, it is replaced by a new one initialized with the same
     * listener; otherwise initOrNotify handles the listener.
     */
    public synchronized SpeechPlayer getTtsEngine(final SpeechPlayer.TtsInitListener listener) {

        if (this.ttsEngine == null) {

            ttsEngine = new SpeechPlayer(this);
            ttsEngine.initialize(listener);

        } else if (ttsEngine.initOrNotify(listener) == SpeechPlayer.TtsEngineState.NOT_INITIALIZED) {
            ttsEngine = new SpeechPlayer(this);
            ttsEngine.initialize(listener);
        }

        return ttsEngine;
    }

    /**
     * Returns null while the user has turned event logging off. The logger is created lazily with
     * the configured entry limit, and events are reloaded when adjustFileSize2 reports true.
     */
    public EventLogger getEventLog() {

        if (this.eventLogOff)
            return null;

        if (eventLog == null) {
            eventLog = new EventLogger(this, "event_history1.log");
            eventLog.maxEntries = this.maxEventLog;
            if (eventLog.adjustFileSize2())
                eventLog.reloadEvents2();
        }
        return eventLog;
    }

    /**
     * Looks the URI up through the content resolver and returns VALID only when the DATA path
     * names an existing file. A URI with no row, a null path or a missing file stays INVALID. A
     * SecurityException gives NO_PERMISSION, which is not cached. Any title read on the way is
     * cached unless the URI already has one.
     */
    public UriValidity checkUriValidity(Uri u) {
        UriValidity r = UriValidity.INVALID; // assume the worst

        if (u == null)
            return r;

        // Cached answers skip the query, so a file deleted after a VALID result still reads as
        // VALID until the cache entry is removed.
        if (uriValidity.containsKey(u))
            return uriValidity.get(u);

        ContentResolver cr = getContentResolver();
        String[] proj = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE };
        try {
            Cursor cursor = cr.query(u, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    String title = cursor.getString(1);

                    if (path != null) {
                        File f = new File(path);
                        if (f.exists())
                            r = UriValidity.VALID;
                    }

                    if (title != null && !uriToTitle.containsKey(u)) {
                        uriToTitle.put(u, title);
                        titleToUri.put(title, u);
                    }
                }
                cursor.close();
            }
        }
        catch (SecurityException e) {
            e.printStackTrace();
            if (Logger.isInitialized()) {
                String stackText = Log.getStackTraceString(e);
                Logger.write("main", util.text.TextBuilder.begin("MultiTimerApplication:isValidUri() ").append(stackText).toString());
            }
            r = UriValidity.NO_PERMISSION;
        }
        catch (Exception e) {
            e.printStackTrace();
            if (Logger.isInitialized()) {
                util.text.TextBuilder.logStackTrace(e, util.text.TextBuilder.begin("MultiTimerApplication:isValidUri() "), "main");
            }
        }

        if (r != UriValidity.NO_PERMISSION)
            uriValidity.put(u, r);
        return r;
    }

    public UriValidity checkUriString(String value) {
        if (value == null)
            return UriValidity.INVALID;
        Uri u = Uri.parse(value);
        return checkUriValidity(u);
    }

    /**
     * An empty ID is rejected before any query. Otherwise it is compared with the device's
     * ANDROID_ID, and a null system value or any failure gives false.
     */
    public boolean isDeviceId(String devId) {

        if (devId.length() == 0)
            return false;

        try {
            String currentDevId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            return currentDevId != null && currentDevId.equals(devId);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isSupported() {
        return true;
    }
}
