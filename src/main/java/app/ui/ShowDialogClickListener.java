package app.ui;

import android.content.DialogInterface;

public class ShowDialogClickListener implements DialogInterface.OnClickListener {
	public final TimerDialogHost host;
	public final String key;
	public final TimerDialogHost.TimerActionCallback callback;
	
	public ShowDialogClickListener(TimerDialogHost host, String key, TimerDialogHost.TimerActionCallback callback) {
		this.host = host;
		this.key = key;
		this.callback = callback;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		new ConfirmDeleteDialog(host.base, key, callback).show();
	}
}
