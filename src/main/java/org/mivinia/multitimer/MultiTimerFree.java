/*
 * Adds a banner ad to the timer activity and loads it only after an ads consent decision. onCreate
 * runs the Mobile Ads start-up block unless its flags show it has already begun, builds adView,
 * attaches it to the main layout and calls requestConsent. The consent callback sets consentState
 * and nonPersonalizedAds, then calls scheduleAdLoad, which posts adLoadRunnable on handler. The
 * runnable checks visibility, adLoadState and consentState again before it marks the load SENT and
 * sends the request. The lifecycle methods pause, resume, hide, show and destroy the ad view and
 * reset the two state fields, and onPrepareDialog moves the view into the help dialog.
 */
package org.mivinia.multitimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import c.b.a.b.a.f_2;
import c.b.a.b.a.h_2;
import c.b.a.b.a.w.a_2;
import c.b.a.b.c.b_2;
import c.b.a.b.e.a.a0;
import c.b.a.b.e.a.fk2;
import c.b.a.b.e.a.il2;
import c.b.a.b.e.a.km2;
import c.b.a.b.e.a.na;
import c.b.a.b.e.a.p;
import c.b.a.b.e.a.pm2;
import c.b.a.b.e.a.qm2;
import c.b.a.b.e.a.rm2;
import c.b.a.b.e.a.uk2;
import c.b.a.b.e.a.wa;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.ads.mediation.admob.AdMobAdapter;

import app.ui.AdLoadListener;
import app.ui.ConsentFormCallback;
import app.ui.TimerDismissListener;

import java.net.MalformedURLException;
import java.net.URL;

import org.mivinia.multitimerfree.R;

/**
 * Main activity class.
 */
public class MultiTimerFree extends MultiTimerBase
{
    /**
     * adLoadRunnable adds every entry to the request builder's test device list, once for each ad
     * request.
     */
    public static final String[] adTestDeviceIds = { 
        "AdRequest.TEST_EMULATOR",
        "CAD7251353284DCC510F27C2C47D124B",
        "78149D603B4C25DFDEFCDA60E9D4BBD3",
        "A8BF0FF24B135C8D4D1C536621056D8A",
        "4A3C0AF625758205EA942631DE705EF5",
        "E824BA91DB4369A48B255E6DF184E279",
        "ADFC73B3E3973B0664F283F91797B869",
        "47838D587F0026ABF7D0E4D7C9F39357",
        "5F515C3AC866C5D320DCCDB159D2E0DD",
        "0D4749C072210017D5927200C447CB69",
        "F29990A4C2F3698CF374739436926FB3",
        "2700CB49C7ED81B0675FA14A979C9593",
        "24524A59BFF13462A4641A5D626B2EC6",
        "71AC6D561713F08F598E385F596ADD4F",
        "62CE9B9732C3258967A0B48976C30DAB",
        "9B8FDB43F6F6D0721C5D900C3098576C",
    };

    /**
     * requestConsent registers each entry with ConsentInformation.addTestDevice every time it
     * runs; this list is kept apart from adTestDeviceIds and is shorter.
     */
    public static final String[] consentTestDeviceIds = {
        "AdRequest.TEST_EMULATOR",
        "5F515C3AC866C5D320DCCDB159D2E0DD",
        "2700CB49C7ED81B0675FA14A979C9593",
        "9B8FDB43F6F6D0721C5D900C3098576C",
    };

    /**
     * Stays null until onCreate builds it on the activity path; scheduleAdLoad, adLoadRunnable,
     * onResume, onPause and onDestroy check for null before touching it.
     */
    public h_2 adView = null;

    /**
     * NOT_CONFIRMED blocks ad loading in both scheduleAdLoad and adLoadRunnable. CONFIRMED is set
     * when a user in or possibly in the EEA has a PERSONALIZED or NON_PERSONALIZED status, and it
     * also adds the consent update menu item. UNKNOWN is set outside the EEA or when the consent
     * update fails; it allows loading but does not add that item.
     */
    public enum ConsentState
    {
        NOT_CONFIRMED,
        CONFIRMED,
        UNKNOWN, // the country is not a target
    }

