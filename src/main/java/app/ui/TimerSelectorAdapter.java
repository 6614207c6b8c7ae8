/*
 * Feeds an expandable list of timers grouped by group key. groups gives the group order, children
 * maps each group key to its child keys, and titles maps each child key to the text shown. Group
 * rows show the name the application resolves for the key, in bold. Ids are plain positions, and
 * hasStableIds reports false.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.mivinia.multitimerfree.R;

public class TimerSelectorAdapter extends BaseExpandableListAdapter {

	public Context context = null;
	public MultiTimerApplication app = null;
	public List<String> groups = null; 
	public HashMap<String,List<String>> children = null;
	public HashMap<String,String> titles = null;

	public TimerSelectorAdapter(Context context, List<String> groups, HashMap<String,List<String>> children, HashMap<String,String> childTitles) {
		this.context = context;
		// The context's application must be a MultiTimerApplication, or this cast throws.
		this.app = (MultiTimerApplication)context.getApplicationContext();
		this.groups = groups;
		this.children = children;
		this.titles = childTitles;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Every group key needs an entry in children; a missing one throws a NullPointerException
		// here and in getChildrenCount.
		return children.get(groups.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		String childKey = (String)getChild(groupPosition, childPosition);
		// A child key absent from titles yields a null title.
		String title = titles.get(childKey);

		// Rows are inflated once and then reused through convertView, so the text is set again on
		// every call.
		if(convertView == null) {
			LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = factory.inflate(R.layout.timer_selector_list_item, null);
		}

		((TextView)convertView.findViewById(R.id.item_title)).setText(title);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(groups.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String groupKey = groups.get(groupPosition);
		// The group row shows the application's resolved name rather than the raw key.
		String groupTitle = app.resolveGroupName(groupKey);
		
		if(convertView == null) {
			LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = factory.inflate(R.layout.timer_selector_list_group, null);
		}

		TextView titleTextView = (TextView) convertView.findViewById(R.id.group_title);
		
		titleTextView.setTypeface(null, Typeface.BOLD);
		titleTextView.setText(groupTitle);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
