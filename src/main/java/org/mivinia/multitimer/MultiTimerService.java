/*
 * Hosts a background instance of the main activity class and posts the alarm notifications for it.
 * onStartCommand fills application and preferences lazily, publishes this instance on the
 * application, and dispatches on the intent action. START_BACKGROUND_MAIN starts the background
 * activity, STOP_BACKGROUND_MAIN stops it, and START_ALL_ALARM calls the helper's stopAll(true).
 * Unless application.busy is set, notifyPreAlarm and notifyAlarms put the service in the
 * foreground with notifications 996 and 997; stopBackgroundActivity leaves the foreground and
 * clears lastAlarmMessage. startBackgroundActivity, stopBackgroundActivity, notifyAlarms and
 * notifyPreAlarm are synchronized on the service.
 */
package org.mivinia.multitimer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.ui.MultiTimerApplication;
import app.ui.Timer2;
import app.dialog.Logger;

import org.mivinia.multitimerfree.R;

public class MultiTimerService extends Service
{
    public MultiTimerApplication application = null;
    public MultiTimerBase backgroundActivity = null; 
    public String lastAlarmMessage = null;

    public SharedPreferences preferences = null;

    /**
     * Reads the a_notif preference as a string index into NotificationStyle, and returns true
     * unless that style is NO_NOTIFICATION. A value above the last index falls back to 0, and a
     * value that fails to parse is logged and also leaves 0. For example, "7" with three styles
     * gives index 0. preferences must already be set, which onStartCommand does.
     */
    public boolean isAlarmNotificationEnabled()
    {
        String pref = preferences.getString("a_notif", "0");

        int style = 0;

        try
            {
                style = Integer.parseInt(pref);
                if (style > MultiTimerBase.NotificationStyle.values().length - 1) style = 0;
            }
        catch(Exception ex)
            {
                Log.e("MultiTimerService", "Failed to get ALARM_NOTIFICATION: ", ex);
            }

        return (MultiTimerBase.NotificationStyle.values()[style] != MultiTimerBase.NotificationStyle.NO_NOTIFICATION);
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        application = (MultiTimerApplication)getApplication();
        // On API 26 and later, the service enters the foreground with an empty notification (id 1
        // on running_timer_channel) and leaves it at once, removing that notification.
        // onStartCommand repeats these steps on every start.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "running_timer_channel");
            builder.setContentTitle("");
            builder.setContentText("");
            startForeground(1, builder.build());
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        // Binding is not supported; start intents are the only way to drive the service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "running_timer_channel");
            builder.setContentTitle("");
            builder.setContentText("");
            startForeground(1, builder.build());
            stopForeground(true);
        }

