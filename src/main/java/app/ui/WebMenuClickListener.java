/*
 * Builds a fresh popup menu on each click, anchored to the clicked view, offering print and reload
 * for the web view dialog.
 */
package app.ui;

import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import org.mivinia.multitimerfree.R;

public class WebMenuClickListener implements View.OnClickListener {
    public final WebViewDialog webDialog;

    public WebMenuClickListener(WebViewDialog webDialog) {
        this.webDialog = webDialog;
    }

    @Override  // android.view.View$OnClickListener
    public void onClick(View anchor) {
        PopupMenu popup = new PopupMenu(this.webDialog.getContext(), anchor);
        popup.inflate(R.menu.fullscreen_webview_menu);
        // PrintManager exists from API 19, so the print entry is removed on older devices, and the
        // handler checks the level again.
        if(Build.VERSION.SDK_INT < 19) {
            popup.getMenu().removeItem(R.id.menu_print);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  // android.widget.PopupMenu$OnMenuItemClickListener
            @Override  // android.widget.PopupMenu$OnMenuItemClickListener
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.menu_print: {
                        int sdkInt = Build.VERSION.SDK_INT;
                        if(sdkInt >= 19) {
                            WebViewDialog dialog = WebMenuClickListener.this.webDialog;
                            try {
                                // "print" is Context.PRINT_SERVICE. Any failure while starting the
                                // print job is only printed.
                                PrintManager printManager = (PrintManager) dialog.getContext().getSystemService("print");
                                String jobName = dialog.getContext().getString(R.string.app_name) + ":" + dialog.webView.getTitle();
                                // API 21 and later pass the job name to
                                // createPrintDocumentAdapter, while API 19 and 20 use the
                                // no-argument form.
                                printManager.print(jobName,
                                        sdkInt >= 21 ? dialog.webView.createPrintDocumentAdapter(jobName)
                                        : dialog.webView.createPrintDocumentAdapter(), new PrintAttributes.Builder().build());
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        break;
                    }
                    case R.id.menu_reload: {
                        WebMenuClickListener.this.webDialog.webView.reload();
                        break;
                    }
                }

                // Returning false reports the item as not consumed, even after printing or
                // reloading.
                return false;
            }
        });
        popup.show();
    }
}
