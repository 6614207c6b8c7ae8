/*
 * Reacts to boot, package replacement and shutdown broadcasts, and holds the notification helpers
 * the rest of the app calls. After a boot or a package update, rescheduleTimers reloads running
 * timers through AppContext and resumes or drops the expired ones. It then arms one alarm aimed at
 * TimerWaker for the earliest end time. Depending on stored settings, it either posts the
 * running-timers notification or starts NotificationUpdateService. Notifications pass from
 * showRunningTimersNotification to showNotification to buildNotification. These helpers share the
 * static notificationManager, which is filled lazily from whichever Context arrives first.
 */
package org.mivinia.multitimer;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.ui.Timer2;
import app.ui.AppContext;
import app.dialog.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.mivinia.multitimerfree.R;

public class SystemEventHandler extends BroadcastReceiver
{
    /**
     * Shared by cancelNotification, buildNotification and showNotification. Each fills it from its
     * Context while it is still null, so nothing has to be set up before posting or cancelling.
     */
    public static NotificationManager notificationManager;
    /**
     * Orders timers by ascending remaining time, so the timer that ends soonest comes first.
     */
    public static class RemainingTimeComparator implements Comparator<Timer2> {
        @Override
        public int compare(Timer2 timer1, Timer2 timer2) {
            // A null on either side compares as equal to anything.
            if (timer1 == null || timer2 == null) return 0;
            // Comparing with > and < instead of subtracting keeps a large long difference from
            // overflowing when it becomes an int result.
            if (timer1.getRemainingTime() > timer2.getRemainingTime()) {
                return 1;
            }
            if (timer1.getRemainingTime() < timer2.getRemainingTime()) {
                return -1;
            }
            return 0;
        }
    }

