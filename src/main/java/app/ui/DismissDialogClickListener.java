/*
 * Button handler that cancels the clicked dialog and then dismisses the web view dialog it holds.
 */
package app.ui;

import android.content.DialogInterface;

public class DismissDialogClickListener implements DialogInterface.OnClickListener {
    public final WebViewDialog webDialog;

    public DismissDialogClickListener(WebViewDialog webDialog) {
        this.webDialog = webDialog;
    }

    @Override  // android.content.DialogInterface$OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        this.webDialog.dismiss();
    }
}
