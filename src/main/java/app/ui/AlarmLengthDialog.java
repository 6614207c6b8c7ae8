/*
 * Lets the user pick an alarm length as an amount from 1 to 59 and a unit of seconds, minutes or
 * hours. It also keeps the shared static list of length choices that the dialog adds to. That list
 * is held in two parallel lists: keys holds display labels and values holds lengths in seconds as
 * text. load seeds them from resource arrays, then adds custom entries saved in preferences as
 * UNIT:amount pairs joined by commas. load must run before addEntry, resetEntries or an OK click,
 * because it sets prefs and the lists. On OK, onClick builds an entry, addEntry merges and saves
 * it, and the listener learns whether it was new.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.StringTokenizer;

import app.dialog.Logger;
import net.simonvt.numberpicker.NumberPicker;
import org.mivinia.multitimerfree.R;

public class AlarmLengthDialog extends AlertDialog
implements DialogInterface.OnClickListener {
	
	/**
	 * One alarm length; label and summary are built once in the constructor, from the unit labels
	 * loaded at that moment.
	 */
	public static class AlarmLengthEntry implements Comparable {
		
		public enum AlarmUnit {
			SECOND,
			MINUTE,
			HOUR
		}

		public int amount = 0;
		public AlarmUnit unit = null;
		public CharSequence label;
		public CharSequence summary;
		
		public AlarmLengthEntry(AlarmUnit unit, int amount) {
			this.unit = unit;
			this.amount = amount;
			// Needs unitLabels loaded and ordered like AlarmUnit, since the unit's ordinal indexes
			// it; e.g. 5 MINUTE becomes "5 " followed by unitLabels[1].
			label = String.valueOf(amount).concat(" ").concat(unitLabels[unit.ordinal()]);
			// summary holds the length in seconds as text, which addEntry parses back to place the
			// entry.
			summary = String.valueOf(toSeconds(unit, amount));
		}
		
		/**
		 * SECOND matches no case and returns amount unchanged; e.g. 2 HOUR gives 2*60*60 = 7200
		 * and 3 MINUTE gives 180.
		 */
		public static int toSeconds(AlarmUnit unit, int amount) {
			int ret = amount;
			switch(unit) {
			case HOUR:
				ret = amount * 60 * 60;
				break;
			case MINUTE:
				ret = amount * 60;
				break;
			}
			return ret;
		}

		@Override
		public int compareTo(Object arg0) {
			// Orders by total seconds, so 1 MINUTE sorts after 30 SECOND (60 - 30 = 30, positive)
			// and 60 SECOND ties with 1 MINUTE.
			AlarmLengthEntry another = (AlarmLengthEntry)arg0;
			return ((AlarmLengthEntry.toSeconds(unit, amount)) - AlarmLengthEntry.toSeconds(another.unit, another.amount)); 
		}
		
	}
	
	public interface OnAlarmLengthSetListener {
		
		public void onAlarmLengthSet(AlarmLengthDialog dialog, final AlarmLengthEntry result, boolean added);
		
	}
	
	/**
	 * keys.get(i) is the label shown and values.get(i) the matching length in seconds as text;
	 * addEntry inserts into both at the same index to keep them aligned.
	 */
	public static ArrayList<CharSequence> keys = null,
		values = null;
	
	/**
	 * Only the custom entries, in the order they were added; this list is what gets written to
	 * preferences.
	 */
	public static ArrayList<AlarmLengthEntry> entries = null;
	public static String[] unitLabels = null;
	public static String[] extUnitLabels = null;
	public static Locale locale = null;
	public static SharedPreferences prefs = null;
	
	public NumberPicker valuePicker = null;
	public NumberPicker unitPicker = null;
	public OnAlarmLengthSetListener alarmLengthSetListener = null;
	
	public AlarmLengthDialog(Context context) {
		super(context);
		setIcon(0);
		
		// Inflating through a wrapper themed with CustomDialogTheme1 styles the pickers with that
		// theme.
		final LayoutInflater inflater = (LayoutInflater)new ContextThemeWrapper(context, R.style.CustomDialogTheme1).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Must come before setDisplayedValues below so extUnitLabels is loaded for the current
		// locale.
		updateLocaleLabels(context);
		
		View root = inflater.inflate(R.layout.alarm_length_selector, null);
		valuePicker = (NumberPicker)root.findViewById(R.id.alarm_length_value);
		
		valuePicker.setMinValue(1);
		valuePicker.setMaxValue(59);
		
		unitPicker = (NumberPicker)root.findViewById(R.id.alarm_length_unit);
		
		unitPicker.setMinValue(0);
		// Positions 0 to 2 follow AlarmUnit order and are labeled from extUnitLabels.
		unitPicker.setMaxValue(2);
		unitPicker.setDisplayedValues(extUnitLabels);
		
		setView(root);
		
		setButton(
			AlertDialog.BUTTON_POSITIVE,
			context.getString(android.R.string.ok),
			this);
		setButton(
			AlertDialog.BUTTON_NEGATIVE,
			context.getString(android.R.string.cancel),
			(DialogInterface.OnClickListener)null);

		// Keeps the soft keyboard hidden and the window unresized while the pickers are shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	/**
	 * Inserts the entry into keys and values by its length in seconds and returns whether it was
	 * added. The scan stops at the first longer item, or at the third-to-last item at the latest,
	 * so the final three items stay at the end. A match with an earlier length returns false and
	 * changes nothing. E.g. with values 30, 60, 300 followed by three more, 120 seconds goes in at
	 * index 2. An empty list inserts nothing.
	 */
	public static boolean addEntry(AlarmLengthEntry item, boolean save) {
		boolean inserted = false;
		int new_value = Integer.parseInt(item.summary.toString());
		int oldval = 0;
		for(int i = 0; i < keys.size(); i++) {
			oldval = Integer.valueOf(values.get(i).toString());
			if((i >= keys.size() - 3) ||
				new_value < oldval) {
				//insert before this item
				keys.add(i, item.label);
				values.add(i, item.summary);
				entries.add(item);
				inserted = true;
				break;
			} else if(new_value == oldval) {
				inserted = false;
				break;
			}
		}
		if(inserted && save) {
			// Rewrites the whole custom list rather than appending, e.g. MINUTE:2,HOUR:1; commit
			// writes synchronously before returning.
			StringBuffer buff = new StringBuffer();
			if(entries != null && entries.size() >= 0) {
				AlarmLengthEntry tmp = null;
				for(int i = 0; i < entries.size(); i++) {
					tmp = entries.get(i);
					buff.append(tmp.unit.name()).append(":").append(tmp.amount);
					if(i != entries.size() - 1) buff.append(",");
				}
			}
			String prefValue = (buff.length() > 0 ? buff.toString() : null);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("c_alarm_len_list", prefValue);
			editor.commit();
		}
		return inserted;
	}

	public static CharSequence[] getKeys() {
		return keys.toArray(new CharSequence[0]);
	}
	
	public static CharSequence[] getValues() {
		return values.toArray(new CharSequence[0]);
	}
	
	/**
	 * Rebuilds all three lists from the resource defaults, then merges each stored custom entry
	 * through addEntry without saving. This way reloading does not rewrite preferences, and stored
	 * entries land in sorted position.
	 */
	public static void load(Context context, SharedPreferences prefs) {
		
		updateLocaleLabels(context);
		
		final String[] defaultKeys = context.getResources().getStringArray(R.array.alarm_length_keys);
		final String[] defaultValues = context.getResources().getStringArray(R.array.alarm_length_values);
		
		AlarmLengthDialog.prefs = prefs;
		
		keys = new ArrayList<CharSequence>(Arrays.asList(defaultKeys));
		values = new ArrayList<CharSequence>(Arrays.asList(defaultValues));
		entries = new ArrayList<AlarmLengthEntry>();
		String tmp = prefs.getString("c_alarm_len_list", null);
		if(tmp != null && tmp.length() > 0) {
			StringTokenizer entryToks = new StringTokenizer(tmp, ",");
			String entry = null;
			String[] entryElems;
			AlarmLengthEntry newEntry = null;
			while(entryToks.hasMoreTokens()) {
				entry = entryToks.nextToken();
				if(entry != null) {
					entryElems = entry.split(":");
					// A token without a colon-separated amount is skipped.
					if(entryElems.length < 2) {
						newEntry = null;
					} else {
						try {
							newEntry = new AlarmLengthEntry(
								AlarmLengthEntry.AlarmUnit.valueOf(entryElems[0]),
								Integer.parseInt(entryElems[1]));
						} catch (NumberFormatException ex) {
							// A non-numeric amount is printed, logged when Logger is ready, and
							// its token skipped so the remaining tokens still load.
							ex.printStackTrace();
							if(Logger.isInitialized()) {
								StringBuilder msg = new StringBuilder("CustomAlarmLengthDialog.AlarmLengthEntry.parse() - ");
								StringWriter sw = new StringWriter();
								PrintWriter pw = new PrintWriter(sw);
								ex.printStackTrace(pw);
								pw.flush();
								Logger.write("main", msg.append(sw.toString()).toString());
							}
							newEntry = null;
						}
					}
				} else {
					newEntry = null;
				}
				if(newEntry != null) {
					addEntry(newEntry, false);
				}
			}
		}

	}
	
	/**
	 * Caches the unit label arrays per locale. On the first call, or after a locale change, both
	 * are cleared; then any missing array is read again from resources. Entries created earlier
	 * keep their old labels.
	 */
	public static void updateLocaleLabels(Context context) {

		Locale clocale = context.getResources().getConfiguration().locale;

		if(locale == null || !clocale.equals(locale)) {
			unitLabels = null;
			extUnitLabels = null;
			locale = clocale;
		}
		if(unitLabels == null) {
			unitLabels = context.getResources().getStringArray(R.array.alarm_length_unit);
		}
		if(extUnitLabels == null) {
			extUnitLabels = context.getResources().getStringArray(R.array.ext_unit);
		}
		
	}

	/**
	 * Does nothing until load has stored prefs; otherwise drops the saved custom list and reloads,
	 * leaving only the defaults.
	 */
	public static void resetEntries(Context context) {
		if(prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("c_alarm_len_list");
		editor.commit();
		load(context, prefs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// unitPicker's 0 to 2 maps onto the AlarmUnit ordinals SECOND, MINUTE, HOUR; only the OK
		// button reaches here, since Cancel has no listener.
		AlarmLengthEntry entry = new AlarmLengthEntry(AlarmLengthEntry.AlarmUnit.values()[unitPicker.getValue()], valuePicker.getValue());
		boolean added = addEntry(entry, true);
		// The listener is called for duplicates too, with added false.
		if(alarmLengthSetListener != null)
			alarmLengthSetListener.onAlarmLengthSet(this, entry, added);
	}
	
}
