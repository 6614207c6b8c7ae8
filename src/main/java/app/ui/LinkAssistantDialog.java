/*
 * Builds an alert dialog from an inflated layout that holds a run count text field and two message
 * views. Links tapped in the bottom message open the app's own dialog for that URL through the
 * activity's createDialog. Callers construct the dialog, then call setupButtons to fill in the
 * count and attach the positive button's listener before showing it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.LinkTouchMethod;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class LinkAssistantDialog extends AlertDialog {
    public TextView bottomMessage;
    public EditText runCountInput;

    public LinkAssistantDialog(MultiTimerBase multiTimer){
        super(multiTimer);
        setIcon(0);
        setTitle(R.string.link_assistant_title);
        // The wrapper applies CustomDialogTheme1 to the inflated views without changing the
        // dialog's own theme.
        Context themesContext = new ContextThemeWrapper(multiTimer, R.style.CustomDialogTheme1);
        LayoutInflater inflater = (LayoutInflater) themesContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.link_assistant_layout, null);
        runCountInput = (EditText)layout.findViewById(R.id.link_set_run_count);
        TextView topMessage = (TextView)layout.findViewById(R.id.link_assistant_top_message);
        bottomMessage = (TextView)layout.findViewById(R.id.link_assistant_bottom_message);
        LinkTouchMethod linkMethod = new LinkTouchMethod();
        linkMethod.linkListener = new LinkTouchMethod.LinkClickListener(){
            @Override
            public void onLinkClicked (TextView view, Uri url) {
                // Reaches the current activity through the application object, so app.activity
                // must be non-null when a link is tapped.
                AppContext app = (AppContext)getContext().getApplicationContext();
                app.activity.createDialog(url.toString(),"Title",false).show();
            }
        };
        bottomMessage.setMovementMethod(linkMethod);
        setView(layout);
        // Keeps the soft keyboard hidden at first and stops it from resizing the layout, even
        // though the dialog contains a text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void setupButtons(int count, DialogInterface.OnClickListener linkClickListener, DialogInterface.OnClickListener cancelClickListener){
        runCountInput.setText(String.valueOf(count));
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.run_utility), linkClickListener);
        // A null listener means the negative button only closes the dialog.
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel_string), (DialogInterface.OnClickListener)null);
    }
}
