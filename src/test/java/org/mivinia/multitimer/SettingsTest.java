/*
 * Drives the settings activity as a user would and checks what it stores and what the main screen
 * does with it. setUp launches the main screen and keeps its preferences store in prefs. open
 * pauses the main screen, has it start the settings, and builds that started intent into the
 * settings field. tap, choose, press and pref then act on those settings, so open must run first
 * in every test that uses them. back finishes the settings and resumes the main screen; the tests
 * that check effects on the main screen read them only after that resume.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import app.dialog.MenuAdapter;
import app.dialog.MenuItemView;
import app.ui.AlarmLengthDialog;
import app.ui.Timer2;
import color.picker.view.dialog.ColorPickerDialog;
import java.io.File;
import java.util.concurrent.TimeUnit;
import net.margaritov.preference.colorpicker.ColorPickerPreference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.mivinia.util.NumberPickerPlusMsgPreference;
import org.mivinia.util.SeekBarPreference;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen (MultiTimerPreference), opened and used as from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The launched main screen, shared by every test and the helpers; StartApp.launch is cast to
     * MultiTimerBase, so a launcher activity of another type fails setUp.
     */
    MultiTimerBase main;
    /**
     * Set only by open; null until then, so tap, choose and pref need open to have run.
     */
    MultiTimerPreference settings;
    /**
     * The store the settings write to, read directly by the assertions rather than through the
     * preference objects.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        main = (MultiTimerBase) StartApp.launch();
        // Mode 0 is Context.MODE_PRIVATE; the name must match the store the app uses, or every
        // prefs assertion reads an empty store.
        prefs = main.getSharedPreferences("multitimer_config_data_001", 0);
    }

    /**
     * Advances the main looper clock by 10 ms and runs the tasks due by then, so dialogs and UI
     * work posted by a click exist before the next assertion; every helper that clicks ends with
     * it.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /** Settings as the main screen opens them; key and focus as openPreferences takes them. */
    MultiTimerPreference open(String key, boolean focus) {
        // Pausing first matches the main screen's state when the settings come on top; back and
        // the other tests resume it again later.
        new Instrumentation().callActivityOnPause(main);
        main.openPreferences(key, focus);
        // openPreferences only records a start request, so the settings activity is built here
        // from that intent, which carries key and focus to it; setup runs it through create, start
        // and resume.
        settings = Robolectric.buildActivity(MultiTimerPreference.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets work the settings post while resuming run, such as opening the screen for key,
        // before the caller asserts on it.
        idle();
        return settings;
    }

    /** Taps the row of key, opening the screens above it first, as a user does; returns the dialog shown. */
    Dialog tap(String key) {
        // The screen holding key; for a key on a nested screen whose dialog is not shown yet, its
        // own key is tapped first, which recurses up to the root. For "e_t_conv" this first taps
        // "timer_related", whose dialog openAndFocusShowTheScreenOfTheKey expects.
        PreferenceScreen s = settings.findPreferenceScreen(key, null);
        if (s != settings.getPreferenceScreen() && s.getDialog() == null) tap(s.getKey());
        // Clicks the row at the position indexOfPreference gives, as the list would pass it, so
        // the preference's own click handling runs.
        s.onItemClick(null, null, settings.indexOfPreference(s, key), 0);
        idle();
        // The latest dialog shown anywhere; for a row that opens nothing, such as a checkbox, this
        // is whatever dialog was shown before.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps key and picks row i of the list it shows. */
    void choose(String key, int i) {
        // Casts to AlertDialog, so it only suits keys whose tap shows a list dialog; row i is then
        // clicked as a user would.
        ListView list = ((AlertDialog) tap(key)).getListView();
        list.performItemClick(null, i, 0);
        idle();
    }

    /**
     * button is one of the DialogInterface BUTTON_ constants; the cast fails for dialogs that are
     * not AlertDialogs.
     */
    static void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        idle();
    }

    Preference pref(String key) {
        // PreferenceActivity.findPreference also searches nested screens, so keys of any screen
        // resolve without opening it.
        return settings.findPreference(key);
    }

    /** Back on the main screen from the settings. */
    void back() {
        // Finishing alone does not resume the main screen in Robolectric, so its resume is called
        // by hand; that resume is where the tests below see settings applied.
        settings.finish();
        new Instrumentation().callActivityOnResume(main);
        idle();
    }

    /** A timer of the given minutes in the shown group. */
    Timer2 timer(String title, int minutes) {
        // Starts from the main screen's defaults and changes only the minutes, so the sort tests
        // can order timers by length.
        Timer2.TimerParams p = main.newTimerParams();
        p.minutes = minutes;
        return main.createTimer(title, p);
    }

    @Test
    public void opensFromOptionsMenu() throws Exception {
        // Child 0 of the bar is the menu button; the test relies on that position.
        main.buttonBar.getChildAt(0).performClick();   // the bar's menu button
        ViewGroup rows = ((app.dialog.OptionMenuDialog) ShadowDialog.getLatestDialog()).menuLayout;
        // Clicks every TextView row whose text is "Settings" and skips other child views, such as
        // dividers.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof android.widget.TextView && "Settings".equals(((android.widget.TextView) rows.getChildAt(i)).getText().toString()))
                rows.getChildAt(i).performClick();
        idle();
        // The click only records a start request; its component must be the settings class.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiTimerPreference.class.getName(), i.getComponent().getClassName());
        settings = Robolectric.buildActivity(MultiTimerPreference.class, i).setup().get();
        // The root screen holds eight entries; adding or removing a top-level entry changes this
        // count.
        assertEquals(8, settings.getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void openAndFocusShowTheScreenOfTheKey() {
        // Each open builds a new settings activity from a fresh request, so every call checks its
        // key alone.
        open("timer_group_related", false);   // TimerGroupDialog
        assertTrue(((PreferenceScreen) pref("timer_group_related")).getDialog().isShowing());
        open("alarm_setting_prefscreen", false);   // help page link to a screen of the root
        assertTrue(((PreferenceScreen) pref("alarm_setting_prefscreen")).getDialog().isShowing());
        open("def_t_t", false);   // help page link to a preference: its dialog opens
        assertTrue(((DefaultTimerTitlePreference) pref("def_t_t")).getDialog().isShowing());
        open("e_t_conv", true);   // help page: the row is selected, not clicked
        Dialog d = ((PreferenceScreen) pref("timer_related")).getDialog();
        // With focus true, the timer_related list is scrolled so that the row of e_t_conv is the
        // first visible one.
        assertEquals(settings.indexOfPreference((PreferenceScreen) pref("timer_related"), "e_t_conv"),
                ((ListView) d.findViewById(android.R.id.list)).getFirstVisiblePosition());
    }

    @Test
    public void customPreferencesStoreWhatTheirDialogsSet() {
        open(null, false);
        // The returned dialog holds the default_title field, whose text the positive button
        // stores.
        Dialog d = tap("def_t_t");
        ((EditText) d.findViewById(R.id.default_title)).setText("Tea");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tea", prefs.getString("def_t_t", null));
        // The summary is rebuilt from the stored value once the dialog closes.
        assertEquals("Current title:  Tea", pref("def_t_t").getSummary());

        d = tap("def_ext_time");
        ExtensionTimePreference ext = (ExtensionTimePreference) pref("def_ext_time");
        // Picking 2 with unit 1 and a second value of 30, with the second unit left at its start,
        // stores "MINUTE:2:SECOND:30", so unit index 1 of the first picker stands for MINUTE.
        ext.extensionView.valuePicker1.setValue(2);
        ext.extensionView.unitPicker1.setValue(1);
        ext.extensionView.valuePicker2.setValue(30);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("MINUTE:2:SECOND:30", prefs.getString("def_ext_time", null));
        // The summary shortens the same value: MINUTE:2 becomes +2m and SECOND:30 becomes (30s).
        assertEquals("Current value: +2m (30s)", ext.getSummary());

        TextSizePreference title = (TextSizePreference) pref("title_t_s");
        // With nothing stored the title size reads "Automatic", while the history size below shows
        // its 14 dp start value.
        assertEquals("Automatic", title.getSummary());
        d = tap("title_t_s");
        title.picker.setValue(20);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, prefs.getInt("title_t_s", 0));
        assertEquals("20 dp", title.getSummary());

        EventHistoryTextSizePreference hist = (EventHistoryTextSizePreference) pref("hist_t_s");
        assertEquals("14 dp", hist.getSummary());
        d = tap("hist_t_s");
        hist.picker.setValue(9);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, prefs.getInt("hist_t_s", 0));
        assertEquals("9 dp", hist.getSummary());

        NumberPickerPlusMsgPreference tweak = (NumberPickerPlusMsgPreference) pref("ts_tweak");
        assertEquals("0 %", tweak.getSummary());
        d = tap("ts_tweak");
        // Two picker steps up from the shown 0 % store 10, so the picker moves by indexes over a
        // list of steps, not by percent.
        tweak.picker.setValue(tweak.picker.getValue() + 2);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, prefs.getInt("ts_tweak", 0));
        assertEquals("10 %", tweak.getSummary());

        // Tapping text_color shows a ColorPickerDialog; the positive button writes the picked
        // color both to the store and to the preference's value field.
        ColorPickerDialog color = (ColorPickerDialog) tap("text_color");
        color.picker.setColor(0xff336699);
        press(color, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xff336699, prefs.getInt("text_color", 0));
        assertEquals(0xff336699, ((ColorPickerPreference) pref("text_color")).value);
    }

    @Test
    public void numberPickerListsEveryStepAndShowsAnOffStepMaximum() {
        // Built directly from two attributes set to 10 and 3, with no settings screen.
        NumberPickerPlusMsgPreference p = new NumberPickerPlusMsgPreference(main, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.attr_7f040106, "10").addAttribute(R.attr.attr_7f040162, "3").build());
        // getDisplayedValue takes the value, not its index: 9 is the last step below the maximum
        // of 10.
        assertEquals("9", p.getDisplayedValue(9));   // 0, 3, 6, 9
        p.value = 10;   // the maximum, off the steps
        // Binding the dialog view fills the picker from value, which must be set before this call.
        p.onBindDialogView(android.view.LayoutInflater.from(main).inflate(R.layout.number_picker_plus_msg, null));
        // The value 10 lies off the steps, so the picker selects the step 9 below it.
        assertEquals("9", p.picker.getDisplayedValues()[p.picker.getValue()]);
    }

    @Test
    public void listsShowTheirChoiceAsSummary() {
        open(null, false);
        // Off is the shown summary when nothing is stored.
        assertEquals("Off", pref("auto_sort").getSummary());
        // Row 1 stores "1" and the summary becomes that row's title.
        choose("auto_sort", 1);
        assertEquals("1", prefs.getString("auto_sort", null));
        assertEquals("By remaining time", pref("auto_sort").getSummary());
        choose("m_sb_ce_g", 2);
        assertEquals("Ignore start button taps less than 500 ms apart", pref("m_sb_ce_g").getSummary());
        // t_a_o_a is never touched, so its summary comes from its start value.
        assertEquals("Schedule the alarm 1 seconds early", pref("t_a_o_a").getSummary());
        Dialog d = tap("tts_t");
        ((EditText) d.findViewById(android.R.id.edit)).setText("$title done");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // The summary of tts_t is the stored text itself.
        assertEquals("$title done", pref("tts_t").getSummary());
    }

    @Test
    public void optionsEnableTheOptionsThatDependOnThem() {
        // Each tap toggles one checkbox; the assertions after it check which rows depending on it
        // turn enabled or disabled.
        open(null, false);
        assertTrue(pref("auto_sort").isEnabled());
        tap("last_started_timer_top");
        // Turning on last_started_timer_top disables auto_sort and inc_comp_t.
        assertFalse(pref("auto_sort").isEnabled());
        assertFalse(pref("inc_comp_t").isEnabled());
        tap("active_first");
        // Turning on active_first enables inc_comp_t and inc_pause_t again.
        assertTrue(pref("inc_comp_t").isEnabled() && pref("inc_pause_t").isEnabled());
        assertFalse(pref("a_notif").isEnabled());
        tap("b_a_t_f");
        assertTrue(pref("a_notif").isEnabled());
        assertFalse(pref("show_o_l_m").isEnabled());
        tap("show_r_in_n");
        assertTrue(pref("show_s_in_nr").isEnabled());
        tap("e_t_conv");
        assertFalse(pref("e_t_html_c").isEnabled());
        tap("u_o_s_d");
        assertFalse(pref("cd_b_b_od").isEnabled());
        assertFalse(pref("v_m_l").isEnabled());
        tap("e_l");
        assertTrue(pref("d_l").isEnabled() && pref("v_m_l").isEnabled() && pref("v_tw_l").isEnabled());
    }

    @Test
    public void colorThemeSetsAllColors() {
        open(null, false);
        // Choosing a theme writes every color key at once, not only color_theme.
        choose("color_theme", 1);   // Light
        String[] keys = {"action_bar_background_color", "action_bar_foreground_color", "background_color", "ended_time_color",
                "non_running_time_color", "running_time_color", "text2_color", "text_color", "timer_action_button_color",
                "timer_time_frame_color", "timer_pause_button_color", "timer_reset_button_color", "timer_resume_button_color",
                "timer_start_button_color"};
        // Paired by index with keys; both arrays must keep the same order and length.
        int[] light = {0xFF1976D2, 0xFFFFFFFF, 0xFFFAFAFA, 0xFFC62828, 0xFF212121, 0xFF2E7D32, 0xFF616161, 0xFF212121,
                0xFFBDBDBD, 0xFFE0E0E0, 0xFFFFCA28, 0xFFEF9A9A, 0xFF90CAF9, 0xFFA5D6A7};
        // The key is the failure message, so a mismatch names the color that differs.
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], light[i], prefs.getInt(keys[i], 0));
        // The theme index is stored as an int, unlike the list values stored as strings.
        assertEquals(1, prefs.getInt("color_theme", 0));
    }

    @Test
    public void addSoundPicksASoundAndListsIt() throws Exception {
        // The Media provider reports this file's path for its one sound, so the file must exist
        // before the sound is picked.
        File file = new File(main.getFilesDir(), "bell.ogg");
        file.createNewFile();
        Uri uri = Uri.parse("content://media/external/audio/media/7");
        Robolectric.setupContentProvider(Media.class, "media");
        // Gives the player a duration of 3000 ms and no preparation delay for this URI, so the
        // settings can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        open(null, false);
        // The neutral button of the sound list is Add sound; it first shows a dialog explaining
        // the permission request.
        press(tap("default_alarm_sound"), DialogInterface.BUTTON_NEUTRAL);   // Add sound
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);   // why the permission is asked
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // Clears earlier starts so the next started activity read below is the picker.
        shadowOf(settings).clearNextStartedActivities();
        // Request code 1 with the permission granted starts a pick intent for a result.
        settings.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning the URI stores it as the default sound.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(uri.toString(), prefs.getString("default_alarm_sound", null));
        AlertDialog d = (AlertDialog) tap("default_alarm_sound");
        ListView list = d.getListView();
        // Row 0 is always Silent and row 1 is the added sound, titled with the name Media returns.
        assertEquals("Silent", ((MenuAdapter.MenuItemData) list.getAdapter().getItem(0)).title);
        assertEquals("Bell", ((MenuAdapter.MenuItemData) list.getAdapter().getItem(1)).title);
        list.performItemClick(null, 0, 0);
        // The pick only takes effect with the positive button.
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("default_alarm_sound", null));
        assertEquals("Silent", pref("default_alarm_sound").getSummary());
        list = ((AlertDialog) tap("default_alarm_sound")).getListView();   // Delete on the added sound's menu
        // Creates the row views so getChildAt can reach the added sound's row.
        shadowOf(list).populateItems();
        int rows = list.getAdapter().getCount();
        ((MenuItemView) list.getChildAt(1)).menuIcon.performClick();
        // The menu icon of row 1 opens a popup menu; its item 0 deletes the added sound.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // The list shrinks by one row, and with no added sound left the stored list key is
        // removed.
        assertEquals(rows - 1, list.getAdapter().getCount());
        assertFalse(prefs.contains("rp2_added_uri_list"));
    }

    /** The media store with one sound, "Bell", a file of the app. */
    public static class Media extends ContentProvider {
        /**
         * Always succeeds, so the provider is usable as soon as it is set up.
         */
        public boolean onCreate() { return true; }
        /**
         * Returns one row for every query, whatever the URI, selection or order.
         */
        public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(cols);
            Object[] row = new Object[cols.length];
            // _id gives "7", matching the URI's last segment, _data gives the path of bell.ogg,
            // and every other column gives "Bell", which becomes the sound's title.
            for (int i = 0; i < cols.length; i++) row[i] = cols[i].equals("_id") ? "7" : cols[i].equals("_data") ? new File(getContext().getFilesDir(), "bell.ogg").getPath() : "Bell";
            c.addRow(row);
            return c;
        }
        public String getType(Uri u) { return "audio/ogg"; }
        /**
         * Writes are ignored: insert returns null and delete and update report no rows.
         */
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void deniedPermissionOffersAppInfo() {
        open(null, false);
        // Same path as addSoundPicksASoundAndListsIt up to the permission result.
        press(tap("default_alarm_sound"), DialogInterface.BUTTON_NEUTRAL);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(settings).clearNextStartedActivities();
        // A denied result shows a dialog instead of starting the picker.
        settings.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // Its positive button opens this app's details page.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);   // App info
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + settings.getPackageName(), i.getDataString());
        // No further start is recorded, so the picker never opens after a denial.
        assertNull(shadowOf(settings).getNextStartedActivity());   // no sound picker
    }

    @Test
    public void alarmVolumeSliderAndPlayAsMedia() {
        AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        open(null, false);
        ListView rows = (ListView) tap("alarm_setting_prefscreen").findViewById(android.R.id.list);
        // Tapping this screen sets inAlarmScreen on the settings.
        assertTrue(settings.inAlarmScreen);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_ALARM));   // the main screen sets the alarm volume
        // Creates the rows so the seek bar of the volume preference is bound.
        shadowOf(rows).populateItems();
        SeekBarPreference volume = (SeekBarPreference) pref("alarm_volume");
        // The slider's range is the alarm stream's maximum volume.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), volume.seekBar.getMax());
        volume.seekBar.setProgress(3);
        // The value is only applied when tracking stops: it is stored and set on the alarm stream.
        volume.onStopTrackingTouch(volume.seekBar);
        assertEquals(3, prefs.getInt("alarm_volume", 0));
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_ALARM));
        // The alarm value is rescaled to the music range and rounded; with alarm maximum 7 and
        // music maximum 15, 3 * 15 / 7 = 6.43, plus 0.5 gives 6.
        int expected = (int) (3f * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / volume.max + 0.5);
        tap("play_as_media");
        // play_as_media switches the sound preference to the music stream, rescales the volume
        // value and sets the music stream to it.
        assertEquals(AudioManager.STREAM_MUSIC, ((RingtonePreference2) pref("default_alarm_sound")).streamType);
        assertEquals(expected, volume.value);
        assertEquals(expected, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void helpLinksShowTheWebHelpPages() throws Exception {
        open(null, false);
        // Each pair is a help key and the page its dialog must load from WEB_HELP.
        for (String[] k : new String[][] {{"t_t_h", "help_timer_title.html"}, {"t_g_h", "help_timer_group.html"}}) {
            Dialog d = tap(k[0]);
            assertTrue(d.isShowing());
            // The dialog's WebView is found by searching its view tree, as it has no known id.
            String url = shadowOf(findWebView(d.getWindow().getDecorView())).getLastLoadedUrl();
            assertEquals(HelpTest.WEB_HELP + k[1], url);
        }
    }

    /**
     * Depth-first search in child order; returns the first WebView found, or null when the tree
     * holds none.
     */
    static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    @Test
    public void switchingToTheOldEndLogAsks() throws Exception {
        open(null, false);
        // The tap stores true at once and shows a dialog asking.
        tap("u_o_e_l");
        assertTrue(prefs.getBoolean("u_o_e_l", false));
        // The negative button puts the value back to false.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("u_o_e_l", true));
    }

    @Test
    public void platformSettingsScreens() {
        open(null, false);
        // Opening the settings stores IGNORE_BATTERY_OPT.
        assertTrue(prefs.contains("IGNORE_BATTERY_OPT"));
        assertFalse(pref("c_o_i_s").isEnabled());   // API 26+: no old shortcut
        assertFalse(pref("u_o_n_i").isEnabled());   // API 24+: the app icon is not used
        assertTrue(pref("notif_icon_color_prefscreen").isEnabled());
        // Starts the platform notification settings for this app, with the package in
        // EXTRA_APP_PACKAGE.
        tap("other_notif_settings");
        Intent i = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(settings.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tap("s_b_o_s");
        // s_b_o_s starts the platform battery optimization list.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsTakeEffectBackOnMainScreen() {
        // A timer must exist so its title view can be checked after the return.
        main.createTimer("Tea", main.newTimerParams());
        open(null, false);
        choose("color_theme", 1);   // Light
        choose("create_button_position", 1);   // top
        choose("text_size", 2);   // large
        Dialog d = tap("title_t_s");
        ((TextSizePreference) pref("title_t_s")).picker.setValue(20);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Same as back but without idle, so the effects checked below are applied by the resume
        // itself.
        settings.finish();
        new Instrumentation().callActivityOnResume(main);
        assertEquals(0xFFFAFAFA, ((ColorDrawable) main.mainLayout.getBackground()).getColor());
        // Index 0 in the main layout is the top position chosen.
        assertEquals(0, main.mainLayout.indexOfChild(main.createButton));
        // Text size large scales dimensions by 1.2: 10 becomes 12.
        assertEquals(12, main.scaleDimension(10));
        Timer2 t = main.timers.get(0);
        // The title size is 20 sp converted to pixels with the display's metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, main.getResources().getDisplayMetrics()), t.titleView.getTextSize(), 0.01);
    }

    @Test
    public void mainScreenDeletesAllTimersAndClearsHintChecks() {
        main.createTimer("Tea", main.newTimerParams());
        main.addTimerGroup("Work");
        open(null, false);
        // Turning use_alarm_clock off shows a hint with a do-not-ask-again checkbox.
        Dialog hint = tap("use_alarm_clock");   // turning it off asks, with "do not ask again"
        ((CheckBox) hint.findViewById(R.id.do_not_ask_again_checkbox)).setChecked(true);
        press(hint, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("use_alarm_clock", true));
        // The checked box is stored under the option's key with the DNS-no_ prefix.
        assertTrue(prefs.getBoolean("DNS-no_use_alarm_clock", false));
        tap("c_n_s_d_c");
        // The positive button of d_a_tg confirms deleting all timers and groups.
        press(tap("d_a_tg"), DialogInterface.BUTTON_POSITIVE);
        settings.finish();
        // The deletions and clearing of the stored keys happen on this resume, not in the
        // settings.
        new Instrumentation().callActivityOnResume(main);
        assertTrue(main.timers.isEmpty());
        assertTrue(main.allTimers().isEmpty());
        assertFalse(main.groupNames.contains("Work"));
        // All three keys are removed after the main screen has acted on them.
        assertFalse(prefs.contains("DNS-no_use_alarm_clock") || prefs.contains("c_n_s_d_c") || prefs.contains("d_a_tg"));
    }

    @Test
    public void alarmLengthCustomAndReset() {
        open(null, false);
        assertEquals("10 sec", pref("alarm_length").getSummary());
        // Row 8 is Custom length..., which opens an AlarmLengthDialog.
        choose("alarm_length", 8);   // Custom length...
        AlarmLengthDialog d = (AlarmLengthDialog) ShadowDialog.getLatestDialog();
        d.valuePicker.setValue(3);
        d.unitPicker.setValue(1);
        press(d, DialogInterface.BUTTON_POSITIVE);
        // Value 3 with unit 1 stores "180", seconds: 3 minutes times 60.
        assertEquals("180", prefs.getString("alarm_length", null));
        assertEquals("3 min", pref("alarm_length").getSummary());
        // With one custom length added, row 10 is Remove custom lengths; it resets the value to
        // "10" and drops the stored list.
        choose("alarm_length", 10);   // Remove custom lengths
        assertEquals("10", prefs.getString("alarm_length", null));
        assertEquals("10 sec", pref("alarm_length").getSummary());
        assertFalse(prefs.contains("c_alarm_len_list"));
    }

    @Test
    public void storedValuesTheListsNoLongerHoldAreReplaced() {
        // Values that no list entry holds are stored before opening.
        prefs.edit().putString("default_alarm_anim", "4").putString("default_alarm_sound", "content://media/external/audio/media/99")
                .putString("alarm_length", "7").commit();
        open(null, false);
        // Opening replaces them: the animation falls back to "0", the unlisted sound is removed
        // and the length falls back to "10".
        assertEquals("0", prefs.getString("default_alarm_anim", null));
        assertEquals("Alarm clock", pref("default_alarm_anim").getSummary());
        assertFalse(prefs.contains("default_alarm_sound"));
        assertEquals("10", prefs.getString("alarm_length", null));
    }

    @Test
    public void playAsMediaKeepsTheVolumeWhenBothStreamsHaveTheSameRange() {
        AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Both streams then have maximum 15, so the rescaling is 9 * 15 / 15 = 9 and the volume
        // stays as it was.
        shadowOf(am).setStreamMaxVolume(15);
        prefs.edit().putInt("alarm_volume", 9).commit();
        open(null, false);
        tap("play_as_media");
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void oldShortcutIsSentToTheLauncherBelowApi26() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 25 only while opening the settings and confirming the shortcut;
        // finally restores it, so the rest of the run sees the real level even if an assertion
        // fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            open(null, false);
            press(tap("c_o_i_s"), DialogInterface.BUTTON_POSITIVE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The shortcut is sent as a broadcast to the launcher, recorded by the application's
        // shadow.
        Intent i = shadowOf(settings.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", i.getAction());
        Intent start = i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut's start intent targets the main screen's class and carries OLD_ICON true.
        assertTrue(start.getBooleanExtra("OLD_ICON", false));
        assertEquals(main.getClass().getName(), start.getComponent().getClassName());
    }

    @Test
    public void barButtonsRunTheirActionsAndLongPressTheirSetting() {
        // The screen has no action bar; its bar is buttonBar.
        assertNull(main.getActionBar());
        open(null, false);
        // Row 5 of g_b_l_a is Settings, the action a long press of the bar's child 1 takes.
        choose("g_b_l_a", 5);   // Settings
        choose("color_theme", 1);   // Light
        back();
        // The bar uses the Light theme's action bar colors, the same values
        // colorThemeSetsAllColors checks.
        assertEquals(0xFF1976D2, ((ColorDrawable) main.buttonBar.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((android.widget.TextView) main.buttonBar.getChildAt(1)).getCurrentTextColor());
        // Child 1 opens the group dialog, child 2 shows the stopwatch and child 3 sets vibration
        // mode.
        main.buttonBar.getChildAt(1).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.ui.TimerGroupDialog);
        main.buttonBar.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, main.stopWatch.getVisibility());
        main.buttonBar.getChildAt(3).performClick();
        assertEquals(MultiTimerBase.SoundMode.VIBRATION, main.soundMode);
        // A long press runs the action chosen in the settings, here starting them again.
        main.buttonBar.getChildAt(1).performLongClick();
        assertEquals(MultiTimerPreference.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The ids of the main screen's rows, top down. */
    java.util.List<String> rows() {
        // Reads the timer ids in the order their views are laid out; every child of timerList must
        // be a Timer2.
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int i = 0; i < main.timerList.getChildCount(); i++)
            ids.add(((Timer2) main.timerList.getChildAt(i)).getTimerId());
        return ids;
    }

    /**
     * Clicks the play button: it starts a stopped timer and pauses a running one, as
     * sortSettingsOrderTheListAndItsStoredOrder relies on.
     */
    void start(String id) {
        main.timerStore.findTimer(id).playButton.performClick();
        idle();
    }

    @Test
    public void sortSettingsOrderTheListAndItsStoredOrder() {
        // A runs 3 minutes, B 1 and C 2, so sorting by remaining time gives B, C, A.
        String a = timer("A", 3).getTimerId(), b = timer("B", 1).getTimerId(), c = timer("C", 2).getTimerId();
        open(null, false);
        choose("auto_sort", 1);   // by remaining time
        tap("active_first");
        back();
        assertEquals(java.util.Arrays.asList(b, c, a), rows());
        // The stored order of the current group must match the shown one after each change.
        assertEquals(rows(), main.loadTimerIds(main.app.getCurrentGroup()));
        start(a);   // running first
        // With active_first, the running A moves ahead of the stopped ones.
        assertEquals(java.util.Arrays.asList(a, b, c), rows());
        assertEquals(rows(), main.loadTimerIds(main.app.getCurrentGroup()));
        start(a);   // paused: running only with inc_pause_t
        // Paused A no longer counts as running, since inc_pause_t is off, so it falls back to its
        // place by remaining time, just under 3 minutes.
        main.sortTimers(null);
        assertEquals(java.util.Arrays.asList(b, c, a), rows());
    }

    @Test
    public void lastStartedTimerGoesOnTop() {
        String a = timer("A", 1).getTimerId(), b = timer("B", 2).getTimerId();
        open(null, false);
        // Only last_started_timer_top is on, so starting B moves it above A.
        tap("last_started_timer_top");
        back();
        start(b);
        assertEquals(java.util.Arrays.asList(b, a), rows());
    }

    @Test
    public void ringingTimerGoesFirst() throws Exception {
        String a = timer("A", 1).getTimerId();
        Timer2.TimerParams p = main.newTimerParams();
        // B runs one second, so it rings within the wait below.
        p.seconds = 1;
        String b = main.createTimer("B", p).getTimerId();
        open(null, false);
        tap("alarming_first");
        back();
        start(b);
        // Just after the start B is not ringing yet and keeps its place behind A.
        assertEquals(java.util.Arrays.asList(a, b), rows());
        // Waits until B, now ringing, has moved first; its stop alarm must then show.
        assertTrue(BackgroundTest.await(() -> rows().get(0).equals(b)));
        assertTrue(main.timerStore.findTimer(b).isStopAlarmShown());
    }

    @Test
    public void editorTextSizeSizesTheEditorOnly() {
        open(null, false);
        // Large editor text leaves the main screen's scaling at 10 for 10.
        choose("e_text_size", 2);   // large
        back();
        assertEquals(10, main.scaleDimension(10));
        main.createButton.performClick();
        app.ui.TimerCreatorDialog d = (app.ui.TimerCreatorDialog) ShadowDialog.getLatestDialog();
        assertEquals(20, d.titleEdit.getTextSize(), 0.01);   // 16 dp, large
    }

    @Test
    public void totalRemainingTimeShowsTheEndTime() {
        // A 10 minute timer is running, so a total remaining time exists.
        timer("A", 10).playButton.performClick();
        open(null, false);
        choose("t_r_t_f", 1);   // end time
        back();
        // End is taken after the start, so either its minute or the one before is accepted when
        // the two fall on either side of a minute change.
        long end = System.currentTimeMillis() + 600000;
        String text = main.groupInfoBar.getText().toString();
        assertTrue(text, text.endsWith(MultiTimerBase.formatTime(main, end, false))
                || text.endsWith(MultiTimerBase.formatTime(main, end - 60000, false)));
    }

    @Test
    public void endedTimersNotificationInTheBackgroundIsCancelledOnReturn() throws Exception {
        open(null, false);
        // Row 1 of ended_notif turns on the ended-timers notification.
        choose("ended_notif", 1);
        back();
        Timer2.TimerParams p = main.newTimerParams();
        p.seconds = 1;
        Timer2 t = main.createTimer("Tea", p);
        t.playButton.performClick();
        // Pausing the main screen before starting the service puts the app in the background.
        new Instrumentation().callActivityOnPause(main);
        // The service is started with the action START_BACKGROUND_MAIN, flags 0 and start id 1.
        Robolectric.buildService(MultiTimerService.class, new Intent(main, MultiTimerService.class).setAction("START_BACKGROUND_MAIN"))
                .create().startCommand(0, 1);
        android.app.NotificationManager nm = (android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the one-second timer has ended and notification 998 is posted.
        assertTrue(BackgroundTest.await(() -> shadowOf(nm).getNotification(998) != null));
        android.app.Notification n = shadowOf(nm).getNotification(998);
        assertEquals("expired_timer_channel", n.getChannelId());
        assertEquals("Tea has ended", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        new Instrumentation().callActivityOnResume(main);
        // Resuming the main screen cancels notification 998.
        assertNull(shadowOf(nm).getNotification(998));
    }

    @Test
    public void changedMaxEventLoggingTakesEffectOnReturn() {
        // Taken before the change: the same logger object gets the new maximum on return.
        app.ui.EventLogger log = main.app.getEventLog();
        open(null, false);
        // Row 1 of max_event_logging is 100 entries.
        choose("max_event_logging", 1);   // 100
        back();
        assertEquals(100, log.maxEntries);
    }
}
