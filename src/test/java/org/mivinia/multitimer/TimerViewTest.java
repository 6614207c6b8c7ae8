/*
 * Tests the Timer2 views on the main screen, driven the way a user would drive them: creating
 * timers through the key pad, starting, pausing and resetting them, the live countdown, the popups
 * that change the time, the extension button, and keeping state across recreation or a new launch.
 * The countdown uses real time, so waitReal and until sleep and then run the main looper. Settings
 * are changed by writing to a.prefs and then recreating the activity, which is why a is reassigned
 * afterwards. recreate() returns the new activity through MultiTimerApplication.activity.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.ui.MultiTimerApplication;
import app.ui.Timer2;
import app.ui.Timer2.TimerState;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.mivinia.util.NumberKeyPad;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 3: timers on the main screen (app.ui.Timer2 views of MultiTimerBase). */
@RunWith(RobolectricTestRunner.class)
public class TimerViewTest {
    MultiTimerBase a;

    @Before
    public void launch() throws Exception {
        a = (MultiTimerBase) StartApp.launch();
    }

    /** Creates a timer as a user does: create button, digits on the key pad (hh mm ss), Create. */
    Timer2 create(String hhmmss) {
        a.findViewById(R.id.create_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        NumberKeyPad pad = d.findViewById(R.id.number_keypad);
        // Each character picks a digit button, so "000130" gives 00:01:30 and "000001" gives 1
        // second.
        for (char c : hhmmss.toCharArray()) pad.digitButtons[c - '0'].performClick();
        d.findViewById(R.id.timer_creator_create_button).performClick();
        ViewGroup list = a.findViewById(R.id.timer_list);
        // The new timer is expected to be the last child of the timer list.
        return (Timer2) list.getChildAt(list.getChildCount() - 1);
    }

    static String shown(Timer2 t) {
        // Puts the three time boxes together as "hh:mm:ss".
        return text(t.buttonPanel.hourBox) + ":" + text(t.buttonPanel.minBox) + ":" + text(t.buttonPanel.secBox);
    }

    static int seconds(Timer2 t) {
        String[] f = shown(t).split(":");
        // Turns the shown text into seconds, so "00:01:30" becomes 90.
        return Integer.parseInt(f[0]) * 3600 + Integer.parseInt(f[1]) * 60 + Integer.parseInt(f[2]);
    }

    static String text(TextView v) {
        return v.getText().toString();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The countdown runs on real time: waits, then runs what it posted to the screen. */
    static void waitReal(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // Also moves the looper clock on by the same amount, so delayed posts that fall due in
        // that time run as well.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits (up to 20 s of real time, for a loaded machine) until the countdown has brought about c. */
    static void until(java.util.function.BooleanSupplier c) throws InterruptedException {
        // Checks every 20 ms, and the final assert turns a timeout into a failure.
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) waitReal(20);
        assertTrue(c.getAsBoolean());
    }

    static void waitForEnd(Timer2 t) throws InterruptedException {
        until(() -> t.state == TimerState.FINISHED);
    }

    MultiTimerBase current() {
        return ((MultiTimerApplication) RuntimeEnvironment.getApplication()).activity;
    }

    /** The activity is made anew (rotation; or back from the settings with new values). */
    MultiTimerBase recreate() {
        a.recreate();
        idle();
        return current();
    }

    static void touch(View v, long down, long at, int action) {
        // A one-pointer event at (1, 1) with no meta state; passing the same down time links the
        // UP event to its DOWN.
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, 1, 1, 0));
    }

    /** A tap on the extension button; its single tap counts once the double-tap time is over. */
    static void extend(Timer2 t) {
        long now = SystemClock.uptimeMillis();
        touch(t.actionButton, now, now, MotionEvent.ACTION_DOWN);
        touch(t.actionButton, now, now + 50, MotionEvent.ACTION_UP);
        // Moves the looper clock past the double-tap wait; until then the single tap is held back
        // and nothing is added.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void createdTimersAreSavedAndShownFromTheTimerPrefs() throws Exception {
        Timer2 t = create("000130");
        assertEquals("00:01:30", shown(t));
        SharedPreferences p = a.timerPrefs;
        assertEquals("Timer", t.getTimerTitle());
        // The group's preference entry lists the new timer's id, which is what a new launch reads
        // back.
        assertTrue(p.getString(MultiTimerBase.getGroupPrefKey(t.groupName), "").contains(t.getTimerId()));

        MultiTimerBase b = (MultiTimerBase) StartApp.launch();
        ViewGroup list = b.findViewById(R.id.timer_list);
        assertEquals(1, list.getChildCount());
        Timer2 u = (Timer2) list.getChildAt(0);
        // A new launch builds new views carrying the same id and saved values, and they belong to
        // the new activity.
        assertNotSame(t, u);
        assertEquals(t.getTimerId(), u.getTimerId());
        assertEquals("Timer", text(u.titleView));
        assertEquals("00:01:30", shown(u));
        assertSame(b, u.timer);
    }

