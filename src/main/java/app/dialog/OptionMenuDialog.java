/*
 * Shows an activity's options menu as a bottom-anchored dialog, with one text row per menu item
 * and dividers between rows. The constructor measures the screen in scaled-density units, picks a
 * text size of 16 or 18 and inflates the layout. populateMenu then clears and refills that layout,
 * and onCreate installs it as content. Tapping a row either passes the item to the activity or
 * opens its submenu in a separate AlertDialog built the same way, then dismisses the dialog the
 * row belongs to. The menu key closes either dialog, and volume keys can be forwarded to a timer
 * through the key handler.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class OptionMenuDialog extends Dialog {

    /**
     * Null until setKeyHandler is called. When set, onKeyDown casts it to
     * MultiTimerBase.KeyEventForwarder, so any other KeyHandler implementation throws there.
     */
    public KeyHandler keyHandler = null;
    public Activity activity;
    public View contentView;
    public LayoutInflater inflater;
    public LinearLayout menuLayout;
    public int itemTextSize;
    public Display display;
    /**
     * Screen size divided by scaledDensity, so these values also shrink as the user's font scale
     * grows.
     */
    public int heightDp;
    public int widthDp;

    public interface KeyHandler {
    }

    public OptionMenuDialog(Context context, Activity activity) {
        super(context, R.style.MyOptionsMenuTheme);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        this.display = wm.getDefaultDisplay();
        this.heightDp = (int) (this.display.getHeight() / metrics.scaledDensity);
        this.widthDp = (int) (this.display.getWidth() / metrics.scaledDensity);
        this.activity = activity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.myoption_menu_layout, null);
        menuLayout = contentView.findViewById(R.id.my_optionmenu_layout);
        // The smaller side sets the size, scaled so that 411 gives 16. A 360-wide screen gives
        // 5760/411 = 14, raised to 16. A 600-wide screen gives 9600/411 = 23 by integer division,
        // made even as 24 and capped to 18.
        int textSize = (((heightDp < widthDp) ? heightDp : widthDp) * 16) / 411;
        // Rounding odd values up before the clamps means the result is always 16 or 18, never 17.
        if (textSize % 2 != 0) textSize++;
        if (textSize < 16) textSize = 16;
        if (textSize > 18) textSize = 18;
        this.itemTextSize = textSize;
    }

    /**
     * Appends a text row, preceded by a 1-pixel-high divider when needed, to the given layout.
     * isMenuShown picks the coloured divider for the main menu and the uncoloured one for
     * submenus. When a submenu is built after the main menu has rows, every submenu row, the first
     * included, gets a divider.
     */
    public void addMenuItem(final LinearLayout menuLayout, final MenuItem item, final Dialog dialog, boolean isMenuShown) {
        // Dividers depend on the main menu layout, not on the layout being filled
        if (this.menuLayout.getChildCount() > 0) {
            View viewDivider;
            if (isMenuShown) viewDivider = inflater.inflate(R.layout.menu_item_divider, null);
            else viewDivider = inflater.inflate(R.layout.menu_item_divider_nocolor, null);
            menuLayout.addView(viewDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        TextView textView = (TextView) inflater.inflate(R.layout.menu_item_view, null);
        textView.setText(item.getTitle());
        textView.setTextSize(itemTextSize);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submenu dialog is opened before the dismiss below, so the dialog that held
                // the tapped row closes while the submenu stays open.
                if (item.hasSubMenu()) {
                    addSubMenu(item.getSubMenu());
                } else {
                    activity.onOptionsItemSelected(item);
                }
                dialog.dismiss();
            }
        });
        menuLayout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Clearing first keeps rows from piling up when the menu is populated again. Items are added
     * in menu order, and each dismisses this dialog on tap.
     */
    public void populateMenu(Menu menu) {
        menuLayout.removeAllViews();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            addMenuItem(menuLayout, item, this, true);
        }
    }

    /**
     * Does nothing for a null or empty submenu. The new dialog takes its title from the submenu's
     * header item and closes on the menu key through OptionMenuKeyListener.
     */
    private void addSubMenu(SubMenu subMenu) {
        if (subMenu == null)   return;
        if (subMenu.size() == 0)   return;
        List<CharSequence> items = new ArrayList<CharSequence>();
        for (int i = 0; i < subMenu.size(); i++)
            items.add(subMenu.getItem(i).getTitle());
        View contentView = inflater.inflate(R.layout.myoption_menu_layout, null);
        LinearLayout layout = contentView.findViewById(R.id.my_optionmenu_layout);
        Dialog dialog = new AlertDialog.Builder(getContext()).setTitle(subMenu.getItem().getTitle()).setView(contentView).create();
        dialog.setCancelable(true);
        dialog.setOnKeyListener(new OptionMenuKeyListener(this));
        for (int i = 0; i < subMenu.size(); i++)
            addMenuItem(layout, subMenu.getItem(i), dialog, false);
        dialog.show();
    }

    public void setKeyHandler(KeyHandler keyHandler) {
        this.keyHandler = keyHandler;
    }

    /**
     * Content and window attributes are applied here, so contentView must already hold the
     * constructor's inflated layout. The window is bottom-centred, as wide as its content, and
     * closes on back or an outside touch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentView);
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.horizontalMargin = 0;
        params.verticalMargin = 0;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.horizontalMargin = 0;
        params.verticalMargin = 0;
        getWindow().setAttributes(params);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_MENU) {
                    dismiss();
                    return true; // Don't propagate to underlying activity
                }
                return false; // pass on to be processed as normal
            }
        });
    }

    /**
     * Only volume keys go to the forwarder's timer, and they are consumed only when that timer
     * reports them handled. All other keys, and any volume keys it declines, get the default
     * Dialog handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.keyHandler != null) {
            final MultiTimerBase.KeyEventForwarder forwarder = (MultiTimerBase.KeyEventForwarder) this.keyHandler;
            if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                    && forwarder.multiTimer.onKeyDown(keyCode, event))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