    /**
     * onDestroy and the consent update menu item set this back to NOT_CONFIRMED, which stops ads
     * loading until requestConsent's callback decides again.
     */
    public ConsentState consentState = ConsentState.NOT_CONFIRMED;

    /**
     * scheduleAdLoad and adLoadRunnable act only in INIT. The runnable switches to SENT before it
     * builds the request, so a second run that is already posted finds SENT and does nothing.
     * onResume puts any state other than SENT back to INIT so that a fresh ad is requested.
     */
    public enum AdLoadState
    {
        INIT,   // adView is initialized
        SENT,   // ad request sent
        LOADED, // ad loaded
    }

    public AdLoadState adLoadState = AdLoadState.INIT;

    /**
     * When its retry flag is false, scheduleAdLoad resets adRetryCount to 0 and adRetryDelay to
     * adRetryDelayInitial (3000 ms). onCreate resets only the delay, and the consent update menu
     * item resets only the count.
     */
    public int adRetryLimit        = 5;
    public int adRetryCount        = 0;
    public long adRetryDelayInitial = 3000;
    public long adRetryDelay       = 3000;

    public long adReloadInterval   = 30000; // 30s
    /**
     * Delay before a load attempt: onResume and every consent outcome pass it to scheduleAdLoad,
     * so the request goes out about 100 ms later.
     */
    public long adCheckDelay       = 100;   // 100ms

    /**
     * Holds the ad view after onCreate; onPrepareDialog removes the view from it when it moves the
     * view into the help dialog.
     */
    public LinearLayout mainLayout2 = null;

