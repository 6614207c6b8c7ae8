package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import app.ui.Timer2;
import app.ui.Timer2.ActionGridListener;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class QuickActionDialog extends QuickActionWindow {
    public GridView gridView;

    public QuickActionDialog(Context context) {
        super(context);
        setContentView(LayoutInflater.from(this.context).inflate(R.layout.quick_action_grid, null));
        gridView = getContentView().findViewById(R.id.gdi_grid);
        gridView.setAdapter(new GridAdapter(this, items));
        gridView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Works out which shared dialog this is by identity against Timer2's static fields. It
     * then applies the value at the clicked position from the matching array, so position must lie
     * within that array.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (selectionListener == null) return;
            // The selection listener must be an ActionGridListener, or this cast throws.
            Timer2 timerWidget = ((ActionGridListener) selectionListener).timerWidget;
            MultiTimerBase timer = timerWidget.timer;
            // The warning shows once, because showHints is cleared right after it.
            if (timer.showHints) {
                timer.onTimerCountChanged("ADDREDUCE_WARNING", R.string.timer_change_warning, 1);
                timer.showHints = false;
            }
            if (QuickActionDialog.this.equals(Timer2.dayPopup)) {
                timerWidget.adjustTime(Timer2.daySteps[position], false);
            } else if (QuickActionDialog.this.equals(Timer2.hourPopup)) {
                timerWidget.addHours(Timer2.hourSteps[position], false);
            } else if (QuickActionDialog.this.equals(Timer2.minutePopup)) {
                timerWidget.addMinutes(Timer2.minuteSteps[position], false);
            } else if (QuickActionDialog.this.equals(Timer2.secondPopup)) {
                timerWidget.addSeconds(Timer2.secondSteps[position]);
            }
            if (QuickActionDialog.this.dismissOnSelect)
                QuickActionDialog.this.dismiss();
        }
    };
}
