package app.ui;

import android.content.DialogInterface;
import android.text.Editable;

/**
 * Copies the text from inputField into titleField when the dialog button is pressed.
 */
public class TextCopyListener implements DialogInterface.OnClickListener {
    public final AlarmSettingsActivity timer;

    public TextCopyListener(final AlarmSettingsActivity tmr) {
        super();
        timer = tmr;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Editable text = timer.inputField.getText();
        timer.titleField.setText(text);
    }
}
