/*
 * Builds the app's settings screen: it binds every preference in the XML hierarchy to one named
 * SharedPreferences file, then in onCreate looks up each item by key and sets its summary. It also
 * wires change and click listeners that refresh summaries, enable or disable dependent items, and
 * carry out side effects such as setting stream volume, previewing the alarm sound, managing logs
 * and creating shortcuts. Audio state lives in alarmStream and alarmPlayer; a preview-stopping
 * thread waits on this activity's monitor, and notifyAll from several places ends a preview early.
 * onResume and onPause pair the registration of the shared-preference listener, while onStart and
 * onStop keep the main activity's alarm state in step through AppContext. Intent extras can open
 * or scroll to a nested preference when the screen starts.
 */
package org.mivinia.multitimer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.TypedArray;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.dialog.DoNotAskDialogBuilder;
import app.dialog.FileSharing;
import app.dialog.Logger;
import app.dialog.QuickActionWindow;
import app.dialog.RingtonePreference;
import app.ui.AlarmLengthDialog;
import app.ui.AlarmSoundManager;
import app.ui.AppContext;
import app.ui.DeleteBackupConfirmListener;
import app.ui.DismissListener;
import app.ui.StyleAttrs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

import org.mivinia.multitimerfree.R;
import org.mivinia.util.ImageListPreference;
import org.mivinia.util.NumberPickerPlusMsgPreference;
import org.mivinia.util.SeekBarPreference;

public class MultiTimerPreference extends PreferenceActivity implements OnSharedPreferenceChangeListener {
    /**
     * Name of the preferences file the whole screen is bound to in onCreate; the share-log handler
     * also builds "<name>.xml" from it under shared_prefs to copy the file, so changing it both
     * moves every setting to a new, empty file and changes which file gets shared.
     */
    private static final String PREF_FILENAME = "multitimer_config_data_001";
    /**
     * Request code passed by pickAlarmSound to startActivityForResult; onActivityResult acts only
     * on this code and ignores every other result.
     */
    private static final int RINGTONE_PICKED = 1; 
    public SharedPreferences prefs;
    /**
     * Reassigned in onCreate once the preference hierarchy has been inflated; the volume,
     * alarm-screen and play-as-media listeners all read this field rather than a local copy.
     */
    public SeekBarPreference alarmVolumePref = (SeekBarPreference)findPreference("alarm_volume");

    /**
     * These six fields are assigned in onCreate before the first updateTimerPrefs call;
     * updateTimerPrefs reads all of them, so it must not run before that point.
     */
    public ListPreference autoSortPref;
    public CheckBoxPreference activeFirstPref;
    public CheckBoxPreference incCompTimesPref;
    public CheckBoxPreference incPauseTimePref;
    public CheckBoxPreference lastStartedTopPref;
    public CheckBoxPreference lastAlarmedTopPref;

    /**
     * Its streamType is kept equal to alarmStream, both at creation and whenever play_as_media
     * changes, and onActivityResult writes the picked sound's title into its summary.
     */
    public RingtonePreference2 ringtonePref;
    public ExtensionTimePreference extensionTimePref;
    /**
     * Stream used for the volume slider, the volume changes and the sound preview: STREAM_MUSIC
     * when "play_as_media" is true, otherwise STREAM_ALARM. It is set in onCreate and again in the
     * play_as_media listener.
     */
    public int alarmStream = AudioManager.STREAM_ALARM;
    public AudioManager audioManager;

    /**
     * Most recent preview player created by the volume listener; each preview thread keeps its own
     * reference and waits on this activity's monitor, so a notifyAll issued while this field is
     * non-null wakes that thread to stop and release the sound.
     */
    public MediaPlayer alarmPlayer;

    /**
     * True while the alarm settings sub-screen dialog is open; onStart uses it to reapply the
     * alarm volume when the activity returns, and both the dialog's dismiss listener and onDestroy
     * reset it.
     */
    public boolean inAlarmScreen = false;

    /**
     * Set by RingtoneChangeRelay just before the storage permission request;
     * onRequestPermissionsResult combines it with the current rationale state to decide whether to
     * send the user to the app details screen.
     */
    public boolean rationaleShown = false;
    /**
     * Receives true or false once the permission result arrives; when null, a denial only shows
     * the explanatory dialog.
     */
    public MultiTimerBase.PermissionCallback permissionCallback = null;

    /**
     * Intent extra key naming a preference to click on start-up; the intent-handling block at the
     * end of onCreate opens its sub-screen first.
     */
    private static final String OPEN_PREFERENCE = "OPEN_PREFERENCE";

    /**
     * Intent extra key naming a preference to scroll to without clicking it; it is consulted only
     * when OPEN_PREFERENCE is absent.
     */
    private static final String FOCUS_PREFERENCE = "FOCUS_PREFERENCE";
    /**
     * Key under which onCreate records whether the package is exempt from battery optimization,
     * rewritten each time the screen is created on API 23 or later.
     */
    private static final String IGNORE_BATTERY_OPT = "IGNORE_BATTERY_OPT";

    /**
     * Depth-first search that returns the screen directly holding the given key, starting at the
     * root when pscreen is null; it returns null when nothing matches. For a key "x" inside
     * sub-screen "S" on the root, the root loop finds no "x", meets S, recurses, and returns S. A
     * screen's own key is found in its parent, so searching for "S" returns the root. Only items
     * whose class is exactly PreferenceScreen are descended into.
     */
    public final PreferenceScreen findPreferenceScreen(String key, PreferenceScreen pscreen) {
        if (pscreen == null) {
            pscreen = getPreferenceScreen();
        }

        // The root adapter lists rows as the screen shows them, so preferences placed inside
        // categories are visited here as well as top-level items.
        Adapter adapter = pscreen.getRootAdapter();
        for(int i = 0; i< adapter.getCount(); i++) {
            String tmpKey = ((Preference)adapter.getItem(i)).getKey();
            if (tmpKey!=null && tmpKey.equals(key))
            {
                return pscreen;
            }
            else if (adapter.getItem(i).getClass().equals(PreferenceScreen.class))
            {
                PreferenceScreen tmpScreen = findPreferenceScreen(key, (PreferenceScreen)adapter.getItem(i));
                if (tmpScreen != null) {
                    return tmpScreen;
                }
            }
        }

        return null;
    }

