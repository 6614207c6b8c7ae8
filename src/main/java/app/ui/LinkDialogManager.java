/*
 * Builds and caches the link-related dialogs for one activity. Its main job is the link-mode
 * chooser, which lists the navigation actions. When the current link is an existing timer or a
 * known group, it adds one extra entry naming that link and preselects it. Picking the timer or
 * group action opens a second list of enabled timers or of groups. Any other action is reported to
 * the LinkCallback straight away. The volume, color and group dialogs are created on first request
 * and kept for reuse.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import java.util.ArrayList;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

//	LinkDialogManager
public class LinkDialogManager
{
	public AlertDialog volumeDialog = null;
	public ColorListDialog colorListDialog = null;
	public TimerGroupDialog groupDialog = null;
	/**
	 * Display labels for the navigation actions. Index i must correspond to NavigationAction
	 * ordinal i.
	 */
	public String[] linkModeKeys = null;
	/**
	 * A copy of linkModeKeys plus one trailing slot, which createLinkModeDialog overwrites with
	 * the current link's label.
	 */
	public String[] linkModeLabels = null;
	public MultiTimerBase base = null;
	public boolean groupLinkExplained = false;
//
//	constructor
//
public LinkDialogManager(MultiTimerBase activity)
{
	base = activity;
	Resources res = activity.getResources();
	linkModeKeys = res.getStringArray(R.array.link_mode_keys);
	// The extra slot stays null until a timer or group link fills it.
	linkModeLabels = new String[linkModeKeys.length+1];
	System.arraycopy(linkModeKeys, 0, linkModeLabels, 0, linkModeKeys.length);
}

public AlertDialog getVolumeDialog() {
	if (this.volumeDialog == null) {
		// Created once per manager and reused on later calls.
		this.volumeDialog = new VolumeDialog(base);
	}
	return this.volumeDialog;
}

