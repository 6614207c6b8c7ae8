/*
 * Full-screen themed dialog that hosts a WebView under a title bar with a menu button and three
 * buttons. The constructor wires listener objects that each take the dialog itself: the third
 * button dismisses it, the back key and the menu button go to their own listeners, and page events
 * go to a WebPageClient. A cancelable spinner ProgressDialog is created and kept in
 * progressDialog. Callers load pages with loadUrl and reveal the two optional buttons or change
 * the title through setters that work on views created in the constructor.
 */
package app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.mivinia.multitimerfree.R;

public class WebViewDialog extends Dialog {
    public boolean fullScreen = false;
    public ProgressDialog progressDialog;
    public WebLinkListener linkListener;
    public LinearLayout titleLayout;
    public ImageButton menuButton;
    public TextView titleView;
    public WebView webView;
    public Button button1;
    public Button button2;
    public Button button3;

    public WebViewDialog(final Context context, final String title, boolean fScreen) {
        super(context, R.style.FullScreenDialogTheme);
        fullScreen = fScreen;
        // requestWindowFeature must run before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (fullScreen){
            // In full-screen mode, the window may show over the lock screen and dismiss the
            // keyguard, and a DismissWindowListener handles dismissal; otherwise neither is set.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            setOnDismissListener(new DismissWindowListener(this));
        }
        Context themesContext = new ContextThemeWrapper(getContext(), R.style.FullScreenDialogTheme);
        LayoutInflater inflater = (LayoutInflater)themesContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.full_screen_webview, null);
        titleLayout = (LinearLayout)layout.findViewById(R.id.titleLayout);
        menuButton = (ImageButton)layout.findViewById(R.id.menu);
        titleView = (TextView)layout.findViewById(R.id.title);
        webView = (WebView)layout.findViewById(R.id.webview1);
        // Color 0 is fully transparent, so the dialog theme shows behind the page.
        webView.setBackgroundColor(0);
        button1 = (Button)layout.findViewById(R.id.button1);
        // Buttons 1 and 2 stay hidden until setPrimaryButton or setSecondaryButton makes them
        // visible.
        button1.setVisibility(View.GONE);
        button2 = (Button)layout.findViewById(R.id.button2);
        button2.setVisibility(View.GONE);
        button3 = (Button)layout.findViewById(R.id.button3);
        button3.setOnClickListener(new DismissClickListener(this));
        setOnKeyListener(new WebViewBackKeyListener(this));
        titleLayout.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new WebMenuClickListener(this));
        setContentView(layout);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.loading));
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        // The back key can cancel the progress dialog, but a touch outside it cannot.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getContext().getString(R.string.cancel_button_title), new DismissDialogClickListener(this));
        webView.setWebViewClient(new WebPageClient(this));
        if (title != null) {
            titleView.setText(title);
        }
    }
    public void goBack() {
        // Repeats goBack for as long as canGoBack reports history, rather than stepping back once.
        while (webView.canGoBack()) {
            webView.goBack();
        }
    }
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
    public void setPrimaryButton(String text, View.OnClickListener listener) {
        button1.setVisibility(View.VISIBLE);
        button1.setText(text);
        button1.setOnClickListener(listener);
    }
    public void setSecondaryButton(String text, View.OnClickListener listener) {
        button2.setVisibility(View.VISIBLE);
        button2.setText(text);
        button2.setOnClickListener(listener);
    }
    public void setLinkListener(WebLinkListener linkListener) {
        this.linkListener = linkListener;
    }
    /**
     * Interface with no methods; setLinkListener only stores the given instance in linkListener.
     */
    public interface WebLinkListener {
    }
    /**
     * Returns this so calls can be chained; setTitleVisible does the same.
     */
    public WebViewDialog setTitleText(String title) {
        titleView.setText(title);
        return this;
    }
    public WebViewDialog setTitleVisible(boolean show) {
        if (show) {
            titleLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE also frees the title bar's space in the layout.
            titleLayout.setVisibility(View.GONE);
        }
        return this;
    }

}
