package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class SoftInputShowListener implements DialogInterface.OnShowListener {
  public final TimerCreatorDialog m_this;

  public SoftInputShowListener(TimerCreatorDialog p) {
    m_this = p;
  }

  /**
   * Forces the keyboard open for the input field when the dialog appears. Failures are only
   * printed so the dialog still shows.
   */
  @Override
  public void onShow(DialogInterface dialog) {
    try {
      AlertDialog d = (AlertDialog) dialog;
      d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

      InputMethodManager inputMethodManager = (InputMethodManager)m_this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.showSoftInput(m_this.titleInput, InputMethodManager.SHOW_IMPLICIT);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
