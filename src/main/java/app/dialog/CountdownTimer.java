/*
 * Counts down on a java.util.Timer thread, calling onTick with the remaining milliseconds at each
 * interval and onFinish once at the end. Subclasses supply both callbacks, which therefore run off
 * the UI thread. Setting the public cancelled flag makes later runs return without calling either
 * one.
 */
package app.dialog;

import java.util.Timer;
import java.util.TimerTask;

public abstract class CountdownTimer {

	public long startTime = 0;
	public long remainingTime = 0;
	public long totalTime = 0;
	public long interval = 0;
	public long initialDelay = 0;
	public Timer scheduler = null;
	public boolean cancelled = false;


	public CountdownTimer(long millisInFuture, long countDownInterval) {

		this.remainingTime = millisInFuture;
		this.totalTime = millisInFuture;
		this.interval = countDownInterval;
		// The first run waits for the shorter of the total and the interval. With a 500 ms total
		// and a 1000 ms interval, it fires at 500 ms.
		this.initialDelay = millisInFuture < countDownInterval ? millisInFuture
				: countDownInterval;
	}


	public abstract void onFinish();
	public abstract void onTick(long millisUntilFinished);


	public synchronized void start() {

		scheduler = new Timer();
		startTime = System.currentTimeMillis();

		scheduler.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				// cancelled is checked again after the sleep below, so a cancel during the wait
				// still suppresses onFinish.
				if (cancelled)
					return;

				final long currentTime = System.currentTimeMillis();
				final long elapsedTime = (currentTime - startTime);
				// Remaining time is measured from the wall-clock start, so runs that fire late
				// don't add up drift.
				remainingTime = totalTime - elapsedTime;

				// Example with a 2500 ms total and a 1000 ms interval: at 1000 ms it calls
				// onTick(1500). At 2000 ms, 500 ms is left, which is below the interval, so this
				// branch ticks, sleeps 500 ms and finishes.
				if ((remainingTime < interval) && (remainingTime > 0)) {
					// Less than one interval left: tick once, then wait out the rest and finish

					onTick(remainingTime);

					// Cancelling first stops further periodic runs while this run sleeps out the
					// remainder.
					scheduler.cancel();

					if (cancelled)
						return;
					try {
						Thread.sleep(remainingTime);
					} catch (Exception e) {
					}

					if (cancelled)
						return;
					onFinish();

				} else if (remainingTime <= 0) {
					scheduler.cancel();
					onFinish();
				} else {
					onTick(remainingTime);
				}
			}

		}, initialDelay, interval);
	}
}
