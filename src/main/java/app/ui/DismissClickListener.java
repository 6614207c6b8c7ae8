/*
 * Closes the WebViewDialog it holds, whichever view was clicked.
 */
package app.ui;

import android.view.View;

public class DismissClickListener implements View.OnClickListener
{
	public final WebViewDialog dialog;

	public DismissClickListener(WebViewDialog dialog_) {
		dialog = dialog_;
	}
	
	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}	
};
