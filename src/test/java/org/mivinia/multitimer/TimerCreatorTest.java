/*
 * Drives the timer creator dialog with the same clicks a user makes, on the main screen of a
 * freshly launched app, and checks what it saves. Saved fields are read back from timerPrefs under
 * keys of the form "KEY-<timer id>", and the timers from the store's current group. Small helpers
 * do the UI work: start() seeds config settings before launch, click() and idle() run posted work,
 * choose() clicks a row in the latest list dialog, ok() presses its positive button, menu() picks
 * a popup item and keys() types on the dialog's keypad.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import app.dialog.MenuAdapter;
import app.ui.*;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TimerCreatorTest {
    /**
     * The activity of the current test, set by start().
     */
    MultiTimerBase b;

    /** Starts the app with the given settings: "key" switches a box on, "key=value" sets a list. */
    void start(String... on) throws Exception {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("multitimer_config_data_001", 0).edit();
        // A value is whatever follows the first '=', cut at any second one; a setting without '='
        // is saved as true.
        for (String k : on) if (k.contains("=")) e.putString(k.split("=")[0], k.split("=")[1]); else e.putBoolean(k, true);
        // commit() writes before launch(), so the app reads these settings as it starts.
        e.commit();
        b = (MultiTimerBase) StartApp.launch();
    }

    static void idle() { ShadowLooper.idleMainLooper(); }

    static Dialog latest() { return ShadowDialog.getLatestDialog(); }

    /** Waits (up to 20 s, for a loaded machine) for work of the app's own threads. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Sleeps in 10 ms steps and idles the looper, so results posted by the app's threads get
        // run; the final assert turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) { Thread.sleep(10); idle(); }
        assertTrue(done.getAsBoolean());
    }

    static void click(View v) { v.performClick(); idle(); }

    TimerCreatorDialog create() {
        click(b.findViewById(R.id.create_button));
        return (TimerCreatorDialog) latest();
    }

    static void menu(View anchor, int id) {
        click(anchor);
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly instead of clicking a row. An id of 0 means the
        // first item, and any other id is looked up, which gives null if the menu lacks it.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(id == 0 ? m.getMenu().getItem(0) : m.getMenu().findItem(id));
        idle();
    }

    TimerCreatorDialog edit(Timer2 t) {
        menu(t.menuButton, R.id.menu_edit);
        return (TimerCreatorDialog) latest();
    }

    /**
     * The timers of the group currently shown, in the order the store keeps them.
     */
    List<Timer2> timers() { return b.timerStore.findGroup(b.app.getCurrentGroup()).timers; }

    /**
     * String.valueOf turns a missing key into "null", so an absent setting fails the comparison
     * instead of throwing.
     */
    String pref(String key, Timer2 t) { return String.valueOf(b.timerPrefs.getAll().get(key + "-" + t.getTimerId())); }

    static void choose(int i) {
        ListView lv = ((AlertDialog) latest()).getListView();
        // Builds the row view for position i from the adapter and clicks it, as a tap would, in
        // the latest AlertDialog's list.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i); idle();
    }

    static void ok(Dialog d) { click(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)); }

    static void keys(TimerCreatorDialog d, String digits) {
        // Each digit indexes digitButtons by its value, so only the characters 0 to 9 are allowed.
        for (char c : digits.toCharArray()) click(d.numberKeyPad.digitButtons[c - '0']);
    }

    @Test
    public void createWithFields() throws Exception {
        start();
        TimerCreatorDialog d = create();
        assertEquals(b.getString(R.string.create_dialog_create_button_title), d.createButton.getText().toString());
        d.titleEdit.setText("Tea");
        // Six digits give hours, minutes and seconds of 00, 03 and 15, which are saved as the
        // four-part TIME "0:0:3:15".
        keys(d, "000315");
        click(d.repeatCountButton);
        RepeatCountDialog rc = (RepeatCountDialog) latest();
        rc.picker.setValue(4); ok(rc);
        // List rows sit one above the stored value here: row 1 saves VIBE_MODE 0 and row 2 saves
        // ALARM_ANIM 1.
        click(d.vibeButton); choose(1);
        click(d.alarmAnimButton); choose(2);
        click(d.extButton1);
        ExtensionTimeDialog ed = (ExtensionTimeDialog) latest();
        // A value of 5 with unit index 1 is five minutes, shown as "5 min" and stored as
        // "MINUTE:5:" followed by more.
        ed.picker.valuePicker1.setValue(5); ed.picker.unitPicker1.setValue(1); ok(ed);
        click(d.createButton);
        assertFalse(d.isShowing());
        Timer2 t = timers().get(0);
        assertEquals("Tea", pref("TITLE", t));
        assertEquals("0:0:3:15", pref("TIME", t));
        assertEquals("4", pref("REP_C", t));
        assertEquals("0", pref("VIBE_MODE", t));
        assertEquals("1", pref("ALARM_ANIM", t));
        assertEquals("5 min", d.extButton1.getText().toString());
        assertTrue(pref("EXT_TIME", t).startsWith("MINUTE:5:"));
        // The timer is created but not started.
        assertEquals(Timer2.TimerState.INITIAL, t.state);
    }

    @Test
    public void editFromMenu() throws Exception {
        start();
        TimerCreatorDialog d = create();
        d.titleEdit.setText("Tea"); keys(d, "000315");
        click(d.createButton);
        Timer2 t = timers().get(0);
        d = edit(t);
        assertEquals(b.getString(R.string.edit_dialog_edit_button_title), d.createButton.getText().toString());
        assertEquals("Tea", d.titleEdit.getText().toString());
        // getValue2 is the middle field, here the 3 minutes of 3:15.
        assertEquals(3, (int) d.timerPicker2.getValue2());
        d.titleEdit.setText("Green tea"); d.timerPicker2.setValue2(4);
        click(d.createButton);
        // Saving an edit updates the same timer instead of adding one.
        assertEquals(1, timers().size());
        assertEquals("Green tea", pref("TITLE", t));
        assertEquals(4, t.params.minutes);
        // Switched back to create mode, the same dialog makes a new timer.
        d = edit(t);
        // Turning the open dialog back to create mode makes the next save add a timer; a new
        // create dialog then starts with an empty title.
        d.setEditMode(false, null);
        click(d.createButton);
        assertEquals(2, timers().size());
        assertEquals("", create().titleEdit.getText().toString());
    }

    @Test
    public void startFromCreateAndEdit() throws Exception {
        start();
        TimerCreatorDialog d = create();
        keys(d, "0010");
        // Start both saves and starts the timer, and the running timer joins b.app.timers.
        click(d.startButton);
        Timer2 t = timers().get(0);
        assertEquals(Timer2.TimerState.STARTED, t.state);
        assertTrue(b.app.timers.contains(t));
        assertEquals("Timer", pref("TITLE", t));
        d = edit(t);
        d.titleEdit.setText(""); keys(d, "000130");
        // Starting from edit restarts the timer with the new time, 1:30 = 90 s, and an emptied
        // title keeps the default "Timer".
        click(d.startButton);
        assertEquals(Timer2.TimerState.STARTED, t.state);
        assertEquals(90, t.getRemainingTimeInSec());
        assertEquals("Timer", pref("TITLE", t));
    }

    @Test
    public void cancelMakesNothing() throws Exception {
        start();
        TimerCreatorDialog d = create();
        keys(d, "0010");
        click(d.cancelButton);
        assertFalse(d.isShowing());
        assertTrue(timers().isEmpty());
    }

    @Test
    public void zeroTimeRefused() throws Exception {
        start();
        TimerCreatorDialog d = create();
        click(d.createButton);
        assertTrue(d.isShowing());
        // A zero time opens an alert and leaves the creator open.
        assertEquals(b.getString(R.string.set_time_alert), shadowOf((AlertDialog) latest()).getTitle().toString());
        assertTrue(timers().isEmpty());
    }

    @Test
    public void zeroTimeAllowedBySetting() throws Exception {
        start("allow_zero_time");
        TimerCreatorDialog d = create();
        click(d.repeatCountButton);
        RepeatCountDialog rc = (RepeatCountDialog) latest();
        rc.picker.setValue(4); ok(rc);
        click(d.createButton);
        assertFalse(d.isShowing());
        // When zero time is allowed, the repeat count of 4 is saved as 1.
        assertEquals("1", pref("REP_C", timers().get(0)));
    }

    @Test
    public void oldLayoutBySetting() throws Exception {
        // u_o_s_d selects the three-picker layout, in which timerPicker2 is null.
        start("u_o_s_d");
        TimerCreatorDialog d = create();
        assertNull(d.timerPicker2);
        keys(d, "010203");
        click(d.timerPicker.secondPicker.findViewById(R.id.increment));
        click(d.timerPicker.minutePicker.findViewById(R.id.decrement));
        click(d.createButton);
        // From 01:02:03 the seconds step up to 4 and the minutes down to 1, giving "0:1:1:4".
        assertEquals("0:1:1:4", pref("TIME", timers().get(0)));
        d = edit(timers().get(0));
        assertEquals(1, (int) d.timerPicker.getValue2());
        View dec = d.timerPicker.hourPicker.findViewById(R.id.decrement);
        click(dec); click(dec);
        // Two steps down from 1 hour reach 0 and then wrap to 99.
        assertEquals(99, (int) d.timerPicker.getValue1());
        click(d.numberKeyPad.clearAllButton);
        assertEquals(0, d.timerPicker.getValue1() + d.timerPicker.getValue2() + d.timerPicker.getValue3());
    }

    @Test
    public void disabledPickerDisablesAllThreeFields() throws Exception {
        start();
        TimerCreatorDialog d = create();
        d.timerPicker2.setEnabled(false);
        assertFalse(d.timerPicker2.secondPicker.isEnabled());
        // Changing the field takes effect at the next create(), without a relaunch.
        b.useOldLayout = true;
        d = create();
        d.timerPicker.setEnabled(false);
        assertFalse(d.timerPicker.secondPicker.isEnabled());
    }

    /** A picked audio file as the media store serves it, playable for 3 s. */
    Uri sound() throws Exception {
        File f = File.createTempFile("birds", ".ogg");
        // Registers a provider for the media authority. Only a URI with more than three path
        // segments, such as .../audio/media/7, gets a row, whose _data is the temp file and whose
        // title is "Birds"; other columns are null, and collection queries return an empty cursor.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(p);
                if (u.getPathSegments().size() > 3) {
                    Object[] row = new Object[p.length];
                    for (int i = 0; i < p.length; i++) row[i] = p[i].equals("_data") ? f.getPath() : p[i].equals("title") ? "Birds" : null;
                    c.addRow(row);
                }
                return c;
            }
            public String getType(Uri u) { return "audio/ogg"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Uri u = Uri.parse("content://media/external/audio/media/7");
        // A duration of 3000 ms with no preparation delay lets the player prepare and play this
        // URI.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b, u), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return u;
    }

    @Test
    public void addSoundThroughPicker() throws Exception {
        start();
        Uri u = sound();
        TimerCreatorDialog d = create();
        keys(d, "0010");
        click(d.alarmSoundButton);
        // The neutral button of the sound list starts adding a sound, which first asks for storage
        // permission.
        click(((AlertDialog) latest()).getButton(DialogInterface.BUTTON_NEUTRAL));
        ShadowActivity sa = shadowOf((Activity) b);
        ShadowActivity.PermissionsRequest r = sa.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, r.requestedPermissions[0]);
        sa.grantPermissions(r.requestedPermissions);
        // Robolectric only records the request, so the test grants it and delivers the result
        // itself.
        b.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked URI as the pick activity's result; the app then reads the title
        // through the provider and keeps the URI in rp2_added_uri_list.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(u)); idle();
        assertEquals("Birds", d.alarmSoundButton.getText().toString());
        assertEquals(u.toString(), b.prefs.getString("rp2_added_uri_list", null));
        click(d.createButton);
        assertEquals(u.toString(), pref("ALARM_URI", timers().get(0)));
        assertEquals("Birds", edit(timers().get(0)).alarmSoundButton.getText().toString());
    }

    @Test
    public void soundListPreviewAndDelete() throws Exception {
        start();
        Uri u = sound();
        b.app.addUri(u);
        TimerCreatorDialog d = create();
        click(d.alarmSoundButton);
        AlertDialog list = (AlertDialog) latest();
        ListView lv = list.getListView();
        // Row 1 is the added sound, whose title is read through the provider.
        assertEquals("Birds", ((MenuAdapter.MenuItemData) lv.getAdapter().getItem(1)).title);
        choose(1);
        // Choosing a row plays a preview.
        assertTrue(d.mediaPlayer.isPlaying());
        click(list.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The negative button discards the choice and leaves no sound.
        assertNull(d.params.soundUri);
        click(d.alarmSoundButton);
        list = (AlertDialog) latest();
        choose(1);
        ok(list);
        assertEquals(u, d.params.soundUri);
        click(d.alarmSoundButton);
        lv = ((AlertDialog) latest()).getListView();
        assertTrue(lv.isItemChecked(1));
        // Opens the row's popup menu and picks its first item, which deletes the sound from the
        // list and from the saved list and falls back to silent.
        menu(((app.dialog.MenuItemView) lv.getChildAt(1)).menuIcon, 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertNull(b.prefs.getString("rp2_added_uri_list", null));
        assertEquals(b.getString(R.string.silent), d.alarmSoundButton.getText().toString());
    }

    @Test
    public void alarmLengthCustomAndReset() throws Exception {
        start();
        TimerCreatorDialog d = create();
        keys(d, "0010");
        click(d.alarmLengthButton);
        // Rows are found by value: "-2" opens the dialog for a custom length.
        choose(java.util.Arrays.asList(TimerCreatorDialog.alarmLengthValues).indexOf("-2"));
        AlarmLengthDialog ad = (AlarmLengthDialog) latest();
        ad.valuePicker.setValue(7); ad.unitPicker.setValue(1); ok(ad);
        assertEquals("7 min", d.alarmLengthButton.getText().toString());
        // The custom length is kept in config as "MINUTE:7".
        assertEquals("MINUTE:7", b.prefs.getString("c_alarm_len_list", null));
        List<String> values = java.util.Arrays.asList(TimerCreatorDialog.alarmLengthValues);
        // 7 min (420 s) joins the values just after 300 s.
        assertEquals(values.indexOf("300") + 1, values.indexOf("420"));
        click(d.createButton);
        assertEquals("420", pref("ALARM_LENG", timers().get(0)));
        d = edit(timers().get(0));
        assertEquals("7 min", d.alarmLengthButton.getText().toString());
        click(d.alarmLengthButton);
        // The "-3" row drops the custom entry from the keys and sets the timer back to the app
        // setting, which leaves alarmLength null.
        choose(java.util.Arrays.asList(TimerCreatorDialog.alarmLengthValues).indexOf("-3"));
        assertFalse(java.util.Arrays.asList(TimerCreatorDialog.alarmLengthKeys).contains("7 min"));
        assertEquals(b.getString(R.string.use_app_setting), d.alarmLengthButton.getText().toString());
        assertNull(d.params.alarmLength);
    }

    @Test
    public void linkOptionsFollowLinkMode() throws Exception {
        start();
        TimerCreatorDialog d = create();
        keys(d, "0010");
        // Timing and trigger limit stay disabled until a link mode is chosen.
        assertFalse(d.linkTimingButton.isEnabled());
        assertFalse(d.linkTriggerLimitButton.isEnabled());
        // The row index is the NavigationAction ordinal; NEXT_TIMER is saved as L_MODE 3, the key
        // label that edit shows later.
        click(d.linkModeButton); choose(MultiTimerBase.NavigationAction.NEXT_TIMER.ordinal());
        assertTrue(d.linkTimingButton.isEnabled());
        click(d.linkTimingButton); choose(1);
        click(d.linkTriggerLimitButton);
        NumberPickerDialog np = (NumberPickerDialog) latest();
        np.picker.setValue(7); ok(np);
        click(d.createButton);
        Timer2 t = timers().get(0);
        assertEquals("3", pref("L_MODE", t));
        assertEquals("1", pref("L_T", t));
        assertEquals("7", pref("L_T_L", t));
        d = edit(t);
        assertEquals(b.getResources().getStringArray(R.array.link_mode_keys)[3], d.linkModeButton.getText().toString());
        assertTrue(d.linkTriggerLimitButton.isEnabled());
        assertEquals("7", d.linkTriggerLimitButton.getText().toString());
    }

    @Test
    public void linkToChosenTimer() throws Exception {
        start();
        TimerCreatorDialog d = create();
        d.titleEdit.setText("Tea"); keys(d, "0010");
        click(d.createButton);
        d = create();
        d.titleEdit.setText("Coffee"); keys(d, "0020");
        click(d.linkModeButton); choose(MultiTimerBase.NavigationAction.SELECT_TIMER.ordinal());
        // SELECT_TIMER opens a second list of the group's timers, in which row 0 is Tea.
        choose(0);
        assertEquals("Tea", d.linkModeButton.getText().toString());
        assertTrue(d.linkTimingButton.isEnabled());
        click(d.createButton);
        Timer2 tea = timers().get(0), coffee = timers().get(1);
        assertEquals(tea.getTimerId(), pref("L_T_ID", coffee));
        assertEquals("Tea", edit(coffee).linkModeButton.getText().toString());
    }

    @Test
    public void colourLabelPresetAndCustom() throws Exception {
        start();
        TimerCreatorDialog d = create();
        keys(d, "0010");
        click(d.colorLabelButton);
        ColorListDialog cd = (ColorListDialog) latest();
        ListView lv = cd.colorList;
        // Clicks the third row through its child view, as a tap would.
        lv.performItemClick(lv.getChildAt(2), 2, 2); ok(cd);
        app.dialog.ColorListAdapter.ColorItem preset = cd.colorList.adapter.items.get(2);
        assertEquals(preset.title, d.colorLabelButton.getText().toString());
        assertEquals(preset.color, d.params.backColor);
        click(d.colorLabelButton);
        // The test relies on reopening showing the same ColorListDialog instance, whose neutral
        // button opens the custom colour picker.
        click(cd.getButton(DialogInterface.BUTTON_NEUTRAL));
        color.picker.view.dialog.ColorPickerDialog cp = (color.picker.view.dialog.ColorPickerDialog) latest();
        cp.picker.setColor(0xff123456); ok(cp);
        assertEquals(0xff123456, d.params.backColor);
        // A custom colour is also saved under a_notif as the signed decimal colour, a colon and
        // the label.
        assertEquals(String.valueOf(0xff123456) + ":" + d.colorLabelButton.getText(), b.timerPrefs.getString("a_notif", null));
        click(d.createButton);
        // B_COLOR holds the colour as a signed decimal int, which is negative when the alpha byte
        // is ff.
        assertEquals(String.valueOf(0xff123456), pref("B_COLOR", timers().get(0)));
    }

    @Test
    public void editorSettingsOrderButtonsAndKeypad() throws Exception {
        // With these settings day mode starts checked, and in the button row create comes first
        // and cancel last.
        start("cd_b_b_od=1", "t_f_f_s_d=0", "t_f_i_f_p=1", "default_timer_mode=1");
        TimerCreatorDialog d = create();
        assertTrue(d.dayModeRadio.isChecked());
        assertSame(d.createButton, d.bottomButtonsLayout.getChildAt(0));
        assertSame(d.cancelButton, d.bottomButtonsLayout.getChildAt(2));
        // The six digits 991234 end up as 12, 23 and 34 in the three fields.
        keys(d, "99" + "12" + "34");
        assertEquals(12, (int) d.timerPicker2.getValue1());
        assertEquals(23, (int) d.timerPicker2.getValue2());
        assertEquals(34, (int) d.timerPicker2.getValue3());
        click(d.numberKeyPad.clearEntryButton);
        // Clear entry zeroes only the middle field.
        assertEquals(0, (int) d.timerPicker2.getValue2());
        assertEquals(34, (int) d.timerPicker2.getValue3());
        click(d.numberKeyPad.clearAllButton);
        assertEquals(0, d.timerPicker2.getValue1() + d.timerPicker2.getValue3());
    }

    @Test
    public void ttsTextAndTestSpeech() throws Exception {
        start();
        TimerCreatorDialog d = create();
        keys(d, "0010");
        click(d.alarmTypeButton);
        android.app.ProgressDialog p = (android.app.ProgressDialog) latest();
        // Alarm type shows a progress dialog while the speech engine starts, and the test fires
        // the engine's init callback with SUCCESS.
        shadowOf(b.app.ttsEngine.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // The dialog is closed by the app's own work, so this polls with await().
        await(() -> !p.isShowing());
        assertEquals(View.VISIBLE, d.ttsPanel.getVisibility());
        assertEquals(View.GONE, d.alarmSoundPanel.getVisibility());
        click(d.ttsText);
        TtsSettingsDialog td = (TtsSettingsDialog) latest();
        td.textInput.setText("Tea is ready");
        click(td.testButton);
        // The test button speaks through td.engine, and await() polls until the shadow records the
        // text.
        await(() -> "Tea is ready".equals(shadowOf(td.engine.tts).getLastSpokenText()));
        ok(td);
        assertEquals("Tea is ready", d.ttsText.getText().toString());
        click(d.createButton);
        Timer2 t = timers().get(0);
        // The alarm type is saved as A_T "1", together with the text under TTS.
        assertEquals("1", pref("A_T", t));
        assertEquals("Tea is ready", pref("TTS", t));
        d = edit(t);
        assertEquals(View.VISIBLE, d.ttsPanel.getVisibility());
        assertEquals("Tea is ready", d.ttsText.getText().toString());
    }

    @Test
    public void dayModeKeepsDaysAndEditResetsOnModeChange() throws Exception {
        start();
        TimerCreatorDialog d = create();
        keys(d, "0010");
        click(d.startButton);
        Timer2 t = timers().get(0);
        d = edit(t);
        click(d.dayModeRadio);
        // In day mode the fields are days, hours and minutes: 02, 30 and 07 are saved as
        // "2:23:7:0", with the 30 hours held at 23.
        keys(d, "023007");
        click(d.createButton);
        assertEquals("true", pref("DAY", t));
        assertEquals("2:23:7:0", pref("TIME", t));
        // Changing the mode in an edit leaves the timer no longer started.
        assertNotEquals(Timer2.TimerState.STARTED, t.state);
        d = edit(t);
        assertTrue(d.dayModeRadio.isChecked());
        assertEquals(2, (int) d.timerPicker2.getValue1());
        assertEquals(7, (int) d.timerPicker2.getValue3());
    }
}
