package app.ui;

import android.content.DialogInterface;

import org.mivinia.multitimer.MultiTimerBase;

/**
 * Passes the group name chosen at the clicked position to the callback
 * and dismisses the dialog.
 */
public class GroupSelectListener implements DialogInterface.OnClickListener {

    public final LinkDialogManager parent;
    public final LinkDialogManager.LinkCallback callback;
    public final String key;

    public GroupSelectListener(LinkDialogManager parent,
                               LinkDialogManager.LinkCallback callback,
                               String key) {
        this.parent = parent;
        this.callback = callback;
        this.key = key;
    }

    /**
     * The clicked position indexes parent.base.groupNames, so the list shown must be in the same
     * order. The stored key goes first, and the group at the clicked position goes last.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) {
            String gName = parent.base.groupNames.get(which);
            callback.onLinkSelected(key, MultiTimerBase.NavigationAction.SELECT_GROUP, gName);
        }
        // Dismisses even when callback is null.
        dialog.dismiss();
    }
}
