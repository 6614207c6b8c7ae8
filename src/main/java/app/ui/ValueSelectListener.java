/*
 * Click handler for a RepeatCountDialog. It stores the picker's selected index as the repeat count
 * and shows the matching values entry on the button.
 */
package app.ui;

import android.content.DialogInterface;

public class ValueSelectListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog host;

    public ValueSelectListener(TimerCreatorDialog timerCreatorDialog) {
        host = timerCreatorDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast requires the dialog passed in to be a RepeatCountDialog.
        RepeatCountDialog repeatDialog = (RepeatCountDialog) dialog;
        host.params.repeatCount = repeatDialog.picker.getValue();
        host.repeatCountButton.setText(RepeatCountDialog.values[repeatDialog.picker.getValue()]);
    }
}
