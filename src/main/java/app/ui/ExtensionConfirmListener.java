/*
 * Confirm handler for an extension dialog. It marks the Timer2 dialog dirty and copies both
 * unit/value pairs into params.link. It then refreshes the action button label from the updated
 * link.
 */
package app.ui;

import android.content.DialogInterface;

//
//  class ExtensionConfirmListener
//
public class ExtensionConfirmListener implements DialogInterface.OnClickListener
{
	public final Timer2 dialog;
	
	public ExtensionConfirmListener(Timer2 dialog_) {
		dialog = dialog_;
	}
	
    @Override
    public void onClick(DialogInterface dlg, int which)
    {
        dialog.dirty = true;
        // This cast throws unless the listener is attached to an ExtensionDialogBase.
        final ExtensionDialogBase extDialog = (ExtensionDialogBase)dlg;
        dialog.params.link.startUnit = extDialog.getUnit1();
        dialog.params.link.startValue = extDialog.getValue1();
        dialog.params.link.endUnit = extDialog.getUnit2();
        dialog.params.link.endValue = extDialog.getValue2();
        // The label is rebuilt only after all four fields are set, so it shows the complete new
        // span.
        dialog.actionButton.setText(dialog.params.link.toDisplayString());
    }
}
