/*
 * Keeps an ongoing notification listing the app's timers current while any timers exist.
 * onStartCommand reads the display preferences, picks a ServiceMode from the stored "app_notif"
 * index and, when timers exist, sets running and posts updateRunnable one second later. Each pass
 * sorts the shared timer list, rebuilds the notification through showRunningNotification only
 * while the screen is on, and reposts itself every 3 seconds, or every second when seconds are
 * shown. The running and refreshPending flags are shared between the runnable and the lifecycle
 * methods. Once running is false, the next pass removes notification 999 and the loop ends.
 */
package org.mivinia.multitimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.ui.AppContext;
import app.ui.Timer2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mivinia.multitimerfree.R;

public class NotificationUpdateService extends Service {
	/**
	 * Built with no looper argument, so it uses the looper of the thread that constructs the
	 * service, and every pass of updateRunnable runs on that thread.
	 */
	public Handler handler = new Handler();
	public boolean running = false;
    /**
     * Set by onStartCommand before the first pass and cleared after every pass, so only the first
     * pass after a start passes the nearest timer's line as the title argument.
     */
    public boolean refreshPending = false;  // update pending case
	/**
	 * Set in onStartCommand; any mode other than ONLY_IF_RUNNING_TIMERS makes the notification
	 * detailed.
	 */
	public MultiTimerBase.ServiceMode notificationMode;
	public boolean showSecondsInNotification = false;
	public boolean showGroupInNotification = false;
	public boolean notifyOnTimerRunComplete = false;
	public SharedPreferences preferences;
    public PowerManager powerManager;
    public AppContext app;
	
