/*
 * Popup window that holds an ordered list of items for a quick-action grid. The constructor makes
 * it wrap its content and take focus, addItem appends entries, applyStyle sets touch modality and
 * showAt drops it below an anchor view.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Base of the quick-action popup: a PopupWindow holding the list of items its grid shows, the
 * listener that receives the choice, and the platform level.
 */
public class QuickActionWindow extends PopupWindow {
    /**
     * Read once when the class loads and shared by every instance.
     */
    public static int apiLevel = Build.VERSION.SDK_INT;

    public interface SelectionListener {}

    public Context context;
    public SelectionListener selectionListener;
    public boolean dismissOnSelect;
    public ArrayList<ListItem> items = new ArrayList<ListItem>();

    public QuickActionWindow(Context context) {
        super(context);
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addItem(ListItem item) {
        // Appends without checks, so a duplicate or null item is kept as given.
        items.add(item);
    }

    /**
     * touchModal false lets touches outside the popup reach the windows behind it.
     */
    public void applyStyle(boolean touchModal) {
        setTouchModal(touchModal);
    }

    public void showAt(View anchor) {
        showAsDropDown(anchor);
    }
}
