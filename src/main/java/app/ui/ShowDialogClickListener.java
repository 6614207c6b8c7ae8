/*
 * On click, dismisses the clicked dialog and then opens a TimerLinkDialog on the host's base for
 * the stored key and callback.
 */
package app.ui;

import android.content.DialogInterface;

public class ShowDialogClickListener implements DialogInterface.OnClickListener {
	public final LinkDialogManager host;
	public final String key;
	public final LinkDialogManager.LinkCallback callback;
	
	public ShowDialogClickListener(LinkDialogManager host, String key, LinkDialogManager.LinkCallback callback) {
		this.host = host;
		this.key = key;
		this.callback = callback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		new TimerLinkDialog(host.base, key, callback).show();
	}
}
