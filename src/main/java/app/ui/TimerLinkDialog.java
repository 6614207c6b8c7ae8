/*
 * Dialog that lists each group with its enabled timers in an expandable list, for choosing a timer
 * to link to. For every group name it collects the timer ids and matching titles, keeps only
 * enabled timers, and builds an id-to-title map. Titles come from live Timer2 objects when the
 * group is loaded, or from stored preferences otherwise. Tapping a timer reports it as a
 * SELECT_TIMER link for the given key and closes the dialog; Cancel calls onCancel.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

import c.b.a.b.b.i.KeysAndAssets;

//
//    TimerLinkDialog
public class TimerLinkDialog extends AlertDialog
{
	public ExpandableListView linkList = null;
	public TimerSelectorAdapter adapter = null;
	
	public MultiTimerBase base = null;
	public LinkDialogManager.LinkCallback callback = null;

//
//    constructor
//
public TimerLinkDialog(Context context, final String key, LinkDialogManager.LinkCallback listener)
{
	super(context);
	
    setIcon(0);
    
    callback = listener;
    
    // The activity is taken from the application context, which must be an AppContext.
    AppContext ctx = (AppContext)context.getApplicationContext();
    base = ctx.activity;
    
	LinearLayout root = new LinearLayout(context);
	LinearLayout.LayoutParams params = null;
	root.setOrientation(LinearLayout.VERTICAL);
	params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.FILL_PARENT,
		LinearLayout.LayoutParams.WRAP_CONTENT);
	root.setLayoutParams(params);

	linkList = new ExpandableListView(context);
	linkList.setLayoutParams(params);
	root.addView(linkList);
	
    ArrayList<String> groupArray = new ArrayList<String>();
    HashMap<String , List<String> > timerArray = new HashMap<String , List<String> >();
    HashMap<String, String> titleMap = new HashMap<String, String>();
	
	// Groups are added in groupNames order, which is the order they appear in the list.
	for(String g : base.groupNames) {
		TimerGroup group = base.timerStore.findGroup(g);

		groupArray.add(group.group);

		List<String> timerIds = group.getTimerIds();

		List<String> titles = new ArrayList<String>();
		// A loaded group supplies titles from its timers in memory; otherwise they are read from
		// preferences per id.
		if(group.isLoaded()) {
			for(Timer2 timer : group.timers)
				titles.add(timer.alarm.original);
		}
		else {
			List<String> ids = group.getTimerIds();
			if(ids == null)
				titles = null;
			else {
				for(String id : ids) {
					SharedPreferences prefs = group.host.timerPrefs;
					// A timer with no stored title is shown with an empty title rather than null.
					String title = prefs.getString(KeysAndAssets.key("TITLE-", id), null);
					if(title == null) title = "";
					titles.add(title);
				}
			}
		}
		
		List<String> tArray = new ArrayList<String>();
		
		if (timerIds != null) {
			// titles holds one entry per id in the same order, so titles.get(i) is the title for
			// timerIds.get(i).
			for (int i=0; i < timerIds.size(); i++) {
				String timerId = timerIds.get(i);
				MultiTimerBase activity = base;
				Timer2 timer = activity.timerStore.findTimer(timerId);
				boolean isEnabled;
				// Enabled state comes from the live timer when it is loaded, otherwise from the
				// stored preferences.
				if (timer != null) {
					isEnabled = timer.isEnabled();
				}
				else {
					SharedPreferences prefs = activity.timerPrefs;
					isEnabled = Timer2.isTimerEnabled(prefs, timerId);
				}
				if (isEnabled) {
					String title = titles.get(i);
					tArray.add(timerId);
					titleMap.put(timerId, title);
				}
			}
		}

		// Every group gets a child list, which is empty when none of its timers are enabled.
		timerArray.put(g, tArray);
	}
	
	// The adapter receives the group names, the per-group id lists and the id-to-title map it
	// needs to draw each row.
	adapter = new TimerSelectorAdapter(context, groupArray, timerArray, titleMap);
	linkList.setAdapter(adapter);
		
	//  set title of the dialog
    setTitle(context.getResources().getString(R.string.dialog_timer_link_select));

    //	set buttons for the dislog
	setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener()
		{ public void onClick(DialogInterface dialog, int which) { callback.onCancel(); } });
	
	linkList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			String group = adapter.groups.get(groupPosition);
			// Missing entries make the click return false without reporting a link.
			if(group==null) return false;
			List<String> timers = adapter.children.get(group);
			if(timers==null)return false;
			String timer = timers.get(childPosition);
			if(timer==null)return false;
			// The picked id goes to the callback as a timer link for the caller's key.
			callback.onLinkSelected(key, MultiTimerBase.NavigationAction.SELECT_TIMER, timer);
			TimerLinkDialog.this.dismiss();
			// Returning false tells the list view the click was not consumed.
			return false;
		}});	
	
	setView(root);
	// Keeps the soft keyboard hidden and the layout unchanged while the list is shown.
	getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
			| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
}

}
