/*
 * Timer task whose run executes on the timer's thread and posts updateElapsedTime to the UI thread
 * through runOnUiThread, where views may be changed.
 */
package app.ui;

import java.util.TimerTask;

import org.mivinia.multitimer.StopWatchWidget;

public class StopWatchTickTask extends TimerTask {
    public final StopWatchWidget.TickTimer owner;
    public StopWatchTickTask(StopWatchWidget.TickTimer context){
        owner = context;
    }
    @Override
    public void run() {
        owner.widget.multiTimer.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                owner.widget.updateElapsedTime();
            }
        });
    }
}
