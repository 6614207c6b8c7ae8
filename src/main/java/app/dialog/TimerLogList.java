package app.dialog;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.Timer2;

import java.io.BufferedReader;
import java.util.ArrayList;

import org.mivinia.multitimer.MultiTimerBase;

/**
 * Holds at most maxEntries log entries and feeds them to a list through the adapter.
 */
public class TimerLogList {
	public Context context = null;
	public int maxEntries = 100;
	public ArrayList<LogEntry> entries;
	public ListView listView = null;
	public EntryAdapter adapter;
	
	public interface ReaderHolder { }
	public interface WriterHolder { }
	
	public interface LogEntry { String toText(TimerLogList owner); }
	
	public TimerLogList(Context ctx, int max) {
		context = ctx;
		entries = new ArrayList<LogEntry>();
		adapter = new EntryAdapter(context);
		
		maxEntries = max;
		trimToMax();
	}
	
	public int getCount() {return adapter.getCount();}
	
	public ListView getListView() {
		if (listView == null) {
			listView = new ListView(context);
			listView.setAdapter(adapter);
			listView.setFastScrollEnabled(true);
		}
		return listView;
	}
	
	/**
	 * Reads one entry per line until end of stream, a blank line, a parse failure, or a full list.
	 * It refreshes the view once at the end. Fields are split on the whole ";$#". For example,
	 * "Tea;$#3;$#12345;$#Kitchen" gives title "Tea", stamp 12345 and group "Kitchen". The group
	 * field is optional.
	 */
	public void readEntries(ReaderHolder holder) {
		while (true) {
			MultiTimerBase.HistoryEntry entry = null;
			MultiTimerBase.EventLog log = (MultiTimerBase.EventLog) holder;
			BufferedReader reader = log.reader;
			if (reader != null) {
				try {
					String line = reader.readLine();
					if (line != null && line.length() != 0) {
						String[] parts = line.split(";\\$#");
						String title = parts[0];
						// Skips the second field, which writeEntries always writes as 3.
						long stamp = Long.parseLong(parts[2]);
						String group = parts.length > 3 ? parts[3] : null;
						entry = log.owner.new HistoryEntry(title, group, Timer2.TimerState.FINISHED, log.header, stamp);
					}
				} catch (Exception e) {Log.e("MultiTimerBase", "read()", e);}
			}
			// A line that fails to parse leaves entry null, which ends the read.
			if (entry != null && entries.size() < maxEntries)
				entries.add(entry);
			else {
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	
	/**
	 * Removes from the tail, so the first maxEntries entries are kept.
	 */
	public void trimToMax() {
		if (entries.size() > maxEntries) {
			while (entries.size() > maxEntries) {
				entries.remove(maxEntries);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	public void writeEntries(WriterHolder holder) {
		for (LogEntry entry : entries) {
			MultiTimerBase.EventLog log = (MultiTimerBase.EventLog) holder;
			if (log.writer == null)
				continue;
			MultiTimerBase.HistoryEntry histEntry = (MultiTimerBase.HistoryEntry) entry;
			// Uses the same field order that readEntries parses. A null group name is written as
			// an empty field, which reads back as no group.
			String msg = String.format("%s%s%d%s%d%s%s", histEntry.title, ";$#", 3, ";$#", histEntry.timestamp, ";$#", histEntry.groupName == null ? "" : histEntry.groupName);
			log.writer.println(msg);
		}
	}

	public void setMaxEntries(int newMax) {
		maxEntries = newMax;
		trimToMax();
	}
	
	public class EntryAdapter extends BaseAdapter {
		
		public EntryAdapter(Context context) {
		}
		
		@Override public int getCount() {return entries.size();}

		@Override
		public Object getItem(int position) {
			if (entries.size() <= position)
				return null;
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View old_view, ViewGroup parent) {
			TextView view = (TextView) old_view;
			if (view == null) {
				view = new TextView(context);
				view.setPadding(5, 3, 5, 3);
			}
			if (entries.size() > position)
				view.setText(entries.get(position).toText(TimerLogList.this));
			return view;
		}
	}
}
