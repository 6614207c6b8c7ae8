/*
 * Builds and runs the dialog where a timer is created or edited. The constructor inflates one of
 * two layouts, looks up every control and wires listeners that open sub-dialogs, write the chosen
 * values into the shared params object and refresh their own button labels. params is created in
 * onCreate, so setParams, which loads a timer's settings and redraws every label from them, works
 * only after that. commitTimer reads the active time picker into params, then either updates the
 * timer named by editTimerId or creates a new one through the callback activity, and finally
 * dismisses. Option label arrays are static, shared by every instance and rebuilt when the locale
 * changes, while updateLayout rescales fonts and window width from the activity's font settings.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.dialog.ColorListAdapter;
import app.dialog.LayoutDirection;
import app.dialog.Logger;
import app.dialog.MenuAdapter;
import app.dialog.SpeechPlayer;
import app.dialog.TimeUnit;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;
import org.mivinia.util.NumberKeyPad;
import org.mivinia.util.TimerPicker;
import org.mivinia.util.TimerPicker2;

/**
 * Exactly one of timerPicker and timerPicker2 is non-null, chosen by the activity's useOldLayout
 * flag. Every method that reads or writes time values therefore branches on timerPicker2 != null
 * and uses the other picker otherwise.
 */
public class TimerCreatorDialog extends Dialog {
	/**
	 * Loaded lazily by getExtUnitString and indexed by a TimeUnit ordinal; the constructor nulls
	 * it when the locale changes so the next lookup reloads it.
	 */
	public static String[] extUnitStrings;
	public static Locale cachedLocale;
	/**
	 * Shared by all instances, loaded once with mutate() and tinted, and swapped on moreButton to
	 * show whether the extra options are expanded.
	 */
	public static Drawable expanderMinimizedDrawable;
	public static Drawable expanderMaximizedDrawable;
	/**
	 * vibrationModeStrings, alarmAnimStrings and alarmLengthKeys put a use-app-setting label at
	 * index 0 ahead of the resource entries, so a null setting maps to row 0 and an enum value
	 * maps to its ordinal plus one.
	 */
	public static String[] vibrationModeStrings;
	public static String[] alarmAnimStrings;
	public static String[] alarmLengthKeys;
	/**
	 * Parallel to alarmLengthKeys, with null at index 0, so getAlarmLengthIndex maps a null
	 * alarmLength to that first row.
	 */
	public static String[] alarmLengthValues;
	/**
	 * No extra entry is prepended here, so a link timing's ordinal indexes this array and
	 * linkTimingDialogStrings directly.
	 */
	public static String[] linkTimingKeys;
	public static String[] linkTimingDialogStrings;
	/**
	 * Created in onCreate and null until then; setParams copies into it, each sub-dialog listener
	 * writes into it, and commitTimer hands it to the timer.
	 */
	public Timer2.TimerParams params;
	public LinearLayout alarmSoundPanel = null;
	public LinearLayout ttsPanel = null;
	public TimerPicker timerPicker = null;
	public TimerPicker2 timerPicker2 = null;
	public NumberKeyPad numberKeyPad = null;
	public EditText titleEdit = null;
	public TextView titleText = null;
	public TextView alarmSoundText = null;
	public Button alarmSoundButton = null;
	public Button createButton = null;
	public Button startButton = null;
	public Button cancelButton = null;
	public LinearLayout bottomButtonsLayout = null;
	public View contentView = null;
	/**
	 * Cleared in startSoundPicker while holding this dialog's monitor, which also wakes any thread
	 * waiting on that monitor if a player was set.
	 */
	public MediaPlayer mediaPlayer = null;
	/**
	 * Copy of params.soundUri taken just before the alarm sound list opens, so the earlier choice
	 * is still at hand when that list is cancelled.
	 */
	public Uri savedAlarmSoundUri = null;
	public Callback callback = null;
	/**
	 * Set only through setEditMode together with editTimerId; commitTimer updates an existing
	 * timer only when both are set, and creates a new one when editMode is false.
	 */
	public boolean editMode = false;
	public Button moreButton = null;
	public RelativeLayout moreOptionsLayout = null;
	public TextView extTitle1 = null;
	public TextView extTitle2 = null;
	public TextView vibeTitle = null;
	public TextView alarmAnimTitle = null;
	public TextView colorLabelTitle = null;
	public TextView alarmLengthTitle = null;
	public TextView repeatCountTitle = null;
	public TextView linkModeTitle = null;
	public TextView linkTriggerLimitTitle = null;
	public TextView linkTimingTitle = null;
	public Button extButton1 = null;
	public Button extButton2 = null;
	public Button vibeButton = null;
	public Button alarmAnimButton = null;
	public Button colorLabelButton = null;
	public Button alarmLengthButton = null;
	public Button repeatCountButton = null;
	public Button linkModeButton = null;
	public Button linkTriggerLimitButton = null;
	public Button linkTimingButton = null;
	public RadioGroup dayModeSwitch = null;
	public RadioButton dayModeRadio = null;
	public RadioButton hourModeRadio = null;
	public TextView alarmTypeTitle = null;
	public Button alarmTypeButton = null;
	public TextView ttsTitle = null;
	public TextView ttsText = null;
	public SpeechPlayer tts = null;
	/**
	 * Mirrors the day/hour radio group and is written only by its change listener; commitTimer,
	 * onSaveInstanceState and setParams read it to decide which picker column holds days, hours,
	 * minutes or seconds.
	 */
	public boolean dayMode = false;
	/**
	 * Font scale and offset last applied by updateLayout; while the scale is null no layout pass
	 * has run yet, so the next call never skips.
	 */
	public MultiTimerBase.FontScale appliedFontScale = null;
	public int appliedFontSizeOffset = 0;
	/**
	 * Label for the silent choice, used as the first row of the alarm sound list and as the button
	 * text when no usable sound URI is set.
	 */
	public String silentString = null;
	public String editTimerId = null;
	public MultiTimerBase activity = null;
	public MultiTimerApplication app = null;
	public EditText titleInput = null;
	public AlertDialog titleInputDialog = null;
	/**
	 * Built on first need by initTts and reused; onStop and the TTS status callback dismiss it if
	 * it is still showing.
	 */
	public ProgressDialog ttsProgressDialog = null;

