/*
 * Receives the alarm that rescheduleTimers arms and turns it into app activity. onReceive settles
 * whether to light the screen and bring the app forward, acquires a wake lock, and hands off to a
 * worker thread. That thread calls startMultiTimerIntent, which either launches the main activity
 * with the target timer id or starts MultiTimerService with the START_BACKGROUND_MAIN action. The
 * thread then keeps the lock for ten more seconds before releasing it.
 */
package org.mivinia.multitimer;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import app.ui.AppContext;
import app.dialog.Logger;

public class TimerWaker extends BroadcastReceiver {

    /**
     * synchronized, so concurrent wakers run one at a time. From API 29 on bringToFront is
     * ignored, and the activity opens only while the app is busy.
     */
    public static synchronized void startMultiTimerIntent(Context context, String timerId, boolean bringToFront, boolean useLegacyPendingIntent) {
        int apiVersion = Build.VERSION.SDK_INT;
        if (apiVersion >= 29) {
            bringToFront = false;
        }

        // The activity is opened when AppContext reports busy or when bringing to front is
        // allowed; otherwise the background service is started. START_BY_WAKER marks the launch,
        // and TARGET_TIMER_ID is added only for a non-null id.
        if (((AppContext) context.getApplicationContext()).busy || bringToFront) {
            Intent unlockIntent = null;

            try {
                Class<?> mainActivityCls = ((AppContext) context.getApplicationContext()).getMainActivityClass();
                unlockIntent = new Intent(context, mainActivityCls);
                // FLAG_ACTIVITY_NEW_TASK is needed because this Context is not an activity.
                unlockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                unlockIntent.putExtra("START_BY_WAKER", true);
                if (timerId != null) {
                    unlockIntent.putExtra("TARGET_TIMER_ID", timerId);
                }

                // The allow_zero_time setting picks the route: true sends a PendingIntent, false
                // calls startActivity directly. A cancelled PendingIntent is logged, not rethrown.
                if (useLegacyPendingIntent) {
                    if (Logger.isInitialized())
                        Logger.writeLine("service", "Starting activity with new method", true);
                    PendingIntent pend = PendingIntent.getActivity(context, 0, unlockIntent, 0);
                    try {
                        pend.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                        if (Logger.isInitialized())
                            Logger.write("service", "TimerWaker:startMultiTimerIntent()" + Log.getStackTraceString(e));
                    }
                } else {
                    context.startActivity(unlockIntent);
                }
                if (Logger.isInitialized())
                    Logger.writeLine("service", "activity started", true);

            } catch (Exception e) {
                e.printStackTrace();
                if (Logger.isInitialized())
                    Logger.writeLine("service", "TimerWaker:startMultiTimerIntent() - failed to start Foreground Activity" + Log.getStackTraceString(e), true);
            }
        } else {
            try {
                Intent runIntent = new Intent(context, MultiTimerService.class);
                runIntent.setAction("START_BACKGROUND_MAIN");

                // Any failure to start the service is caught and logged, so the worker thread
                // still goes on to release the wake lock.
                if (apiVersion >= Build.VERSION_CODES.O) {
                    context.startForegroundService(runIntent);
                } else {
                    context.startService(runIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (Logger.isInitialized())
                    Logger.writeLine("service", "TimerWaker:startMultiTimerIntent() - failed to start Foreground Activity" + Log.getStackTraceString(e), true);
            }
            if (Logger.isInitialized())
                Logger.writeLine("service", "MultiTimerService started", true);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("multitimer_config_data_001", 0);

        if (Logger.isInitialized())
            Logger.write("service", "TimerWaker:onReceive start");

        boolean turnScreenON = true;
        boolean BringToFront = true;

        // screen_off_behavior is an older string setting. When present, it is parsed, and values
        // above 2 or text that does not parse become 0. Only AUTO_SCREEN_ON maps to true. The
        // result is saved as turn_screen_on and the old key is removed, so this conversion runs
        // once; later calls read turn_screen_on, which defaults to true.
        String screenBehavior = sharedPreferences.getString("screen_off_behavior", null);

        if (screenBehavior != null
            ) {

            int screenBehaviorInt = 0;

            try {
                screenBehaviorInt = Integer.parseInt(screenBehavior);
                if (screenBehaviorInt > 2) {
                    screenBehaviorInt = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (Logger.isInitialized()){
                    Logger.write("service", "TimerWaker:onReceive()" + Log.getStackTraceString(e));
                }
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            MultiTimerBase.AutoScreenOnMode mode = MultiTimerBase.AutoScreenOnMode.values()[screenBehaviorInt];

            if (mode == MultiTimerBase.AutoScreenOnMode.AUTO_SCREEN_ON) {
                turnScreenON = true;
            } else {
                turnScreenON = false;
            }

            editor.remove("screen_off_behavior");
            editor.putBoolean("turn_screen_on", turnScreenON);
            MultiTimerBase.commitEditor(editor);
        } else {
            turnScreenON = sharedPreferences.getBoolean("turn_screen_on", true);
        }

        int apiVersion = Build.VERSION.SDK_INT;
        // b_a_t_f is read only below API 29. From 29 on, the app is never brought forward,
        // matching startMultiTimerIntent.
        if (apiVersion < 29) {
            BringToFront = sharedPreferences.getBoolean("b_a_t_f", true);
        } else {
            BringToFront = false;
        }

        // Copied into finals so the anonymous Runnable below can capture them.
        final boolean BringToFrontCopy = BringToFront;
        final boolean useLegacyPendingIntent = sharedPreferences.getBoolean("allow_zero_time", false);

        if (Logger.isInitialized()) {
            Logger.write("service", "TurnScreenON=" + turnScreenON + ", BringToFront=" + BringToFront);
        }

        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakelock = null;

        // On API 19 and later, choosing not to turn the screen on gets a partial lock that keeps
        // the CPU running without lighting the screen. Below 19, both branches take a
        // screen-bright lock. For the bright lock, ACQUIRE_CAUSES_WAKEUP lights the screen on
        // acquire, and ON_AFTER_RELEASE keeps it lit a little after release.
        if (apiVersion >= 19) {
            if (turnScreenON) {
                wakelock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,  "MULTITIMER:WAKELOCK");
            } else
                wakelock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,  "MULTITIMER:WAKELOCK");
        } else {
            if (turnScreenON) {
                wakelock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MULTITIMER:WAKELOCK");
            } else
                wakelock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MULTITIMER:WAKELOCK");

        }

        final PowerManager.WakeLock wakelock2 = wakelock;
        // Acquired without a timeout; only the worker thread releases it.
        wakelock2.acquire();

        if (Logger.isInitialized())
            Logger.write("service", "wakelock acquired");

        // The work runs on a separate thread so onReceive can return promptly while the lock is
        // held. A null intent gives a null timer id.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                startMultiTimerIntent(context, intent != null ? intent.getStringExtra("TARGET_TIMER_ID") : null,
                        BringToFrontCopy, useLegacyPendingIntent);

                try {
                    // Holds the wake lock for ten seconds after the start request, so the device
                    // stays awake while the activity or service comes up. An interrupt just ends
                    // the wait early, and the lock is still released.
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {

                }

                wakelock2.release();
                if (Logger.isInitialized()) {
                    Logger.write("service", "wakelock released");
                    Logger.flushToDisk("service");
                }
            }
        });
        t.start();

        if (Logger.isInitialized()) {
            Logger.write("service", "onReceive end");
            Logger.flushToDisk("service");
        }

    }
}
