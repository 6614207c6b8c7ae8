package app.ui;

import android.content.DialogInterface;

/**
 * Multi-choice listener that records each item's checked state
 * in the boolean array passed in.
 */
public class CheckedItemsListener implements DialogInterface.OnMultiChoiceClickListener {

    public final boolean[] checked;

    public CheckedItemsListener(TimerEventHistoryView view, boolean[] checkedItems) {
        // Keeps the caller's array itself, so clicks write straight into it; the view argument is
        // not stored.
        this.checked = checkedItems;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which must be within the array's bounds.
        checked[which] = isChecked;
    }
}
