/*
 * Reacts to a menu action on a row of the sound list. For key 0 it removes the row's Uri from the
 * app's added list and from the adapter, then repairs the list's checked row. If the removed row
 * was the selected one, any preview is woken and the TimerCreatorDialog falls back to silent.
 * Otherwise, the row whose tag equals the saved Uri string is checked again.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.ListView;

import app.dialog.MenuAdapter;

public class RingtoneItemRemovedListener implements MenuAdapter.OnMenuItemSelectedListener {
    public final TimerCreatorDialog timer;
    public final AlertDialog dialog;

    public RingtoneItemRemovedListener(final TimerCreatorDialog tmr, final AlertDialog dlg) {
        super();
        timer = tmr;
        dialog = dlg;
    }

    @Override
    public void onMenuItemSelected(MenuAdapter.MenuItemData item, int position, CharSequence label, int key, MenuAdapter adapter) {
        if (key == 0) {
            timer.app.removeAddedUri((String) item.tag);
            // Both positions are read before remove, because removing shifts the later rows up.
            int pos = adapter.getPosition(item);
            int selectedPos = adapter.selectedItem == null?-1:adapter.getPosition(adapter.selectedItem);
            adapter.remove(item);
            if (selectedPos == pos) {
                // Held so the preview thread waiting on this monitor is woken before mediaPlayer
                // is cleared.
                synchronized (timer) {
                    if (timer.mediaPlayer != null) {
                        timer.notifyAll();
                    }
                    timer.mediaPlayer = null;
                }
                timer.savedAlarmSoundUri = null;
                timer.alarmSoundButton.setText(timer.silentString);
                ListView lv = dialog.getListView();
                lv.setItemChecked(0,true);
            } else {
                if (timer.savedAlarmSoundUri != null) {
                    String s = timer.savedAlarmSoundUri.toString();
                    if (s != null) {
                        // Skips row 0, the silent choice, and stops at the first row whose tag
                        // matches.
                        for (int i = 1, n = adapter.getCount(); i < n; i++) {
                            MenuAdapter.MenuItemData above = (MenuAdapter.MenuItemData)adapter.getItem(i);
                            Object tag = above.tag;
                            if (tag != null && tag.equals(s)) {
                                ListView lv = dialog.getListView();
                                lv.setItemChecked(i,true);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