//
//	createLinkModeDialog
//
public AlertDialog createLinkModeDialog(final String key, final MultiTimerBase.NavigationAction mode,
		final String current, final LinkCallback callback)
{
	// checkLast selects the labels array that has the extra entry; checkThis is the row checked
	// initially.
	boolean checkLast = false;
	int checkThis = 0;
	if (mode != null) {
		if (mode == MultiTimerBase.NavigationAction.SELECT_TIMER) {
			String title = null;
			String group = null;
			if (current != null) {
				Timer2 timer = base.getOrLoadTimer(current, false);
				// If the linked timer cannot be loaded, the plain keys are shown with row 0
				// checked, not the timer action.
				if(timer==null) checkLast = false;
				else {
					title = timer.getTitle(true);
					group = timer.getGroup();
					// A timer outside the current group gets its group name appended, so a timer
					// "Tea" in group "Kitchen" is listed as "Tea  [Kitchen]".
					if (group != null && !group.equals(base.timerManager.getCurrentGroup())) {
						title = title + "  [" + base.timerManager.resolveGroupName(group) + "]";
					}
					// The shared last slot is overwritten on each call, and it is shown only when
					// checkLast is set, so a stale label never appears.
					linkModeLabels[linkModeLabels.length-1] = title;
					checkThis = linkModeLabels.length-1;
					checkLast = true;
				}
			}
		}
		else if (mode == MultiTimerBase.NavigationAction.SELECT_GROUP) {
			String group = null;
			// Only a group still present in groupNames gets the extra entry; otherwise row 0 is
			// checked.
			if (current != null && base.groupNames.contains(current)) {
				group = base.timerManager.resolveGroupName(current) + "  " + base.getString(R.string.group_link);
				linkModeLabels[linkModeLabels.length-1] = group;
				checkThis = linkModeLabels.length-1;
				checkLast = true;
			}
		}
		else {
			// For all other actions the checked row is the action's ordinal, which relies on the
			// keys following enum order.
			checkThis = mode.ordinal();
		}
	}
	
	String[] items = null;
	if (checkLast) {
		items = linkModeLabels;
	}
	else {
		items = linkModeKeys;
	}

	AlertDialog dialog = new AlertDialog.Builder(base)
		.setTitle(base.getResources().getString(R.string.dialog_link_mode_title))
		.setSingleChoiceItems(items, checkThis, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dlg, int which) {
			if (callback != null) {
				MultiTimerBase.NavigationAction[] modes = MultiTimerBase.NavigationAction.values();
				// the extra entry showing the current link
				if (which == 7) {
					if (mode == MultiTimerBase.NavigationAction.SELECT_TIMER) {
						callback.onLinkSelected(key, MultiTimerBase.NavigationAction.SELECT_TIMER, current);
					}
					else if (mode == MultiTimerBase.NavigationAction.SELECT_GROUP) {
						callback.onLinkSelected(key, MultiTimerBase.NavigationAction.SELECT_GROUP, current);
					}
				}
				else {
					// Any other row maps straight to the NavigationAction with that ordinal.
					MultiTimerBase.NavigationAction selected = MultiTimerBase.NavigationAction.values()[which];
					if (selected == MultiTimerBase.NavigationAction.SELECT_TIMER) {
						// The key is passed on as the old link only when the previous mode was
						// also a timer link.
						String oldLink = (mode == MultiTimerBase.NavigationAction.SELECT_TIMER ? key : null);
						ArrayList<String> titles = new ArrayList<String>();
						ArrayList<String> timerIds = new ArrayList<String>();
						// Only enabled timers are listed. titles and timerIds are filled in step,
						// so a picked row index maps back to the matching id.
						for (Timer2 timer : base.timers) {
							if (!timer.isEnabled()) continue;
							titles.add(timer.getTitle(true));
							timerIds.add(timer.getTimerId());
						}
						int index;
						// Falls back to the first row when there is no current link or it is not
						// among the enabled timers.
						if (current == null || (index = timerIds.indexOf(current)) < 0) index = 0;
						new AlertDialog.Builder(base)
							.setTitle(base.getResources().getString(R.string.dialog_timer_link_select))
							.setSingleChoiceItems(titles.toArray(new String[0]), index,
								new TimerSelectListener(LinkDialogManager.this, callback, timerIds, oldLink))
							.setNegativeButton(android.R.string.cancel, new RunActionClickListener(LinkDialogManager.this, callback))
							.setNeutralButton(R.string.select_from_all_groups, new ShowDialogClickListener(LinkDialogManager.this, oldLink, callback))
							.create().show();
					}
					else if (selected == MultiTimerBase.NavigationAction.SELECT_GROUP) {
						// As with timers, the old key is kept only when the link was already a
						// group link.
						String oldLink = (mode == MultiTimerBase.NavigationAction.SELECT_GROUP ? key : null);
						ArrayList<String> groups = new ArrayList<String>(base.groupNames.size());
						for (String g : base.groupNames) {
							groups.add(base.timerManager.resolveGroupName(g));
						}
						int index;
						// Indexes into groupNames, which is valid because groups was built from it
						// in the same order.
						if (current == null || (index = base.groupNames.indexOf(current)) < 0) index = 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(base)
							.setTitle(base.getResources().getString(R.string.dialog_group_link_select))
							.setSingleChoiceItems(groups.toArray(new String[0]),
								index, new GroupSelectListener(LinkDialogManager.this, callback, oldLink))
							.setNegativeButton(android.R.string.cancel, new CancelLinkClickListener(LinkDialogManager.this, callback));
						AlertDialog dialog = builder.create();
						// The show and dismiss listeners receive this manager, so they can work
						// with its state.
						dialog.setOnShowListener(new GroupLinkShowListener(LinkDialogManager.this));
						dialog.setOnDismissListener(new GroupSelectDismissListener(LinkDialogManager.this));
						dialog.show();
					}
					else callback.onLinkSelected(key, selected, null);
				}
			}
			// The chooser closes after every choice, even when there is no callback.
			dlg.dismiss();
		}
	}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1)
		{
			// Cancel is passed on only when a callback was supplied.
			if (callback != null)
				callback.onCancel();
		}
		
	}).create();
	return dialog;
}

/**
 * Built on first request from the activity's timer preferences, then cached.
 */
public ColorListDialog getColorListDialog() {
	if(colorListDialog==null)
		colorListDialog = new ColorListDialog(base, base.timerPrefs);
	return colorListDialog;
}

public String getModeLabel(MultiTimerBase.NavigationAction mode) {
	int n = 0;
	if(mode==null) n = 0;
	else n = mode.ordinal();
	// A null mode or an ordinal with no matching label falls back to entry 0; for example, ordinal
	// 9 with seven keys gives entry 0.
	if(linkModeKeys.length<=n || n<0) n = 0;
	return linkModeKeys[n];
}

public TimerGroupDialog getGroupDialog() {
	// An existing dialog that is not showing reloads its groups, so it reflects changes made since
	// it was built; one that is on screen is left unchanged.
	if(groupDialog == null)
		groupDialog = new TimerGroupDialog(base);
	else if(!groupDialog.isShowing())
		groupDialog.reloadGroups();
	return groupDialog;
}

//  interface LinkCallback
public interface LinkCallback
{
	/**
	 * Receives the caller's key, the chosen action and, for a timer or group link, the id or group
	 * name; other actions pass null.
	 */
	public void onLinkSelected(String key, MultiTimerBase.NavigationAction mode, String link);
	public void onCancel();
}
}