    /**
     * Called when the activity is first created.
     *
     * @param	savedInstanceState	If the activity is being re-initialized after
     *     previously being shut down then this Bundle contains the data it most
     *     recently supplied in onSaveInstanceState(Bundle).
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // isActivity is read only after the base onCreate has run; when it is false, the method
        // returns before any ad setup and before requestConsent.
        if (!isActivity)
            return;

        if (isActivity)
        {
            // A new instance starts in INIT so that scheduleAdLoad can post, and the retry delay
            // goes back to its 3000 ms starting value.
            adLoadState = AdLoadState.INIT;
            adRetryDelay = adRetryDelayInitial;

            // Initialize the Mobile Ads SDK.
            Context applicationContext = getApplicationContext();
            qm2 adsInitializer = qm2.c();
            // The start-up steps run under the lock held in adsInitializer.b, and only while both
            // flags d and e are false. d is set to true before any step runs, so a later onCreate
            // skips the whole block, even if a step threw.
            synchronized (adsInitializer.b)
            {
                if (!adsInitializer.d && !adsInitializer.e)
                {
                    adsInitializer.d = true;
                    if (applicationContext == null)
                        throw new IllegalArgumentException("Context cannot be null.");
                    try
                    {
                        if (na.b == null)
                            na.b = new na();
                        na.b.b(applicationContext, null);
                        adsInitializer.b(applicationContext);
                        adsInitializer.c_4.B0(new wa());
                        adsInitializer.c_4.o0();
                        il2 adsManager = adsInitializer.c_4;
                        pm2 initializationCallback = new pm2(adsInitializer, applicationContext);
                        adsManager.U5(null, new b_2<>(initializationCallback));
                        a0.a(applicationContext);
                        p<Boolean> initFlag = a0.y2;
                        // The fallback runs only when both conditions hold: the Boolean y2 read
                        // through fk2 is false, and the string from adsInitializer.a() does not
                        // end in "0". It then logs the message and stores a new rm2 in
                        // adsInitializer.h.
                        if (!fk2.j.f.a(initFlag).booleanValue() && !adsInitializer.a().endsWith("0"))
                        {
                            a_2.I2("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
                            adsInitializer.h = new rm2(adsInitializer);
                        }
                    }
                    catch (RemoteException ex)
                    {}
                }
            }

            // The view gets an AdLoadListener holding this activity, the unit id from resources
            // and size f_2.l. It is then appended after the existing children of
            // multitimer_main_layout at full width and wrap-content height.
            adView = new h_2(this);
            adView.setAdListener(new AdLoadListener(this));
            adView.setAdUnitId(getString(R.string.ad_unit_id));
            adView.setAdSize(f_2.l);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout2 = (LinearLayout) findViewById(R.id.multitimer_main_layout);
            mainLayout2.addView(adView, params);
        }

        // Consent is requested only after the view is attached. The callback is the first thing
        // that moves consentState off NOT_CONFIRMED, and so it is what lets scheduleAdLoad post a
        // load.
        requestConsent();
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // With consentState back at NOT_CONFIRMED, scheduleAdLoad and adLoadRunnable both refuse
        // to load if either is reached after this point.
        consentState = ConsentState.NOT_CONFIRMED;
        adLoadState = AdLoadState.INIT;

        if (adView != null)
        {
            // Destroy the ad view.
            km2 adManager = adView.b;
            // The destroy call goes through adView.b's h and is skipped when h is null. A
            // RemoteException is logged, not rethrown, so super.onDestroy still runs.
            try
            {
                uk2 adController = adManager.h;
                if (adController != null)
                    adController.destroy();
            }
            catch (RemoteException ex)
            {
                a_2.B2("#007 Could not call remote method.", ex);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Non-activity instances skip all ad handling on resume.
        if (!isActivity)
            return;

        if (adView != null)
        {
            // Visibility is restored first because scheduleAdLoad and adLoadRunnable do nothing
            // while the view is not VISIBLE, and onPause left it GONE.
            adView.setVisibility(View.VISIBLE);

            // Resume the ad view.
            km2 adManager = adView.b;
            try
            {
                uk2 adController = adManager.h;
                if (adController != null)
                    adController.z();
            }
            catch (RemoteException ex)
            {
                a_2.B2("#007 Could not call remote method.", ex);
            }

            // A request still in flight (SENT) is left to finish. Any other state, including
            // LOADED, returns to INIT, and a load is posted after adCheckDelay with the retry
            // counters reset, so each resume asks for a new ad.
            if (adLoadState != AdLoadState.SENT)
            {
                adLoadState = AdLoadState.INIT;
                scheduleAdLoad(adCheckDelay, false);
            }

			try
			{
				// WebView.resumeTimers acts on the timers of all WebViews in the process, so a
				// throwaway instance is enough. It pairs with pauseTimers in onPause, and any
				// exception is swallowed so the resume carries on.
				new WebView(this).resumeTimers();
			}
			catch(Exception ex)
			{}
        }
    }

    @Override
    public void onPause()
    {
        if (isActivity)
        {
            if (adView != null)
            {
                // Pause the ad view.
                km2 adManager = adView.b;
                try
                {
                    uk2 adController = adManager.h;
                    if (adController != null)
                        adController.n();
                }
                catch (RemoteException ex)
                {
                    a_2.B2("#007 Could not call remote method.", ex);
                }
                // Setting the view to GONE makes scheduleAdLoad and adLoadRunnable skip loading
                // until onResume shows the view again.
                adView.setVisibility(View.GONE);

				try
				{
					// Pauses timers for every WebView in the process; onResume resumes them.
					new WebView(this).pauseTimers();
				}
				catch(Exception ex)
				{}
            }

            synchronized (handler)
            {
                // Drops any adLoadRunnable still waiting on handler, so no request is sent while
                // the activity is paused.
                handler.removeCallbacks(adLoadRunnable);
            }
        }
        super.onPause();
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // id is used as an ordinal of DialogId, so it must lie inside that enum's range or the
        // values() lookup throws.
        final MultiTimerBase.DialogId dialogId = MultiTimerBase.DialogId.values()[id];

        if (dialogId == MultiTimerBase.DialogId.HELP) {
            try {
                LinearLayout layout = dialog.findViewById(R.id.mainLayout);
                // Only a HELP dialog whose content has a mainLayout gets the ad. A View can have
                // only one parent, so the ad is removed from mainLayout2 before it is added to the
                // dialog; addView would throw otherwise. TimerDismissListener receives this
                // activity for the dismiss event. Any exception is printed, so
                // super.onPrepareDialog still runs.
                if (layout != null) {
                    mainLayout2.removeView(adView);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.addView(adView, params);
                    dialog.setOnDismissListener(new TimerDismissListener(this));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean shouldShowTimers() {
        return false;
    }

    /**
     *  Handles the upgrade and consent update menu items.
     *
     *  @param menuItem Item we're processing.
     *  @return     true if we processed it, otherwise the result of the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch(menuItem.getItemId())
        {
        // 9999 is the upgrade item added in createOptionsMenu; it opens the store listing for the
        // org.mivinia.multitimer package through an ACTION_VIEW intent.
        case 9999:
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=org.mivinia.multitimer");
            startActivity(new Intent("android.intent.action.VIEW", uri));
            return(true);
        // 9991 is the consent update item. Resetting consentState to NOT_CONFIRMED and adLoadState
        // to INIT stops ads loading, the stored status is set to UNKNOWN, and requestConsent asks
        // again. Loading resumes only when the callback sets a new state.
        case 9991:
            adLoadState = AdLoadState.INIT;
            consentState = ConsentState.NOT_CONFIRMED;
            adRetryCount = 0;
            com.google.ads.consent.ConsentInformation consentInformation = 
                com.google.ads.consent.ConsentInformation.getInstance(this);
            consentInformation.setConsentStatus(com.google.ads.consent.ConsentStatus.UNKNOWN);
            requestConsent();
            return(true);
        // Not handled by us, pass up the chain.
        default:
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     *  Creates our custom options menu, adding the upgrade item and,
     *  once consent is confirmed, the consent update item.
     *
     *  @param  menu    Menu we're processing.
     */
    @Override
    public void createOptionsMenu(Menu menu, boolean extended)
    {
        // Non-activity instances build no menu at all, not even the base items.
        if (!isActivity)
            return;

        super.createOptionsMenu(menu, extended);

        menu.add(0, 9999, 0, getString(R.string.upgrade));

        // Only CONFIRMED shows the consent update item. Users outside the EEA, or users whose
        // consent update failed, get UNKNOWN and never see it.
        if (consentState == ConsentState.CONFIRMED)
            menu.add(0, 9991, 0, getString(R.string.update_ads_consent));
    }

