/*
 * Web view client for the help dialog. It shows the progress indicator while a page loads, scrolls
 * a finished page back to the top after half a second, and turns special link markers into app
 * actions. The page callbacks touch views only while the app's activity exists and is not paused,
 * and they swallow any exception. Link handling needs the dialog's linkListener; without one,
 * every URL loads normally.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dialog.Logger;
import util.text.TextBuilder;
import c.b.a.b.b.i.KeysAndAssets;
import org.mivinia.multitimer.MultiTimerBase;

public class WebPageClient extends WebViewClient {
    public final WebViewDialog webDialog;

    public WebPageClient(WebViewDialog webDialog) {
        super();
        this.webDialog = webDialog;
    }

    @Override  // android.webkit.WebViewClient
    public void onPageFinished(final WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            this.webDialog.progressDialog.dismiss();
            // The delay is 500 milliseconds. The scroll runs on the Handler of the thread that
            // called onPageFinished and is skipped if the activity is gone or paused by then.
            new Handler().postDelayed(new Runnable() {  // java.lang.Runnable
                @Override
                public void run() {
                    try {
                        MultiTimerBase activity = ((AppContext) webDialog.getContext().getApplicationContext()).activity;
                        if (activity != null && !activity.isPaused) {
                            view.scrollTo(0, 0);
                        }
                    } catch (Exception e) {
                        // exception ignored
                    }
                }
            }, 500);
        } catch (Exception e) {
        }
    }

    @Override  // android.webkit.WebViewClient
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        try {
            MultiTimerBase activity = ((AppContext) this.webDialog.getContext().getApplicationContext()).activity;
            if (activity != null && !activity.isPaused) {
                this.webDialog.progressDialog.show();
            }
        } catch (Exception e) {
        }
    }

    @Override  // android.webkit.WebViewClient
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebViewDialog.WebLinkListener webLinkListener = this.webDialog.linkListener;
        boolean handle = false;
        // Markers are tested in order with contains, so the first match wins. A URL matching none,
        // and without help:, returns false and loads in the web view. Every matched marker returns
        // true, even when its action does nothing.
        if (webLinkListener != null) {
            // The cast requires the listener to be a MultiTimerBase.HelpLinkListener, whose outer
            // activity carries out the actions.
            MultiTimerBase.HelpLinkListener handler = (MultiTimerBase.HelpLinkListener) webLinkListener;
            if (url.contains("VERSION_INFO")) {
                // The page is read from the info.html asset with a PlaceholderMap over the
                // handler. If it comes back null nothing loads, yet the URL still counts as
                // handled.
                String html = KeysAndAssets.readAssetPage(handler.outer.appContext, "info.html", true, new PlaceholderMap(handler));
                if (html != null) {
                    view.loadDataWithBaseURL(KeysAndAssets.assetUrl(handler.outer.appContext, true), html, "text/html", "utf8", null);
                }
            } else if (url.contains("open_privacy_policy")) {
                MultiTimerBase base = handler.outer;
                try {
                    base.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(base.getPrivacyPolicyUrl())));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (Logger.isInitialized()) {
                        TextBuilder.logStackTrace(e, TextBuilder.begin("MultiTimerBase:openPrivacyPolicy()"), "main");
                    }
                }
            } else if (url.contains("OPEN_PREFERENCE:")) {
                // The key is the text after the last marker: for .../OPEN_PREFERENCE:sound_mode
                // the key is sound_mode, opened with false. FOCUS_PREFERENCE passes true instead.
                String[] splitUrl = url.split("OPEN_PREFERENCE:");
                String pref = splitUrl[splitUrl.length - 1];
                if (pref != null && pref.length() > 0) {
                    handler.outer.openPreferences(pref, false);
                }
            } else if (url.contains("FOCUS_PREFERENCE:")) {
                String[] splitUrl = url.split("FOCUS_PREFERENCE:");
                String pref = splitUrl[splitUrl.length - 1];
                if (pref != null && pref.length() > 0) {
                    handler.outer.openPreferences(pref, true);
                }
            } else if (url.contains("mailto:feedback")) {
                handler.outer.sendFeedbackEmail();
            } else if (url.contains("rate_in_googleplay")) {
                handler.outer.openStoreListing();
            } else if (!url.contains("help:")) {
                return handle;
            } else {
                // For help:timer.html, the page name timer.html is appended to the URL from
                // AppContext.getHelpUrl and loaded in the same view.
                String[] splitUrl = url.split("help:");
                String page = splitUrl[splitUrl.length - 1];
                if (page != null && page.length() > 0) {
                    view.loadUrl(AppContext.getHelpUrl(handler.context, true) + page);
                }
            }
            handle = true;
        }
        return handle;
    }
}
