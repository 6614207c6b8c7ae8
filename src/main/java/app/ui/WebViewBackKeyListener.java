/*
 * Sends the dialog's back key to the web view's history, so back returns to the previous page
 * before the dialog itself reacts.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

public class WebViewBackKeyListener implements DialogInterface.OnKeyListener {
    public final WebViewDialog webDialog;

    public WebViewBackKeyListener(WebViewDialog webDialog) {
        this.webDialog = webDialog;
    }

    @Override  // android.content.DialogInterface$OnKeyListener
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the key-up of back is acted on. Key-down and all other keys return false and reach
        // the dialog's normal handling, as does back when the view has no history.
        if(keyCode != KeyEvent.KEYCODE_BACK || event == null || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        else {
            WebView webView = this.webDialog.webView;
            if(webView == null || !webView.canGoBack()) {
                return false;
            }

            this.webDialog.webView.goBack();
            return true;
        }
    }
}