	@SuppressLint("NewApi")
	public TimerCreatorDialog(MultiTimerBase activity) {
		super(activity);
		this.activity = activity;
		// No title bar; it has to be requested before content is set,
		// which happens later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// On the first construction the static locale is null, so this branch always runs once.
		// Afterwards it runs only when the locale differs: alarm length strings reload right away
		// and the other arrays are nulled so that the null checks further down rebuild them from
		// the current resources. linkTimingDialogStrings is not nulled but reloads along with
		// linkTimingKeys, since both share one guard.
		Locale locale = activity.getResources().getConfiguration().locale;
		Locale previousLocale = TimerCreatorDialog.cachedLocale;
		if (previousLocale == null || !locale.equals(previousLocale)) {
			// the locale changed, so the cached option strings are reloaded
			loadAlarmLengthStrings();
			vibrationModeStrings = null;
			alarmAnimStrings = null;
			extUnitStrings = null;
			linkTimingKeys = null;
			TimerCreatorDialog.cachedLocale = locale;
		}
		// The application object holds the custom sound list, the TTS engine and group name
		// lookups used by the listeners below.
		app = (MultiTimerApplication) getContext().getApplicationContext();
		MultiTimerBase base = this.activity;
		// The new layout uses TimerPicker2, while the old one is inflated through a theme wrapper
		// with the old app theme and uses TimerPicker.
		if (!base.useOldLayout) {
			contentView = ((LayoutInflater) base.getSystemService("layout_inflater"))
					.inflate(R.layout.timer_creator_new, null);
			timerPicker2 = (TimerPicker2) contentView.findViewById(R.id.timer_creator_timerpicker);
		} else {
			contentView = ((LayoutInflater) new ContextThemeWrapper(this.activity, R.style.OldAppTheme)
					.getSystemService("layout_inflater")).inflate(R.layout.timer_creator, null);
			timerPicker = (TimerPicker) contentView.findViewById(R.id.timer_creator_timerpicker);
		}
		alarmSoundPanel = (LinearLayout) contentView.findViewById(R.id.timer_creator_alarm_sound_panel);
		ttsPanel = (LinearLayout) contentView.findViewById(R.id.timer_creator_tts_panel);
		numberKeyPad = (NumberKeyPad) contentView.findViewById(R.id.number_keypad);
		titleEdit = (EditText) contentView.findViewById(R.id.timer_creator_title);
		// Re-runs updateTtsText on each edit while TTS output is chosen. It reads params, so the
		// title must not change before onCreate has created it.
		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				if (params.alarmType == MultiTimerBase.AlarmOutput.TTS) {
					updateTtsText();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
		});
		dayModeSwitch = (RadioGroup) contentView.findViewById(R.id.day_mode_switch);
		dayModeRadio = (RadioButton) contentView.findViewById(R.id.day_mode);
		hourModeRadio = (RadioButton) contentView.findViewById(R.id.hour_mode);
		// Every checked change sets dayMode and pushes the same mode to whichever picker exists.
		// setParams depends on this running before it writes picker values.
		dayModeSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View view = group.findViewById(checkedId);
				if (view == dayModeRadio) {
					dayMode = true;
					TimerPicker2 picker2 = timerPicker2;
					if (picker2 != null) {
						picker2.setDayMode(true);
					} else {
						timerPicker.setDayMode(true);
					}
				} else {
					dayMode = false;
					TimerPicker2 picker2 = timerPicker2;
					if (picker2 != null) {
						picker2.setDayMode(false);
					} else {
						timerPicker.setDayMode(false);
					}
				}
			}
		});
		titleText = (TextView) contentView.findViewById(R.id.timer_creator_title_text);
		alarmSoundText = (TextView) contentView.findViewById(R.id.timer_creator_alarmsound_text);
		// The key pad reaches this dialog, and so its pickers, only through this listener object.
		numberKeyPad.setKeyListener(new KeyPadListener(this));
		alarmSoundButton = (Button) contentView.findViewById(R.id.timer_creator_alarmsound);
		alarmSoundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Dropping the title's focus before opening a sub-dialog keeps the soft keyboard
				// from staying attached to the title; the other option buttons below do the same.
				titleEdit.clearFocus();
				List<String> customSounds = app.addedUris;
				ArrayList<MenuAdapter.MenuItemData> items = new ArrayList<>();
				// The silent entry always sits at position 0 with no URI, so selected stays 0 when
				// the current sound matches nothing in the list.
				items.add(new MenuAdapter.MenuItemData(silentString, null, null));
				Uri currentSound = params.soundUri;
				String currentUri;
				if (currentSound != null) {
					currentUri = currentSound.toString();
				} else {
					currentUri = null;
				}
				int selected;
				// Each custom URI whose title resolves gets a single Delete action with id 0. URIs
				// whose title is null are left out, so list positions need not match indices in
				// addedUris.
				if (customSounds != null) {
					List actionLabels = Arrays.asList(new String[]{getContext().getString(R.string.delete)});
					List actionIds = Arrays.asList(new Integer[]{0});
					selected = 0;
					for (int i = 0; i < customSounds.size(); i++) {
						String soundUri = customSounds.get(i);
						String soundTitle = app.getRingtoneTitle(soundUri);
						if (soundTitle != null) {
							items.add(new MenuAdapter.MenuItemData(soundTitle, actionLabels, actionIds, soundUri));
							// Example: with silent at 0 and three titled custom sounds, a current
							// URI equal to the third one sets selected to 3.
							if (currentUri != null && soundUri.equals(currentUri)) {
								selected = items.size() - 1;
							}
						}
					}
				} else {
					selected = 0;
				}
				// System ringtones are appended after the custom sounds, read from the
				// RingtoneManager cursor for the ringtone type.
				try {
					RingtoneManager manager = new RingtoneManager(getContext());
					manager.setType(RingtoneManager.TYPE_RINGTONE);
					Cursor cursor = manager.getCursor();
					// The count check guarantees a first row before the do/while, which reads a
					// row before advancing.
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						do {
							// Rows are read only when the cursor has more than two columns. Column
							// 1 is the title (RingtoneManager's title column), and the URI comes
							// from the row's position.
							if (cursor.getColumnCount() > 2) {
								String ringtoneTitle = cursor.getString(1);
								String ringtoneUri = manager.getRingtoneUri(cursor.getPosition()).toString();
								items.add(new MenuAdapter.MenuItemData(ringtoneTitle, null, null, ringtoneUri));
								// Matches only while nothing has been selected yet, so a custom
								// sound with the same URI keeps the selection over a system
								// ringtone.
								if (selected == 0 && currentUri != null && currentUri.equals(ringtoneUri)) {
									selected = items.size() - 1;
								}
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				} catch (Exception e) {
					e.printStackTrace();
					if (Logger.isInitialized()) {
						Logger.writeLine("main",
								new StringBuilder("TimerCreatorDialog:createAlarmSoundDialog() - failed to get sound list")
								.append(Log.getStackTraceString(e)).toString(), true);
					}
				}
				// remembered so that the choice can be reverted on cancel
				savedAlarmSoundUri = params.soundUri;
				MenuAdapter adapter = new MenuAdapter(getContext(), 0, items);
				AlertDialog dialog = new AlertDialog.Builder(getContext())
						.setTitle(getContext().getResources().getString(R.string.alarm_sound_dialog_title))
						.setSingleChoiceItems(adapter, selected, new AlarmSoundClickListener(TimerCreatorDialog.this))
						.setPositiveButton(android.R.string.ok, new AlarmSoundConfirmListener(TimerCreatorDialog.this))
						.setNeutralButton(R.string.add_sound, new AddSoundClickListener(TimerCreatorDialog.this))
						.setNegativeButton(android.R.string.cancel, new WaitReleaseClickListener(TimerCreatorDialog.this))
						.create();
				// Set after create() because the removal listener needs the finished dialog
				// instance.
				adapter.listener = new RingtoneItemRemovedListener(TimerCreatorDialog.this, dialog);
				dialog.setOnDismissListener(new AlarmDialogDismissListener(TimerCreatorDialog.this));
				// Marks on the activity that a nested dialog is open; the dismiss listener set
				// just above receives the dismissal.
				activity.setSubDialogShown(true);
				dialog.show();
			}
		});
		bottomButtonsLayout = (LinearLayout) contentView.findViewById(R.id.bottom_buttons_layout);
		startButton = (Button) contentView.findViewById(R.id.timer_creator_start_button);
		// Start commits and starts the timer, create only commits; both end with commitTimer's
		// dismiss.
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commitTimer(true);
			}
		});
		createButton = (Button) contentView.findViewById(R.id.timer_creator_create_button);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				commitTimer(false);
			}
		});
		cancelButton = (Button) contentView.findViewById(R.id.timer_creator_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		((ImageButton) contentView.findViewById(R.id.title_del_button))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.setText("");
			}
		});
		moreButton = (Button) contentView.findViewById(R.id.timer_creator_more_button);
		// mutate() gives these drawables their own state, so the white SRC_IN filter does not tint
		// other users of the same resource. The int -1 is opaque white (0xFFFFFFFF).
		if (expanderMinimizedDrawable == null) {
			expanderMinimizedDrawable = getContext().getResources().getDrawable(R.drawable.expander_ic_minimized)
					.mutate();
			expanderMinimizedDrawable.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
		}
		if (expanderMaximizedDrawable == null) {
			expanderMaximizedDrawable = getContext().getResources().getDrawable(R.drawable.expander_ic_maximized)
					.mutate();
			expanderMaximizedDrawable.setColorFilter(-1, PorterDuff.Mode.SRC_IN);
		}
		moreButton.setCompoundDrawablesWithIntrinsicBounds(expanderMinimizedDrawable, null, null, null);
		moreOptionsLayout = (RelativeLayout) contentView.findViewById(R.id.timer_creator_more_options_layout);
		extTitle1 = (TextView) contentView.findViewById(R.id.timer_creator_ext_title1);
		extTitle2 = (TextView) contentView.findViewById(R.id.timer_creator_ext_title2);
		vibeTitle = (TextView) contentView.findViewById(R.id.timer_creator_vibe_title);
		alarmAnimTitle = (TextView) contentView.findViewById(R.id.timer_creator_alarm_anim_title);
		colorLabelTitle = (TextView) contentView.findViewById(R.id.timer_creator_color_label_title);
		alarmLengthTitle = (TextView) contentView.findViewById(R.id.timer_creator_alarm_length_title);
		repeatCountTitle = (TextView) contentView.findViewById(R.id.timer_creator_repeat_count_title);
		linkModeTitle = (TextView) contentView.findViewById(R.id.timer_creator_link_mode_title);
		linkTriggerLimitTitle = (TextView) contentView.findViewById(R.id.link_trigger_limit_title);
		linkTimingTitle = (TextView) contentView.findViewById(R.id.timer_creator_link_timing_title);
		extButton1 = (Button) contentView.findViewById(R.id.timer_creator_ext_button1);
		extButton2 = (Button) contentView.findViewById(R.id.timer_creator_ext_button2);
		repeatCountButton = (Button) contentView.findViewById(R.id.timer_creator_repeat_count_button);
		linkTriggerLimitButton = (Button) contentView.findViewById(R.id.link_trigger_limit_button);
		// Both extension buttons open one dialog that edits the start and end values of
		// params.link together.
		extButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				showExtTimeDialog();
			}
		});
		extButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				showExtTimeDialog();
			}
		});
		repeatCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				// The picker starts at the current repeat count; -1 and -2 are the positive and
				// negative button slots, and the positive listener applies the picked value.
				RepeatCountDialog repeatDialog = new RepeatCountDialog(activity);
				repeatDialog.setTitle(getContext().getResources().getString(R.string.repeat_count_title));
				int repeatCount = params.repeatCount;
				ValueSelectListener okListener = new ValueSelectListener(TimerCreatorDialog.this);
				NoOpClickListener cancelListener = new NoOpClickListener(TimerCreatorDialog.this);
				repeatDialog.picker.setValue(repeatCount);
				repeatDialog.setButton(-1, repeatDialog.getContext().getString(android.R.string.ok), okListener);
				repeatDialog.setButton(-2, repeatDialog.getContext().getString(R.string.cancel_string), cancelListener);
				repeatDialog.show();
			}
		});
		linkTriggerLimitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				// The picker starts at params.triggerLimit; the positive and negative buttons get
				// listeners that apply or drop the choice.
				NumberPickerDialog limitDialog = new NumberPickerDialog(activity, 0, 99, 0, 0,
						R.string.link_trigger_limit, R.string.link_trigger_limit_exp);
				int triggerLimit = params.triggerLimit;
				TriggerLimitSelectListener okListener = new TriggerLimitSelectListener(TimerCreatorDialog.this);
				TriggerLimitCancelListener cancelListener = new TriggerLimitCancelListener(TimerCreatorDialog.this);
				limitDialog.picker.setValue(triggerLimit);
				limitDialog.setButton(-1, limitDialog.getContext().getString(android.R.string.ok), okListener);
				limitDialog.setButton(-2, limitDialog.getContext().getString(R.string.cancel_string), cancelListener);
				limitDialog.show();
			}
		});
		// Builds the alarm length lists from resource arrays only while they are unset, using the
		// same layout as loadAlarmLengthStrings: the use-app-setting label first, paired with a
		// null value.
		if (alarmLengthKeys == null) {
			String[] keys = getContext().getResources().getStringArray(R.array.alarm_length_keys);
			String[] values = getContext().getResources().getStringArray(R.array.alarm_length_values);
			alarmLengthKeys = new String[keys.length + 1];
			alarmLengthValues = new String[values.length + 1];
			alarmLengthKeys[0] = getContext().getResources().getString(R.string.use_app_setting);
			alarmLengthValues[0] = null;
			System.arraycopy(keys, 0, alarmLengthKeys, 1, keys.length);
			System.arraycopy(values, 0, alarmLengthValues, 1, values.length);
		}
		// Same layout as the alarm length keys: use-app-setting label at 0, resource entries
		// shifted up by one.
		if (vibrationModeStrings == null) {
			String[] keys = getContext().getResources().getStringArray(R.array.vibration_mode_keys);
			vibrationModeStrings = new String[keys.length + 1];
			vibrationModeStrings[0] = getContext().getResources().getString(R.string.use_app_setting);
			System.arraycopy(keys, 0, vibrationModeStrings, 1, keys.length);
		}
		if (alarmAnimStrings == null) {
			String[] keys = getContext().getResources().getStringArray(R.array.alarm_anim_keys);
			alarmAnimStrings = new String[keys.length + 1];
			alarmAnimStrings[0] = getContext().getResources().getString(R.string.use_app_setting);
			System.arraycopy(keys, 0, alarmAnimStrings, 1, keys.length);
		}
		// The keys label the button and the dialog strings fill the choice list; both are indexed
		// by link timing ordinal.
		if (linkTimingKeys == null) {
			linkTimingKeys = getContext().getResources().getStringArray(R.array.link_timing_keys);
			linkTimingDialogStrings = getContext().getResources().getStringArray(R.array.link_timing_dialog_strings);
		}
		alarmLengthButton = (Button) contentView.findViewById(R.id.timer_creator_alarm_length_button);
		// Starts on the use-app-setting row; setParams replaces it with the timer's value.
		alarmLengthButton.setText(alarmLengthKeys[0]);
		alarmLengthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				// Reloads the length lists on every click, so the list reflects whatever
				// AlarmLengthDialog returns at that moment.
				loadAlarmLengthStrings();
				AlertDialog dialog = new AlertDialog.Builder(getContext())
						.setTitle(getContext().getResources().getString(R.string.alarm_length_dialog_title))
						.setSingleChoiceItems(TimerCreatorDialog.alarmLengthKeys,
								getAlarmLengthIndex(params.alarmLength), new AlarmLengthChoiceListener(TimerCreatorDialog.this))
						.setNegativeButton(android.R.string.cancel, new AlarmLengthCancelListener(TimerCreatorDialog.this))
						.create();
				dialog.getWindow().setSoftInputMode(51);
				dialog.show();
			}
		});
		vibeButton = (Button) contentView.findViewById(R.id.timer_creator_vibe_button);
		vibeButton.setText(vibrationModeStrings[0]);
		vibeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
						.setTitle(getContext().getResources().getString(R.string.vib_mode_dialog_title));
				String[] modes = TimerCreatorDialog.vibrationModeStrings;
				MultiTimerBase.VibrationMode vibrationMode = params.vibeMode;
				// A null mode checks row 0; otherwise the ordinal is shifted by one, so a mode
				// with ordinal 2 checks row 3.
				builder.setSingleChoiceItems(modes, vibrationMode == null ? 0 : vibrationMode.ordinal() + 1,
						new VibeModeChoiceListener(TimerCreatorDialog.this))
						.setNegativeButton(android.R.string.cancel, new VibeModeCancelListener(TimerCreatorDialog.this))
						.create().show();
			}
		});
		alarmAnimButton = (Button) contentView.findViewById(R.id.timer_creator_alarm_anim_button);
		// Index 0 of the vibration and animation arrays holds the same use-app-setting string, so
		// this initial label matches either.
		alarmAnimButton.setText(vibrationModeStrings[0]);
		alarmAnimButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
						.setTitle(getContext().getResources().getString(R.string.dialog_alarm_anim_title));
				String[] anims = TimerCreatorDialog.alarmAnimStrings;
				MultiTimerBase.AlarmSound alarmAnim = params.alarmAnimation;
				builder.setSingleChoiceItems(anims, alarmAnim == null ? 0 : alarmAnim.ordinal() + 1,
						new AnimationChoiceListener(TimerCreatorDialog.this))
						.setNegativeButton(android.R.string.cancel, new NoOpAlarmClickListener(TimerCreatorDialog.this))
						.create().show();
			}
		});
		colorLabelButton = (Button) contentView.findViewById(R.id.timer_creator_color_label_button);
		colorLabelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				// The color dialog comes from the factory and its listener is replaced on each
				// open, so only the latest creator dialog receives the chosen color. The list is
				// also recolored to the current scheme.
				ColorListDialog colorDialog = activity.dialogFactory.getColorListDialog();
				colorDialog.setSelectedColor(params.backColor);
				colorDialog.listener = new ColorListDialog.OnColorSelectedListener() {
					@Override
					public void onColorSelected(ColorListDialog dialog, ColorListAdapter.ColorItem item) {
						params.backColor = item.color;
						updateColorLabelButton();
					}
				};
				colorDialog.colorList.setBackgroundColor(activity.colorScheme.backgroundColor);
				((ColorListAdapter) colorDialog.colorList.getAdapter()).textColor = activity.colorScheme.textColor;
				colorDialog.show();
			}
		});
		linkModeButton = (Button) contentView.findViewById(R.id.timer_creator_link_mode_button);
		// Starts with the label for no link; setParams later calls updateLinkModeButton to show
		// the timer's real link.
		linkModeButton.setText(activity.dialogFactory.getModeLabel(MultiTimerBase.NavigationAction.NONE));
		linkModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				LinkDialogManager factory = activity.dialogFactory;
				String timerId = editTimerId;
				Timer2.TimerParams current = params;
				// The callback writes the chosen mode into params first, then validates the target
				// and sets the label and the enabled state of the link options.
				factory.createLinkModeDialog(timerId, current.linkMode, current.linkedTimerId, new LinkDialogManager.LinkCallback() {
					@Override
					public void onLinkSelected(String id, MultiTimerBase.NavigationAction mode, String target) {
						MultiTimerBase.NavigationAction none = MultiTimerBase.NavigationAction.NONE;
						Timer2.TimerParams selectedParams = params;
						selectedParams.linkMode = mode;
						// A loaded target timer is labelled by its title, with the resolved group
						// name in brackets when the timer is not in the default group.
						if (mode == MultiTimerBase.NavigationAction.SELECT_TIMER) {
							if (target != null) {
								Timer2 timer = activity.getOrLoadTimer(target, false);
								if (timer == null) {
									return;
								}
								String label = timer.groupName.equals(app.defaultGroup) ? timer.getTitle(true)
										: timer.getTitle(true) + " [" + app.resolveGroupName(timer.groupName) + "]";
								linkModeButton.setText(label);
								params.linkedTimerId = target;
								setLinkOptionsEnabled(true);
								return;
							}
							// Choosing the timer mode without a target falls back to no link, and
							// then takes the generic label path below, which disables the link
							// options.
							selectedParams.linkMode = none;
						} else if (mode == MultiTimerBase.NavigationAction.SELECT_GROUP) {
							// A group target is accepted only if the activity knows that group
							// name; otherwise the mode falls back to no link.
							if (target != null && activity.groupNames.contains(target)) {
								String label = app.resolveGroupName(target) + getContext().getString(R.string.group_link);
								linkModeButton.setText(label);
								params.linkedTimerId = target;
								setLinkOptionsEnabled(true);
								return;
							}
							params.linkMode = none;
						}
						// Reached for modes without a target and for rejected targets. The link
						// options stay enabled unless the final mode is NONE.
						linkModeButton.setText(activity.dialogFactory.getModeLabel(mode));
						if (mode == none) {
							setLinkOptionsEnabled(false);
						} else {
							setLinkOptionsEnabled(true);
						}
					}

					@Override
					public void onCancel() {}
				}).show();
			}
		});
		linkTimingButton = (Button) contentView.findViewById(R.id.timer_creator_link_timing_button);
		linkTimingButton.setText(linkTimingKeys[0]);
		linkTimingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
						.setTitle(getContext().getResources().getString(R.string.dialog_link_timing_title));
				String[] timings = TimerCreatorDialog.linkTimingDialogStrings;
				MultiTimerBase.AlarmStopMode linkTiming = params.linkTiming;
				// Unlike vibration and animation, a null link timing checks row 0 and an ordinal
				// is used as is, with no offset.
				builder.setSingleChoiceItems(timings, linkTiming == null ? 0 : linkTiming.ordinal(),
						new ModeSelectClickListener(TimerCreatorDialog.this))
						.setNegativeButton(android.R.string.cancel, new EmptyClickListener(TimerCreatorDialog.this))
						.create().show();
			}
		});
		alarmTypeTitle = (TextView) contentView.findViewById(R.id.timer_creator_alarm_type_title);
		alarmTypeButton = (Button) contentView.findViewById(R.id.timer_creator_alarm_type);
		alarmTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Timer2.TimerParams current = params;
				MultiTimerBase.AlarmOutput alarmType = current.alarmType;
				// Only ALARM_SOUND switches to TTS; any other output, including null, switches
				// back to ALARM_SOUND.
				MultiTimerBase.AlarmOutput sound = MultiTimerBase.AlarmOutput.ALARM_SOUND;
				// toggles between alarm sound and text to speech
				if (alarmType == sound) {
					if (tts == null) {
						// Passing true shows the spinner and routes the engine status back to this
						// dialog, which can revert the choice to sound if init fails.
						initTts(true);
					}
					params.alarmType = MultiTimerBase.AlarmOutput.TTS;
				} else {
					current.alarmType = sound;
				}
				updateAlarmType();
			}
		});
		ttsTitle = (TextView) contentView.findViewById(R.id.timer_creator_tts_title);
		ttsText = (TextView) contentView.findViewById(R.id.timer_creator_tts_text);
		// Tapping either the TTS title or its text opens the same text dialog.
		ttsTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTtsTextDialog();
			}
		});
		ttsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTtsTextDialog();
			}
		});
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				titleEdit.clearFocus();
				// Toggles the extra options panel and swaps the expander icon to match; onStop
				// collapses it again.
				if (moreOptionsLayout.getVisibility() != View.VISIBLE) {
					moreOptionsLayout.setVisibility(View.VISIBLE);
					moreButton.setCompoundDrawablesWithIntrinsicBounds(TimerCreatorDialog.expanderMaximizedDrawable,
							null, null, null);
				} else {
					moreOptionsLayout.setVisibility(View.GONE);
					moreButton.setCompoundDrawablesWithIntrinsicBounds(TimerCreatorDialog.expanderMinimizedDrawable,
							null, null, null);
				}
			}
		});
		// Loaded at the end of the constructor; the alarm sound list and setParams read it only
		// later, after the dialog is shown.
		silentString = getContext().getResources().getString(R.string.silent);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Before launching the picker, the media player field is cleared under the dialog's monitor,
	 * and threads waiting on that monitor are notified when a player was set. The pick targets
	 * external audio media; other failures are only printed and logged.
	 */
	public static void startSoundPicker(TimerCreatorDialog dialog) {
		synchronized (dialog) {
			if (dialog.mediaPlayer != null) {
				dialog.notifyAll();
			}
			dialog.mediaPlayer = null;
		}
		MultiTimerBase base = dialog.activity;
		RingtonePickedListener resultListener = new RingtonePickedListener(dialog);
		Intent intent = new Intent("android.intent.action.PICK", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		// The listener is stored on the activity before the launch, so it is already in place when
		// the picked result comes back to that activity.
		base.soundPickerListener = resultListener;
		try {
			base.startActivityForResult(intent, 3);
		} catch (ActivityNotFoundException e) {
			// With no app able to handle the pick, an alert is shown. Its message view exists only
			// after show(), which is why links in it are made clickable afterwards.
			AlertDialog alert = new AlertDialog.Builder(base)
					.setMessage(R.string.failed_to_find_sound_picker_activity)
					.setPositiveButton(android.R.string.ok, null).create();
			alert.show();
			((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		} catch (Exception e) {
			e.printStackTrace();
			if (Logger.isInitialized()) {
				Logger.writeLine("main", new StringBuilder("MultiTimerBase:startSoundPicker()")
						.append(Log.getStackTraceString(e)).toString(), true);
			}
		}
	}

	/**
	 * Scales by 0.8 for SMALL, 1.2 for LARGE and 1.0 otherwise, truncates, applies the percentage
	 * offset with rounding, then rounds odd results up. Example: 20 with LARGE gives 24, and an
	 * offset of 10 gives (int)(1.1*24+0.5)=26. Example: 17 with SMALL gives 13, offset 0 gives 13,
	 * which is odd and becomes 14.
	 */
	public int scaleFontSize(int size) {
		MultiTimerBase base = activity;
		MultiTimerBase.FontScale fontScale = base.fontScale;
		double factor = fontScale == MultiTimerBase.FontScale.SMALL ? 0.8
				: fontScale == MultiTimerBase.FontScale.LARGE ? 1.2 : 1.0;
		double scaled = (int) (size * factor);
		double offset = base.fontSizeOffset;
		int result = (int) ((offset / 100.0 + 1.0) * scaled + 0.5);
		// keeps the size even
		return result % 2 != 0 ? result + 1 : result;
	}

	/**
	 * Does nothing but dismiss when no callback is set. Otherwise it copies the picker values into
	 * params and then updates or creates a timer. It returns early without dismissing only when a
	 * zero time is rejected.
	 */
	public void commitTimer(boolean start) {
		if (callback != null) {
			boolean currentDayMode = dayMode;
			boolean dayModeChanged = false;
			// In day mode the three picker columns are days, hours and minutes, and seconds are
			// forced to 0. In hour mode they are hours, minutes and seconds, and days are forced
			// to 0.
			if (currentDayMode) {
				TimerPicker2 picker2 = timerPicker2;
				if (picker2 != null) {
					params.days = picker2.getValue1();
					params.hours = timerPicker2.getValue2();
					params.minutes = timerPicker2.getValue3();
				} else {
					params.days = timerPicker.getValue1();
					params.hours = timerPicker.getValue2();
					params.minutes = timerPicker.getValue3();
				}
				params.seconds = 0;
			} else {
				Timer2.TimerParams current = params;
				current.days = 0;
				TimerPicker2 picker2 = timerPicker2;
				if (picker2 != null) {
					current.hours = picker2.getValue1();
					params.minutes = timerPicker2.getValue2();
					params.seconds = timerPicker2.getValue3();
				} else {
					current.hours = timerPicker.getValue1();
					params.minutes = timerPicker.getValue2();
					params.seconds = timerPicker.getValue3();
				}
			}
			params.dayMode = dayMode;
			String title;
			// An empty title becomes null. Editing then keeps the timer's old title, and creating
			// uses the activity's default title.
			if (titleEdit.getText() == null || (title = titleEdit.getText().toString()).length() == 0) {
				title = null;
			}
			Timer2.TimerParams timerParams = params;
			// An all-zero time is refused with an alert unless the activity allows zero time. When
			// it is allowed, repeatCount is forced to 1.
			if (timerParams.days == 0 && timerParams.hours == 0 && timerParams.minutes == 0
					&& timerParams.seconds == 0) {
				if (!activity.allowZeroTime) {
					new AlertDialog.Builder(getContext())
							.setTitle(getContext().getString(R.string.set_time_alert))
							.setPositiveButton(android.R.string.ok, null).create().show();
					return;
				}
				timerParams.repeatCount = 1;
			}
			if (editMode) {
				String timerId = editTimerId;
				// The callback is cast to MultiTimerBase, so any other Callback implementation
				// fails here.
				MultiTimerBase base = (MultiTimerBase) callback;
				if (timerId != null) {
					Timer2 timer = base.timerStore.findTimer(timerId);
					if (timer != null) {
						if (title != null && !timer.getTitle(true).equals(title)) {
							timer.setTimerTitle(title);
						}
						// A switch between day and hour mode resets the display before the new
						// params are set. When the timer is only saved, not started, the timer
						// itself is also reset afterwards.
						if (timer.getParams().dayMode != timerParams.dayMode) {
							timer.resetDisplay();
						}
						if (!start && timer.getParams().dayMode != timerParams.dayMode) {
							dayModeChanged = true;
						}
						timer.setParams(timerParams);
						base.updateTimer(timer);
						if (start) {
							timer.resetTimer();
							// The timer starts only when checkMaxRunningTimers returns false; it
							// is reset first either way, and a successful start is logged to the
							// event log when one exists.
							if (!base.checkMaxRunningTimers(1, true)) {
								timer.startTimerNow();
								if (app.getEventLog() != null) {
									app.getEventLog().logStarted(timer, timer.elapsedTimeC);
								}
							}
						} else if (dayModeChanged) {
							timer.resetTimer();
						}
						// The committed params are serialized into the log with the timer's title
						// prefix; a failure there is only written to the system log.
						if (Logger.isInitialized()) {
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							try {
								timer.params.writeTo(stream);
								Logger.write("main",
										"editTimerCallback() - " + timer.getTitlePrefixForLogging() + "\n"
										+ new String(stream.toByteArray()));
							} catch (Exception e) {
								Log.e("MultiTimerBase", "Logging failure:", e);
							}
						}
					}
				}
			} else {
				MultiTimerBase base = (MultiTimerBase) callback;
				// Nothing is created while the activity is not ready, but the dialog is still
				// dismissed below.
				if (base.isReady) {
					Timer2 timer = base.createTimer(title == null ? base.getDefaultTimerTitle() : title, timerParams);
					if (Logger.isInitialized()) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						try {
							timer.params.writeTo(stream);
							Logger.write("main",
									"createTimerCallback() - " + timer.getTitlePrefixForLogging() + "\n"
									+ new String(stream.toByteArray()));
						} catch (Exception e) {
							Log.e("MultiTimerBase", "Logging failure:", e);
						}
					}
					if (start && !base.checkMaxRunningTimers(1, true)) {
						timer.startTimerNow();
						if (app.getEventLog() != null) {
							app.getEventLog().logStarted(timer, timer.elapsedTimeC);
						}
					}
					// Scrolls to the new timer unless the timer list is hidden.
					if (base.timerListMode != MultiTimerBase.VisibilityMode.HIDE) {
						base.scrollToLastTimer();
					}
				}
			}
		}
		dismiss();
	}

	/**
	 * Enables the link timing and trigger limit controls in white (-1), or disables them and greys
	 * their text and titles; only these two options depend on the link mode.
	 */
	public void setLinkOptionsEnabled(boolean enabled) {
		if (enabled) {
			linkTimingButton.setEnabled(true);
			linkTimingButton.setTextColor(-1);
			linkTimingTitle.setTextColor(-1);
			linkTriggerLimitButton.setEnabled(true);
			linkTriggerLimitButton.setTextColor(-1);
			linkTriggerLimitTitle.setTextColor(-1);
		} else {
			linkTimingButton.setEnabled(false);
			linkTimingButton.setTextColor(Color.rgb(150, 150, 150));
			linkTimingTitle.setTextColor(Color.rgb(150, 150, 150));
			linkTriggerLimitButton.setEnabled(false);
			linkTriggerLimitButton.setTextColor(Color.rgb(150, 150, 150));
			linkTriggerLimitTitle.setTextColor(Color.rgb(150, 150, 150));
		}
	}

	/**
	 * Loads the unit labels on first use and indexes them by ordinal, so the resource array must
	 * list one label per TimeUnit in enum order.
	 */
	public String getExtUnitString(Timer2.TimeSpan.TimeUnit unit) {
		if (extUnitStrings == null) {
			extUnitStrings = getContext().getResources().getStringArray(R.array.ext_unit);
		}
		return extUnitStrings[unit.ordinal()];
	}

	/**
	 * Returns the row of the matching alarm length, or 0 for null or unknown values, searching
	 * from 1 because row 0 holds the null value. Example: values {null,"a","b"} and "b" give 2,
	 * while "c" gives 0.
	 */
	public int getAlarmLengthIndex(String value) {
		if (value == null) {
			return 0;
		}
		int index = 1;
		while (true) {
			String[] values = TimerCreatorDialog.alarmLengthValues;
			if (index >= values.length) {
				return 0;
			}
			if (values[index].equals(value)) {
				return index;
			}
			index++;
		}
	}

	/**
	 * Returns at once if an engine is already held. Whether the app's engine is ready is checked
	 * under the application's monitor. A ready engine is fetched directly; otherwise it is fetched
	 * with or without a status listener, depending on showProgress.
	 */
	public void initTts(boolean showProgress) {
		if (tts != null) {
			return;
		}
		MultiTimerApplication application = app;
		boolean initialized;
		synchronized (application) {
			SpeechPlayer engine = application.ttsEngine;
			if (engine == null) {
				initialized = false;
			} else {
				initialized = engine.initOrNotify(null) == SpeechPlayer.TtsEngineState.INITIALIZED;
			}
		}
		if (!initialized) {
			if (showProgress) {
				if (ttsProgressDialog == null) {
					ttsProgressDialog = new ProgressDialog(getContext());
					ttsProgressDialog.setTitle(R.string.tts_init_title);
					ttsProgressDialog.setMessage(getContext().getString(R.string.tts_init_msg));
					ttsProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					ttsProgressDialog.setCancelable(true);
					ttsProgressDialog.setCanceledOnTouchOutside(false);
					ttsProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel_button_title),
							new CancelClickListener(this));
				}
				// The spinner stays up until the status callback or onStop dismisses it, or until
				// its cancel button is used.
				ttsProgressDialog.show();
				tts = app.getTtsEngine(new SpeechPlayer.TtsInitListener() {
					@Override
					public void onStatus(SpeechPlayer engine, final int status) {
						// Status may arrive off the UI thread, so all dialog and view work is
						// posted to the activity's UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressDialog progress = ttsProgressDialog;
								if (progress != null && progress.isShowing()) {
									ttsProgressDialog.dismiss();
								}
								int result = status;
								// A negative status clears tts and reverts the alarm type to
								// sound, and a status of -2 adds the timeout message to the
								// failure alert. A non-negative status only triggers the
								// activity's locale support check.
								if (result < 0) {
									if (result == -2) {
										new AlertDialog.Builder(getContext())
												.setTitle(R.string.tts_init_failed)
												.setMessage(R.string.tts_init_timeout)
												.setPositiveButton(android.R.string.ok, null).show();
									} else {
										new AlertDialog.Builder(getContext())
												.setTitle(R.string.tts_init_failed)
												.setPositiveButton(android.R.string.ok, null).show();
									}
									tts = null;
									params.alarmType = MultiTimerBase.AlarmOutput.ALARM_SOUND;
									updateAlarmType();
								} else {
									activity.checkTtsLocaleSupport(getContext(), tts);
								}
							}
						});
					}
				});
			} else {
				tts = app.getTtsEngine(null);
			}
		} else {
			tts = app.getTtsEngine(null);
		}
	}

	/**
	 * A null link mode becomes NONE. The timer mode keeps its label only if linkedTimerId loads a
	 * timer, and otherwise falls back to NONE. The group mode shows the stored group name only if
	 * the activity knows it; any other outcome gets the factory's generic label.
	 */
	public void updateLinkModeButton() {
		MultiTimerBase.NavigationAction none = MultiTimerBase.NavigationAction.NONE;
		Timer2.TimerParams current = params;
		if (current.linkMode == null) {
			current.linkMode = none;
		}
		MultiTimerBase.NavigationAction mode = current.linkMode;
		if (mode == MultiTimerBase.NavigationAction.SELECT_TIMER) {
			String target = current.linkedTimerId;
			if (target != null) {
				Timer2 timer = activity.getOrLoadTimer(target, false);
				if (timer != null) {
					String timerTitle = timer.getTitle(true);
					String group = timer.getGroup();
					// The group suffix is added only when the timer has a group other than the
					// app's default one.
					String label = group != null && !group.equals(app.defaultGroup)
							? timerTitle + "  [" + app.resolveGroupName(group) + "]" : timerTitle;
					linkModeButton.setText(label);
					return;
				}
				params.linkMode = none;
			} else {
				current.linkMode = none;
			}
		} else if (mode == MultiTimerBase.NavigationAction.SELECT_GROUP) {
			String target = current.linkedTimerId;
			if (target != null && activity.groupNames.contains(target)) {
				String label = params.linkedTimerId + "  " + activity.getString(R.string.group_link);
				linkModeButton.setText(label);
				return;
			}
		}
		linkModeButton.setText(activity.dialogFactory.getModeLabel(params.linkMode));
	}

	/**
	 * Applies only to the new layout. Only CANCEL_START_CREATE puts cancel first; every other
	 * order lays out create, start, cancel. The rebuild is skipped when cancel is already first
	 * for that order.
	 */
	public void setButtonOrder(MultiTimerBase.ButtonOrder order) {
		if (!activity.useOldLayout) {
			LinearLayout layout = bottomButtonsLayout;
			if (layout != null) {
				MultiTimerBase.ButtonOrder cancelFirst = MultiTimerBase.ButtonOrder.CANCEL_START_CREATE;
				if (order == cancelFirst && layout.getChildAt(0) == cancelButton) {
					return;
				}
				bottomButtonsLayout.removeAllViews();
				if (order == cancelFirst) {
					bottomButtonsLayout.addView(cancelButton, 0);
					bottomButtonsLayout.addView(startButton, 1);
					bottomButtonsLayout.addView(createButton, 2);
				} else {
					bottomButtonsLayout.addView(createButton, 0);
					bottomButtonsLayout.addView(startButton, 1);
					bottomButtonsLayout.addView(cancelButton, 2);
				}
			}
		}
	}

	/**
	 * Rebuilds the static alarm length lists from AlarmLengthDialog, replacing the arrays all
	 * instances share, with the use-app-setting label and a null value prepended.
	 */
	public void loadAlarmLengthStrings() {
		CharSequence[] keys = AlarmLengthDialog.getKeys();
		CharSequence[] values = AlarmLengthDialog.getValues();
		alarmLengthKeys = new String[keys.length + 1];
		alarmLengthValues = new String[values.length + 1];
		alarmLengthKeys[0] = getContext().getResources().getString(R.string.use_app_setting);
		alarmLengthValues[0] = null;
		System.arraycopy(keys, 0, alarmLengthKeys, 1, keys.length);
		System.arraycopy(values, 0, alarmLengthValues, 1, values.length);
	}

	/**
	 * Shows the sound panel for ALARM_SOUND and the TTS panel for anything else, refreshing the
	 * spoken text in the TTS case.
	 */
	public void updateAlarmType() {
		if (params.alarmType == MultiTimerBase.AlarmOutput.ALARM_SOUND) {
			alarmTypeButton.setText(R.string.alarm_type_sound_string);
			alarmSoundPanel.setVisibility(View.VISIBLE);
			ttsPanel.setVisibility(View.GONE);
		} else {
			alarmTypeButton.setText(R.string.alarm_type_tts_string);
			alarmSoundPanel.setVisibility(View.GONE);
			ttsPanel.setVisibility(View.VISIBLE);
			updateTtsText();
		}
	}

	/**
	 * Moves focus from whichever picker exists to the title field.
	 */
	public void focusTitle() {
		titleEdit.requestFocus();
		TimerPicker2 picker2 = timerPicker2;
		if (picker2 != null) {
			picker2.clearFocus();
		} else {
			timerPicker.clearFocus();
		}
	}

	/**
	 * Only acts while TTS is chosen. A missing speech parameter is created from the activity's TTS
	 * settings before its text is shown, and a null text shows the none label.
	 */
	public void updateTtsText() {
		Timer2.TimerParams current = params;
		if (current.alarmType != MultiTimerBase.AlarmOutput.TTS) {
			return;
		}
		if (current.speech == null) {
			current.speech = new Timer2.SpeechParam(activity.ttsSettings);
		}
		TextView view = ttsText;
		Timer2.SpeechParam text = params.speech;
		Context context = getContext();
		String spoken = text.text;
		view.setText(spoken == null ? context.getString(R.string.none_string) : spoken);
	}

	/**
	 * Without force, returns early when the activity's font scale and offset match the last
	 * applied pair. Otherwise it records the new pair and resizes the window, the text sizes and
	 * the button bar.
	 */
	public void updateLayout(boolean force) {
		if (!force) {
			MultiTimerBase.FontScale applied = appliedFontScale;
			if (applied != null) {
				MultiTimerBase base = activity;
				if (applied == base.fontScale && appliedFontSizeOffset == base.fontSizeOffset) {
					return;
				}
			}
		}
		MultiTimerBase base = activity;
		appliedFontScale = base.fontScale;
		appliedFontSizeOffset = base.fontSizeOffset;
		int width = base.displayWidth;
		int height = base.displayHeight;
		// The window width equals the display width only on a portrait display at least 1.4 times
		// taller than wide; in every other case it is set to the display height. Example:
		// 1080x1920 has a ratio of 1.78 and keeps 1080, while landscape 1920x1080 gets 1080.
		if (height > width) {
			double longSide = height;
			double shortSide = width;
			if (!(longSide / shortSide >= 1.4)) {
				width = height;
			}
		} else {
			width = height;
		}
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.horizontalMargin = 0.0F;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		attributes.width = width;
		getWindow().setAttributes(attributes);
		// Main text uses the scaled base size, most labels 90% and the more button 80%. Example: a
		// base of 20 gives 18 and 16. The first argument of setTextSize, 1, selects dip units.
		int baseSize = scaleFontSize(activity.clampValue(16, 360, 16, 26));
		double size = baseSize;
		int smallSize = (int) (0.9 * size);
		int smallerSize = (int) (0.8 * size);
		// The key pad uses the base size on the old layout and 1.2 times it on the new one.
		if (activity.useOldLayout) {
			numberKeyPad.setFontSize(baseSize);
		} else {
			NumberKeyPad keyPad = numberKeyPad;
			keyPad.setFontSize((int) (size * 1.2));
		}
		EditText title = titleEdit;
		float largeText = baseSize;
		title.setTextSize(1, largeText);
		dayModeRadio.setTextSize(1, largeText);
		hourModeRadio.setTextSize(1, largeText);
		createButton.setTextSize(1, largeText);
		startButton.setTextSize(1, largeText);
		cancelButton.setTextSize(1, largeText);
		alarmSoundButton.setTextSize(1, largeText);
		Button button = extButton1;
		float smallText = smallSize;
		button.setTextSize(1, smallText);
		extButton2.setTextSize(1, smallText);
		vibeButton.setTextSize(1, smallText);
		alarmAnimButton.setTextSize(1, smallText);
		colorLabelButton.setTextSize(1, smallText);
		linkModeButton.setTextSize(1, smallText);
		linkTriggerLimitButton.setTextSize(1, smallText);
		linkTimingButton.setTextSize(1, smallText);
		alarmLengthButton.setTextSize(1, smallText);
		repeatCountButton.setTextSize(1, smallText);
		alarmTypeButton.setTextSize(1, largeText);
		alarmTypeTitle.setTextSize(1, smallText);
		alarmSoundText.setTextSize(1, smallText);
		titleText.setTextSize(1, smallText);
		extTitle1.setTextSize(1, smallText);
		extTitle2.setTextSize(1, smallText);
		repeatCountTitle.setTextSize(1, smallText);
		linkTimingTitle.setTextSize(1, smallText);
		linkModeTitle.setTextSize(1, smallText);
		linkTriggerLimitTitle.setTextSize(1, smallText);
		vibeTitle.setTextSize(1, smallText);
		alarmAnimTitle.setTextSize(1, smallText);
		colorLabelTitle.setTextSize(1, smallText);
		alarmLengthTitle.setTextSize(1, smallText);
		ttsTitle.setTextSize(1, smallText);
		ttsText.setTextSize(1, smallText);
		moreButton.setTextSize(1, smallerSize);
		// Each picker type has its own clamp range before scaling.
		if (timerPicker2 != null) {
			int pickerSize = scaleFontSize(activity.clampValue(22, 360, 22, 32));
			timerPicker2.setTextSize(pickerSize);
		} else {
			int pickerSize = scaleFontSize(activity.clampValue(26, 360, 26, 34));
			timerPicker.setTextSize(pickerSize);
		}
		// On API 26 and later the button bar is pinned to the create button's height plus 4dp. If
		// the button has not been laid out, its height is 0, so it is measured unconstrained
		// first.
		if (Build.VERSION.SDK_INT >= 26 && bottomButtonsLayout != null) {
			int buttonHeight = createButton.getHeight();
			if (buttonHeight == 0) {
				createButton.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
				buttonHeight = createButton.getMeasuredHeight();
			}
			int padding = (int) TypedValue.applyDimension(1, 4.0F, getContext().getResources().getDisplayMetrics());
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomButtonsLayout.getLayoutParams();
			layoutParams.height = buttonHeight + padding;
			bottomButtonsLayout.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Returns this so calls can be chained. commitTimer casts the value to MultiTimerBase.
	 */
	public TimerCreatorDialog setCallback(Callback callback) {
		this.callback = callback;
		return this;
	}

	@Override
	public void onCreate(Bundle bundle) {
		// params is created here, which is why setParams and any listener reading params must not
		// run before the dialog is created.
		super.onCreate(bundle);
		params = new Timer2.TimerParams();
		setContentView(contentView);
		getWindow().setSoftInputMode(51);
	}

	/**
	 * Restores only when both saved params and a title are present. Picker values are reset first,
	 * edit mode is restored only if both the flag and the timer id were saved, and then setParams
	 * reapplies everything.
	 */
	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		if (bundle != null) {
			Timer2.TimerParams savedParams = (Timer2.TimerParams) bundle.getSerializable("PARAMS");
			String timerId = bundle.getString("EDIT_ID", null);
			String title = bundle.getString("TITLE", null);
			boolean savedEditMode = bundle.getBoolean("EDIT_MODE", false);
			if (savedParams != null && title != null) {
				TimerPicker2 picker2 = timerPicker2;
				if (picker2 != null) {
					picker2.resetValues();
				} else {
					timerPicker.resetValues();
				}
				if (savedEditMode && timerId != null) {
					setEditMode(savedEditMode, timerId);
				} else {
					setEditMode(false, null);
				}
				setParams(title, savedParams);
				focusTitle();
			}
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		// Saves the title, edit state and a copy of params. The time fields in the copy are
		// refreshed from the active picker, using the same column mapping as commitTimer, so the
		// live params are left untouched.
		Bundle bundle = super.onSaveInstanceState();
		bundle.putString("TITLE", titleEdit.getText().toString());
		String timerId = editTimerId;
		if (timerId != null) {
			bundle.putString("EDIT_ID", timerId);
		}
		bundle.putBoolean("EDIT_MODE", editMode);
		Timer2.TimerParams current = params;
		Timer2.TimerParams copy = new Timer2.TimerParams();
		copy.copyFrom(current);
		copy.dayMode = dayMode;
		if (copy.dayMode) {
			TimerPicker2 picker2 = timerPicker2;
			if (picker2 != null) {
				copy.days = picker2.getValue1();
				copy.hours = timerPicker2.getValue2();
				copy.minutes = timerPicker2.getValue3();
			} else {
				copy.days = timerPicker.getValue1();
				copy.hours = timerPicker.getValue2();
				copy.minutes = timerPicker.getValue3();
			}
			copy.seconds = 0;
		} else {
			copy.days = 0;
			TimerPicker2 picker2 = timerPicker2;
			if (picker2 != null) {
				copy.hours = picker2.getValue1();
				copy.minutes = timerPicker2.getValue2();
				copy.seconds = timerPicker2.getValue3();
			} else {
				copy.hours = timerPicker.getValue1();
				copy.minutes = timerPicker.getValue2();
				copy.seconds = timerPicker.getValue3();
			}
		}
		bundle.putSerializable("PARAMS", copy);
		return bundle;
	}

	@Override
	public void onStart() {
		// Runs before super.onStart so the window size and fonts are set before the dialog becomes
		// visible; the skip check in updateLayout makes repeated starts cheap.
		updateLayout(false);
		super.onStart();
	}

	@Override
	public void onStop() {
		// Collapses the extra options so the next showing starts compact, and drops a TTS spinner
		// that is still showing.
		if (moreOptionsLayout.getVisibility() == View.VISIBLE) {
			moreOptionsLayout.setVisibility(View.GONE);
			moreButton.setCompoundDrawablesWithIntrinsicBounds(expanderMinimizedDrawable, null, null, null);
		}
		ProgressDialog progress = ttsProgressDialog;
		if (progress != null && progress.isShowing()) {
			ttsProgressDialog.dismiss();
		}
		super.onStop();
	}

	/**
	 * Changes the create button's label and sets the edit fields together. Leaving edit mode also
	 * clears editTimerId.
	 */
	public void setEditMode(boolean edit, String timerId) {
		if (edit) {
			createButton.setText(R.string.edit_dialog_edit_button_title);
			editMode = true;
			editTimerId = timerId;
		} else {
			createButton.setText(R.string.create_dialog_create_button_title);
			editMode = false;
			editTimerId = null;
		}
		createButton.invalidate();
	}

	/**
	 * Index 1 writes the start half of params.link and any other index writes the end half,
	 * labelling the button as value, a space, then the unit label. Example: 5 and a unit whose
	 * label is min gives 5 min.
	 */
	public void setExtTime(int index, Timer2.TimeSpan.TimeUnit unit, int value) {
		if (index == 1) {
			Timer2.TimeSpan extTime = params.link;
			extTime.startUnit = unit;
			extTime.startValue = value;
			extButton1.setText(String.valueOf(value) + " " + getExtUnitString(unit));
		} else {
			Timer2.TimeSpan extTime = params.link;
			extTime.endUnit = unit;
			extTime.endValue = value;
			extButton2.setText(String.valueOf(value) + " " + getExtUnitString(unit));
		}
	}

	/**
	 * Copies source into params, then redraws every control from it. It must run after onCreate,
	 * because params is created there.
	 */
	public synchronized void setParams(String title, Timer2.TimerParams source) {
		params.copyFrom(source);
		titleEdit.setText(title);
		EditText edit = titleEdit;
		edit.setSelection(edit.getText().length());
		// Checking the radio fires its change listener, which sets the dayMode field read just
		// below, so the check has to come before the picker values are written.
		if (params.dayMode) {
			dayModeSwitch.check(R.id.day_mode);
		} else {
			dayModeSwitch.check(R.id.hour_mode);
		}
		if (dayMode) {
			TimerPicker2 picker2 = timerPicker2;
			if (picker2 != null) {
				picker2.setValue1(source.days);
				timerPicker2.setValue2(source.hours);
				timerPicker2.setValue3(source.minutes);
			} else {
				timerPicker.setValue1(source.days);
				timerPicker.setValue2(source.hours);
				timerPicker.setValue3(source.minutes);
			}
		} else {
			TimerPicker2 picker2 = timerPicker2;
			if (picker2 != null) {
				picker2.setValue1(source.hours);
				timerPicker2.setValue2(source.minutes);
				timerPicker2.setValue3(source.seconds);
			} else {
				timerPicker.setValue1(source.hours);
				timerPicker.setValue2(source.minutes);
				timerPicker.setValue3(source.seconds);
			}
		}
		try {
			// A URI the ringtone manager cannot resolve, or any exception while resolving it,
			// clears soundUri and shows the silent label.
			if (params.soundUri != null && RingtoneManager.getRingtone(getContext(), params.soundUri) != null) {
				alarmSoundButton.setText(RingtoneManager.getRingtone(getContext(), params.soundUri)
						.getTitle(getContext()));
			} else {
				params.soundUri = null;
				alarmSoundButton.setText(silentString);
			}
		} catch (Exception e) {
			e.printStackTrace();
			params.soundUri = null;
			alarmSoundButton.setText(silentString);
		}
		// Both extension buttons are refreshed from source.link only when params has a link
		// object.
		if (params.link != null) {
			Timer2.TimeSpan first = source.link;
			setExtTime(1, first.startUnit, first.startValue);
			Timer2.TimeSpan second = source.link;
			setExtTime(2, second.endUnit, second.endValue);
		}
		// Null shows the use-app-setting row; otherwise the ordinal is shifted by one past that
		// row, and the same holds for the animation label below.
		if (params.vibeMode == null) {
			vibeButton.setText(vibrationModeStrings[0]);
		} else {
			vibeButton.setText(vibrationModeStrings[source.vibeMode.ordinal() + 1]);
		}
		if (params.alarmAnimation == null) {
			alarmAnimButton.setText(alarmAnimStrings[0]);
		} else {
			alarmAnimButton.setText(alarmAnimStrings[source.alarmAnimation.ordinal() + 1]);
		}
		updateColorLabelButton();
		updateLinkModeButton();
		Timer2.TimerParams current = params;
		// A missing link timing takes the activity's default before being used as an unshifted
		// index into the labels.
		if (current.linkTiming == null) {
			current.linkTiming = activity.defaultLinkTiming;
		}
		linkTimingButton.setText(linkTimingKeys[current.linkTiming.ordinal()]);
		if (params.linkMode == MultiTimerBase.NavigationAction.NONE) {
			setLinkOptionsEnabled(false);
		} else {
			setLinkOptionsEnabled(true);
		}
		alarmLengthButton.setText(alarmLengthKeys[getAlarmLengthIndex(source.alarmLength)]);
		Button button = repeatCountButton;
		Context context = getContext();
		int repeatCount = params.repeatCount;
		// A repeat count of 0 and a trigger limit of 0 are both shown as the infinite label.
		button.setText(repeatCount == 0 ? context.getResources().getString(R.string.infinite_string)
				: String.valueOf(repeatCount));
		int triggerLimit = params.triggerLimit;
		if (triggerLimit == 0) {
			linkTriggerLimitButton.setText(getContext().getString(R.string.infinite_string));
		} else {
			linkTriggerLimitButton.setText(String.valueOf(triggerLimit));
		}
		updateAlarmType();
		// Fetches the engine without a spinner when the loaded timer already speaks and no engine
		// is held yet.
		if (params.alarmType == MultiTimerBase.AlarmOutput.TTS && tts == null) {
			initTts(false);
		}
	}

	/**
	 * Forwards the focus direction and the initial focus position to whichever picker exists.
	 */
	public void setFocusBehavior(LayoutDirection direction, TimeUnit position) {
		TimerPicker2 picker2 = timerPicker2;
		if (picker2 != null) {
			picker2.setFocusChangeDirection(direction);
			timerPicker2.setInitialFocusPosition(position);
		} else {
			timerPicker.setFocusChangeDirection(direction);
			timerPicker.setInitialFocusPosition(position);
		}
	}

	public void showExtTimeDialog() {
		ExtensionTimeDialog extDialog = new ExtensionTimeDialog(activity);
		extDialog.setTitle(getContext().getResources().getString(R.string.ext_time_dialog_title));
		// Seeds the dialog from params.link. On confirm both halves are written back through
		// setExtTime, and cancel does nothing.
		extDialog.setParamsAndButtons(params.link, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				ExtensionDialogBase values = (ExtensionDialogBase) di;
				setExtTime(1, values.getUnit1(), values.getValue1());
				setExtTime(2, values.getUnit2(), values.getValue2());
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {}
		});
		extDialog.show();
	}

	public void showTtsTextDialog() {
		String dialogTitle = getContext().getString(R.string.timer_creator_tts_title);
		Timer2.SpeechParam currentText = params.speech;
		// On confirm, params.speech is replaced with a new speech parameter built from the entered
		// text, and the label is refreshed.
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				TtsSettingsDialog textDialog = (TtsSettingsDialog) di;
				params.speech = new Timer2.SpeechParam(textDialog.textInput.getText().toString());
				updateTtsText();
			}
		};
		TtsSettingsDialog textDialog = new TtsSettingsDialog(activity, dialogTitle);
		// The dialog's language field gets the current title text, and its voice field gets
		// params.note.
		textDialog.language = titleEdit.getText().toString();
		textDialog.voice = params.note;
		// A missing speech parameter or a null text both start the input empty.
		if (currentText != null) {
			String text = currentText.text;
			if (text == null) {
				textDialog.textInput.getText().clear();
			} else {
				textDialog.textInput.setText(text);
			}
		} else {
			textDialog.textInput.getText().clear();
		}
		textDialog.setButton(-1, textDialog.getContext().getString(android.R.string.ok), okListener);
		textDialog.setButton(-2, (CharSequence) textDialog.getContext().getString(android.R.string.cancel),
				(DialogInterface.OnClickListener) null);
		textDialog.show();
	}

	/**
	 * Paints the button in the label color composited SRC_OVER onto the scheme background. A
	 * backColor of 0 shows the default title, and a color with no list entry leaves the text
	 * empty.
	 */
	public void updateColorLabelButton() {
		Drawable drawable;
		// From API 21 a filtered ColorDrawable is used; older versions paint the blend into a one
		// pixel bitmap.
		if (Build.VERSION.SDK_INT >= 21) {
			ColorDrawable colorDrawable = new ColorDrawable(activity.colorScheme.backgroundColor);
			drawable = colorDrawable;
			colorDrawable.setColorFilter(params.backColor, PorterDuff.Mode.SRC_OVER);
		} else {
			// older versions draw the blended color into a one pixel bitmap
			Paint paint = new Paint();
			Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			paint.setColor(activity.colorScheme.backgroundColor);
			paint.setColorFilter(new PorterDuffColorFilter(params.backColor, PorterDuff.Mode.SRC_OVER));
			canvas.drawRect(0.0F, 0.0F, 1.0F, 1.0F, paint);
			drawable = new BitmapDrawable(bitmap);
		}
		colorLabelButton.setBackgroundDrawable(drawable);
		colorLabelButton.setTextColor(activity.colorScheme.textColor);
		if (params.backColor == 0) {
			colorLabelButton.setText(getContext().getString(R.string.color_list_default_color_title_short));
		} else {
			ColorListAdapter.ColorItem item = activity.dialogFactory.getColorListDialog().colorList.findItemByColor(params.backColor);
			if (item != null) {
				colorLabelButton.setText(item.title);
			} else {
				colorLabelButton.setText(null);
			}
		}
	}

	/**
	 * Makes the title field unfocusable so that a tap opens a separate input dialog instead. That
	 * dialog is built once and reused, and gets the current title with the cursor at its end each
	 * time it opens.
	 */
	public void useTitleInputDialog() {
		titleEdit.setFocusable(false);
		titleEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (activity != null) {
					if (titleInputDialog == null) {
						titleInput = new EditText(getContext());
						titleInput.setInputType(InputType.TYPE_CLASS_TEXT);
						titleInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
						titleInput.setMinLines(1);
						titleInput.setMaxLines(8);
						titleInputDialog = new AlertDialog.Builder(getContext())
								.setTitle(R.string.timer_title_title).setView(titleInput)
								.setPositiveButton(R.string.ok_string, new TextCopyListener(TimerCreatorDialog.this))
								.setNegativeButton(R.string.cancel_string, null).create();
						titleInputDialog.setCanceledOnTouchOutside(false);
						titleInputDialog.setOnShowListener(new SoftInputShowListener(TimerCreatorDialog.this));
					}
					CharSequence text = titleEdit.getText();
					titleInput.setText(text);
					if (text != null) {
						titleInput.setSelection(text.length());
					}
					titleInputDialog.show();
				}
			}
		});
	}

	/**
	 * Declares no methods; commitTimer casts the registered callback to MultiTimerBase, so only
	 * that type works here.
	 */
	public interface Callback {}

	/**
	 * NumberKeyPad reaches the dialog's pickers through the dialog field.
	 */
	public static class KeyPadListener implements NumberKeyPad.NumberKeyPadListener {
		public final TimerCreatorDialog dialog;

		/**
		 * Created in the dialog's constructor, before onCreate, so params is still null at that
		 * point.
		 */
		public KeyPadListener(TimerCreatorDialog dialog) {
			this.dialog = dialog;
		}
	}
}
