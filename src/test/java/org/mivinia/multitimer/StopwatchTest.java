/*
 * Exercises the main screen's stopwatch widget through real clicks and real waiting. setUp
 * launches the app and toggles the stopwatch on from the options menu. The tests press start and
 * lap/reset, then read the elapsed time back by parsing the clock text with shown(). Ticks are
 * posted to the main looper, so every wait sleeps in wall-clock time and idles the looper: run()
 * waits for a fixed span and until() polls for a condition. The @After hook stops the widget so
 * that its ticks don't run on into the next test.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.dialog.OptionMenuDialog;
import app.ui.AppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 11: the stopwatch on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {
    MultiTimerBase a;
    StopWatchWidget w;
    TextView clock, startButton, resetButton;

    @Before
    public void setUp() throws Exception {
        a = (MultiTimerBase) StartApp.launch();
        options(a, "Stopwatch");
        find();
    }

    @After
    public void stopTicking() {
        w.stopTimer();
    }

    void find() {
        w = a.findViewById(R.id.stop_watch_widget);
        clock = w.findViewById(R.id.stop_watch);
        startButton = w.findViewById(R.id.stopwatch_start);
        resetButton = w.findViewById(R.id.stopwatch_reset);
    }

    static void click(View v) {
        v.performClick();
        // Runs what the click posted, so labels and views are updated before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row of the options menu with this text. */
    static void options(MultiTimerBase a, String text) {
        a.openOptionsMenu();
        // The menu opens as an OptionMenuDialog whose rows are searched by text, and every
        // matching row is clicked; choosing "Stopwatch" toggles the widget, as
        // menuButtonOpensTheOptionsMenu shows.
        ViewGroup rows = ((OptionMenuDialog) ShadowDialog.getLatestDialog()).menuLayout;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof TextView && text.equals(((TextView) rows.getChildAt(i)).getText().toString()))
                click(rows.getChildAt(i));
    }

    /** Lets real time pass and the ticks reach the screen. */
    static void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Sleeping lets the wall clock advance, and the idle then runs every tick that has
            // come due.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits (up to 20 s of real time) until the ticks have brought c about. */
    static void until(java.util.function.BooleanSupplier c) throws Exception {
        // Polls in 20 ms steps for at most 20 s; the final assert turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) run(20);
        assertTrue(c.getAsBoolean());
    }

    /** Waits for a tick to show a new time, and returns it. */
    long next() throws Exception {
        long stale = shown(clock);
        until(() -> shown(clock) != stale);
        return shown(clock);
    }

    static long shown(TextView clock) {
        String[] p = clock.getText().toString().split("[:.]");
        // Splits "HH:MM:SS.cc" at ':' and '.' into four parts and returns milliseconds, the last
        // part being hundredths: "00:01:02.50" gives ((0*60+1)*60+2)*1000 + 50*10 = 62500. Any
        // other text throws.
        return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000 + Long.parseLong(p[3]) * 10;
    }

    @Test
    public void stopwatchShowsFromTheOptionsMenu() {
        assertEquals(View.VISIBLE, w.getVisibility());
        // The stopwatch takes the place of the timer list.
        assertEquals(View.GONE, a.findViewById(R.id.timer_scroll).getVisibility());
        assertEquals("00:00:00.00", clock.getText().toString());
    }

    @Test
    public void startAndPause() throws Exception {
        click(startButton);
        // While the stopwatch runs, start reads "Stop" and reset becomes "Lap".
        assertEquals("Stop", startButton.getText().toString());
        assertEquals("Lap", resetButton.getText().toString());
        run(300);
        click(startButton);
        assertEquals("Resume", startButton.getText().toString());
        long paused = shown(clock);
        // The bound of 250 rather than the full 300 ms leaves slack for tick timing.
        assertTrue(paused >= 250);
        run(200);
        // While paused, the display doesn't move.
        assertEquals(paused, shown(clock));
    }

    @Test
    public void displayTicks() throws Exception {
        click(startButton);
        long t1 = next();
        // Measures from the first changed value, so the time taken to start doesn't count.
        until(() -> shown(clock) >= t1 + 250);
    }

    @Test
    public void lapAddsARowOnTop() throws Exception {
        click(startButton);
        run(200);
        click(resetButton);
        run(200);
        click(resetButton);
        ViewGroup laps = w.findViewById(R.id.lap_layout);
        assertEquals(2, laps.getChildCount());
        View top = laps.getChildAt(0);
        // The newest lap is added at index 0 and numbered 2.
        assertEquals("2", ((TextView) top.findViewById(R.id.laptime_number1)).getText().toString());
        long total = shown((TextView) top.findViewById(R.id.elapsed_time)), split = shown((TextView) top.findViewById(R.id.lap_time));
        assertTrue(total >= 400 && split >= 200 && split < total);
        // A split is the difference between consecutive totals, so the older row's total equals
        // the newer total minus its split.
        assertEquals(total - split, shown((TextView) laps.getChildAt(1).findViewById(R.id.elapsed_time)));
    }

    @Test
    public void resetClearsTimeAndLaps() throws Exception {
        click(startButton);
        run(100);
        // While the stopwatch runs, this click records a lap; after the stop on the next line, the
        // same button resets.
        click(resetButton);
        click(startButton);
        click(resetButton);
        assertEquals("00:00:00.00", clock.getText().toString());
        assertEquals(0, ((ViewGroup) w.findViewById(R.id.lap_layout)).getChildCount());
        assertEquals("Start", startButton.getText().toString());
    }

    @Test
    public void menuButtonOpensTheOptionsMenu() {
        click(w.findViewById(R.id.hidden_menu_button));
        assertTrue(ShadowDialog.getLatestDialog() instanceof OptionMenuDialog);
        options(a, "Stopwatch");
        assertEquals(View.GONE, w.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.timer_scroll).getVisibility());
    }

    /** Closes the main screen and opens it again, then shows the stopwatch. */
    void restart() {
        a.recreate();
        ShadowLooper.idleMainLooper();
        // recreate() makes a new activity instance, which the app records in AppContext.activity,
        // so the old reference is stale. The stopwatch is shown again through the same toggle, so
        // the test relies on the new screen starting with it hidden.
        a = ((AppContext) a.getApplication()).activity;
        options(a, "Stopwatch");
        find();
    }

    @Test
    public void stateIsKeptAcrossRestarts() throws Exception {
        click(startButton);
        run(200);
        click(resetButton);
        long before = shown(clock);
        restart();
        assertEquals("Stop", startButton.getText().toString());
        // next() waits for a fresh tick, which proves the restored stopwatch is still running.
        assertTrue(next() > before); // runs on from where it was
        assertEquals(1, ((ViewGroup) w.findViewById(R.id.lap_layout)).getChildCount());
    }

    // Rules the jobs rest on.

    @Test
    public void pausedStateIsKeptAcrossRestarts() throws Exception {
        click(startButton);
        run(200);
        click(startButton);
        String time = clock.getText().toString();
        run(200);
        restart();
        assertEquals("Resume", startButton.getText().toString());
        // The 200 ms spent before the restart must not have been added while paused.
        assertEquals(time, clock.getText().toString());
    }

    @Test
    public void hiddenStopwatchKeepsCounting() throws Exception {
        click(startButton);
        // The first call hides the widget and the second shows it again after 400 ms.
        options(a, "Stopwatch");
        run(400);
        options(a, "Stopwatch");
        assertTrue(next() >= 400);
    }

    @Test
    public void stopsAtOneHundredHours() throws Exception {
        // Seeds saved state before launching: an elapsed 359990000 ms is 99:59:50.00 by shown()'s
        // arithmetic, and a last time 20 s ago puts the total past 100 hours.
        a.getSharedPreferences("stopwatch_pref_001", 0).edit().putInt("STOPWATCH_STATE", 1)
                .putLong("STOPWATCH_ELAPSED_TIME", 359990000L).putLong("STOPWATCH_LAST_TIME", System.currentTimeMillis() - 20000).commit();
        a = (MultiTimerBase) StartApp.launch();
        options(a, "Stopwatch");
        find();
        // On crossing the limit the widget pauses itself, so start reads "Resume" and the clock
        // stays at its highest value, 359999990 ms.
        until(() -> startButton.getText().toString().equals("Resume"));
        assertEquals("99:59:59.99", clock.getText().toString());
    }
}