    /**
     * Handler() binds to the looper of the thread that constructs the activity, so adLoadRunnable
     * runs there; onPause removes pending posts from it.
     */
    public Handler handler = new Handler();
    /**
     * Posts adLoadRunnable after delay milliseconds only when the view exists and is VISIBLE,
     * adLoadState is INIT, and consent is CONFIRMED or UNKNOWN; otherwise it returns without doing
     * anything. With retry false, the counters go back to 0 and 3000 ms; with retry true they are
     * kept. Repeated posts are not merged, but only the first run finds INIT. Example:
     * scheduleAdLoad(100, false) after consent posts one run about 100 ms later.
     */
    public void scheduleAdLoad(long delay, boolean retry)
    {
        if (adView == null || adView.getVisibility() != View.VISIBLE)
            return;

        if (adLoadState != AdLoadState.INIT)
            return;

        if (consentState == ConsentState.NOT_CONFIRMED)
            return;

        if (!retry)
        {
            adRetryCount = 0;
            adRetryDelay = adRetryDelayInitial;
        }

        handler.postDelayed(adLoadRunnable, delay);
    }

    public Runnable adLoadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Every guard is checked again because the view may have been hidden, the activity
            // paused, or consent reset between the post and the run.
            if ((adView != null) &&
                (adView.getVisibility() == View.VISIBLE) &&
                (adLoadState == AdLoadState.INIT) &&
                (consentState != ConsentState.NOT_CONFIRMED) &&
                 isActivity && (adView != null))
            {
                // SENT is set before the request is built, so a second queued run or a
                // scheduleAdLoad call returns early. If building or sending throws, the exception
                // is printed and the state stays SENT.
                adLoadState = AdLoadState.SENT;

                try
                {
                    // Create an ad request.
                    c.b.a.b.a.e_2.a_2 adRequestBuilder = new c.b.a.b.a.e_2.a_2();
                    for (String device : adTestDeviceIds)
                        adRequestBuilder.a.d.add(device);

                    // When the user chose non-personalized ads, the extras passed for the AdMob
                    // adapter carry npa=1, which asks for non-personalized ads.
                    if (nonPersonalizedAds)
                    {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        adRequestBuilder.a(AdMobAdapter.class, extras);
                    }

                    // Start loading the ad.
                    c.b.a.b.a.e_2 adRequest = new c.b.a.b.a.e_2(adRequestBuilder, null);
                    adView.a(adRequest);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * Holds the form built in requestConsent's default branch while it loads; ConsentFormCallback
     * receives this activity.
     */
    public ConsentForm consentForm = null;
    /**
     * Set to true only when a user in or possibly in the EEA comes back NON_PERSONALIZED; every
     * other outcome that sets it sets false. adLoadRunnable reads it for each request.
     */
    public boolean nonPersonalizedAds = false;
    /**
     * Registers the consent test devices, sets the debug geography to EEA, and asks the consent
     * library for an update for the publisher id from resources. The callback maps the result onto
     * consentState and nonPersonalizedAds and calls scheduleAdLoad. For a user in or possibly in
     * the EEA, any other status builds and loads the consent form instead. Example: a user outside
     * the EEA gets UNKNOWN, personalized ads, and a load about 100 ms later.
     */
    public final void requestConsent()
    {
        if (!isActivity)
            return;

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {getString(R.string.publisher_id)};
        for (String device : consentTestDeviceIds)
            consentInformation.addTestDevice(device);
        ConsentInformation.getInstance(this).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // User's consent status successfully updated.
                    if (ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown()) {
                        String statusMessage = "checkConsentStatus() - Status="+consentStatus;
                        switch (consentStatus)
                        {
                        case PERSONALIZED:
                            nonPersonalizedAds = false;
                            consentState = ConsentState.CONFIRMED;
                            scheduleAdLoad(adCheckDelay,false);
                            break;
                        case NON_PERSONALIZED:
                            nonPersonalizedAds = true;
                            consentState = ConsentState.CONFIRMED;
                            scheduleAdLoad(adCheckDelay,false);
                            break;
                        // Any other status, such as UNKNOWN, builds a form with personalized,
                        // non-personalized and ad-free options and loads it. consentState stays
                        // NOT_CONFIRMED here, so no ad loads until something changes it.
                        default:
                            // We are in a target country and if the status is unknown, issue consent form.
                            consentForm = new ConsentForm.Builder(MultiTimerFree.this, getPrivacyUrl()).withListener(new ConsentFormCallback(MultiTimerFree.this)).withPersonalizedAdsOption().withNonPersonalizedAdsOption().withAdFreeOption().build();
                            consentForm.load();
                            break;
                          }
                    }
                    else
                    {
                        // User is not in the EEA.
                        nonPersonalizedAds = false;
                        consentState = ConsentState.UNKNOWN;
                        scheduleAdLoad(adCheckDelay,false);
                    }
                }
                // A failed update is handled like a user outside the EEA: consentState becomes
                // UNKNOWN and personalized ads are requested.
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                    nonPersonalizedAds = false;
                    consentState = ConsentState.UNKNOWN;
                    scheduleAdLoad(adCheckDelay,false);
                }
            }
        );
    }

    /**
     * Builds the privacy policy URL for the consent form from getPrivacyPolicyUrl. On a
     * MalformedURLException it shows the closing dialog and returns null.
     */
    private URL getPrivacyUrl()
    {
        URL url = null;
        try
        {
            url = new URL(getPrivacyPolicyUrl());
        }
        catch(MalformedURLException ex)
        {
            Log.getStackTraceString(ex);
            showFatalError("App is closing due to failure of creating URL for ads consent agreement : " + ex.getMessage());
        }
        return(url);
    }

    /**
     * Shows a non-cancelable dialog whose OK button finishes the activity. Non-activity instances
     * skip it entirely.
     */
    public void showFatalError(String msg) 
    {
		if (!isActivity)
            return;

		new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            })
            .setCancelable(false)
            .show();
    }
}
