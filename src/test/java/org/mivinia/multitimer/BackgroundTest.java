/*
 * Drives the app's background work under Robolectric: the wake-up alarm armed when the screen is
 * left, the waker receiver, the headless background service that rings timers, the boot and
 * package-replaced re-arming, and the running and alarm notifications. Each test launches the app
 * in `launch`, then works the way a user would: it starts timers through the create dialog, sets
 * preferences with a synchronous commit, and leaves the screen with pause then stop. After that it
 * inspects the shadow `AlarmManager`, the started intents and the notifications. Countdowns and
 * the waker run on their own threads, so checks that depend on them poll in real time through
 * `await`.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import app.ui.Timer2;
import app.ui.TimerCreatorDialog;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/** Issue 8: timers in the background (wake-up alarm, service, boot, notifications). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The launched activity; the tests reach the shared timer list, preferences and buttons
     * through it.
     */
    MultiTimerBase main;
    Application app;
    AlarmManager am;
    NotificationManager nm;
    /**
     * Drives lifecycle callbacks by hand, so the tests choose when the activity resumes, pauses or
     * stops.
     */
    Instrumentation ins = ShadowInstrumentation.getInstrumentation();

    /**
     * Runs before every test, so each test starts from a freshly launched activity with no timers.
     */
    @Before
    public void launch() throws Exception {
        main = (MultiTimerBase) StartApp.launch();
        app = RuntimeEnvironment.getApplication();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Creates and starts a timer of the given length with the create button, as the user does. */
    Timer2 startTimer(int seconds) {
        // The picker takes hours, minutes and seconds, so 300 becomes 0, 5 and 0, and 125 becomes
        // 0, 2 and 5; lengths of an hour or more are not split into hours.
        main.createButton.performClick();
        ShadowLooper.idleMainLooper();
        TimerCreatorDialog d = (TimerCreatorDialog) ShadowDialog.getLatestDialog();
        d.timerPicker2.setValue1(0);
        d.timerPicker2.setValue2(seconds / 60);
        d.timerPicker2.setValue3(seconds % 60);
        d.startButton.performClick();
        ShadowLooper.idleMainLooper();
        // Relies on a new timer being appended, so the last entry is the one just started.
        return main.app.timers.get(main.app.timers.size() - 1);
    }

    /**
     * Pause comes before stop, as in the real lifecycle; the tests treat the stop as the moment
     * the app goes to the background.
     */
    void leave() {
        ins.callActivityOnPause(main);
        ins.callActivityOnStop(main);
    }

    void pref(String key, String value) {
        // `commit` rather than `apply`, so the value is written before the next step reads it.
        main.prefs.edit().putString(key, value).commit();
    }

    /**
     * Returns null when no alarm is scheduled, which the tests use to check that nothing is armed
     * yet.
     */
    ScheduledAlarm alarm() {
        return shadowOf(am).peekNextScheduledAlarm();
    }

    void broadcast(String action) {
        // An implicit intent that carries only the action; idling the looper afterwards lets the
        // receivers run before the caller checks the result.
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    /** Waits (real time: the countdowns and the waker run on their own threads; 20 s at most) until done says so. */
    static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Idles the main looper on every round, so work posted from other threads runs between
        // checks. A false return after 20 s makes the caller's `assertTrue` fail rather than hang.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return true;
        }
        return false;
    }

    /**
     * Start id 1 stands for the first start command; a later delivery can pass a higher id through
     * the same controller.
     */
    ServiceController<MultiTimerService> startService() {
        return Robolectric.buildService(MultiTimerService.class,
                new Intent(app, MultiTimerService.class).setAction("START_BACKGROUND_MAIN")).create().startCommand(0, 1);
    }

    /**
     * With `t_a_o_a` set to "2", the alarm is armed 2000 ms before the earliest end. The 120 s
     * timer ends before the 300 s one even though it was started second, so it sets the trigger.
     * Nothing is armed while the activity is in front.
     */
    @Test
    public void leavingArmsWakerForEarliestEndLessTimeAhead() {
        pref("t_a_o_a", "2");
        startTimer(300);
        Timer2 first = startTimer(120);
        assertNull(alarm());
        leave();
        ScheduledAlarm a = alarm();
        assertEquals(first.getEndTime() - 2000, a.getTriggerAtMs());
        assertEquals(first.getEndTime() - 2000, a.getAlarmClockInfo().getTriggerTime());
        assertEquals(TimerWaker.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Firing the alarm hands over to the waker, which runs off the main thread; hence the
     * real-time wait before the started service can be read.
     */
    @Test
    public void wakerStartsBackgroundService() throws Exception {
        startTimer(60);
        leave();
        shadowOf(am).fireAlarm(alarm());
        assertTrue(await(() -> shadowOf(app).peekNextStartedService() != null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("START_BACKGROUND_MAIN", started.getAction());
        assertEquals(MultiTimerService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * A 2 s timer rings inside the service with no screen. The service creates its own instance
     * whose `isActivity` is false, posts the alarm notification as foreground id 997, and that
     * notification's first action asks the service to stop all alarms.
     */
    @Test
    public void serviceRingsHeadlessAndNotificationStopsAlarm() throws Exception {
        Timer2 t = startTimer(2);
        leave();
        MultiTimerService s = startService().get();
        assertEquals(MultiTimerFree.class, s.backgroundActivity.getClass());
        assertFalse(s.backgroundActivity.isActivity);
        assertTrue(await(() -> shadowOf(s).getLastForegroundNotificationId() == 997));
        assertEquals(1, s.application.getHelper().getActiveCount(true));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("alarm_channel", n.getChannelId());
        assertEquals(app.getString(org.mivinia.multitimerfree.R.string.a_notif_msg_content, t.getTimerTitle()),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        n.actions[0].actionIntent.send();   // what it starts stops all alarms: AlarmTest
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("START_ALL_ALARM", stop.getAction());
        assertEquals(MultiTimerService.class.getName(), stop.getComponent().getClassName());
    }

    /**
     * Clearing the timer list and cancelling the alarm before each broadcast mimics a fresh
     * process. The timer must come back from storage, and the alarm must be re-armed at end minus
     * 1000 ms, the lead used when `t_a_o_a` is left unset. The action string doubles as the
     * assertion message, so a failure names the broadcast.
     */
    @Test
    public void bootAndPackageReplacedRearm() {
        Timer2 t = startTimer(600);
        leave();
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            am.cancel(alarm().operation);
            main.app.timers.clear(); // the process starts anew: nothing in memory
            broadcast(action);
            assertEquals(action, t.getEndTime() - 1000, alarm().getTriggerAtMs());
            assertEquals(1, main.app.timers.size());
        }
    }

    /**
     * The shutdown broadcast must drop the service's background instance.
     */
    @Test
    public void shutdownStopsBackgroundInstance() {
        startTimer(600);
        leave();
        MultiTimerService s = startService().get();
        assertNotNull(s.backgroundActivity);
        broadcast(Intent.ACTION_SHUTDOWN);
        assertNull(s.backgroundActivity);
    }

    /**
     * The channels exist straight after launch. Only the alarm channel is high importance, and it
     * carries no sound of its own.
     */
    @Test
    public void notificationChannelsCreated() {
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("running_timer_channel").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("expired_timer_channel").getImportance());
        NotificationChannel alarm = nm.getNotificationChannel("alarm_channel");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alarm.getImportance());
        assertNull(alarm.getSound());
    }

    /**
     * For each `app_notif` mode: no running notification (id 999) while the activity is resumed;
     * the mode is set while in front and takes effect on the next pause. A null entry in `ongoing`
     * means no notification at all; otherwise the entry says whether the ongoing flag must be set.
     */
    @Test
    public void runningTimersNotificationFollowsAppNotif() {
        startTimer(600);
        // app_notif: NO_NOTIF, STAY_ALWAYS, ONLY_IF_RUNNING_TIMERS, ONLY_IF_RUNNING_TIMERS_PERSIST
        Boolean[] ongoing = {null, true, false, true};
        for (int mode = 0; mode < 4; mode++) {
            ins.callActivityOnResume(main);
            assertNull(shadowOf(nm).getNotification(999));
            pref("app_notif", String.valueOf(mode));
            ins.callActivityOnPause(main);
            Notification n = shadowOf(nm).getNotification(999);
            if (ongoing[mode] == null) assertNull(n);
            else {
                assertEquals(String.valueOf(mode), ongoing[mode], (n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
                assertEquals("running_timer_channel", n.getChannelId());
                assertEquals(app.getString(org.mivinia.multitimerfree.R.string.running_timer_str, 1),
                        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            }
        }
    }

    @Test
    public void updateServiceKeepsRunningNotificationCurrent() throws Exception {
        // Mode 1 keeps the notification at all times; the two booleans ask for the remaining time
        // in its text.
        main.prefs.edit().putString("app_notif", "1").putBoolean("show_r_in_n", true).putBoolean("show_s_in_nr", true).commit();
        startTimer(600);
        leave();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationUpdateService.class.getName(), started.getComponent().getClassName());
        // Built from the very intent that leaving the screen started, so the service sees the same
        // action and extras.
        NotificationUpdateService s = Robolectric.buildService(NotificationUpdateService.class, started).create().startCommand(0, 1).get();
        // Advances the looper clock by a second, so the first periodic update runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(999, shadowOf(s).getLastForegroundNotificationId());
        java.util.function.Supplier<String> text = () -> shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        String first = text.get();
        // Its next updates (a second apart) show the time running down.
        assertTrue(await(() -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); return !first.equals(text.get()); }));
    }

    // Rules the jobs rest on

    @Test
    public void bootDropsLongExpiredTimersResumesRepeatsAndFiresRecentOnesNow() {
        // Stored end times are rewritten behind the app's back: `recent` ends an hour ahead, `old`
        // ended 20 min ago, and `repeat` (800 s) ended 30 min ago with `REP_C` set to 0. Boot then
        // reloads them from storage.
        Timer2 recent = startTimer(600), old = startTimer(600), repeat = startTimer(800);
        leave();
        long now = System.currentTimeMillis();
        main.timerPrefs.edit().putLong("TARGET_TIME-" + recent.getTimerId(), now + 3600000)
                .putLong("TARGET_TIME-" + old.getTimerId(), now - 20 * 60000)
                .putLong("TARGET_TIME-" + repeat.getTimerId(), now - 30 * 60000).putInt("REP_C-" + repeat.getTimerId(), 0).commit();
        main.app.timers.clear();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // -1800 s + 800 = -1000, +800 = -200, +800 = +600 s. So the repeating timer is resumed 10
        // min ahead, less the 1000 ms lead. `old` is not armed: had it been, its past trigger
        // would come first.
        assertEquals(now + 10 * 60000 - 1000, alarm().getTriggerAtMs()); // the 800 s repeat, three runs on
        // Ended 10 min ago, which is recent enough that its alarm is armed for now or earlier
        // rather than the timer being dropped.
        main.timerPrefs.edit().putLong("TARGET_TIME-" + recent.getTimerId(), now - 10 * 60000).commit();
        main.app.timers.clear();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(alarm().getTriggerAtMs() - System.currentTimeMillis() <= 0);
    }

    /**
     * The 3 s timer with a 5 s lead would trigger about 2 s in the past, so the trigger is clamped
     * to the current time. With `use_alarm_clock` off, the alarm uses elapsed time and has no
     * alarm-clock info. The exact match holds because nothing advances the clock between `leave`
     * and the check.
     */
    @Test
    public void timeAheadNeverSchedulesInThePastAndWithoutAlarmClockUsesElapsedTime() {
        main.prefs.edit().putString("t_a_o_a", "5").putBoolean("use_alarm_clock", false).commit();
        startTimer(3);
        leave();
        ScheduledAlarm a = alarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, a.getType());
        assertEquals(android.os.SystemClock.elapsedRealtime(), a.getTriggerAtMs());
        assertNull(a.getAlarmClockInfo());
    }

    @Test
    public void whileTheAppIsOpenWakerBringsActivityAndServiceStartsNoInstance() throws Exception {
        startTimer(600);
        // The activity is still resumed here. The waker brings it forward with `START_BY_WAKER`
        // and the target id, rather than starting the service.
        app.sendBroadcast(new Intent(app, TimerWaker.class).putExtra("TARGET_TIMER_ID", "t1"));
        assertTrue(await(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiTimerFree.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("START_BY_WAKER", false));
        assertEquals("t1", i.getStringExtra("TARGET_TIMER_ID"));
        assertNull(shadowOf(app).peekNextStartedService());
        // A start command that arrives anyway creates no background instance, and the service
        // stops itself.
        MultiTimerService s = startService().get();
        assertNull(s.backgroundActivity);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /**
     * With `a_notif` at "0", the 1 s timer still rings in the service, but no notification of any
     * kind is posted.
     */
    @Test
    public void alarmNotificationSwitchedOffRingsWithoutNotification() throws Exception {
        pref("a_notif", "0");
        startTimer(1);
        leave();
        MultiTimerService s = startService().get();
        assertTrue(await(() -> s.application.getHelper().getActiveCount(true) == 1));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void updateServiceRemovesNotificationWhenTheLastTimerEnds() throws Exception {
        // Mode 2 shows the running notification only while timers run, so it must go once the
        // single 1 s timer has ended and rung.
        main.prefs.edit().putString("app_notif", "2").putBoolean("show_r_in_n", true).commit();
        startTimer(1);
        leave();
        NotificationUpdateService u = Robolectric.buildService(NotificationUpdateService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(shadowOf(nm).getNotification(999));
        MultiTimerService s = startService().get();
        assertTrue(await(() -> s.application.getHelper().getActiveCount(true) == 1));
        // Three seconds of looper time give the update service its next rounds after the ring,
        // long enough to see no running timer, remove id 999 and clear `running`.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(nm).getNotification(999));
        assertFalse(u.running);
    }

    /**
     * Timers of 2 s and 4 s: after the first rings, the alarm is armed again for the second.
     * Firing it sends a second start command to the same service, which must keep the instance
     * that is already ringing rather than replace it.
     */
    @Test
    public void wakeForTheNextTimerKeepsTheRingingBackgroundInstance() throws Exception {
        startTimer(2);
        startTimer(4);
        leave();
        ServiceController<MultiTimerService> sc = startService();
        MultiTimerService s = sc.get();
        MultiTimerBase headless = s.backgroundActivity;
        assertTrue(await(() -> s.application.getHelper().getActiveCount(true) == 1));
        shadowOf(am).fireAlarm(alarm()); // armed again for the second timer
        assertTrue(await(() -> shadowOf(app).peekNextStartedService() != null));
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // A service that stopped itself is destroyed by the system, so the controller does the
        // same before the instance is compared.
        if (shadowOf(s).isStoppedBySelf()) sc.destroy(); // as the system does
        assertSame(headless, s.backgroundActivity);
    }
}
