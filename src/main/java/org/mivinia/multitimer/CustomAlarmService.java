/*
 * Schedules a wake-up broadcast for a wall-clock target on the SET_CUSTOM_ALARM action and
 * withdraws it on CANCEL_CUSTOM_ALARM. Each set registers a TimerWaker broadcast with
 * AlarmManager. A target at most ten minutes away also gets an AlarmTask thread that waits on the
 * service's monitor and sends the package's CUSTOM_ALARM_FIRED broadcast itself. Both broadcasts
 * carry one alarm id, the request time in milliseconds as text. pendingAlarm holds the in-process
 * task, which later sets and cancels replace or cancel under the same monitor.
 */
package org.mivinia.multitimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;

import app.dialog.Logger;

// Sends the fired broadcast itself for near targets and also schedules TimerWaker through AlarmManager
public class CustomAlarmService extends Service {

	/**
	 * Built from the package name on first use.
	 */
	public String firedAction = null;
	public AlarmManager alarmManager = null;
	
	/**
	 * Latest in-process countdown, guarded by the service's monitor and cleared by the task itself
	 * when it finishes.
	 */
	public AlarmTask pendingAlarm = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		synchronized( this ){
			getSharedPreferences(
					"multitimer_config_data_001", Context.MODE_PRIVATE);
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null || intent.getAction() == null
				) {
			// START_NOT_STICKY means the system does not restart the service with a null intent
			// after killing it.
			return START_NOT_STICKY;
		}

		String action = intent.getAction();
		
		if( Logger.isInitialized() ) Logger.writeLine("service", "CustomAlarmService:onStartCommand() action=" + action, true );
		
		if(action.equals("SET_CUSTOM_ALARM")) {
			long targetTime = intent.getLongExtra("TARGET_TIME", -1);
			
			// A missing extra reads as -1 and is dropped, as is zero.
			if(targetTime <= 0) return START_NOT_STICKY;
			
			boolean useAlarmClock = intent.getBooleanExtra("USE_ALARM_CLOCK", true);
			
			Intent waker = new Intent(
					CustomAlarmService.this, TimerWaker.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			String targetTimerId = intent.getStringExtra("TARGET_TIMER_ID");
			if( targetTimerId != null ) waker.putExtra("TARGET_TIMER_ID", targetTimerId);
			
			long now = System.currentTimeMillis();
			long delay = targetTime - now;
			// A target already passed fires at once: five seconds in the past gives targetTime =
			// now and delay 0.
			if(delay < 0) {
				targetTime = now;
				delay = 0;
			}
			String alarmId = String.valueOf(now);
			
			// 600000 ms is ten minutes; a target 5 minutes away gets both the thread and the
			// system alarm, one 20 minutes away only the system alarm.
			if(delay <= 600000L) {
				if(firedAction == null) {
					firedAction = this.getPackageName() + ".CUSTOM_ALARM_FIRED";
				}
				Intent intentFired = new Intent(firedAction);
				intentFired.putExtra("MTIMER_ALARM_ID", alarmId);

				intentFired.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				synchronized( this ) {
					// cancel wakes the old task through notifyAll, so its thread exits without
					// broadcasting.
					if( pendingAlarm != null ) pendingAlarm.cancel();
					pendingAlarm = new AlarmTask( targetTime, intentFired);
					(new Thread( pendingAlarm )).start();
				}
				if(Logger.isInitialized()) Logger.write("service", "Custom AlarmClock is set at "+ Logger.formatTime(targetTime));
			}
			
			waker.putExtra("MTIMER_ALARM_ID", alarmId);
			// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier waker pending intent
			// before this one is created.
			PendingIntent pendingIntent =
					PendingIntent.getBroadcast(
							this, 0, waker,
								PendingIntent.FLAG_CANCEL_CURRENT);
			
			// setAlarmClock takes the wall-clock target; otherwise the delay is added to the
			// elapsed-realtime clock, which does not move when the wall clock is changed.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && useAlarmClock) {
				AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(targetTime, pendingIntent);
				alarmManager.setAlarmClock(ac, pendingIntent);
			}else{
				long elapsedTriggerTime = SystemClock.elapsedRealtime() + delay;
				AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTriggerTime, pendingIntent);
			}
			
		}else if(action.equals("CANCEL_CUSTOM_ALARM")) {

			if( Logger.isInitialized() ) Logger.writeLine("service", "CustomAlarmService:cancelAlarmClock()", true );

			synchronized( this ) {
				if(pendingAlarm != null) {
					pendingAlarm.cancel();
					pendingAlarm = null;
				}
			}
			
			// Intent matching ignores extras, so this bare TimerWaker intent with request code 0
			// finds the pending intent made on set.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					this, 0, new Intent(
							CustomAlarmService.this, TimerWaker.class),
					0);
			alarmManager.cancel(pendingIntent);

		}

		return START_NOT_STICKY;
	}
	
	/**
	 * Waits on the service's monitor until targetTime, then sends broadcastIntent unless cancel
	 * came first.
	 */
	public class AlarmTask implements Runnable {
		public long targetTime = 0L;
		public Intent broadcastIntent = null;
		public boolean cancelled = false;

		public AlarmTask( long time, Intent intent ) {
			targetTime = time;
			broadcastIntent = intent;
		}
		
		public void cancel() {
			synchronized( CustomAlarmService.this ) {
				cancelled = true;	
				CustomAlarmService.this.notifyAll();
			}
		}
		
		@Override
		public void run() {
			synchronized( CustomAlarmService.this ) {
				long waitTime = this.targetTime - System.currentTimeMillis();
				
				// Loops because a wait can end early through any task's notifyAll or a spurious
				// wake; each pass recomputes the remaining time.
				while(waitTime > 0 && cancelled == false) {
					try {
						CustomAlarmService.this.wait(waitTime);
					} catch (InterruptedException e) {
						// do nothing
					}
					waitTime = this.targetTime - System.currentTimeMillis();
				}
				if(cancelled == false) {
					// Sent while holding the service's monitor, so a concurrent cancel blocks
					// until the broadcast has gone out.
					sendBroadcast(broadcastIntent);
					if( Logger.isInitialized() ) Logger.write("service", "CustomAlarmService Broadcast Sent action=" + broadcastIntent.getAction() );
				}
				// A newer task may already have replaced this one and is left in place.
				if( CustomAlarmService.this.pendingAlarm == this) CustomAlarmService.this.pendingAlarm = null; 
			}
		}
	}
}
