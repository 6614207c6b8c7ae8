// Stand-in in this project for the consent SDK's ConsentInformation: keeps the consent status, with no network call.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context context;
    private final SharedPreferences prefs;

    private ConsentInformation(Context c) {
        context = c;
        prefs = c.getSharedPreferences("consent_info", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context c) {
        if (instance == null || instance.context != c.getApplicationContext())
            instance = new ConsentInformation(c.getApplicationContext());
        return instance;
    }

    /** Test devices and the debug geography matter to no location here. */
    public void addTestDevice(String id) {}

    public void setDebugGeography(DebugGeography g) {}

    /** No consent server tells the location here: in the EEA or unknown. */
    public boolean isRequestLocationInEeaOrUnknown() { return true; }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }

    /** Answers with the stored status, or fails when there is no connection. */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        // The publisher ids are ignored in this stub, unlike the consent SDK, which sends them to
        // its server to learn the user's location and the ad providers.
        NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = net != null && net.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (online)
                    listener.onConsentInfoUpdated(getConsentStatus());
                else
                    listener.onFailedToUpdateConsentInfo("No network connection");
            }
        });
    }
}
