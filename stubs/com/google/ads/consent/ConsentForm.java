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
    public final Builder builder;
    public AlertDialog dialog;

    ConsentForm(Builder builder) { this.builder = builder; }

    /** Reports the form loaded, or an error when there is no privacy policy URL. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (builder.listener == null)
                    return;
                if (builder.url == null)
                    builder.listener.onConsentFormError("No privacy policy URL");
                else
                    builder.listener.onConsentFormLoaded();
            }
        });
    }

    /** Shows the options; a consent answer is stored, ad-free closes with UNKNOWN, cancelling closes with UNKNOWN. */
    public void show() {
        // Nothing here checks that load() reported success first, unlike the consent SDK's
        // ConsentForm, which reports an error to the listener instead of showing a form that has
        // not loaded.
        final ArrayList<ConsentStatus> choices = new ArrayList<ConsentStatus>();
        ArrayList<String> names = new ArrayList<String>();
        if (builder.personalized) {
            choices.add(ConsentStatus.PERSONALIZED);
            names.add("Personalized ads");
        }
        if (builder.nonPersonalized) {
            choices.add(ConsentStatus.NON_PERSONALIZED);
            names.add("Non-personalized ads");
        }
        if (builder.adFree) {
            choices.add(null);
            names.add("Ad-free version");
        }
        dialog = new AlertDialog.Builder(builder.context)
            .setTitle("Ads consent (privacy policy: " + builder.url + ")")
            .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    ConsentStatus status = choices.get(which);
                    if (status != null)
                        ConsentInformation.getInstance(builder.context).setConsentStatus(status);
                    close(status == null ? ConsentStatus.UNKNOWN : status, status == null);
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) { close(ConsentStatus.UNKNOWN, false); }
            })
            .show();
        if (builder.listener != null)
            builder.listener.onConsentFormOpened();
    }

    void close(ConsentStatus status, boolean adFree) {
        if (builder.listener != null)
            builder.listener.onConsentFormClosed(status, adFree);
    }

    public static class Builder {
        final Context context;
        final URL url;
        ConsentFormListener listener;
        boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL url) {
            this.context = context;
            // A null URL is kept in this stub and only surfaces as an error from load(), unlike
            // the consent SDK's Builder, which throws IllegalArgumentException when given none.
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