    public static void cancelNotification(Context context, int notifId)
    {
        if (notificationManager == null){
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        notificationManager.cancel(notifId);
    }
    /**
     * Builds the notification but does not post it; tapping it reopens the app's launcher
     * activity. With a deliveryBundle, the expanded view becomes an inbox list read from the
     * optional keys bigTitle, summaryText and textLines. Without a bundle, a plain notification is
     * returned. groupKey is shown as the sub text, and largeIcon is added only when it is
     * non-null.
     */
    public static Notification buildNotification(Context context, String channelId, String bigTitle,String text, String groupKey, String ticker, int smallIcon,
                                                  Bitmap largeIcon, boolean highPriority, boolean onGoing, Bundle deliveryBundle)
    {
        PackageManager pm = context.getPackageManager();
        if (notificationManager == null){
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
        // When the package manager offers no launch intent, this falls back to the activity class
        // AppContext reports. The cast needs the application object to be an AppContext.
        if (notificationIntent == null) {
            Class mainClass = ((AppContext) context.getApplicationContext()).getMainActivityClass();
            notificationIntent = new Intent(context, mainClass);
        }
        // FLAG_ACTIVITY_SINGLE_TOP reuses the activity when it is already on top instead of
        // stacking another copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification n = null;

        // The builder starts with no channel. A channel is set just below, only on Android 8.0 and
        // later, where notifications are posted to channels.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, null);
        notificationBuilder.setOnlyAlertOnce(false);
        notificationBuilder.setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationBuilder.setChannelId(channelId);
        }

        notificationBuilder.setOngoing(onGoing);
        notificationBuilder.setContentTitle(bigTitle);
        notificationBuilder.setContentText(text);

        notificationBuilder.setTicker(ticker);

        notificationBuilder.setSubText(groupKey);

        // Priority is high whatever highPriority says; that flag only decides auto-cancel below.
        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);

        // Only a high-priority, dismissible notification clears itself when tapped. highPriority
        // true with onGoing false gives auto-cancel, while any ongoing notification stays after a
        // tap.
        if (highPriority && ! onGoing){
            notificationBuilder.setAutoCancel(true);
        }
        else {
            notificationBuilder.setAutoCancel(false);
        }

        // The timestamp is the moment of building, not a timer's end time.
        long when = System.currentTimeMillis();
        notificationBuilder.setWhen(when);

        notificationBuilder.setSmallIcon(smallIcon);

        if (largeIcon != null)
        {
            notificationBuilder.setLargeIcon(largeIcon);
        }

        // Example: a bundle holding three textLines strings and bigTitle "3 running" gives an
        // inbox view with that title and three lines. A missing key just leaves that part of the
        // style unset.
        if (deliveryBundle != null) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            String bigTitleSub = deliveryBundle.getString("bigTitle");

            if (bigTitleSub != null) {
                inboxStyle.setBigContentTitle(bigTitleSub);
            }

            String summaryText = deliveryBundle.getString("summaryText");

            if (summaryText != null) {
                inboxStyle.setSummaryText(summaryText);
            }

            String[] textLines = deliveryBundle.getStringArray("textLines");

            if (textLines != null) {
                for (int i = 0; i < textLines.length; i ++) {
                    String line = textLines[i];
                    inboxStyle.addLine(line);
                }
            }

            // The notification is built through the style's builder.
            inboxStyle.setBuilder(notificationBuilder);
            n = inboxStyle.build();
        }
        else {
            n = notificationBuilder.build();
        }
        return n;
    }

    /**
     * Registers the three channels the app posts to. Running and expired timers get low
     * importance; alarms get high importance with vibration enabled, a pattern of {0} and no
     * sound. It needs API 26 or higher, since NotificationChannel does not exist before that. The
     * running_timer_channel id must match the one showRunningTimersNotification passes.
     */
    @TargetApi(26)
    public static void createNotificationChannels(Context context) {
        if (Logger.isInitialized()) {
            Logger.write("service", "SystemEventHandler:initNotificationChannels()");
        }
        ArrayList<NotificationChannel> channels = new ArrayList<NotificationChannel>();
        NotificationChannel channel;

        channel = new NotificationChannel("running_timer_channel", context.getString(R.string.running_timer_notif_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.running_timer_notif_channel_desc));
        channel.enableLights(false);
        channels.add(channel);

        channel = new NotificationChannel("expired_timer_channel", context.getString(R.string.expired_timer_notif_channel_name), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.expired_timer_notif_channel_desc));
        channel.enableLights(false);
        channels.add(channel);

        channel = new NotificationChannel("alarm_channel", context.getString(R.string.alarm_notif_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(context.getString(R.string.alarm_notif_channel_desc));
        channel.enableLights(false);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0});
        channel.setSound(null, null);
        channels.add(channel);

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannels(channels);
    }

    /**
     * Posts a summary under the fixed id 999 on running_timer_channel, naming how many timers run
     * and which one ends next. Its inbox list holds up to eight timers, soonest first. A
     * dismissible summary is skipped when the list is empty, but an ongoing one is still posted
     * with a count of 0 and no text. The highPriority flag here only sets the ticker.
     */
    public static void showRunningTimersNotification(Context context, List<Timer2> timers, boolean onGoing, boolean highPriority, boolean showDate, boolean showGroupName, boolean withTotal) {
        if (! onGoing && timers.size() <= 0) return;
        String text = null;
        String title = String.format(context.getString(R.string.running_timer_str), timers.size());
        String ticker = null;

        // Picks the timer with the smallest positive remaining time. Timers with zero or negative
        // remaining time never become the next timer, and if none is left the text stays null.
        Timer2 nextTimer = null;
        for (Timer2 timer : timers) {
            long remains = timer.getRemainingTime();
            if (remains > 0) {
                if (nextTimer == null || nextTimer.getRemainingTime() > remains) {
                    nextTimer = timer;
                }
            }
        }
        AppContext app = (AppContext)context.getApplicationContext();

        if (nextTimer != null) {
            String timerTitle = nextTimer.getTimerTitle();
            if (showGroupName) {
                timerTitle = timerTitle + " [" + app.resolveGroupName(nextTimer.groupName) + "]";
            }
            // The headline uses getDisplayEndTime(withTotal), while the inbox lines below use
            // getEndTime.
            text = String.format(context.getString(R.string.next_timer_stop_time_str), timerTitle, MultiTimerBase.formatTime(context, nextTimer.getDisplayEndTime(withTotal), showDate));
        }

        if (highPriority) {
            ticker = text;
        }

        Bitmap largeIcon = null;
        // The large icon is read only on API 21 and later; earlier versions get none.
        if (Build.VERSION.SDK_INT >= 21) {
            largeIcon = ((AppContext)context.getApplicationContext()).getStorage().getLargeIcon();
        }

        Bundle bundle = new Bundle();
        // Sorting a copy leaves the caller's list order untouched. Unlike the next-timer search,
        // timers with no time left are kept here and sort ahead of the running ones.
        ArrayList<Timer2> sorted = new ArrayList<Timer2>(timers);
        // If the comparator's results prove inconsistent, the sort throws
        // IllegalArgumentException. The exception is logged, and the lines are built from the list
        // as it then stands.
        try {
            Collections.sort(sorted, new RemainingTimeComparator());
        }
        catch (IllegalArgumentException e) {
            Log.e("SystemEventHandler", Log.getStackTraceString(e));
        }

        // Caps the list at eight lines: with 12 timers max is 8, with 5 timers it is 5, and with
        // none the array is empty.
        int max = 8;
        if (sorted.size() <= 8) {
            max = sorted.size();
        }

        String[] textLines = new String[max];

        for (int i = 0; i < max; ++ i) {
            String timerName = sorted.get(i).getTimerTitle();
            if (showGroupName) {
                timerName = timerName + " [" + app.resolveGroupName(sorted.get(i).groupName) + "]";
            }
            textLines[i] = String.format(context.getString(R.string.timer_stop_time_str), timerName,
                    MultiTimerBase.formatTime(context, sorted.get(i).getEndTime(), showDate));
        }

        bundle.putStringArray("textLines", textLines);

        String subText = context.getString(R.string.stop_time_explain_str);

        bundle.putString("bigTitle", title);
        bundle.putString("summaryText", subText);

        // Passes true for highPriority, so a summary that is not ongoing clears itself when
        // tapped.
        showNotification(context, 999,  "running_timer_channel",title, text, null, ticker, ((AppContext)context.getApplicationContext()).getStorage().getSmallIconId(),
                largeIcon, true, onGoing, bundle);

    }

    /**
     * Builds and posts a notification under notifID, replacing any notification already shown
     * under that id. groupKey is accepted, but null is passed on, so no sub text appears.
     */
    public static void showNotification(Context context, int notifID, String channelID, String bigTitle, String text, String groupKey, String ticker, int smallIcon, Bitmap largeIcon, boolean highPriority, boolean onGoing, Bundle deliveryBundle)
    {
        if (notificationManager == null){
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Notification n = buildNotification(context, channelID,bigTitle, text, null, ticker, smallIcon,
                largeIcon, highPriority, onGoing, deliveryBundle);

        notificationManager.notify(notifID, n);
    }

    /**
     * Restores scheduling after the process starts again. It reads the notification mode, date
     * display and related switches, and reloads running timers into app.timers. It then arms one
     * exact alarm for the timer that ends first and shows or refreshes the status notification.
     */
    public void rescheduleTimers(Context context)
    {
        int apiVersion = Build.VERSION.SDK_INT;
        MultiTimerBase.ServiceMode serviceMode = MultiTimerBase.ServiceMode.STAY_ALWAYS;

        if (Logger.isInitialized()) {
            Logger.write("service", "SystemEventHandler:rescheduleTimer");
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("multitimer_config_data_001",0);
        SharedPreferences timerPrefs = context.getSharedPreferences("multitimer_pref_001", 0);
        // app_notif holds the service mode as text. Values above 3 and text that does not parse
        // both fall back to index 0 of ServiceMode.
        String notifValStr = sharedPreferences.getString("app_notif", "0");

        int notifValInt = 0;
        try{
            notifValInt = Integer.parseInt(notifValStr);

            if (notifValInt > 3){
                notifValInt = 0;
            }
        }
        catch (Exception e){

        }

        serviceMode = MultiTimerBase.ServiceMode.values()[notifValInt];


        // Only the exact text "0" turns date display off; any other value, or none, leaves it on.
        String temp = sharedPreferences.getString("notif_t_f", "1");
        boolean notif_t_f = true;
        if (temp == null){
            notif_t_f = true;
        }
        else if (temp.equals("0")){
            notif_t_f = false;
        }

        boolean showRunningInNotif = sharedPreferences.getBoolean("show_r_in_n", false);
        boolean showTotalTime = sharedPreferences.getBoolean("t_r_i_a", false);
        AppContext app = (AppContext)context.getApplicationContext();
        // Must run before the copy below, so that app.timers holds the timers restored from
        // storage.
        app.recoverRunningTimers(context, false);
        // Works on a copy, so removals below do not touch app.timers.
        ArrayList<Timer2> timers = new ArrayList<Timer2>(app.timers);

        if (Logger.isInitialized()) Logger.write("service", "SystemEventHandler:rescheduleTimer " + timers.size() + " timers running.");

        if (timers.size() > 0) {
            // The single reference time for this pass: every end time is compared against it, and
            // the alarm delay is derived from it.
            long requireLockTime = System.currentTimeMillis();
            Timer2 scheduledTimer = null;
            long scheduledStopTime = 0;

            for (Iterator<Timer2> it = timers.listIterator(); it.hasNext(); ) {
                Timer2 timer = it.next();
                long stopTime = timer.getEndTime();

                if (stopTime < requireLockTime) {
                    // An expired timer is resumed as a repeat when params.repeatCount is 0, or when
                    // it is above 1 and repeatCount is still below it. Its end time is then re-read.
                    if (timer.params.repeatCount == 0
                            || (timer.params.repeatCount > 1 && timer.repeatCount < timer.params.repeatCount)) {
                        timer.resumeExpiredRepeatTimer(timerPrefs);
                        stopTime = timer.getEndTime();
                        if (Logger.isInitialized())
                            Logger.write("service", "SystemEventHandler:rescheduleTimer - " + timer.getTitlePrefixForLogging() + " has been expired. Resuming repeat.");
                    } else{
                        // Timers expired within the last 16 minutes still fire right away
                        if (requireLockTime - stopTime < 60 * 16 * 1000){
                            // Clamping to now lets such a timer win the earliest-time search, so
                            // the alarm fires at once.
                            stopTime = requireLockTime;
                        }
                        else{
                            // Example: a timer that ended 20 minutes ago is dropped from the copy,
                            // so it is neither scheduled nor counted in the notification below;
                            // app.timers still holds it.
                            it.remove();
                        }
                    }
                }

                // Skips removed timers and any timer whose resumed end time is still in the past.
                if (stopTime < requireLockTime)
                    continue;

                // Keeps the earliest end time; on a tie, the timer met first stays.
                if (scheduledTimer == null || scheduledStopTime > stopTime) {
                    scheduledTimer = timer;
                    scheduledStopTime = stopTime;
                }
            }

            if (scheduledTimer != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(context, TimerWaker.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Uses the same target and request code every time with FLAG_CANCEL_CURRENT. The
                // previous PendingIntent is cancelled, so only the newest alarm can fire.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

                // t_a_o_a is an offset in seconds that makes the alarm fire early. The default "1"
                // gives 1000 ms, and text that does not parse keeps that 1000 ms.
                long offsetTime = 1000;
                String alarmOffset = null;

                try {
                    alarmOffset = sharedPreferences.getString("t_a_o_a", "1");
                    offsetTime = Integer.parseInt(alarmOffset) * 1000;
                } catch (Exception ignored) {
                }

                boolean useAlarmClock = sharedPreferences.getBoolean("use_alarm_clock", true);

                // Example: an end time of 12:00:00 with an offset of 3 schedules 11:59:57. A zero
                // or negative offset leaves the end time as it is.
                if (offsetTime > 0) {
                    scheduledStopTime -= offsetTime;
                }

                // An offset larger than the remaining time would place the alarm in the past, so
                // it is clamped to now.
                if (scheduledStopTime < requireLockTime) {
                    scheduledStopTime = requireLockTime;
                }

                if (Logger.isInitialized()) {
                    Logger.write("service", "SystemEventHandler:rescheduleTimer Setting AlarmClock at " + Logger.formatTime(scheduledStopTime)
                            + " for " + scheduledTimer.getTitlePrefixForLogging() + " " + scheduledTimer.getTimeInfoForLogging());
                }

                if (apiVersion >= 21 && useAlarmClock) {
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(scheduledStopTime, pendingIntent), pendingIntent);
                } else {
                    // This path takes an elapsed-realtime trigger, so the wall-clock delay is
                    // added to SystemClock.elapsedRealtime(). For example, an alarm 30 s after
                    // requireLockTime fires at elapsedRealtime() + 30000.
                    androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, scheduledStopTime - requireLockTime + SystemClock.elapsedRealtime(), pendingIntent);
                }
            }
        }

        boolean showGroupName = sharedPreferences.getBoolean("s_g_in_nt", false);

        // When running timers belong in the notification and the mode is not NO_NOTIF, a non-empty
        // list hands the work to NotificationUpdateService. That service is started as a
        // foreground service on Android 8.0 and later. An empty list only shows the ongoing
        // summary, and only in STAY_ALWAYS mode.
        if (showRunningInNotif){
            if (serviceMode != MultiTimerBase.ServiceMode.NO_NOTIF){
                if (timers.size() <= 0){
                    if (serviceMode == MultiTimerBase.ServiceMode.STAY_ALWAYS){
                        showRunningTimersNotification(context, timers, true, false, notif_t_f, showGroupName, showTotalTime);
                    }
                }
                else{
                    try {
                        if (apiVersion >= Build.VERSION_CODES.O) {
                            context.startForegroundService(new Intent(context, NotificationUpdateService.class));
                        } else {
                            context.startService(new Intent(context, NotificationUpdateService.class));
                        }
                    }
                    catch (Exception e) {
                        // A failed service start is only printed; the alarm above is already set.
                        e.printStackTrace();
                    }
                }
            }
        }
        else{
            // Without that switch, the summary is posted here. STAY_ALWAYS posts it as ongoing
            // even with no timers. ONLY_IF_RUNNING_TIMERS posts it as dismissible and
            // ONLY_IF_RUNNING_TIMERS_PERSIST as ongoing, both only when the copy still holds
            // timers after stale ones were dropped.
            if (serviceMode == MultiTimerBase.ServiceMode.STAY_ALWAYS){
                showRunningTimersNotification(context, timers, true, false, notif_t_f, showGroupName, showTotalTime);
            }
            else if(serviceMode == MultiTimerBase.ServiceMode.ONLY_IF_RUNNING_TIMERS && timers.size() > 0){
                showRunningTimersNotification(context, timers, false, false, notif_t_f, showGroupName, showTotalTime);
            }
            else if(serviceMode == MultiTimerBase.ServiceMode.ONLY_IF_RUNNING_TIMERS_PERSIST && timers.size() > 0){
                showRunningTimersNotification(context, timers, true, false, notif_t_f, showGroupName, showTotalTime);
            }
        }
    }

    /**
     * Boot and package replacement both lead to rescheduleTimers, since AlarmManager alarms are
     * cleared on reboot. On shutdown, only the service's background work is stopped, and only if
     * AppContext holds a service.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        SharedPreferences sharedPreferences = context.getSharedPreferences("multitimer_config_data_001", 0);

        if (Logger.isInitialized()) Logger.write("service", "SystemEventHandler:onReceive start Action=" + intent.getAction());

        if (intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED"))
        {
            if (Logger.isInitialized()) Logger.write("service", "SystemEventHandler:onReceive ACTION_MY_PACKAGER_REPLACED");
            rescheduleTimers(context);
        }
        else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            if (Logger.isInitialized()) Logger.write("service", "SystemEventHandler:onReceive ACTION_BOOT_COMPLETED");
            rescheduleTimers(context);
        }
        else if (intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN"))
        {
            if (Logger.isInitialized()) Logger.write("service", "SystemEventHandler:onReceive ACTION_SHUTDOWN");
            MultiTimerService service = ((AppContext)context.getApplicationContext()).service;
            if (service != null) {
                service.stopBackgroundActivity(false);
            }
        }
        if (Logger.isInitialized()) Logger.writeLine("service", "SystemEventHandler:onReceive completed", true);
    }
}
