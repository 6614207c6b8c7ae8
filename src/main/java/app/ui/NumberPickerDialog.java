/*
 * Builds an alert dialog holding a NumberPicker and a message view; the picker's range and initial
 * value, the optional title and the optional message come from constructor arguments. The picker's
 * labels come from the static values array, which every instance shares and which is filled once
 * with the numbers from minValue to maxValue. If infiniteVal is in range, its entry is replaced by
 * the localized infinite string, and that replacement is redone only when the locale changes.
 * Links in the message open the activity's own dialog for the URL.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

import net.simonvt.numberpicker.NumberPicker;

import app.dialog.LinkTouchMethod;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class NumberPickerDialog extends AlertDialog {
    public TextView messageView;
    public NumberPicker picker;
    public static String[] values = null;
    public static Locale locale = null;

    public NumberPickerDialog(MultiTimerBase multiTimer, int minValue, int maxValue, int infiniteVal, int selectedVal, int titleRes, int messStringRes) {
        super(multiTimer);
        setIcon(0);
        // A negative titleRes, such as -1, means no title; messStringRes follows the same rule
        // below.
        if (titleRes >= 0) {
            setTitle(titleRes);
        }
        Context themesContext = new ContextThemeWrapper( multiTimer, R.style.CustomDialogTheme1);
        LayoutInflater inflater = (LayoutInflater)themesContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The array is built once per process and sized from the first caller's range; for
        // example, min 1 and max 99 give 99 entries, with values[0] = "1".
        if (values == null) {
            values = new String[maxValue-minValue+1];
            for (int i = minValue; i <= maxValue; i++) {
                values[i-minValue] = String.valueOf(i);
            }
        }
        if (infiniteVal >= minValue && infiniteVal <= maxValue) {
            Locale curLocale = multiTimer.getResources().getConfiguration().locale;
            // The label is rewritten only when the current locale differs from the one last
            // stored, for example after a language switch.
            if (locale == null || !curLocale.equals(locale)){
                locale = curLocale;
                values[infiniteVal-minValue] = multiTimer.getResources().getString(R.string.infinite_string);
            }
        }
        View layout = inflater.inflate(R.layout.number_picker_with_msg_layout, null);
        picker = (NumberPicker)layout.findViewById(R.id.number_picker);
        messageView = (TextView)layout.findViewById(R.id.message_view1);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.q(values, true);
        // selectedVal is a picker value, not an index into values.
        picker.setValue(selectedVal);
        if (messStringRes >= 0) {
            messageView.setText(messStringRes);
        }
        LinkTouchMethod linkMethod = new LinkTouchMethod();
        linkMethod.linkListener = new LinkTouchMethod.LinkClickListener(){
            @Override
            public void onLinkClicked (TextView view, Uri url) {
                AppContext app = (AppContext)getContext().getApplicationContext();
                app.activity.createDialog(url.toString(),"Title",false).show();
            }
        };
        messageView.setMovementMethod(linkMethod);
        setView(layout);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
