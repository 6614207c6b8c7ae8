/*
 * Plain mutable record of one timer's title, timing values, counters, enabled flag and Timer2
 * state.
 */
package app.ui;

public class TimerState {
    public String title;
    public long targetTime = 0;
    public long timeLeft = 0;
    public long period = 0;
    public int repeatIndex = 0;
    public int runCount = 0;
    public boolean enabled = true;
    public Timer2.TimerState state;

    public TimerState(String timerTitle){
        title = timerTitle;
    }

}
