/*
 * Shows a second confirmation dialog when clicked. Only its OK button deletes the stored file, and
 * only if the file exists; an exception is printed to the stack trace and not passed on. Cancel
 * dismisses the dialog. The constructor keeps only the context and the file.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class DeleteBackupConfirmListener implements DialogInterface.OnClickListener {
	public final Context context;
	public final File file;
	
	public DeleteBackupConfirmListener(MultiTimerBase activity, Context context, File file) {
		this.context = context;
		this.file = file;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The builder needs a context that can host a dialog, because the dialog is shown straight
		// from this click.
		new AlertDialog.Builder(context).setMessage(R.string.delete_ended_timer_log_backup_confirm)
		.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener(){public void onClick(DialogInterface _dialog, int _which) {
					try {
						if (file.exists()) {
							// The boolean that delete returns is not checked here.
							file.delete();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						}).show();
	}
}
