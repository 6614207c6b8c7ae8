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
    public final String groupName;

    public GroupSelectListener(LinkDialogManager parent,
                               LinkDialogManager.LinkCallback callback,
                               String groupName) {
        this.parent = parent;
        this.callback = callback;
        this.groupName = groupName;
    }

    /**
     * The clicked position indexes parent.base.groupNames, so the list shown must be in the same
     * order. The stored groupName goes first, and the group at the clicked position goes last.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (callback != null) {
            String gName = parent.base.groupNames.get(which);
            callback.onLinkSelected(groupName, MultiTimerBase.NavigationAction.SELECT_GROUP, gName);
        }
        // Dismisses even when callback is null.
        dialog.dismiss();
    }
}
