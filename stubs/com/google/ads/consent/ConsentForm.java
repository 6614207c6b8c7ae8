// Stand-in in this project for the consent SDK's ConsentForm: a plain dialog offering the options the builder asked for.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;

public class ConsentForm {
    public final Builder b;
    public AlertDialog dialog;

    ConsentForm(Builder builder) { b = builder; }

    /** Reports the form loaded, or an error when there is no privacy policy URL. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (b.listener == null)
                    return;
                if (b.url == null)
                    b.listener.onConsentFormError("No privacy policy URL");
                else
                    b.listener.onConsentFormLoaded();
            }
        });
    }

    /** Shows the options; a consent answer is stored, ad-free closes with UNKNOWN, cancelling closes with UNKNOWN. */
    public void show() {
        final ArrayList<ConsentStatus> choices = new ArrayList<ConsentStatus>();
        ArrayList<String> names = new ArrayList<String>();
        if (b.personalized) {
            choices.add(ConsentStatus.PERSONALIZED);
            names.add("Personalized ads");
        }
        if (b.nonPersonalized) {
            choices.add(ConsentStatus.NON_PERSONALIZED);
            names.add("Non-personalized ads");
        }
        if (b.adFree) {
            choices.add(null);
            names.add("Ad-free version");
        }
        dialog = new AlertDialog.Builder(b.context)
            .setTitle("Ads consent (privacy policy: " + b.url + ")")
            .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    ConsentStatus status = choices.get(which);
                    if (status != null)
                        ConsentInformation.getInstance(b.context).setConsentStatus(status);
                    close(status == null ? ConsentStatus.UNKNOWN : status, status == null);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) { close(ConsentStatus.UNKNOWN, false); }
            })
            .show();
        if (b.listener != null)
            b.listener.onConsentFormOpened();
    }

    void close(ConsentStatus status, boolean adFree) {
        if (b.listener != null)
            b.listener.onConsentFormClosed(status, adFree);
    }

    public static class Builder {
        final Context context;
        final URL url;
        ConsentFormListener listener;
        boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL url) {
            this.context = context;
            this.url = url;
        }

        public Builder withListener(ConsentFormListener l) {
            listener = l;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() { return new ConsentForm(this); }
    }
}
