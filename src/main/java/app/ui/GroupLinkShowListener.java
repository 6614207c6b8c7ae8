/*
 * Shows a one-time explanation when the link dialog opens. The first time, it calls
 * onTimerCountChanged with the group_link_exp string and saves group_link_exp_done. The owner's
 * groupLinkExplained field caches that flag, so preferences are read at most once per owner.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class GroupLinkShowListener implements DialogInterface.OnShowListener {
    public final LinkDialogManager owner;
    public GroupLinkShowListener(LinkDialogManager linkDialogManager) {
        owner = linkDialogManager;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if(owner.groupLinkExplained) return;
        owner.groupLinkExplained = owner.base.prefs.getBoolean("group_link_exp_done", false);
        if(!owner.groupLinkExplained){
            // The field is set before the call, so a show during the call returns at the first
            // check.
            owner.groupLinkExplained = true;
            owner.base.onTimerCountChanged("GROUP_SELECT_FOR_LINK", R.string.group_link_exp, 1);
            SharedPreferences.Editor editor = owner.base.prefs.edit();
            editor.putBoolean("group_link_exp_done", true);
            // Once persisted, a later owner that starts with the field false reads true and skips.
            MultiTimerBase.applyEditor(editor);
        }
    }
}
