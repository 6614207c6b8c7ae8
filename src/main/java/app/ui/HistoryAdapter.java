/*
 * Shows event history records in a list and filters them by title text, type, group and timer.
 * Filtering reads allEvents under the adapter's lock and builds a new list of matching records.
 * publishResults then swaps that list in as visibleEvents, which getCount, getItem and getView
 * read. getView reuses row views through a ViewHolder tag and reapplies text size and column
 * visibility on every bind.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import app.ui.EventLogger.EventRecord;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

public class HistoryAdapter extends BaseAdapter implements Filterable {
	
	/**
	 * All criteria must match; a null field imposes no restriction. A non-empty constraint must
	 * appear as a case-sensitive substring of the title.
	 */
	public class HistoryFilter extends Filter {
		
		public HashSet<CharSequence> typeFilter = null;
		public String groupFilter = null;
		public CharSequence timerFilter = null;

		@Override
		public FilterResults performFiltering(CharSequence constraint) {
			// performFiltering runs on the Filter's worker thread; locking the adapter keeps this
			// loop from interleaving with the synchronized adapter methods.
			synchronized (HistoryAdapter.this) {
				FilterResults results = new FilterResults();
				
				ArrayList<EventRecord> visibleEvents = new ArrayList<EventRecord>();
				
				for (int i = 0; i < HistoryAdapter.this.allEvents.size(); i++) {
					EventRecord event = HistoryAdapter.this.allEvents.get(i);
					
					if (constraint != null && constraint.length() > 0) {
						if (!event.title.toString().contains(constraint.toString())) {
							continue;
						}
					}
					
					if (this.typeFilter != null && !this.typeFilter.contains(event.type)) {
						continue;
					}
					
					if (this.groupFilter != null && !this.groupFilter.equals(event.group)) {
						continue;
					}
					
					if (this.timerFilter != null && !this.timerFilter.equals(event.timerId)) {
						continue;
					}
					
					// The results hold new EventRecord objects carrying the same field values.
					visibleEvents.add(new EventRecord(
						event.timerId,
						event.title,
						event.group,
						event.type,
						event.extra,
						event.elapsed,
						event.remaining,
						event.originalTime
					));
				}
				
				results.count = visibleEvents.size();
				results.values = visibleEvents;
				
				return results;
			}
		}
		@Override
		public void publishResults(CharSequence constraint, FilterResults results) {
			// Filter delivers this on the UI thread; replacing the list and notifying redraws the
			// rows.
			HistoryAdapter.this.visibleEvents = (ArrayList<EventRecord>) results.values;
			HistoryAdapter.this.notifyDataSetChanged();
		}
	}
	
	/**
	 * The rows currently shown. The list starts empty and is replaced as a whole by each filter
	 * result.
	 */
	public ArrayList<EventRecord> visibleEvents = null;
	public ArrayList<EventRecord> allEvents = null;
	public HistoryFilter filter = null;
	public MultiTimerBase timerApp = null;
	
	public boolean showRemainingTime = true;
	public boolean showOrgTime = false;
	public boolean showTitle = true;
	public boolean showGroup  = true;
	/**
	 * Applied to every column on each bind through TextView.setTextSize, whose default unit is
	 * scaled pixels.
	 */
	public int textSize = 14;
	
	
	public Context context = null;
	
	public class ViewHolder {
		public TextView titleView;
		public TextView groupView;
		public TextView eventView;
		public TextView timeView;
		public TextView remainingView;
		public TextView orgTimeView;
	}
	
	
	public HistoryAdapter(Context context) {
		this.context = context;
		this.visibleEvents = new ArrayList<EventRecord>();
		this.allEvents = new ArrayList<EventRecord>();
		this.filter = new HistoryFilter();
	
		// The application context must be an AppContext, or this cast throws ClassCastException.
		this.timerApp = ((AppContext)context.getApplicationContext()).activity;
	}
	
	@Override
	public synchronized int getCount() {
		return this.visibleEvents.size();
	}

	@Override
	public Filter getFilter() {
		return this.filter;
	}

	@Override
	public synchronized Object getItem(int position) {
		return this.visibleEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever filtering changes the list.
		return position;
	}

	@Override
	public synchronized View getView(int position, View convertView, ViewGroup parent) {
			
		EventRecord event = this.visibleEvents.get(position);
		// A null entry returns convertView unchanged, which may itself be null.
		if (event == null) return convertView;
			
			ViewHolder holder = null;

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(this.context);
				convertView = inflater.inflate(R.layout.timer_event_history_row, parent, false);

				// Creates a ViewHolder and stores references to the row's column views
				holder = new ViewHolder();
				holder.titleView = (TextView)convertView.findViewById(R.id.title_column);
				holder.groupView = (TextView)convertView.findViewById(R.id.group_column);
				holder.timeView = (TextView)convertView.findViewById(R.id.time_column);
				holder.eventView = (TextView)convertView.findViewById(R.id.event_column);
				holder.remainingView = (TextView)convertView.findViewById(R.id.remaining_time_column);
				holder.orgTimeView = (TextView)convertView.findViewById(R.id.org_time_column);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows keep whatever the previous bind set, so size, text and visibility are
			// all set again on every call.
			holder.titleView.setTextSize(this.textSize);
			holder.groupView.setTextSize(this.textSize);
			holder.eventView.setTextSize(this.textSize);
			holder.timeView.setTextSize(this.textSize);
			holder.remainingView.setTextSize(this.textSize);
			holder.orgTimeView.setTextSize(this.textSize);
			
			holder.titleView.setText(event.title);
			// The group name goes through AppContext.resolveGroupName only while timerApp is
			// non-null; otherwise the stored group text is shown as is.
			holder.groupView.setText(this.timerApp != null ? ((AppContext)this.context.getApplicationContext()).resolveGroupName(event.group.toString()) : event.group);
			holder.eventView.setText(event.describe(this.context));
			// elapsed is shown as a date and time, while remaining and originalTime are shown as
			// durations in seconds.
			holder.timeView.setText(MultiTimerBase.formatDateTime(this.context, event.elapsed, true));
			
			holder.remainingView.setText(EventLogger.formatDuration(event.remaining));
			holder.orgTimeView.setText(EventLogger.formatDuration(event.originalTime));
			
			if (this.showOrgTime) {
				holder.orgTimeView.setVisibility(View.VISIBLE);
			}
			else {
				holder.orgTimeView.setVisibility(View.GONE);
			}
			
			if (this.showRemainingTime) {
				holder.remainingView.setVisibility(View.VISIBLE);
			}
			else {
				holder.remainingView.setVisibility(View.GONE);
			}
			
			if (this.showTitle) {
				holder.titleView.setVisibility(View.VISIBLE);
			}
			else {
				holder.titleView.setVisibility(View.GONE);
			}
			
			if (this.showGroup) {
				holder.groupView.setVisibility(View.VISIBLE);
			}
			else {
				holder.groupView.setVisibility(View.GONE);
			}

			return convertView;
		}
		
	
}
