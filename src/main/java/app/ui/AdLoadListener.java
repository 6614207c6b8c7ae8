/*
 * On a failed ad load, resets the load state and, only while the ad view is visible, schedules a
 * retry whose delay doubles after each failure, up to the reload interval.
 */
package app.ui;

import android.view.View;

import org.mivinia.multitimer.MultiTimerFree;

//
// class AdLoadListener
//
public class AdLoadListener extends c.b.a.b.a.c_2
{
	public final MultiTimerFree app;
	
	public AdLoadListener(MultiTimerFree app_) {
		app = app_;
	}
    public void onAdLoaded() {
    }
    public void onAdFailedToLoad(int errorCode) {
    	app.adLoadState = MultiTimerFree.AdLoadState.INIT;
    	if (app.adView != null && app.adView.getVisibility() == View.VISIBLE) {
    		synchronized(app.handler) {
	    		// The failure that pushes the retry count past the limit schedules nothing more.
	    		if (++app.adRetryCount > app.adRetryLimit) {
	    			return;
	    		}
	    		app.scheduleAdLoad(app.adRetryDelay, true);
	    		// For example, a delay of 4000 becomes 8000, or is clamped to the reload interval
	    		// if that is smaller.
	    		app.adRetryDelay *= 2;
	    		if (app.adRetryDelay > app.adReloadInterval) {
	    			app.adRetryDelay = app.adReloadInterval;
	    		}
    		}
    	}
    }
}