	public final Runnable updateRunnable = new Runnable() {
		@Override
		public void run()
		{
			List<Timer2> timers;
			Context context;

			// Locks on the runnable itself, the same monitor onDestroy takes, so clearing running
			// cannot interleave with a pass.
			synchronized (updateRunnable) {
				// running is false after onDestroy, so a pass still queued on the handler removes
				// notification 999 and does not reschedule.
				if (!running) {
                    context = getApplicationContext();
                    SystemEventHandler.cancelNotification(context, 999);
					return;
				}
	
	            context = getApplicationContext();
	            // This is the application's shared list, and it is sorted in place below, so other
	            // readers of it see the new order.
	            timers = ((AppContext)context).timers;
				
				// With no timers left the loop stops itself, and only another onStartCommand can
				// start it again.
				if (timers.size() == 0) {
                    SystemEventHandler.cancelNotification(context, 999);
					running = false;
					return;
				}
				
				Collections.sort(timers, new SystemEventHandler.RemainingTimeComparator());
				
				boolean detailed = (notificationMode != MultiTimerBase.ServiceMode.ONLY_IF_RUNNING_TIMERS); 
            	// isInteractive replaces isScreenOn from Lollipop on. With the screen off nothing
            	// is rebuilt, but the loop keeps rescheduling.
            	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            		if (powerManager.isInteractive()) {
                        showRunningNotification(getApplicationContext(),timers, refreshPending, showSecondsInNotification, detailed, showGroupInNotification, notifyOnTimerRunComplete);
            		}
                } else {
            		if (powerManager.isScreenOn()) {
                        showRunningNotification(getApplicationContext(),timers, refreshPending, showSecondsInNotification, detailed, showGroupInNotification, notifyOnTimerRunComplete);
            		}
                }

                // Cleared even when nothing was shown, so if the first pass runs with the screen
                // off, the title text is never shown for that start.
                refreshPending = false;

				// Schedule next update
                long nextUpdate = 3000;
                // Example: with seconds shown the next pass runs 1000 ms later, otherwise 3000 ms
                // later.
                if (showSecondsInNotification) {
					nextUpdate = 1 * 1000;
				}
				
				if (running) {
					handler.postDelayed(updateRunnable, nextUpdate);
				}
			}
		}
	};
	
	/**
	 * The headline text is the line for the timer with the smallest positive remaining time. If no
	 * timer has time left, the text stays null. The extras carry bigTitle, up to eight textLines
	 * and summaryText for the expanded view. The notification goes out under id 999, the id the
	 * update loop cancels.
	 */
	public void showRunningNotification(Context context, List<Timer2> timers, boolean showStopTimeText, boolean showSeconds,
            boolean showDetail, boolean showGroupName, boolean notifyOnFinish) {
        String title = null;
        String bigTitle = String.format(context.getString(R.string.running_timer_str), timers.size());
        Bundle extras = null;

        AppContext app = ((AppContext)context.getApplicationContext());

        String text = null;
        if (timers.size() > 0) {
            Timer2 selectedTimer = null;
            for (Timer2 timer : timers) {
                long remaining = timer.getRemainingTime();
                // Finished timers, with zero or negative time left, never become the headline,
                // though they still get a line in textLines.
                if (remaining <= 0) continue;
                if ((selectedTimer == null) || (selectedTimer.getRemainingTime() > remaining)) {
                    selectedTimer = timer;
                }
            }

            if (selectedTimer != null) {
                String name = selectedTimer.getTimerTitle();
                if (showGroupName) name += " [" + app.resolveGroupName(selectedTimer.groupName) + "]";

                text = String.format(context.getString(R.string.timer_stop_time_str),
                        name, selectedTimer.formatTime(context, showSeconds, notifyOnFinish));
            }

            String[] textLines = null;
            if (showStopTimeText) {
                title = text;
            }

            extras = new Bundle();
            // A sorted copy leaves the caller's list order untouched here. It matches the caller's
            // order, which uses the same comparator.
            List<Timer2> timers2 = new ArrayList<>(timers);
            Collections.sort(timers2, new SystemEventHandler.RemainingTimeComparator());
            // Capped at eight: with 11 timers, only the first 8 in remaining-time order get a
            // line.
            textLines = new String[(timers2.size() > 8) ? 8 : timers2.size()];

            for (int i=0; i < textLines.length; ++i) {
                Timer2 timer = timers2.get(i);
                String name = timer.getTimerTitle();
                if (showGroupName) name += " [" + app.resolveGroupName(timer.groupName) + "]";
                textLines[i] = String.format(context.getString(R.string.timer_stop_time_str),
                        name, timer.formatTime(context, showSeconds, notifyOnFinish));
            }

            extras.putStringArray("textLines", textLines);
            extras.putString("bigTitle", bigTitle);
            extras.putString("summaryText", context.getString(R.string.remaining_time_explain_str));
        }

        Bitmap icon = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            icon = ((AppContext)context.getApplicationContext()).getStorage().getLargeIcon();
        }

        Notification notification = SystemEventHandler.buildNotification(context,
                "running_timer_channel",
                bigTitle, text, null, title, ((AppContext)context.getApplicationContext()).getStorage().getSmallIconId(), icon,
                true, showDetail, extras);

        // On API 26+ the service is promoted to the foreground with this notification. Older
        // versions only post it.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(999, notification);
        } else {
            NotificationManager notificationManager2 =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager2.notify(999, notification);
        }
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

        // On API 26+, enter the foreground right away with an empty notification, then leave it again.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(this, "running_timer_channel");

            builder.setContentTitle("");
            builder.setContentText("");

            Notification notification = builder.build();

            // Uses id 1, not the running-timer id 999, and stopForeground(true) removes this
            // placeholder again at once.
            startForeground(1, notification);
             stopForeground(true);
        }

        // preferences, powerManager and app are all read later by onStartCommand and the update
        // loop, so they must be set here first.
        preferences = getApplicationContext().getSharedPreferences("multitimer_config_data_001", MODE_PRIVATE);
		getApplicationContext().getSharedPreferences("multitimer_pref_001", MODE_PRIVATE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        app = (AppContext)getApplicationContext();

        app.recoverRunningTimers(this, false);
    }
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The pass already posted to the handler is not removed. It runs, sees running false and
		// cancels notification 999.
		synchronized (updateRunnable) {
			running = false;
            refreshPending = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(this, "running_timer_channel");

            builder.setContentTitle("");
            builder.setContentText("");

            Notification notification = builder.build();

            startForeground(1, notification);
            stopForeground(true);
        }

		// A start while the loop runs changes nothing, not even the preferences read below.
		if (running) return START_STICKY;
		
		refreshPending = true;

        int val;
        // Stored as a string index into ServiceMode.values(). An unparsable value becomes 0, and
        // so does an index at or past the end. For example, "7" with fewer than eight modes gives
        // 0.
        String str2 = preferences.getString("app_notif", "0");
        try {
            val = Integer.parseInt(str2);
        } catch(Exception e) {
            val = 0;
        }

        try {
            if ((MultiTimerBase.ServiceMode.values().length <= val)) {
                val = 0;
            }
        } catch(Exception e) {
            val = 0;
        }

        notificationMode = MultiTimerBase.ServiceMode.values()[val];

		// running stays false, so no loop starts and no notification is shown.
		if (notificationMode == MultiTimerBase.ServiceMode.NO_NOTIF) {
			return START_STICKY;
		}
		
		showSecondsInNotification = preferences.getBoolean("show_s_in_nr", false);
        showGroupInNotification = preferences.getBoolean("s_g_in_nt", false);
        notifyOnTimerRunComplete = preferences.getBoolean("n_t_rc_i_a", false);
        // With no timers the service returns START_NOT_STICKY, so it is not recreated after being
        // killed. With timers, the first pass runs 1000 ms later.
        int testTimerCount = ((AppContext)getApplicationContext()).getTimerCount();
		if (testTimerCount > 0) {
			running = true;
			handler.postDelayed(updateRunnable, 1000);
			return START_STICKY;
		} else {
			return START_NOT_STICKY;
		}
	}
}
