/*
 * Shows the soft keyboard when a timer creation dialog opens, pointing input at its title field.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class SoftInputShowListener implements DialogInterface.OnShowListener {
  public final TimerCreatorDialog creator;

  public SoftInputShowListener(TimerCreatorDialog creator) {
    this.creator = creator;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    try {
      AlertDialog d = (AlertDialog) dialog;
      // Asks for the keyboard both through the window mode and through an explicit request for the
      // title field. Any failure, such as a dialog that is not an AlertDialog, is printed and the
      // dialog opens without the keyboard.
      d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

      InputMethodManager inputMethodManager = (InputMethodManager)creator.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.showSoftInput(creator.titleInput, InputMethodManager.SHOW_IMPLICIT);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
