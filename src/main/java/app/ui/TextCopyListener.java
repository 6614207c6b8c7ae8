package app.ui;

import android.content.DialogInterface;
import android.text.Editable;

/**
 * Copies the text from titleInput into titleEdit when the dialog button is pressed.
 */
public class TextCopyListener implements DialogInterface.OnClickListener {
    public final TimerCreatorDialog timer;

    public TextCopyListener(final TimerCreatorDialog tmr) {
        super();
        timer = tmr;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Editable text = timer.titleInput.getText();
        timer.titleEdit.setText(text);
    }
}