    @Test
    public void startPauseResumeReset() throws Exception {
        Timer2 t = create("000130");
        t.playButton.performClick();
        assertEquals(TimerState.STARTED, t.state);
        // The play button switches to the pause drawable while the timer runs.
        assertSame(t.pauseDrawable, t.playButton.getDrawable());
        // Waits until at least one second has gone, so the pause below happens during a real
        // countdown.
        until(() -> seconds(t) < 90);
        t.playButton.performClick();
        assertEquals(TimerState.STOPPED, t.state);
        int paused = seconds(t);
        waitReal(1100);
        // After more than a second of real time, the paused display has not moved.
        assertEquals(paused, seconds(t));
        t.playButton.performClick();
        assertEquals(TimerState.STARTED, t.state);
        // The remaining time lies within one second below the shown value; for example, shown 88
        // allows 87001 to 88000 ms.
        assertTrue(t.getRemainingTime() > paused * 1000 - 1000 && t.getRemainingTime() <= paused * 1000);
        t.resetButton.performClick();
        assertEquals(TimerState.INITIAL, t.state);
        assertEquals("00:01:30", shown(t));
    }

    @Test
    public void displayCountsDownLive() throws Exception {
        Timer2 t = create("000130");
        t.playButton.performClick();
        until(() -> seconds(t) < 90);
        int first = seconds(t);
        // A second drop in the shown seconds proves the display keeps updating without any tap.
        until(() -> seconds(t) < first);
        // The display stays within a second of the timer's own remaining time.
        assertTrue(Math.abs(seconds(t) - t.getRemainingTime() / 1000.0) <= 1);
    }

    @Test
    public void endTimeShowsAsTheSettingsSay() throws Exception {
        Timer2 t = create("010000");
        t.playButton.performClick();
        String end = text(t.elapsedView);
        // With the default setting, the end time is shown in the format formatStartTime gives.
        assertEquals(t.formatStartTime(t.getEndTime(), a, false), end);
        assertFalse(end.isEmpty());
        a.prefs.edit().putString("end_time_mode", "2").commit();
        a = recreate();
        String dayAndTime = text(a.timers.get(0).elapsedView);
        // With mode "2", the text gains a prefix of more than five characters before the same
        // time.
        assertTrue(dayAndTime, dayAndTime.endsWith(" " + end) && dayAndTime.length() > end.length() + 5);
        a.prefs.edit().putString("end_time_mode", "0").commit();
        a = recreate();
        // With mode "0", no end time is shown.
        assertEquals("", text(a.timers.get(0).elapsedView));
    }

    @Test
    public void timeButtonsOpenPopupsThatChangeTheTime() throws Exception {
        Timer2 t = create("010101");
        t.buttonPanel.hourBox.performClick();
        // The popups are static on Timer2, so one instance is shared by all timers.
        assertTrue(Timer2.hourPopup.isShowing());
        Timer2.hourPopup.gridView.performItemClick(null, 0, 0);
        t.buttonPanel.minBox.performClick();
        Timer2.minutePopup.gridView.performItemClick(null, 1, 1);
        t.buttonPanel.secBox.performClick();
        Timer2.secondPopup.gridView.performItemClick(null, 0, 0);
        // From 01:01:01, the three picks give hour +1, minute +3 and second +10, which is
        // 02:04:11.
        assertEquals("02:04:11", shown(t));
    }

    @Test
    public void extensionButtonAddsTheExtension() throws Exception {
        Timer2 t = create("000130");
        // A new timer's extension button shows the default of +10s.
        assertEquals("+10s", t.actionButton.getText().toString());
        extend(t);
        // 00:01:30 plus the 10 seconds gives 00:01:40.
        assertEquals("00:01:40", shown(t));
    }

    @Test
    public void timerReachingZeroFinishesAndAlarms() throws Exception {
        Timer2 t = create("000001");
        t.playButton.performClick();
        waitForEnd(t);
        assertEquals("00:00:00", shown(t));
        assertEquals(View.VISIBLE, t.alarmButton.getVisibility());
        // A reset on a finished timer silences the alarm and restores the set time.
        t.resetButton.performClick(); // ends the alarm, back to the set time
        assertEquals(TimerState.INITIAL, t.state);
        assertEquals("00:00:01", shown(t));
        assertEquals(View.GONE, t.alarmButton.getVisibility());
    }

