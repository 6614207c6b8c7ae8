/*
 * Drives the ad consent form. The form is shown once it loads, unless the activity is paused. When
 * the user closes it preferring no ads, the status is saved, a store page opens and the activity
 * finishes. Personalized or non-personalized consent sets the ad mode, marks consent confirmed and
 * requests an immediate ad load. Any other status, or a form error, ends in a fatal error.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.mivinia.multitimer.MultiTimerFree;

public class ConsentFormCallback extends ConsentFormListener {
    public final MultiTimerFree app;
    
    public ConsentFormCallback(MultiTimerFree app_) { app = app_; }

    @Override
    public void onConsentFormLoaded() {
        // A form that loads while the activity is paused is not shown.
        if(!app.isPaused)
            app.consentForm.show();
    }

    @Override
    public void onConsentFormOpened() {
        // do nothing
    }

	@Override
	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
		final String message = "onConsentFormClosed() - consentStatus=" + consentStatus + ", userPrefersAdFree=" + userPrefersAdFree;
		if (userPrefersAdFree) {
		    // Save the consent status and open the store page
	        ConsentInformation.getInstance(app).setConsentStatus(consentStatus);
	        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.timerapp");
	        Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);
	        app.startActivity(linkIntent);
	        // The activity closes right after handing off to the store page.
	        app.finish();
		}
		else {
	        switch(consentStatus) {
	           case PERSONALIZED:
	        	   app.nonPersonalizedAds = false;
	        	   app.consentState = MultiTimerFree.ConsentState.CONFIRMED;
	        	   // A delay of 0 requests an ad load now that consent is confirmed.
	        	   app.scheduleAdLoad(0, false);
	               break;
	           case NON_PERSONALIZED:
	        	   app.nonPersonalizedAds = true;
	        	   app.consentState = MultiTimerFree.ConsentState.CONFIRMED;
	        	   app.scheduleAdLoad(0, false);
	               break;
	           // Any status other than the two consent levels, such as UNKNOWN, counts as a failed
	           // consent and closes the app.
	           default:
	        	   app.showFatalError("App is closing due to failure of getting Ads consent agreement.");
	               break;
	        }
		}
	}

    @Override
    public void onConsentFormError(String errorDescription) {
    	// A form error is fatal as well, with the library's description added to the message.
    	app.showFatalError("onConsentFormError : " + errorDescription);
    }
};
