/*
 * Builds an alert dialog whose picker runs from 0 to 99 and starts at 1, with label 0 replaced by
 * the localized infinite string. The labels live in a static array shared across instances.
 * Numbers 1 to 99 are filled in once, and slot 0 is rewritten only when the configuration locale
 * differs from the one last stored.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class RepeatCountDialog extends AlertDialog {
    public NumberPicker picker;
    public static String[] values = null;
    public static Locale locale = null;

    public RepeatCountDialog(MultiTimerBase multiTimer) {
        super(multiTimer);
        setIcon(0);
        Context themesContext = new ContextThemeWrapper(multiTimer, R.style.CustomDialogTheme1);
        LayoutInflater inflater = (LayoutInflater)themesContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (values == null) {
            values = new String[100];
            // The loop starts at 1 because index 0 gets the infinite label below; values[i] is i,
            // so picker value 5 shows "5".
            for (int i = 1; i < 100; i++) {
                values[i] = String.valueOf(i);
            }
        }
        Locale curLocale = multiTimer.getResources().getConfiguration().locale;
        if (locale == null || !curLocale.equals(locale)){
            locale = curLocale;
            values[0] = multiTimer.getResources().getString(R.string.infinite_string);
        }
        View layout = inflater.inflate(R.layout.repeat_count_selector, null);
        picker = (NumberPicker)layout.findViewById(R.id.repeat_count_value);
        picker.setMinValue(0);
        picker.setMaxValue(99);
        picker.q(values, true);
        picker.setValue(1);
        setView(layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
