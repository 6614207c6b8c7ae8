/*
 * Confirms a trigger limit chosen in a NumberPickerDialog by writing the picker value into the
 * owner's params and labelling the link trigger limit button from the dialog's static value table.
 */
package app.ui;

import android.content.DialogInterface;

/**
 * Stores the value chosen in the number picker dialog and shows it
 * on the parent's button.
 */
public class TriggerLimitSelectListener implements DialogInterface.OnClickListener {

    public final TimerCreatorDialog parent;

    public TriggerLimitSelectListener(TimerCreatorDialog parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog must be a NumberPickerDialog or this cast throws.
        NumberPickerDialog npDialog = (NumberPickerDialog) dialog;
        // The picker value is both the stored trigger limit and the index into
        // NumberPickerDialog.values, so it must stay within that table.
        parent.params.triggerLimit = npDialog.picker.getValue();
        // Example: a picker value of 3 stores 3 and shows NumberPickerDialog.values[3].
        parent.linkTriggerLimitButton.setText(NumberPickerDialog.values[npDialog.picker.getValue()]);
    }
}