    /**
     * Returns the row position of the key within the screen's root adapter, which is the position
     * used by onItemClick and ListView.setSelection, or -1 when the key is not a row of this
     * screen; nested screens are not searched.
     */
    public int indexOfPreference(PreferenceScreen pscreen, String key) {
        Adapter adapter = pscreen.getRootAdapter();
        for(int i = 0; i < adapter.getCount(); i++) {
            String tmpKey = ((Preference)adapter.getItem(i)).getKey();
            if (tmpKey!=null && tmpKey.equals(key))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Keeps the sort options consistent: auto sort is usable only when neither "keep last started
     * on top" nor "keep last alarmed on top" is checked, and the two include options are usable
     * only while active_first is checked. It runs once in onCreate and again from
     * onSharedPreferenceChanged after one of those three keys has been stored.
     */
    public void updateTimerPrefs() {
        if (lastStartedTopPref.isChecked() || lastAlarmedTopPref.isChecked()) {
            autoSortPref.setEnabled(false);
        }
        else {
            autoSortPref.setEnabled(true);
        }

        if (activeFirstPref.isChecked()) {
            incCompTimesPref.setEnabled(true);
            incPauseTimePref.setEnabled(true);
        }
        else {
            incCompTimesPref.setEnabled(false);
            incPauseTimePref.setEnabled(false);
        }
    }

    /**
     * Opens an activity that picks an item from external audio media; the chosen URI returns to
     * onActivityResult under RINGTONE_PICKED. When no activity can handle the pick intent, an
     * explanatory dialog is shown instead.
     */
    public void pickAlarmSound() {
        final Intent alarmRingtone = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(alarmRingtone, RINGTONE_PICKED);           
        }
        catch(ActivityNotFoundException e) {
            AlertDialog.Builder dlgBldr = new AlertDialog.Builder(this).setMessage(
                    R.string.failed_to_find_sound_picker_activity)
                    .setPositiveButton(android.R.string.ok, null);
            AlertDialog dlg = dlgBldr.create();
            dlg.show();
            ((TextView)dlg.findViewById(android.R.id.message))
            .setMovementMethod(LinkMovementMethod.getInstance());    
        }
    }

    /**
     * Builds the summary as the current_value label, a space, and the extension preference's own
     * text for its value; it is called at the end of onCreate and again whenever def_ext_time is
     * stored.
     */
    public void updateTimingSummary() {
        extensionTimePref.setSummary(new StringBuilder().append(getString(R.string.current_value)).append(" ").append(extensionTimePref.getCurrentValueText(this)).toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case RINGTONE_PICKED:
            if (resultCode == Activity.RESULT_OK) {
                // The picked URI is stored only when RingtoneManager can resolve a Ringtone for
                // it; otherwise nothing changes and the previous sound stays selected.
                Uri pickedUri = data.getData();
                if (pickedUri != null){
                    Ringtone newRingTone = RingtoneManager.getRingtone(this, pickedUri);
                    if(newRingTone != null) {
                        // The title replaces the summary, the URI string is saved under
                        // default_alarm_sound through MultiTimerBase.commitEditor, and the URI is
                        // handed to AppContext.addUri so the app keeps a record of it.
                        ringtonePref.setSummary(newRingTone.getTitle(this));
                        Editor editor = getPreferenceManager().getSharedPreferences().edit();
                        editor.putString("default_alarm_sound", pickedUri.toString());
                        MultiTimerBase.commitEditor(editor);

                        ((AppContext)this.getApplicationContext()).addUri(pickedUri);
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @SuppressWarnings("deprecation") @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read once and reused for every version gate below (API 19, 21, 23, 24 and 26).
        final int sdkInt = Build.VERSION.SDK_INT;

        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource so the inflated preferences read their values
        // from, and persist to, PREF_FILENAME instead of the default preferences file.
        getPreferenceManager().setSharedPreferencesName(PREF_FILENAME);

        addPreferencesFromResource(R.xml.pref);

        // Shared by the listeners below and by onResume/onPause, which register this activity for
        // change callbacks on the same file.
        prefs  = getPreferenceManager().getSharedPreferences();

        // Android 6 or above; remember whether the app is exempt from battery optimization
        if (sdkInt >= 23)
        {
            // isIgnoringBatteryOptimizations exists only from API 23, hence the guard; apply()
            // writes the flag asynchronously, without blocking creation.
            boolean isIgnoreBatteryOpt = ((PowerManager)getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName());
            Editor editor = prefs.edit();
            editor.putBoolean(IGNORE_BATTERY_OPT, isIgnoreBatteryOpt);
            editor.apply();
        }

        // Fills AlarmLengthDialog's entry lists from prefs, which must happen before getKeys and
        // getValues are copied into the list just below.
        AlarmLengthDialog.load(this, prefs);

        final ListPreference alarmLength = (ListPreference)findPreference("alarm_length");
        alarmLength.setEntries(AlarmLengthDialog.getKeys());
        alarmLength.setEntryValues(AlarmLengthDialog.getValues());
        // getEntry is null when the stored value is not among the current entry values or nothing
        // is stored yet; the value "10" is then stored and its label used as the summary.
        CharSequence currentEntry = alarmLength.getEntry();
        if (currentEntry==null) {
            alarmLength.setValue("10");
            currentEntry = alarmLength.getEntry();
        }
        alarmLength.setSummary(currentEntry);
        // Two marker values are never stored: "-2" opens a custom-length dialog and "-3" resets
        // the entry list. Both return false so the list keeps its old value; any other value
        // updates the summary and is persisted.
        alarmLength.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                String newEntry = (String)newValue;
                if (newEntry.compareTo("-2") == 0)
                {
                    // The dialog reports through alarmLengthSetListener. With flagReset the list's
                    // entries are rebuilt first, and when the returned entry has both a label and
                    // a summary, entry.summary becomes the stored value and entry.label the
                    // visible summary.
                    final AlarmLengthDialog dialog = new AlarmLengthDialog(MultiTimerPreference.this);
                    dialog.setTitle(getString(R.string.custom_alarm_length_dialog_title));

                    dialog.alarmLengthSetListener = new AlarmLengthDialog.OnAlarmLengthSetListener(){
                        @Override
                        public void onAlarmLengthSet(AlarmLengthDialog dialog, AlarmLengthDialog.AlarmLengthEntry entry, boolean flagReset) {
                            if (flagReset) {
                                alarmLength.setEntries(AlarmLengthDialog.getKeys());
                                alarmLength.setEntryValues(AlarmLengthDialog.getValues());
                            }
                            if(entry.label != null && entry.summary != null) {
                                String oldValue = alarmLength.getSharedPreferences().getString("alarm_length", null);
                                alarmLength.setValue(entry.summary.toString());
                                alarmLength.setSummary(entry.label);
                                String newValue = alarmLength.getSharedPreferences().getString("alarm_length", null);
                            }
                        }
                    };
                    // Returning false means the "-2" marker is never written; the real value is
                    // set later by the dialog callback, if the user confirms.
                    dialog.show();
                    return false;
                }
                else if (newEntry.compareTo("-3") == 0)
                {
                    // After the reset, the previous value is kept if it still exists among the
                    // rebuilt entries. Otherwise the value falls back to "10" and its label; for
                    // example a custom value removed by the reset becomes "10".
                    String oldValue = list.getValue();
                    AlarmLengthDialog.resetEntries(MultiTimerPreference.this);
                    alarmLength.setEntries(AlarmLengthDialog.getKeys());
                    alarmLength.setEntryValues(AlarmLengthDialog.getValues());
                    if (alarmLength.findIndexOfValue(oldValue) == -1)
                    {
                        alarmLength.setValue("10");
                        alarmLength.setSummary(alarmLength.getEntry());
                    }
                    return false;
                }

                // onPreferenceChange runs before the new value is stored, so getEntry would still
                // return the old label; the label is looked up from newValue instead. This expects
                // newValue to be one of the current entry values.
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        // The same two-step pattern repeats for many lists below: the summary starts from the
        // stored entry, and the listener looks up the new label by its value before returning true
        // so the list persists it.
        final ListPreference vibrationModePref = (ListPreference)findPreference("vibration_mode");
        vibrationModePref.setSummary(vibrationModePref.getEntry());
        vibrationModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference colorLabelModePref = (ListPreference)findPreference("timer_colorlabel_mode");
        colorLabelModePref.setSummary(colorLabelModePref.getEntry());
        colorLabelModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final CheckBoxPreference alarmingFirstPref = (CheckBoxPreference)findPreference("alarming_first");
        // These assignments fill the fields that updateTimerPrefs reads; all of them, together
        // with autoSortPref, must be set before the call at the end of this group.
        activeFirstPref = (CheckBoxPreference)findPreference("active_first");
        incCompTimesPref = (CheckBoxPreference)findPreference("inc_comp_t");
        incPauseTimePref = (CheckBoxPreference)findPreference("inc_pause_t");
        lastStartedTopPref = (CheckBoxPreference)findPreference("last_started_timer_top");
        lastAlarmedTopPref = (CheckBoxPreference)findPreference("last_alarmed_timer_top");

        autoSortPref = (ListPreference)findPreference("auto_sort");
        autoSortPref.setSummary(autoSortPref.getEntry());
        autoSortPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        // Sets the initial enabled state from the stored checkboxes; later changes arrive through
        // onSharedPreferenceChanged while the activity is resumed.
        updateTimerPrefs();

        CheckBoxPreference screenOnPref = (CheckBoxPreference)findPreference("turn_screen_on");
        // turn_screen_on stays visible but cannot be changed below API 19.
        if (sdkInt < 19) {
            screenOnPref.setEnabled(false);
        }

        final ListPreference aNotifPref = (ListPreference)findPreference("a_notif");
        aNotifPref.setSummary(aNotifPref.getEntry());
        aNotifPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference showOverLockPref = (ListPreference)findPreference("show_o_l_m");
        final CheckBoxPreference batteryTogglePref = (CheckBoxPreference)findPreference("b_a_t_f");
        // While b_a_t_f is checked, a_notif is disabled and show_o_l_m enabled, and the reverse
        // when it is unchecked; this sets the state on entry.
        if (batteryTogglePref.isChecked() == true) {
            aNotifPref.setEnabled(false);
            showOverLockPref.setEnabled(true);
        }
        else {
            aNotifPref.setEnabled(true);
            showOverLockPref.setEnabled(false);
        }

        batteryTogglePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference arg0, Object newValue) {
                // isChecked still holds the old state during this callback, so the pair is toggled
                // from newValue to match what is about to be stored.
                if ((boolean)(Boolean)newValue == true) {
                    aNotifPref.setEnabled(false);
                    showOverLockPref.setEnabled(true);
                }
                else {
                    aNotifPref.setEnabled(true);
                    showOverLockPref.setEnabled(false);
                }

                return true;
            }
        });

        showOverLockPref.setSummary(showOverLockPref.getEntry());
        showOverLockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });


        final ListPreference tPosPref = (ListPreference)findPreference("t_pos");
        tPosPref.setSummary(tPosPref.getEntry());
        tPosPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference textSizePref = (ListPreference)findPreference("text_size");
        textSizePref.setSummary(textSizePref.getEntry());
        textSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        ListPreference eTextSizePref = (ListPreference)findPreference("e_text_size");
        eTextSizePref.setSummary(eTextSizePref.getEntry());
        eTextSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final NumberPickerPlusMsgPreference etsTweakPref = (NumberPickerPlusMsgPreference)findPreference("ets_tweak");
        // The summary comes from the picker's own display text for its stored value; the listener
        // receives the new value as an Integer and formats it the same way.
        etsTweakPref.setSummary(etsTweakPref.getDisplayedValue(etsTweakPref.value));
        etsTweakPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                NumberPickerPlusMsgPreference picker = (NumberPickerPlusMsgPreference)preference;
                picker.setSummary(picker.getDisplayedValue((int)(Integer)newValue));
                return true;
            }
        });

        final NumberPickerPlusMsgPreference tsTweakPref = (NumberPickerPlusMsgPreference)findPreference("ts_tweak");
        tsTweakPref.setSummary(tsTweakPref.getDisplayedValue(tsTweakPref.value));
        tsTweakPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                NumberPickerPlusMsgPreference picker = (NumberPickerPlusMsgPreference)preference;
                picker.setSummary(picker.getDisplayedValue((int)(Integer)newValue));
                return true;
            }
        });

        final ListPreference swBsPref = (ListPreference)findPreference("sw_b_s");
        swBsPref.setSummary(swBsPref.getEntry());
        swBsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        ListPreference defaultAlarmAnimPref = (ListPreference)findPreference("default_alarm_anim");

        // A stored value of "4" is rewritten to "0" before the summary is read, so the summary
        // shows the entry for "0"; other values are left as they are.
        String oldAlarmAnimValue = defaultAlarmAnimPref.getValue();
        if (oldAlarmAnimValue != null && oldAlarmAnimValue.equals("4")) {
            defaultAlarmAnimPref.setValue("0");
        }
        defaultAlarmAnimPref.setSummary(defaultAlarmAnimPref.getEntry());
        defaultAlarmAnimPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });


        // Picks the stream from play_as_media (default false) before the ringtone and volume
        // preferences are set up, since both depend on it.
        boolean playAsMedia = getPreferenceManager().getSharedPreferences().getBoolean("play_as_media", false);
        if(playAsMedia)
            alarmStream = AudioManager.STREAM_MUSIC;
        else
            alarmStream = AudioManager.STREAM_ALARM;

        String alarmSoundStr = getPreferenceManager().getSharedPreferences()
                .getString("default_alarm_sound", null);
        // The relay receives the preference's "add sound" request and leads to pickAlarmSound,
        // asking for storage permission first when needed.
        ringtonePref = ((RingtonePreference2)findPreference("default_alarm_sound"));
        ringtonePref.streamType = alarmStream;

        ringtonePref.listener = new RingtoneChangeRelay(this);

        // do/while(false) gives a block that can be left with break. With no stored sound the XML
        // summary stays; an empty string shows the silent label; otherwise the title is looked up,
        // and a URI with no resolvable sound is removed with commit so later reads find no sound.
        do{
            if(alarmSoundStr == null) break;

            if(alarmSoundStr.length() == 0) {
                ringtonePref.setSummary(getResources().getString(R.string.silent));
                break;
            }

            Uri alarmSound = Uri.parse(alarmSoundStr);
            Ringtone alarmSnd = null;
            if(alarmSound != null) alarmSnd = RingtoneManager.getRingtone(this, alarmSound);
            if(alarmSnd != null) {
                ringtonePref.setSummary(alarmSnd.getTitle(this));
            }
            else {
                // Remove pref if no corresponding sound exists.
                Editor editor = getPreferenceManager().getSharedPreferences().edit();
                editor.remove("default_alarm_sound");
                editor.commit();
            }
        } while (false);

        // A null value leaves the summary as it is, an empty string shows the silent label, and
        // any other string is parsed and its ringtone title shown; the listener always returns
        // true, so the value is stored.
        ringtonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                RingtonePreference rPref = (RingtonePreference)preference;
                if(o != null) {
                    String str = (String)o;
                    if(str.length() == 0) rPref.setSummary(getResources().getString(R.string.silent));
                    else {
                        Uri uri = Uri.parse(str);
                        rPref.setSummary(RingtoneManager.getRingtone(MultiTimerPreference.this, uri).getTitle(MultiTimerPreference.this));
                    }
                }
                return true;
            }
        });

        alarmVolumePref = (SeekBarPreference)findPreference("alarm_volume");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The slider range follows the maximum of the current stream, for example 0..7 when that
        // stream's maximum is 7.
        int maxVal = audioManager.getStreamMaxVolume(alarmStream);
        alarmVolumePref.setMax(maxVal);

        // With override_system_volume off (its default is true), the slider shows the stream's
        // live system volume instead of the value stored under alarm_volume.
        boolean overrideSystemVolume = getPreferenceManager().getSharedPreferences().getBoolean("override_system_volume", true);
        if (!overrideSystemVolume)
        {
            int currentVol = audioManager.getStreamVolume(alarmStream);
            alarmVolumePref.setValue(currentVol);
        }

        // On each slider change: any running preview is stopped, the volume is applied through the
        // app's AlarmSoundManager when one exists or directly through AudioManager, and if a
        // default sound is stored, up to two seconds of it are played at the new level.
        alarmVolumePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Wakes the thread waiting for the previous preview, so it stops and releases that
                // player before a new one starts.
                synchronized(MultiTimerPreference.this) {
                    if (alarmPlayer!=null) {
                        MultiTimerPreference.this.notifyAll();
                    }
                }

                try
                {
                    AppContext context = (AppContext)getApplication();
                    AlarmSoundManager helper = context.getHelper();

                    if (helper!=null)
                    {
                        helper.setVolume(alarmStream, (Integer)newValue, false, false);
                    }
                    else
                    {
                        audioManager.setStreamVolume(alarmStream, (Integer)newValue, 0);
                    }
                }
                catch(Exception e) { e.printStackTrace(); return true; }  
                String alarmSoundStr = getPreferenceManager().getSharedPreferences()
                        .getString("default_alarm_sound", null);
                // No stored sound means no preview; the volume has already been applied at this
                // point.
                if (alarmSoundStr != null)
                {
                    alarmPlayer = new MediaPlayer();
                    final long durationLimit;
                    try{
                        alarmPlayer.setDataSource(MultiTimerPreference.this, Uri.parse(alarmSoundStr));
                        alarmPlayer.setAudioStreamType(alarmStream);
                        alarmPlayer.prepare(); 

                        // The preview length is capped at 2000 ms: a 5000 ms sound waits 2000 ms,
                        // an 800 ms sound waits 800 ms. A reported duration of 0 releases the
                        // player and skips the preview, which also keeps wait(0) from blocking
                        // until notified.
                        long duration = (long)alarmPlayer.getDuration();
                        if (duration>2000)
                        {
                            duration=2000;
                        }
                        if (duration==0)
                        {
                            alarmPlayer.release();
                            return true;
                        }
                        // Copied into a final local so the stopping thread can capture it.
                        durationLimit = duration;

                        alarmPlayer.setLooping(false);
                        alarmPlayer.start();
                    }
                    catch (Exception e)
                    {
                        // On any failure in setup or start, the player is released and the change
                        // is still accepted.
                        Log.e("TimerWidget", Log.getStackTraceString(e));
                        alarmPlayer.release();
                        return true;
                    }   

                    // Stops the preview after durationLimit ms without blocking the UI thread.
                    // The thread takes the player started here.
                    final MediaPlayer player = alarmPlayer;
                    new Thread(new Runnable() { 
                        @Override
                        public void run() {
                            try
                            {
                                synchronized(MultiTimerPreference.this) {
                                    // wait() releases the monitor while waiting and returns either
                                    // after durationLimit ms or when notifyAll is called from the
                                    // volume listener, the alarm dialog's dismiss listener or
                                    // onStop. The player is then stopped, reset and released.
                                    MultiTimerPreference.this.wait(durationLimit);
                                    if(player != null) 
                                    { 
                                        try {
                                            player.stop();
                                        } catch(IllegalStateException e) {}
                                        player.reset(); 
                                        player.release();
                                    }
                                }
                            }
                            catch (InterruptedException e) {
                            }
                            catch (Exception e){e.printStackTrace();}
                        }
                    }).start();

                }
                return true;
            }
        });

        final PreferenceScreen alarmScreen = 
                (PreferenceScreen)findPreference("alarm_setting_prefscreen");
        // The sub-screen's dialog is shown by the preference's own click handling before this
        // listener runs, so getDialog returns the dialog that has just opened. The click marks the
        // alarm screen as open and asks the main activity to update the alarm volume.
        alarmScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                inAlarmScreen = true;
                MultiTimerBase activity = ((AppContext)MultiTimerPreference.this.getApplicationContext()).activity;
                if (activity!=null)
                {
                    activity.updateAlarmVolume(true);
                }
                boolean overrideSystemVolume = getPreferenceManager().getSharedPreferences().getBoolean("override_system_volume", true);
                // With override on, the slider is reloaded from the stored alarm_volume each time
                // the sub-screen opens.
                if (overrideSystemVolume)
                {
                    int vol = getPreferenceManager().getSharedPreferences().getInt("alarm_volume", 0);
                    alarmVolumePref.setValue(vol);
                }

                Dialog dialog = alarmScreen.getDialog();
                if (dialog!=null){
                    dialog.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // When the sub-screen closes, the flag is cleared, any preview is
                            // stopped, and the main activity refreshes its alarm state.
                            inAlarmScreen = false;

                            synchronized(MultiTimerPreference.this) {
                                if (alarmPlayer!=null) {
                                    MultiTimerPreference.this.notifyAll();
                                }
                            }

                            MultiTimerBase activity = ((AppContext)MultiTimerPreference.this.getApplicationContext()).activity;
                            if (activity!=null)
                            {
                                activity.updateAlarmState(true, false);
                            }
                        }

                    });
                }
                return false;
            }
        });

        CheckBoxPreference alarmAsMediaPref = 
                (CheckBoxPreference)findPreference("play_as_media");
        // Switches alarmStream between STREAM_MUSIC and STREAM_ALARM. When the stream really
        // changes, the volume is carried over and applied to the new stream, and ringtonePref is
        // pointed at the new stream in every case.
        alarmAsMediaPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){

            @Override
            public boolean onPreferenceChange(Preference arg0, Object newValue) {
                boolean tmp = (boolean) (Boolean)newValue;
                int oldStream = alarmStream;
                if(tmp) alarmStream = AudioManager.STREAM_MUSIC;
                else alarmStream = AudioManager.STREAM_ALARM;

                if(oldStream != alarmStream) {
                    int oldMaxVol = audioManager.getStreamMaxVolume(oldStream);
                    int maxVol = audioManager.getStreamMaxVolume(alarmStream);
                    // With the same range on both streams the stored volume stays as it is.
                    int newVol = getPreferenceManager().getSharedPreferences().getInt("alarm_volume", 0);

                    boolean overrideSystemVolume = getPreferenceManager().getSharedPreferences().getBoolean("override_system_volume", true);
                    // With override off, the new stream's live system volume is shown and applied
                    // instead of the stored value.
                    if (!overrideSystemVolume)
                    {
                        newVol = audioManager.getStreamVolume(alarmStream);
                        alarmVolumePref.setValue(newVol);
                    }
                    else if(oldMaxVol != maxVol) {
                        int curVol = getPreferenceManager().getSharedPreferences().getInt("alarm_volume", 0);
                        alarmVolumePref.setMax(maxVol);
                        // The stored level is rescaled to the new range with rounding: 5 of 7 on
                        // the old stream becomes 5*15/7 + 0.5 = 11.21, so 11 of 15.
                        newVol = (int)((((float)curVol)*maxVol/oldMaxVol)+0.5);
                        alarmVolumePref.setValue(newVol);
                    }

                    try
                    {
                        AppContext context = (AppContext)getApplication();
                        AlarmSoundManager helper = context.getHelper();

                        if (helper!=null)
                        {
                            helper.setVolume(alarmStream, newVol, false, false);
                        }
                        else
                        {
                            audioManager.setStreamVolume(alarmStream, newVol, 0);
                        }
                    }
                    catch(Exception e) { e.printStackTrace(); return true; }  


                }
                if(ringtonePref != null)
                    ringtonePref.streamType = alarmStream;

                return true;
            }
        });

        final ListPreference endTimeModePref = (ListPreference)findPreference("end_time_mode");
        endTimeModePref.setSummary(endTimeModePref.getEntry());
        endTimeModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference endNotifTimePref = (ListPreference)findPreference("e_n_t");
        endNotifTimePref.setSummary(endNotifTimePref.getEntry());
        endNotifTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference minClickGapPref = (ListPreference)findPreference("m_sb_ce_g");
        // The summary inserts the raw stored value into the string resource's placeholder, not the
        // entry's label; the listener formats newValue the same way.
        minClickGapPref.setSummary(
                getString(R.string.min_startbutton_clickevent_gap_summary, minClickGapPref.getValue())
        );
        minClickGapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(
                        String.format(getString(R.string.min_startbutton_clickevent_gap_summary), ((String)newValue))
                );
                return true;
            }
        });

        final ColorPickerPreference textColorPref = (ColorPickerPreference)findPreference("text_color");
        final ColorPickerPreference text2ColorPref = (ColorPickerPreference)findPreference("text2_color");
        final ColorPickerPreference runningTimeColorPref = (ColorPickerPreference)findPreference("running_time_color");
        final ColorPickerPreference nonRunningTimeColorPref = (ColorPickerPreference)findPreference("non_running_time_color");
        final ColorPickerPreference endedTimeColorPref = (ColorPickerPreference)findPreference("ended_time_color");
        final ColorPickerPreference actionBarBgColorPref = (ColorPickerPreference)findPreference("action_bar_background_color");
        final ColorPickerPreference actionBarFgColorPref = (ColorPickerPreference)findPreference("action_bar_foreground_color");
        final ColorPickerPreference actionButtonColorPref = (ColorPickerPreference)findPreference("timer_action_button_color");
        final ColorPickerPreference timeFrameColorPref = (ColorPickerPreference)findPreference("timer_time_frame_color");
        final ColorPickerPreference startButtonColorPref = (ColorPickerPreference)findPreference("timer_start_button_color");
        final ColorPickerPreference pauseButtonColorPref = (ColorPickerPreference)findPreference("timer_pause_button_color");
        final ColorPickerPreference resumeButtonColorPref = (ColorPickerPreference)findPreference("timer_resume_button_color");
        final ColorPickerPreference resetButtonColorPref = (ColorPickerPreference)findPreference("timer_reset_button_color");
        final ColorPickerPreference backgroundColorPref = (ColorPickerPreference)findPreference("background_color");

        final ImageListPreference themePref = (ImageListPreference)findPreference("color_theme");
        // Applying a theme copies its colors into the individual color preferences. The chosen
        // item's position in list.items selects a style from color_theme_styles, whose attributes
        // are read in StyleAttrs.themeAttrs order.
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue==null) {return true;}
                int newValueInt = (Integer)newValue;
                ImageListPreference list = (ImageListPreference)preference;

                Editor editor = prefs.edit();
                TypedArray array = getResources().obtainTypedArray(R.array.color_theme_styles);
                int index = -1;
                // Linear search for the item whose value equals newValue; its index is also the
                // position in the color_theme_styles array, so the two lists must stay in the same
                // order.
                for (int i = 0; i < list.items.size(); i++) {
                    if (list.items.get(i).value == newValueInt) {
                        index = i;
                        break;
                    }
                }

                int styleId = array.getResourceId(index, -1);

                TypedArray typedArray = getApplicationContext().obtainStyledAttributes(styleId, StyleAttrs.themeAttrs);
                // The numeric arguments are indexes into StyleAttrs.themeAttrs and must match that
                // array's order. Each read falls back to the matching default color resource when
                // the theme lacks the attribute, except the second text color, which falls back to
                // the text color just read.
                int backgroundColor =  typedArray.getColor(2, getResources().getColor(R.color.default_background_color));
                backgroundColorPref.u(backgroundColor);
                int textColor = typedArray.getColor(7, getResources().getColor(R.color.default_text_color));
                textColorPref.u(textColor);
                int text2Color = typedArray.getColor(6, textColor);
                text2ColorPref.u(text2Color);
                int runningTimeColor = typedArray.getColor(5, getResources().getColor(R.color.default_running_time_color));
                runningTimeColorPref.u(runningTimeColor);
                int nonRunningTimeColor = typedArray.getColor(4, getResources().getColor(R.color.default_non_running_time_color));
                nonRunningTimeColorPref.u(nonRunningTimeColor);
                int endedTimeColor = typedArray.getColor(3, getResources().getColor(R.color.default_ended_time_color));
                endedTimeColorPref.u(endedTimeColor);
                int actionBarBackgroundColor = typedArray.getColor(0, getResources().getColor(R.color.default_action_bar_background_color));
                actionBarBgColorPref.u(actionBarBackgroundColor);
                int actionBarForegroundColor = typedArray.getColor(1, getResources().getColor(R.color.default_action_bar_foreground_color));
                actionBarFgColorPref.u(actionBarForegroundColor);
                int actionButtonColor = typedArray.getColor(8, getResources().getColor(R.color.default_timer_action_button_color));
                actionButtonColorPref.u(actionButtonColor);
                int timeFrameColor = typedArray.getColor(9, getResources().getColor(R.color.default_timer_time_frame_color));
                timeFrameColorPref.u(timeFrameColor);
                int startButtonColor = typedArray.getColor(13, getResources().getColor(R.color.default_timer_start_button_color));
                startButtonColorPref.u(startButtonColor);
                int pauseButtonColor = typedArray.getColor(10, getResources().getColor(R.color.default_timer_pause_button_color));
                pauseButtonColorPref.u(pauseButtonColor);
                int resumeButtonColor = typedArray.getColor(12, getResources().getColor(R.color.default_timer_resume_button_color));
                resumeButtonColorPref.u(resumeButtonColor);
                int resetButtonColor = typedArray.getColor(11, getResources().getColor(R.color.default_timer_reset_button_color));
                resetButtonColorPref.u(resetButtonColor);
                editor.commit();

                return true;
            }
        });

        final ListPreference sleepControlPref = (ListPreference)findPreference("sleep_control");
        sleepControlPref.setSummary(sleepControlPref.getEntry());
        sleepControlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference endedNotifPref = (ListPreference)findPreference("ended_notif");
        endedNotifPref.setSummary(endedNotifPref.getEntry());
        endedNotifPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference appNotifPref = (ListPreference)findPreference("app_notif");
        appNotifPref.setSummary(appNotifPref.getEntry());
        appNotifPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference maxEventLoggingPref = (ListPreference)findPreference("max_event_logging");
        maxEventLoggingPref.setSummary(maxEventLoggingPref.getEntry());
        maxEventLoggingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference startModePref = (ListPreference)findPreference("start_mode");
        startModePref.setSummary(startModePref.getEntry());
        startModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference createButtonPositionPref = (ListPreference)findPreference("create_button_position");
        createButtonPositionPref.setSummary(createButtonPositionPref.getEntry());
        createButtonPositionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        ListPreference defaultTimerModePref = (ListPreference)findPreference("default_timer_mode");
        defaultTimerModePref.setSummary(defaultTimerModePref.getEntry());
        defaultTimerModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        ListPreference defaultLinkTimingPref = (ListPreference)findPreference("default_link_timing");
        defaultLinkTimingPref.setSummary(defaultLinkTimingPref.getEntry());
        defaultLinkTimingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        ListPreference totalElapsedFormatPref = (ListPreference)findPreference("total_elapsed_format");
        totalElapsedFormatPref.setSummary(totalElapsedFormatPref.getEntry());
        totalElapsedFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference notifTfPref = (ListPreference)findPreference("notif_t_f");
        notifTfPref.setSummary(notifTfPref.getEntry());
        notifTfPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference startRtPref = (ListPreference)findPreference("s_t_r_t");
        startRtPref.setSummary(startRtPref.getEntry());
        startRtPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference timerRtFormatPref = (ListPreference)findPreference("t_r_t_f");
        timerRtFormatPref.setSummary(timerRtFormatPref.getEntry());
        timerRtFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference blinkRunningPref = (ListPreference)findPreference("timer_blink_running");
        blinkRunningPref.setSummary(blinkRunningPref.getEntry());
        blinkRunningPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference blinkPausedPref = (ListPreference)findPreference("timer_blink_paused");
        blinkPausedPref.setSummary(blinkPausedPref.getEntry());
        blinkPausedPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        CheckBoxPreference forceRingPref = (CheckBoxPreference)findPreference("force_ring");
        forceRingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only switching force_ring on shows the long toast; switching it off is accepted
                // silently.
                if ((Boolean)newValue)
                {
                    synchronized(MultiTimerPreference.this) {
                        Toast.makeText(preference.getContext(), R.string.force_ring_toast, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
        });

        final CheckBoxPreference useAlarmClockPref = (CheckBoxPreference)findPreference("use_alarm_clock");
        // use_alarm_clock cannot be changed below API 21, and no listener is attached there.
        if (sdkInt < 21) {
            useAlarmClockPref.setEnabled(false);
        }
        else {
            useAlarmClockPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switching off asks for confirmation through DoNotAskDialogBuilder, keyed
                    // "no_use_alarm_clock". Returning false keeps the box checked until OK calls
                    // setChecked(false), which stores false. When the user has earlier chosen to
                    // skip the dialog, the change is accepted at once.
                    if (!(Boolean)newValue)
                    {
                        DoNotAskDialogBuilder innerBuilder = new DoNotAskDialogBuilder(MultiTimerPreference.this, prefs, "no_use_alarm_clock");
                        if (!innerBuilder.shouldSkip())
                        {
                            innerBuilder.messageView.setText(R.string.no_use_alarm_clock_confirm);
                            innerBuilder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    useAlarmClockPref.setChecked(false);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                        }
                        else
                        {
                            return true;
                        }

                        return false;
                    }

                    // Switching the option on is always accepted without a dialog.
                    return true;
                }
            });
        }

        final CheckBoxPreference showSInNrPref = (CheckBoxPreference)findPreference("show_s_in_nr");
        final CheckBoxPreference showRInNPref = (CheckBoxPreference)findPreference("show_r_in_n");
        // show_s_in_nr can be changed only while show_r_in_n is checked; the listener below
        // follows newValue, because isChecked is still the old state during the callback.
        if (showRInNPref.isChecked()) {
            showSInNrPref.setEnabled(true);
        }
        else {
            showSInNrPref.setEnabled(false);
        }
        showRInNPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference arg0, Object newValue) {
                if ((Boolean)newValue)
                {
                    showSInNrPref.setEnabled(true);
                }
                else
                {
                    showSInNrPref.setEnabled(false);
                }

                return true;
            }
        });

        Preference createIconPinnedShortcutPref = (Preference)findPreference("c_o_i_s");
        // On API 26 and later this item is disabled; below that, a click asks for confirmation and
        // then requests a launcher shortcut.
        if (sdkInt >= 26) {
            createIconPinnedShortcutPref.setEnabled(false);
        }
        else
        {
            createIconPinnedShortcutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new AlertDialog.Builder(preference.getContext())
                    .setMessage(getString(R.string.create_old_icon_shortcut_confirmation))
                    .setPositiveButton(android.R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            MultiTimerPreference activity = MultiTimerPreference.this;
                            AppContext application = (AppContext)activity.getApplicationContext();

                            // The shortcut opens the application's main activity class with
                            // ACTION_MAIN and an OLD_ICON extra set to true.
                            Intent shortcutIntent = new Intent(application, application.getMainActivityClass());
                            shortcutIntent.putExtra("OLD_ICON", true);
                            shortcutIntent.setAction(Intent.ACTION_MAIN);
                            final String shortcutName;
                            final int shortcutIconResource;
                            // The label and icon resource depend on AppContext.isSupported().
                            if (application.isSupported())
                            {
                                shortcutName = getString(R.string.app_name);
                                shortcutIconResource = R.drawable.ic_launcher_paid;
                            }
                            else
                            {
                                shortcutName = getString(R.string.free_app_name);
                                shortcutIconResource = R.drawable.ic_launcher_free;
                            }

                            if (Build.VERSION.SDK_INT >= 26) {
                                ShortcutManager sm = (ShortcutManager)getSystemService(SHORTCUT_SERVICE);
                                ShortcutInfo info = new ShortcutInfo.Builder(application.getApplicationContext(), "shortcut-id")
                                    .setShortLabel(shortcutName)
                                    .setLongLabel(shortcutName)
                                    .setIcon(Icon.createWithResource(application, R.drawable.ic_launcher_paid))
                                    .setIntent(shortcutIntent)
                                    .build();
                                sm.requestPinShortcut(info, null);
                            }
                            else
                            {
                                // Legacy launcher broadcast: it carries the launch intent, the
                                // name and the icon resource, and "duplicate" false asks the
                                // launcher not to add a second copy.
                                Intent intent = new Intent();
                                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
                                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                        Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(), shortcutIconResource));
                                intent.putExtra("duplicate", false);
                                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                activity.getApplicationContext().sendBroadcast(intent);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();

                    return true;
                }
            }
            );
        }

        //Share logs via email.
        Preference shareLogPref = (Preference)findPreference("s_l");
        // Gathers the log directory together with copies of the settings files, then zips the
        // directory and hands it to an email intent whose subject holds the app label and version
        // name. The device, model and OS release form the message body.
        shareLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() { 

            @Override
            public boolean onPreferenceClick(Preference preference) { 

                final Context pref_context = preference.getContext();
                // shared_prefs is resolved as a sibling of the files directory, relative to
                // getFilesDir().
                final String srcDir = getFilesDir() + "/../shared_prefs";

                //Create log directory if it doesn't exist
                String logDir = MultiTimerBase.getLogDirectory(getApplicationContext());

                File dir = new File(logDir);
                // mkdir creates only the last directory level, so the parent must already exist
                // for the copies below to succeed.
                if(!dir.exists()) {
                    dir.mkdir();
                }

                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss.SSS");

                try {
                    // The three settings files are copied into the log directory so the zip
                    // includes them. A file that does not exist yet is skipped. Any exception
                    // skips the remaining copies and the email. The exception is only printed.
                    if (new File(srcDir + "/" + PREF_FILENAME + ".xml").exists())
                        FileSharing.copyFile(srcDir + "/" + PREF_FILENAME + ".xml" , logDir + "/" + PREF_FILENAME + ".xml"); 
                    if (new File(srcDir + "/multitimer_pref_001.xml").exists())
                        FileSharing.copyFile(srcDir + "/multitimer_pref_001.xml" , logDir + "/multitimer_pref_001.xml"); 
                    if (new File(srcDir + "/stopwatch_pref_001.xml").exists())
                        FileSharing.copyFile(srcDir + "/stopwatch_pref_001.xml" , logDir + "/stopwatch_pref_001.xml"); 

                    Application app = (Application)getApplication();
                    PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                    String device = "\nDevice :" + Build.DEVICE;
                    String model = device + "\nModel  :" + Build.MODEL;
                    String version = model + "\nOS Ver :" + Build.VERSION.RELEASE;
                    String extraMessage = version + "\n\n";

                    FileSharing.zipAndEmail(pref_context, "support@example.com",
                            getApplicationInfo().loadLabel(getPackageManager()).toString() + " " + info.versionName + " log files",
                            extraMessage, MultiTimerBase.getLogDirectory(pref_context), "MultiTimerLogs");
                } catch (Exception e){ e.printStackTrace();}
                return true;
            }
        });

        //Delete logs including config files.
        final Preference deleteLogPref = (Preference)findPreference("d_l");
        // Holding the Logger class monitor, any open log streams are closed and the map is
        // cleared, then every plain file in Logger.logDir is deleted; subdirectories remain.
        // Nothing happens when logDir is null.
        deleteLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                HashMap<String, FileOutputStream> streams = Logger.openStreams;
                synchronized(Logger.class)
                {
                    if (Logger.logDir!=null)
                    {
                        // If one close throws, the remaining streams are left unclosed, but the
                        // map is still cleared afterwards.
                        try {
                            if (Logger.openStreams.size()>0)
                            {
                                for(OutputStream stream : Logger.openStreams.values()) {
                                    stream.close();
                                }
                            }
                        } catch(Exception e) { e.printStackTrace();}
                        Logger.openStreams.clear();

                        String logDir = Logger.logDir;
                        HashMap<String, FileSharing.ShareTarget> shareTargets = FileSharing.shareTargets;

                        File f = new File(logDir);
                        for(File file : f.listFiles()) {
                            if (!file.isDirectory()) {
                                file.delete();
                            }
                        }
                    }
                }
                return true;

            }
        });

        Preference clearDialogCheckPref = (Preference)findPreference("c_n_s_d_c");
        clearDialogCheckPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Writes true under this item's own key with a synchronous commit; this screen
                // never reads it back or resets it.
                prefs.edit().putBoolean("c_n_s_d_c", true).commit();
                return true;

            }
        });

        final Preference viewMainLogPref = (Preference)findPreference("v_m_l");
        viewMainLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {

                final Context context = preference.getContext();
                // The dialog appears only when the "main" log exists; otherwise the click does
                // nothing visible.
                if (Logger.hasLog("main"))
                {
                    new AlertDialog.Builder(context)
                    .setView(Logger.readLogView(context, "main"))
                    .setPositiveButton(android.R.string.ok, new OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                }
                return true;

            }
        });

        final Preference viewServiceLogPref = (Preference)findPreference("v_tw_l");
        viewServiceLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final Context context = preference.getContext();
                // Same as the main log view, but for the "service" log.
                if(Logger.hasLog("service")) {
                    new AlertDialog.Builder(context)
                    .setView(Logger.readLogView(context, "service"))
                    .setPositiveButton(android.R.string.ok, new OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
                }
                return true;

            }
        });

        final ListPreference cdBbPref = (ListPreference)findPreference("cd_b_b_od");
        final CheckBoxPreference overrideSoundPref = (CheckBoxPreference)findPreference("u_o_s_d");
        // cd_b_b_od is disabled while u_o_s_d is checked; the listener uses newValue because the
        // stored state has not changed yet.
        overrideSoundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean)newValue)
                {
                    cdBbPref.setEnabled(false);
                }
                else
                {
                    cdBbPref.setEnabled(true);
                }
                return true;
            }
        });
        cdBbPref.setSummary(cdBbPref.getEntry());
        cdBbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });
        // The initial state check only disables the list; when u_o_s_d is unchecked, the list
        // keeps the enabled state defined in XML.
        if (overrideSoundPref.isChecked())
        {
            cdBbPref.setEnabled(false);
        }

        final ListPreference tffSdPref = (ListPreference)findPreference("t_f_f_s_d");
        tffSdPref.setSummary(tffSdPref.getEntry());
        tffSdPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference tfiFpPref = (ListPreference)findPreference("t_f_i_f_p");
        tfiFpPref.setSummary(tfiFpPref.getEntry());
        tfiFpPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        CheckBoxPreference enableLogPref = (CheckBoxPreference)findPreference("e_l");
        // With logging off, delete, view-main and view-service start disabled.
        if (!enableLogPref.isChecked())
        {
            deleteLogPref.setEnabled(false);
            viewMainLogPref.setEnabled(false);
            viewServiceLogPref.setEnabled(false);
        }
        enableLogPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Enabling logging turns the three actions back on and initializes Logger with the
                // app's log directory; disabling turns them off and closes every logger.
                if ((Boolean)newValue)
                {
                    deleteLogPref.setEnabled(true);
                    viewMainLogPref.setEnabled(true);
                    viewServiceLogPref.setEnabled(true);
                    // init Logger after logging is enabled.
                    AppContext appContext = ((AppContext)getApplication());
                    String logDir = MultiTimerBase.getLogDirectory(appContext);
                    Logger.init(logDir);
                }
                else
                {
                    deleteLogPref.setEnabled(false);
                    viewMainLogPref.setEnabled(false);
                    viewServiceLogPref.setEnabled(false);
                    // close loggers.
                    Logger.closeAll();
                }
                return true;
            }
        });

        final Preference notifIconColorScreen = 
                (Preference)findPreference("notif_icon_color_prefscreen");
        final CheckBoxPreference useOwnNotifIconPref = (CheckBoxPreference)findPreference("u_o_n_i");
        // From API 24 the own-icon option is forced off and locked, and no listener is attached
        // for it.
        if (sdkInt >= 24) {
            useOwnNotifIconPref.setChecked(false);
            useOwnNotifIconPref.setEnabled(false);
        }
        // The notification color screen is usable only on API 21 or later and only while u_o_n_i
        // is unchecked; below API 21 it stays disabled whatever the checkbox says.
        if (sdkInt >= 21 && !useOwnNotifIconPref.isChecked())
        {
            notifIconColorScreen.setEnabled(true);
        }
        else
        {
            notifIconColorScreen.setEnabled(false);
        }
        if (sdkInt < 24) {
            useOwnNotifIconPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean)newValue)
                    {
                        notifIconColorScreen.setEnabled(false);
                    }
                    else
                    {
                        notifIconColorScreen.setEnabled(true);
                    }
                    return true;
                }
            });
        }

        final ListPreference volUpPref = (ListPreference)findPreference("vol_up_b_a");
        volUpPref.setSummary(volUpPref.getEntry());
        volUpPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });
        final ListPreference volDownPref = (ListPreference)findPreference("vol_down_b_a");
        volDownPref.setSummary(volDownPref.getEntry());
        volDownPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });
        final ListPreference createButtonLaunchPref = (ListPreference)findPreference("create_b_l_a");
        createButtonLaunchPref.setSummary(createButtonLaunchPref.getEntry());
        createButtonLaunchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });
        final ListPreference menuButtonLaunchPref = (ListPreference)findPreference("menu_b_l_a");
        menuButtonLaunchPref.setSummary(menuButtonLaunchPref.getEntry());
        menuButtonLaunchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });
        final ListPreference gButtonLaunchPref = (ListPreference)findPreference("g_b_l_a");
        gButtonLaunchPref.setSummary(gButtonLaunchPref.getEntry());
        gButtonLaunchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });
        final ListPreference sButtonLaunchPref = (ListPreference)findPreference("s_b_l_a");
        sButtonLaunchPref.setSummary(sButtonLaunchPref.getEntry());
        sButtonLaunchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });
        final ListPreference soundMButtonLaunchPref = (ListPreference)findPreference("soundm_b_l_a");
        soundMButtonLaunchPref.setSummary(soundMButtonLaunchPref.getEntry());
        soundMButtonLaunchPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference ginfoTapPref = (ListPreference)findPreference("ginfo_tap_a");
        ginfoTapPref.setSummary(ginfoTapPref.getEntry());
        ginfoTapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference ginfoLongTapPref = (ListPreference)findPreference("ginfo_ltap_a");
        ginfoLongTapPref.setSummary(ginfoLongTapPref.getEntry());
        ginfoLongTapPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference timeAheadPref = (ListPreference)findPreference("t_a_o_a");
        // As with m_sb_ce_g, the summary shows the raw stored value inside the resource string
        // rather than the entry label.
        timeAheadPref.setSummary(
                getString(R.string.time_ahead_of_alarm_summary, timeAheadPref.getValue())
        );
        timeAheadPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(
                        String.format(getString(R.string.time_ahead_of_alarm_summary), ((String)newValue))
                );
                return true;
            }
        });

        final ListPreference timeBeforeRemPref = (ListPreference)findPreference("t_b_re_m");
        timeBeforeRemPref.setSummary(timeBeforeRemPref.getEntry());
        timeBeforeRemPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference alarmTypePref = (ListPreference)findPreference("alarm_type");
        alarmTypePref.setSummary(alarmTypePref.getEntry());
        alarmTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final EditTextPreference ttsTextPref = (EditTextPreference)findPreference("tts_t");
        String text =ttsTextPref.getText();
        // An unset text gives an empty summary instead of keeping the XML summary; the listener
        // applies the same rule to newValue.
        if (text == null)
        {
            text = "";
        }
        ttsTextPref.setSummary(text);
        ttsTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                EditTextPreference pref = (EditTextPreference)preference;
                String text = (String)newValue;
                if (text == null)
                {
                    text = "";
                }
                pref.setSummary(text);
                return true;
            }
        });

        final ListPreference histExpEncPref = (ListPreference)findPreference("hist_exp_enc");
        histExpEncPref.setSummary(histExpEncPref.getEntry());
        histExpEncPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final CheckBoxPreference touchModalPref = (CheckBoxPreference)findPreference("m_qw");
        final int appinttmp = QuickActionWindow.apiLevel; 
        // Disable the option when PopupWindow.setTouchModal is not available.
        boolean can = true;
        // Reflection checks whether PopupWindow declares setTouchModal; when the lookup throws,
        // m_qw is disabled.
        try
        {
            PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
        }
        catch(Exception e) {can = false;}
        if (!can)
        {
            touchModalPref.setEnabled(false);
        }

        //Show title
        final DefaultTimerTitlePreference titlePref = (DefaultTimerTitlePreference)findPreference("def_t_t");
        // The summary is the resource text, two spaces, then the title; the listener rebuilds it
        // from newValue.
        titlePref.setSummary(getString(R.string.default_timer_title_summary) + "  " + titlePref.title);
        titlePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DefaultTimerTitlePreference pref = (DefaultTimerTitlePreference)preference;
                pref.setSummary(getString(R.string.default_timer_title_summary) + "  " + newValue);
                return true;
            }
        });

        final TextSizePreference titleTextSizePref = (TextSizePreference)findPreference("title_t_s");
        // The summary comes from the preference's display text for its selected value; the
        // listener formats the new Integer value the same way.
        titleTextSizePref.setSummary(titleTextSizePref.getDisplayValue(titleTextSizePref.selectedValue));
        titleTextSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                TextSizePreference picker = (TextSizePreference)preference;
                picker.setSummary(picker.getDisplayValue((int)(Integer)newValue));
                return true;
            }
        });

        final EventHistoryTextSizePreference histTextSizePref = (EventHistoryTextSizePreference)findPreference("hist_t_s");
        // displayedValues is indexed from minValue: with minValue 8 and a current value of 12,
        // index 4 is shown. The same offset is applied to the new value in the listener.
        histTextSizePref.setSummary(histTextSizePref.displayedValues[histTextSizePref.currentValue - histTextSizePref.minValue]);
        histTextSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                EventHistoryTextSizePreference picker = (EventHistoryTextSizePreference)preference;
                picker.setSummary(picker.displayedValues[(int)(Integer)newValue - picker.minValue]);
                return true;
            }
        });

        final CheckBoxPreference eTConvPref = (CheckBoxPreference)findPreference("e_t_conv");
        final CheckBoxPreference eTHtmlPref = (CheckBoxPreference)findPreference("e_t_html_c");
        // e_t_html_c can be changed only while e_t_conv is checked.
        if (eTConvPref.isChecked()) {
            eTHtmlPref.setEnabled(true);
        }
        else {
            eTHtmlPref.setEnabled(false);
        }
        eTConvPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean)newValue) {
                    eTHtmlPref.setEnabled(true);
                }
                else {
                    eTHtmlPref.setEnabled(false);
                }

                return true;
            }
        });

        final ListPreference groupInfoLocPref = (ListPreference)findPreference("group_info_bar_loc");
        groupInfoLocPref.setSummary(groupInfoLocPref.getEntry());
        groupInfoLocPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final ListPreference groupInfoAlignPref = (ListPreference)findPreference("group_info_bar_text_align");
        groupInfoAlignPref.setSummary(groupInfoAlignPref.getEntry());
        groupInfoAlignPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference list = (ListPreference)preference;
                list.setSummary(list.getEntries()[list.findIndexOfValue((String)newValue)]);
                return true;
            }
        });

        final TextSizePreference groupInfoTextSizePref = (TextSizePreference)findPreference("group_info_bar_text_size");
        groupInfoTextSizePref.setSummary(groupInfoTextSizePref.getDisplayValue(groupInfoTextSizePref.selectedValue));
        groupInfoTextSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                TextSizePreference picker = (TextSizePreference)preference;
                picker.setSummary(picker.getDisplayValue((int)(Integer)newValue));
                return true;
            }
        });

        final Preference deleteAllTimersGroups = (Preference)findPreference("d_a_tg");
        deleteAllTimersGroups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(preference.getContext())
                .setMessage(getString(R.string.delete_all_timers_groups_confirmation))
                .setPositiveButton(android.R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK writes true under d_a_tg with commit; Cancel leaves the stored
                        // value unchanged.
                        prefs.edit().putBoolean("d_a_tg", true).commit();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
                return true;
            }
        });

        final Preference otherNotifSettings = (Preference)findPreference("other_notif_settings");
        // The per-app notification settings screen opened here exists from API 26; earlier
        // versions get a disabled item.
        if (sdkInt >= 26) {
            otherNotifSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);

                    return true;
                }
            });
        }
        else {
            otherNotifSettings.setEnabled(false);
        }

        final Preference tHelpPref = (Preference)findPreference("t_t_h");
        tHelpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppContext application = ((AppContext)getApplicationContext());
                MultiTimerBase activity = application.activity;

                // Help needs the main activity registered in AppContext to build its dialog; when
                // none is registered, the click does nothing.
                if (activity!=null)
                {
                    final String url = AppContext.getHelpUrl(MultiTimerPreference.this, true) + "help_timer_title.html";
                    final Dialog dialog = activity.createHelpDialog(MultiTimerPreference.this, url, getString(R.string.timer_title_help_title), false, false);
                    dialog.show();
                }
                return true;
            }
        });

        final Preference tgHelpPref = (Preference)findPreference("t_g_h");
        tgHelpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AppContext application = ((AppContext)getApplicationContext());
                MultiTimerBase activity = application.activity;
                // Same as the timer title help, with the group help page and title.
                if (activity!=null)
                {
                    final String url = AppContext.getHelpUrl(MultiTimerPreference.this, true) + "help_timer_group.html";
                    final Dialog dialog = activity.createHelpDialog(MultiTimerPreference.this, url, getString(R.string.timer_group_help_title), false, false);
                    dialog.show();
                }
                return true;
            }
        });

        //View backup event log.
        final Preference showBackupEventLogPreference = findPreference("s_o_e_l_b");
        try
        {
            // The backup log item is enabled only if event.log.back exists in the files directory
            // at creation; any error checking it disables the item.
            File file = getFileStreamPath("event.log.back");
            if (file.exists())
            {
                showBackupEventLogPreference.setEnabled(true);
            }
            else
            {
                showBackupEventLogPreference.setEnabled(false);
            }
        }
        catch (Exception e)
        {
            showBackupEventLogPreference.setEnabled(false);
        }
        showBackupEventLogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MultiTimerBase activity = ((AppContext)getApplicationContext()).activity;
                if (activity!=null)
                {
                    MultiTimerPreference context = MultiTimerPreference.this;

                    // The file is checked again at click time through the main activity's app
                    // context. An EventLog is built from the activity's ended-event message and
                    // its maximum event count, and is loaded before its view is built.
                    File file = activity.appContext.getFileStreamPath("event.log.back");
                    if (file.exists())
                    {
                        MultiTimerBase.EventLog eventHistory = activity.new EventLog("event.log.back", activity.endedEventMessage, activity.settings.maxEventLog);
                        eventHistory.loadHistory();
                        AlertDialog.Builder builder = (new AlertDialog.Builder(context))
                                .setTitle(activity.getString(R.string.ended_timer_log))
                                .setView(eventHistory.viewBuilder.build())
                                .setNeutralButton(R.string.delete_ended_timer_log_backup, 
                                        new DeleteBackupConfirmListener(activity, context, file))
                                .setPositiveButton(android.R.string.ok, new DismissListener(activity));
                        AlertDialog dialog = builder.show();
                    }
                }

                return true;
            }
        });

        // Use old end log.
        final CheckBoxPreference useOldEndLogPref = (CheckBoxPreference)findPreference("u_o_e_l");
        useOldEndLogPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) { 
                // Both directions are accepted at once (the listener returns true) and then show a
                // confirmation that cannot be dismissed by back or outside touch; Cancel undoes
                // the change with setChecked, which stores the reverted value.
                if (!((boolean)(Boolean)newValue)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext())
                    .setMessage(getString(R.string.switch_from_old_end_log_confirm))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) { 
                            useOldEndLogPref.setChecked(true);
                        }
                    })
                    .setCancelable(false);
                    AlertDialog dialog = builder.show();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext())
                    .setMessage(getString(R.string.switch_to_old_end_log_confirm))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) { 
                            useOldEndLogPref.setChecked(false);
                        }
                    })
                    .setCancelable(false);
                    AlertDialog dialog = builder.show();
                }

                return true;
            }
        });

        final Preference setBatteryOptPref = findPreference("s_b_o_s");
        // The battery optimization settings screen exists only from API 23; earlier versions get a
        // disabled item.
        if (sdkInt >= 23) {
            setBatteryOptPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                    return true;
                }
            });
        }
        else {
            setBatteryOptPref.setEnabled(false);
        }

        // Must be assigned before updateTimingSummary, which reads it; later summary updates come
        // from onSharedPreferenceChanged.
        extensionTimePref = (ExtensionTimePreference)findPreference("def_ext_time");

        updateTimingSummary();

        // Handle preference specified by intent.
        do {
            Intent intent = getIntent();
            if(intent == null) break;

            Bundle bundle = intent.getExtras();
            if(bundle == null) break;

            String openPreference = bundle.getString(OPEN_PREFERENCE);
            String focusPreference = bundle.getString(FOCUS_PREFERENCE);

            try {

                if(openPreference != null) {
                    PreferenceScreen pscreen = findPreferenceScreen(openPreference, null);

                    if(pscreen == null) break;

                    PreferenceScreen uppscreen = findPreferenceScreen(pscreen.getKey(), null);
                    if(uppscreen != null) {
                        // The row position passed here is the sub-screen preference's getOrder
                        // value.
                        uppscreen.onItemClick(null, null, findPreference(pscreen.getKey()).getOrder(), 0);

                        Dialog dialog = pscreen.getDialog();
                        if(dialog == null) break;

                        ListView list = (ListView)dialog.findViewById(android.R.id.list);
                        if (list == null) break;

                        int index = indexOfPreference(pscreen, openPreference);
                        if(index < 0) break;

                        pscreen.onItemClick(null, null, index, 0);
                    }
                    else {
                        // No parent screen means the key lies directly on the root, so its row is
                        // clicked there, again by its getOrder value.
                        pscreen.onItemClick(null, null, findPreference(openPreference).getOrder(), 0);
                    }

                }
                else if(focusPreference!= null ) {
                    PreferenceScreen pscreen = findPreferenceScreen(focusPreference, null);

                    if(pscreen == null)  break;

                    PreferenceScreen uppscreen = findPreferenceScreen(pscreen.getKey(), null);
                    // FOCUS_PREFERENCE follows the same path, but scrolls to the row instead of
                    // clicking it.
                    if(uppscreen == null) {
                        // No parent screen: the item is in the top-level screen, whose list is
                        // the activity's own.
                        getListView().setSelection(indexOfPreference(pscreen, focusPreference));
                        break;
                    }
                    uppscreen.onItemClick(null, null, findPreference(pscreen.getKey()).getOrder(), 0);

                    Dialog dialog = pscreen.getDialog();
                    if(dialog == null) break;

                    ListView list = (ListView)dialog.findViewById(android.R.id.list);
                    if (list == null) break;

                    int index = indexOfPreference(pscreen, focusPreference);
                    if(index < 0) break;

                    list.setSelection(index);
                }
            }
            catch(Exception e) {}
        }while(false);
    }

    @Override
    public void onDestroy() {
        // Clears the flag so a later onStart of a new instance does not reapply the alarm volume.
        inAlarmScreen = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so onSharedPreferenceChanged runs only while the screen is in the
        // foreground.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is examined. On denial, a rationale that was not showable before
        // the request and still is not afterwards means the system will not ask again. The dialog
        // then offers the app details screen so the permission can be granted there.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
        {
            if (!rationaleShown && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) 
            {
                new AlertDialog.Builder(this)
                .setMessage(R.string.permission_req_exp_pat1_2)      
                .setNegativeButton(android.R.string.cancel, 
                        new OnClickListener(){public void onClick(DialogInterface dlg, int which){}}
                )
                .setPositiveButton(R.string.app_info,
                        new OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dlg, int which){
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse(new StringBuilder("package:").append(getPackageName()).toString()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                        )
                .show();
            }
            // The callback hears false after a denial, whether or not the dialog was shown, and
            // true after a grant.
            if (permissionCallback != null)
            {
                permissionCallback.onResult(false);
            }
        }
        else
        {
            if (permissionCallback != null)
            {
                permissionCallback.onResult(true);
            }
        }
    }

    @Override
    public void onResume()  {
        super.onResume();
        // Registers for changes only after the screen is visible; changes stored while paused do
        // not reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // A null key names no single preference to react to, so it is ignored.
        if (key==null) return;

        // Runs after a value is stored, so updateTimerPrefs reads the new checkbox states; a
        // change to def_ext_time refreshes its summary.
        if (key.equals("active_first") || key.equals("last_started_timer_top") || key.equals("last_alarmed_timer_top"))
        {
            updateTimerPrefs();
        }
        else if (key.equals("def_ext_time"))
        {
            updateTimingSummary();
        }
    }

    @Override
    public void onStart() {
        if (Logger.isInitialized())
        {
            Logger.write("main", "MultiTimerPreference:onStart()");
        }
        AppContext appContext = (AppContext)(this.getApplication());
        // When the activity returns while the alarm sub-screen is still open, the alarm volume is
        // reapplied through the main activity.
        if (inAlarmScreen)
        {
            MultiTimerBase activity = ((AppContext)getApplicationContext()).activity;
            if (activity!=null)
            {
                activity.updateAlarmVolume(true);
            }
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (Logger.isInitialized())
        {
            Logger.write("main", "MultiTimerPreference:onStop()");
        }
        // Leaving the screen wakes the preview thread, so any sound still playing is stopped and
        // released.
        synchronized(MultiTimerPreference.this) {
            if (alarmPlayer!=null) {
                notifyAll();
            }
        }
        AppContext appContext = (AppContext)(this.getApplication());
        if (appContext!=null)
        {
            MultiTimerBase activity = appContext.activity;
            if (activity!=null)
            {
                // Unless AppContext reports busy, the main activity refreshes its alarm state once
                // the screen is no longer visible.
                if (!appContext.busy)
                {
                    activity.updateAlarmState(true, true);
                }
            }
        }
        super.onStop();
    }

}