        // A null intent, or one without an action, does nothing beyond the foreground step above.
        if ( (intent != null) && (intent.getAction() != null) )
        {
            if (Logger.isInitialized()) Logger.writeLine("service", "MultiTimerService:onStartCommand() action="+intent.getAction(), true);

            // Filled lazily here. startBackgroundActivity and isAlarmNotificationEnabled depend
            // on both.
            if (application == null)
                application = (MultiTimerApplication)getApplication();
            // Publishes this instance on the application object for every action.
            application.service = this;
            if (preferences == null)
                preferences = application.getConfigPrefs();

            if (intent.getAction().equals("START_BACKGROUND_MAIN"))
            {
                // When busy, startBackgroundActivity is not called. On API 26+ the service stops
                // itself when it runs no background activity; one already running keeps ringing.
                if ((application.busy || !startBackgroundActivity() && backgroundActivity == null)
                    && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                {
                    stopSelf();
                }
            }
            else if (intent.getAction().equals("STOP_BACKGROUND_MAIN"))
            {
                // While application.busy is set, the activity is stopped with saveSettings false;
                // otherwise with true.
                if (application.busy)
                {
                    stopBackgroundActivity(false);
                }
                else
                {
                    stopBackgroundActivity(true);
                }
            }
            else if (intent.getAction().equals("START_ALL_ALARM"))
            {
                application.getHelper().stopAll(true);
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        if (Logger.isInitialized()) Logger.writeLine("service", "MultiTimerService:onDestroy()", true);

        if (application != null)
        {
            // Cleanup order: stop and save the background activity, call stopAll(false),
            // then release the helper.
            stopBackgroundActivity(true);
            application.getHelper().stopAll(false);
            application.getHelper().releaseAll();
        }
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) 
    {
        if (Logger.isInitialized()) Logger.writeLine("service", "MultiTimerService:onTaskRemoved()", true);
        // stopSelf ends the service when the app's task is removed, which leads to onDestroy and
        // its cleanup.
        stopSelf();
    }
    
    /**
     * Returns false without creating anything when application.busy is set or a background
     * activity already exists; running is set to true in the second case but not the first.
     * Otherwise it posts the pre-alarm notification when alarm notifications are on, creates the
     * main activity class with newInstance rather than through the system, and starts it in
     * background mode. created is never cleared, so the result is true even when those steps
     * throw; the exception is only printed.
     */
    public synchronized boolean startBackgroundActivity()
    {
        boolean created = true;

        if (Logger.isInitialized()) Logger.writeLine("service", "MultiTimerService:startBackgroundActivity()", true);

        if (application.busy) return false;
        application.running = true;

        if (backgroundActivity != null) return false;
        
        if (created)
        {
            try
            {
                if (isAlarmNotificationEnabled())
                {
                    notifyPreAlarm();
                }

                backgroundActivity = (MultiTimerBase)application.getMainActivityClass().newInstance();
                backgroundActivity.startBackground(application);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return created;
    }

    public synchronized void stopBackgroundActivity(boolean saveSettings)
    {
        if (Logger.isInitialized()) Logger.writeLine("service", "MultiTimerService:stopBackgroundActivity()", true);

        // Does nothing when no background activity exists, so a second call has no effect.
        if (backgroundActivity != null)
        {
            backgroundActivity.stopBackground(saveSettings);
            backgroundActivity = null;

            // Removes whichever foreground notification is showing. Clearing lastAlarmMessage
            // means a later notifyAlarms call with a null timer has no text to reuse.
            stopForeground(true);
            lastAlarmMessage = null;
        }
    }

    public synchronized void notifyAlarms(Timer2 alarmedTimer, boolean vibrate, boolean showGroupName, boolean fullScreen)
    {
        if (Logger.isInitialized()) Logger.writeLine("service", "MultiTimerService:notifyAlarms()", true);

        // The pre-alarm notification 996 is canceled first, even when no timer is active and
        // nothing else gets posted.
        SystemEventHandler.cancelNotification(this, 996);

        int activeTimerCount = application.getHelper().getActiveCount(true);
        if (activeTimerCount != 0)
        {
            String message = null;

            Intent intent = null;

            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent == null)
            {
                // Fall back to the main activity class.
                Class cls = ((MultiTimerApplication)getApplicationContext()).getMainActivityClass();
                intent = new Intent(this, cls);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // One PendingIntent, with request code 0 and no flags, serves both the content tap and
            // the full-screen intent, so both open the same activity.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            builder.setOnlyAlertOnce(false);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setCategory("alarm");
            // 1 is NotificationCompat.VISIBILITY_PUBLIC, so the full content shows on the lock
            // screen.
            builder.setVisibility(1);
            builder.setLocalOnly(true);

            // the contentIntent is always called if user clicks the status bar. fullScreenIntent is not called if user clicks the status bar
            builder.setContentIntent(pi);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                builder.setChannelId("alarm_channel");
            }

            if (fullScreen)
            {
                builder.setFullScreenIntent(pi, true);
            }

            if (vibrate)
            {
                // use system default vibration pattern
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                builder.setVibrate(new long[]{0});
            }

            // Example: with 3 active timers, the plural title string is formatted with 3; with 1,
            // the singular string is used.
            builder.setContentTitle
                (
                 (activeTimerCount > 1) ?
                 String.format(getString(R.string.a_notif_msg_title_plural), activeTimerCount) :
                 String.format(getString(R.string.a_notif_msg_title_singular), activeTimerCount)
                 );

            if (alarmedTimer != null)
            {
                String timerTitle = alarmedTimer.getTimerTitle();
                // Example: a timer titled Tea in a group resolved to Kitchen gives "Tea
                // [Kitchen]", which a_notif_msg_content then wraps. The result is kept for later
                // calls that pass no timer.
                if (showGroupName) timerTitle += " [" + application.resolveGroupName(alarmedTimer.groupName) + "]";
                message = String.format(getString(R.string.a_notif_msg_content), timerTitle);

                this.lastAlarmMessage = message;
            }
            else
            {
                message = this.lastAlarmMessage;
            }

            builder.setContentText(message);
            builder.setTicker(message);

            // Lollipop and later get the notif_alarm icon and the stored notification color; older
            // versions get the notif_alarm_color icon and no color.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                builder.setSmallIcon(R.drawable.notif_alarm);
            }
            else
            {
                builder.setSmallIcon(R.drawable.notif_alarm_color);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                builder.setColor(application.getStorage().getNotificationColor());
            }

            // The stop button sends START_ALL_ALARM, which onStartCommand handles with
            // stopAll(true). FLAG_CANCEL_CURRENT replaces the previous PendingIntent.
            Intent stop_alarm = new Intent(this, MultiTimerService.class);
            stop_alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            stop_alarm.setAction("START_ALL_ALARM");
            PendingIntent stop_alarm_pending_intent = 
                PendingIntent.getService(this, 0, stop_alarm,
                                         PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(R.drawable.timer_pause,
                     getString(R.string.a_notif_stop_alarm_msg), stop_alarm_pending_intent);

            Notification notification = builder.build();

            // While application.busy is set, the notification is built but never shown. Otherwise
            // it becomes the foreground notification with id 997, which stopBackgroundActivity
            // removes with stopForeground(true).
            if (!application.busy)
            {
                startForeground(997, notification);
            }
        }
    }

    /**
     * Posted as 996 before a background activity starts, when alarm notifications are enabled.
     * notifyAlarms cancels it.
     */
    public synchronized void notifyPreAlarm()
    {
        if (Logger.isInitialized()) Logger.writeLine("service", "MultiTimerService:notifyPreAlarm()", true);

        String message = null;

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null)
        {
            // Fall back to the main activity class.
            Class cls = ((MultiTimerApplication)getApplicationContext()).getMainActivityClass();
            intent = new Intent(this, cls);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

        // Unlike notifyAlarms, the pre-alarm notification has only this title: no content text,
        // category or action.
        message = getString(R.string.a_pre_notif_msg_title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setOnlyAlertOnce(false);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setVisibility(1);
        builder.setLocalOnly(true);

        builder.setContentTitle(message);
        builder.setContentIntent(pi);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setSmallIcon(R.drawable.notif_alarm);
        }
        else
        {
            builder.setSmallIcon(R.drawable.notif_alarm_color);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setColor(application.getStorage().getNotificationColor());
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            builder.setChannelId("alarm_channel");
        }

        Notification notification = builder.build();

        // Becomes the foreground notification 996 unless application.busy is set, in which case
        // nothing is shown.
        if (!application.busy)
        {
            startForeground(996, notification);
        }
    }
}
