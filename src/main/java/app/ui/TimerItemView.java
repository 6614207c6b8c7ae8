/*
 * Renders one row of a draggable list whose label names a timer group, looking the group up in the
 * activity's timer store. While the activity is locked, it appends the total and running counts to
 * the label. With highlightRunningGroup on, it colors the title pink when a group timer is counted
 * as playing, green when some are running, and the default color otherwise. Labels with no
 * matching group, or with no activity, are shown unchanged.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.util.List;

import app.dialog.DraggableItemView;
import app.dialog.DraggableListAdapter;
import util.text.TextBuilder;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class TimerItemView extends DraggableItemView {

    public TimerItemView(Context context){
        super(context);
    }
    /**
     * Captured from the first bound title view and reused, so later views return to the theme
     * color after being tinted; 0 means it has not been captured yet.
     */
    public static int defaultTextColor = 0;
    private static int runningGroupTextColor = Color.parseColor("#FFFFB6C1");// light pink
    @Override
    public void setItem(DraggableListAdapter.ItemMenu item){
        super.setItem(item);
        String label = item.label;
        TextView titleView = getTitleView();
        if (defaultTextColor == 0) {
            defaultTextColor = titleView.getCurrentTextColor();
        }
        AppContext appContext = (AppContext)getContext().getApplicationContext();
        MultiTimerBase multiTimer = appContext.activity;
        if (multiTimer != null){
            TimerGroup gs = multiTimer.timerStore.findGroup(item.label);
            if (gs != null) {
                int total = gs.count();
                int running = gs.countRunning();
                int groupRunning = 0;
                // Loaded groups count their playing timers. Otherwise every timer whose sound is
                // playing and whose groupName matches is counted.
                if (gs.isLoaded()) {
                    for (Timer2 timer : gs.timers) {
                        if (timer.isPlaying()) {
                            groupRunning ++;
                        }
                    }
                } else {
                    AppContext app = gs.host;
                    MultiTimerBase timerActivity = app.activity;
                    if (timerActivity != null) {
                        List<String> entries = app.getHelper().getSoundIds();
                        if (entries != null) {
                            for (String key : entries) {
                                Timer2 timer = timerActivity.getOrLoadTimer(key, false);
                                if (timer != null) {
                                    if (timer.groupName != null && timer.groupName.equals(gs.group)) {
                                        groupRunning++;
                                    }
                                }
                            }
                        }
                    }
                }
                if (multiTimer.isLocked) {
                    // Example: label "Work" with 3 timers, 1 of them running, becomes "Work",
                    // three spaces, then group_info_string formatted with 3 and 1.
                    label = TextBuilder.concat(label, "   ", String.format(getContext().getString(R.string.group_info_string), total, running));
                }
                if (multiTimer.highlightRunningGroup) {
                    // Playing takes priority over running: a group with one playing and two
                    // running timers shows pink, not green.
                    if (groupRunning > 0) {
                        titleView.setTextColor(runningGroupTextColor);
                    } else if (running > 0) {
                        titleView.setTextColor(Color.GREEN);
                    } else {
                        titleView.setTextColor(defaultTextColor);
                    }
                } else {
                    // With highlighting off, the default color is restored so a reused view loses
                    // any earlier tint.
                    titleView.setTextColor(defaultTextColor);
                }
            }
        }
        titleView.setText(label);
    }

}
