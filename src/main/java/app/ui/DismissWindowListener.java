/*
 * Undoes the lock-screen window flags when the WebViewDialog closes, then unregisters itself. Any
 * exception raised along the way is printed and swallowed.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.WindowManager;

public class DismissWindowListener implements DialogInterface.OnDismissListener
{
	public final WebViewDialog dialog;
	
	public DismissWindowListener(WebViewDialog dialog_) {
		dialog = dialog_;
	}
    public void onDismiss(DialogInterface d) {
    	try {
    		dialog.getWindow().clearFlags(
    			  WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
    			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        // Detaching prevents this listener from running again for the same dialog.
	        dialog.setOnDismissListener(null);
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
};