    @Test
    public void runningTimerSurvivesRecreation() throws Exception {
        Timer2 t = create("000130");
        t.playButton.performClick();
        long end = t.getEndTime();
        MultiTimerBase b = recreate();
        assertNotSame(a, b);
        Timer2 u = b.timers.get(0);
        assertEquals(TimerState.STARTED, u.state);
        // The end time is identical, not recomputed, so the recreated timer reads the same saved
        // end.
        assertEquals(end, u.getEndTime());
    }

    // Rules and branches the jobs rest on.

    @Test
    public void titlePositionFollowsItsSetting() throws Exception {
        // Written before recreate(), because the values are read as the activity is built.
        a.prefs.edit().putString("t_pos", "1").putString("default_alarm_anim", "0").commit();
        a = recreate();
        Timer2 t = create("000130");
        // Masks out the vertical part, so only the horizontal gravity is compared.
        assertEquals(android.view.Gravity.LEFT, t.titleView.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void pausedAndEndedTimersSurviveRecreation() throws Exception {
        Timer2 p = create("000130"), e = create("000001");
        p.playButton.performClick();
        e.playButton.performClick();
        waitForEnd(e);
        p.playButton.performClick();
        String paused = shown(p);
        MultiTimerBase b = recreate();
        // The timers come back in the order they were created.
        Timer2 p2 = b.timers.get(0), e2 = b.timers.get(1);
        assertEquals(TimerState.STOPPED, p2.state);
        assertEquals(paused, shown(p2));
        assertEquals(TimerState.FINISHED, e2.state);
        assertEquals("00:00:00", shown(e2));
        // An ended timer still shows its alarm button after recreation.
        assertEquals(View.VISIBLE, e2.alarmButton.getVisibility());
        p2.playButton.performClick();
        assertEquals(TimerState.STARTED, p2.state);
        // Resuming continues from the paused value, within one second, as in
        // startPauseResumeReset.
        assertTrue(p2.getRemainingTime() > seconds(p2) * 1000 - 1000 && p2.getRemainingTime() <= seconds(p2) * 1000);
    }

    @Test
    public void timerWhoseEndPassedWhileAwayFinishesOnReturn() throws Exception {
        Timer2 t = create("000130");
        t.playButton.performClick();
        // As saved by an app that was gone when the end came.
        a.timerPrefs.edit().putLong("TARGET_TIME-" + t.getTimerId(), System.currentTimeMillis() - 2000).commit();
        // The new launch must finish this timer and alarm, not resume the countdown.
        Timer2 u = ((MultiTimerBase) StartApp.launch()).timers.get(0);
        waitForEnd(u);
        assertEquals("00:00:00", shown(u));
        assertEquals(View.VISIBLE, u.alarmButton.getVisibility());
    }

    @Test
    public void popupStepsCarryAndBorrowAndKeepATimerRunning() throws Exception {
        Timer2 t = create("000105");
        t.buttonPanel.secBox.performClick();
        Timer2.secondPopup.gridView.performItemClick(null, 5, 5); // -10s borrows a minute
        assertEquals("00:00:55", shown(t));
        Timer2.secondPopup.gridView.performItemClick(null, 0, 0); // +10s carries
        assertEquals("00:01:05", shown(t));
        t.buttonPanel.minBox.performClick();
        // Subtracting 30 minutes from 1 minute does not go negative; it stops at 0 minutes and the
        // seconds are kept.
        Timer2.minutePopup.gridView.performItemClick(null, 9, 9); // -30m stops at zero
        assertEquals("00:00:05", shown(t));
        t.playButton.performClick();
        t.buttonPanel.hourBox.performClick();
        Timer2.hourPopup.gridView.performItemClick(null, 0, 0);
        assertEquals(TimerState.STARTED, t.state);
        // The added hour gives 1 h 5 s = 3605000 ms, less what passed since the start, so the
        // timer keeps running.
        assertTrue(t.getRemainingTime() > 3603000 && t.getRemainingTime() <= 3605000);
        t.buttonPanel.hourBox.performClick();
        // Further steps down bring the running timer to zero, where it must finish.
        Timer2.hourPopup.gridView.performItemClick(null, 5, 5);
        t.buttonPanel.secBox.performClick();
        Timer2.secondPopup.gridView.performItemClick(null, 5, 5); // down to zero: ends
        waitForEnd(t);
    }

    @Test
    public void extensionOfRunningAndEndedTimers() throws Exception {
        Timer2 r = create("000130"), e = create("000001");
        r.playButton.performClick();
        e.playButton.performClick();
        long end = r.getEndTime();
        waitForEnd(e);
        extend(r);
        assertEquals(TimerState.STARTED, r.state);
        // The end moves by about the 10-second extension; the window from 8 to 11 s allows for
        // timing between the steps.
        assertTrue(r.getEndTime() - end > 8000 && r.getEndTime() - end <= 11000);
        extend(e);
        // Extending a finished timer leaves it paused with just the extension as its time and the
        // alarm hidden.
        assertEquals(TimerState.STOPPED, e.state);
        assertEquals("00:00:10", shown(e));
        assertEquals(View.GONE, e.alarmButton.getVisibility());
    }

    @Test
    public void longPressEditsTheExtensionWhichIsKept() throws Exception {
        Timer2 t = create("000130");
        long now = SystemClock.uptimeMillis();
        touch(t.actionButton, now, now, MotionEvent.ACTION_DOWN);
        // Holding the button for a second of looper time counts as a long press and opens the
        // extension dialog.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(t.actionButton, now, now + 1000, MotionEvent.ACTION_UP);
        app.ui.ExtensionTimeDialog d = (app.ui.ExtensionTimeDialog) ShadowDialog.getLatestDialog();
        // The dialog sets two amounts, one for a single tap and one for a double tap, and the
        // label shows both: "+30s\n(2m)".
        d.picker.valuePicker1.setValue(30);
        d.picker.unitPicker2.setValue(1);
        d.picker.valuePicker2.setValue(2);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String label = t.actionButton.getText().toString();
        assertEquals("+30s\n(2m)", label);
        extend(t);
        // A single tap adds the first amount: 00:01:30 plus 30 s gives 00:02:00.
        assertEquals("00:02:00", shown(t));
        now = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two taps 100 ms apart, each 30 ms long, make a double tap.
            touch(t.actionButton, now + 100 * i, now + 100 * i, MotionEvent.ACTION_DOWN);
            touch(t.actionButton, now + 100 * i, now + 100 * i + 30, MotionEvent.ACTION_UP);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("00:04:00", shown(t)); // a double tap adds the second amount only
        // The label survives recreation, so the edited amounts are saved.
        assertEquals(label, recreate().timers.get(0).actionButton.getText().toString());
    }

    @Test
    public void dayModeTimersUseTheDayPopup() throws Exception {
        a.findViewById(R.id.create_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.day_mode).performClick();
        NumberKeyPad pad = d.findViewById(R.id.number_keypad);
        // In day mode the key pad digits give days, hours and minutes, so "012300" is 1 day 23:00.
        for (char c : "012300".toCharArray()) pad.digitButtons[c - '0'].performClick();
        d.findViewById(R.id.timer_creator_create_button).performClick();
        Timer2 t = a.timers.get(0);
        assertEquals(View.VISIBLE, t.buttonPanel.dayBox.getVisibility());
        assertEquals("01 23:00", text(t.buttonPanel.dayBox) + " " + text(t.buttonPanel.hourBox) + ":" + text(t.buttonPanel.minBox));
        t.buttonPanel.hourBox.performClick();
        Timer2.hourPopup.gridView.performItemClick(null, 0, 0); // 23h + 1h is one more day
        // Crossing 24 hours carries into the day box, giving 02 00.
        assertEquals("02 00", text(t.buttonPanel.dayBox) + " " + text(t.buttonPanel.hourBox));
        t.buttonPanel.dayBox.performClick();
        assertTrue(Timer2.dayPopup.isShowing());
        Timer2.dayPopup.gridView.performItemClick(null, 6, 6); // -2 days
        // Once the days reach zero, the day box hides and the first separator changes back.
        assertEquals(View.GONE, t.buttonPanel.dayBox.getVisibility());
        assertEquals("H", text(t.buttonPanel.sep1));
    }

    @Test
    public void startButtonFollowsItsSettings() throws Exception {
        // Written before recreate() so the new activity reads them; with these values, the next
        // steps show the start button's behavior.
        a.prefs.edit().putString("start_mode", "1").putString("t_b_re_m", "1").putString("m_sb_ce_g", "1000").commit();
        a = recreate();
        Timer2 t = create("000002");
        t.playButton.performClick();
        waitForEnd(t);
        // An ended timer restarts from the play button and its alarm hides.
        t.playButton.performClick(); // restarts the ended timer
        assertEquals(TimerState.STARTED, t.state);
        assertEquals(View.GONE, t.alarmButton.getVisibility());
        t.playButton.performClick(); // too soon after the last tap
        assertEquals(TimerState.STARTED, t.state);
        // 1100 ms is more than the 1000 stored under "m_sb_ce_g"; after this wait, the next tap is
        // no longer ignored.
        waitReal(1100);
        t.playButton.performClick(); // resets the running timer
        assertEquals(TimerState.INITIAL, t.state);
    }
}
