/*
 * Runs on the OK button of the event-type filter dialog. It copies the dialog's working flags into
 * the owning view, saves the chosen type codes to preferences, and refilters the list
 * asynchronously.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.mivinia.util.MultiSelectListPreference;

public class EventFilterConfirmListener implements DialogInterface.OnClickListener {
	public final TimerEventHistoryView owner;
	public final boolean[] checkedItems;
	public EventFilterConfirmListener(TimerEventHistoryView owner, boolean[] checkedItems) {
		this.owner = owner;
		this.checkedItems = checkedItems;
	}
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		// checkedItems is a clone of owner.eventTypeChecked, so the lengths match; cancelling
		// never reaches this copy.
		System.arraycopy(checkedItems, 0, owner.eventTypeChecked, 0, checkedItems.length);

		HashSet<CharSequence> typeFilter = owner.getEventTypeFilter();
		String preferenceValue = MultiSelectListPreference.encodeValues(typeFilter);
		SharedPreferences.Editor editor = owner.preferences.edit();
		// The constructor of TimerEventHistoryView reads this same key "hist_e_t" to restore the
		// checked types.
		editor.putString("hist_e_t", preferenceValue);
		editor.apply();

		// apply event type filter
		owner.adapter.filter.typeFilter = typeFilter;
		owner.applyFilter(false);
	}
}
