/*
 * A screen of logged timer events with a search box, an event-type filter dialog and a popup menu
 * for CSV export, clearing, group toggling and switching between all timers and a single timer.
 * The constructor inflates the layout, wires the listeners and restores the type and group choices
 * from preferences. It then calls reloadEvents, which copies the logger's events into the adapter
 * and filters them. The typeFilter, groupFilter and timerFilter fields of adapter.filter are set
 * first; applyFilter then runs the filter either synchronously or through the Filter's
 * asynchronous path. The setShow methods keep the header columns and the adapter's column flags in
 * step.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.dialog.FileSharing;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;
import org.mivinia.util.MultiSelectListPreference;

public class TimerEventHistoryView extends LinearLayout {	
	public TextView titleView;
	public HistoryAdapter adapter;
	public EventLogger eventLog;
	public Button eventTypeFilterButton, backButton;
	public ImageButton historyMenuButton;
	public SearchView searchView;
	public ListView listView;
	/**
	 * eventTypeKeys holds the labels shown in the filter dialog and eventTypeValues the stored
	 * codes; eventTypeChecked is indexed the same way as both arrays.
	 */
	public CharSequence[] eventTypeKeys = null, eventTypeValues = null;
	public boolean[] eventTypeChecked = null;
	public TextView eventTimeField = null, titleField = null, groupField = null, timerEventField = null,
			remainingTimeField = null, orgTimeField = null;
	public MultiTimerApplication app;
	/**
	 * individualMode is true while one timer's history is shown; in that mode applyFilter drops
	 * the search query and updateGroupFilter clears the group restriction.
	 */
	public boolean showAllGroups = true, individualMode = false;
	/**
	 * Set by showTimerHistory and used by the next-timer menu item; showAllTimerHistory leaves it
	 * as it is.
	 */
	public Timer2 individualTimer = null;
	
	public SharedPreferences preferences = null;

	public TimerEventHistoryView(Context context, EventLogger eventLog) {
		super(context);
		app = (MultiTimerApplication) context.getApplicationContext();
		this.eventLog = eventLog;
		
		preferences = app.getConfigPrefs();
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.timer_event_history_view, this, true);
		titleView = view.findViewById(R.id.history_view_title);
		eventTypeFilterButton = view.findViewById(R.id.event_type_filter);
		searchView = view.findViewById(R.id.search_view);
		listView = view.findViewById(R.id.list_view);
		historyMenuButton = view.findViewById(R.id.history_menu);
		// Tints the menu icon with the title's default text colour so the two match.
		historyMenuButton.setColorFilter(titleView.getTextColors().getDefaultColor(), PorterDuff.Mode.SRC_IN);
		backButton = view.findViewById(R.id.back_button);
		
		remainingTimeField = view.findViewById(R.id.remaining_time_field_exp);
		orgTimeField = view.findViewById(R.id.org_time_field_exp);
		titleField = view.findViewById(R.id.title_field_exp);
		groupField = view.findViewById(R.id.group_field_exp);
		eventTimeField = view.findViewById(R.id.event_time_field_exp);
		timerEventField = view.findViewById(R.id.timer_event_field_exp);
		
		adapter = new HistoryAdapter(context);

		listView.setAdapter(adapter);

		// The show_group_type menu item writes this same key back after each toggle.
		showAllGroups = preferences.getBoolean("show_a_g_h", true);

		eventTypeFilterButton.setOnClickListener(new OnClickListener(){
			public void onClick(View view) {
				// The dialog edits a clone, so Cancel leaves eventTypeChecked untouched;
				// EventFilterConfirmListener copies the clone back on OK.
				final boolean[] checkedItems = eventTypeChecked.clone();
				new AlertDialog.Builder(TimerEventHistoryView.this.getContext()).setTitle(R.string.event_filter)
		        .setMultiChoiceItems(eventTypeKeys, checkedItems, new CheckedItemsListener(TimerEventHistoryView.this, checkedItems)) 
		        .setPositiveButton(android.R.string.ok, new EventFilterConfirmListener(TimerEventHistoryView.this, checkedItems)) 
		        .setNegativeButton(android.R.string.cancel, null).show();
			}
	    });
	    	
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
		    public boolean onQueryTextSubmit(String query) {
		        // Returning false leaves the submit to the SearchView's default handling;
		        // filtering already happens on each change below.
		        return false;
		    }

			@Override
		    public boolean onQueryTextChange(String newText) {
				// Refilters on every keystroke through the Filter's asynchronous path.
				adapter.filter.filter(newText);
		        return false;
		    }
		});

		historyMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu historyMenu = new PopupMenu(getContext(), v);
		        // Only the whole-history menu has the group toggle, so that item is looked up only
		        // there; its title names the action the next tap will take.
		        if (individualMode) {
		            historyMenu.inflate(R.menu.individual_timer_event_history_menu);
				} else {
					historyMenu.inflate(R.menu.whole_timer_event_history_menu);
					MenuItem menuShowGroupType = historyMenu.getMenu().findItem(R.id.show_group_type);
					if (showAllGroups) {
						menuShowGroupType.setTitle(R.string.show_only_current_group);
					} else {
						menuShowGroupType.setTitle(R.string.show_all_groups);
					}
				}

			    historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
		                    case R.id.menu_history_export: {
		                    	
		        				// The name carries only month and day, so two exports on the same
		        				// calendar day write to the same file and the later one overwrites
		        				// the earlier.
		        				String fileName = String.format("mt_event_history_%s.csv", new SimpleDateFormat("MM-dd").format(new Date()));
		        				// An unsupported encoding name makes the OutputStreamWriter
		        				// constructor throw, and the catch below handles it.
		        				String encoding = preferences.getString("hist_exp_enc", "UTF-8");

		        				try {
		        					// The file goes under cacheDir/documents;
		        					// FileProvider.getUriForFile throws unless a configured
		        					// provider path covers this folder.
		        					String cachePath = getContext().getCacheDir()+"/documents";
		        					
		        					File dir = new File(cachePath);
		        			        // mkdir creates a single level, which is enough because
		        			        // getCacheDir returns an existing directory.
		        			        if (!dir.exists()) dir.mkdir();

		        			        cachePath = cachePath + "/" + fileName;
		        			        
		        					PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(cachePath), encoding));

		        					// print headers
		        					writer.printf("%s,%s",
		        							TimerEventHistoryView.this.getContext().getString(R.string.event_time_field_exp),
		        							TimerEventHistoryView.this.getContext().getString(R.string.timer_title_field_exp));
		        					// The header columns use the same three flag checks as the row
		        					// loop, so each row lines up with its header.
		        					if (adapter.showGroup) {
		        						writer.printf(",%s", TimerEventHistoryView.this.getContext().getString(R.string.timer_group_field_exp));
		        					}
		        					writer.printf(",%s", TimerEventHistoryView.this.getContext().getString(R.string.timer_event_field_exp));
		        					if (adapter.showRemainingTime) {
		        						writer.printf(",%s", TimerEventHistoryView.this.getContext().getString(R.string.remaining_time_field_exp));
		        					}
		        					if (adapter.showOrgTime) {
		        						writer.printf(",%s", TimerEventHistoryView.this.getContext().getString(R.string.org_time_field_exp));
		        					}
		        					writer.println();

		        					// Only visibleEvents is exported, so the CSV holds exactly
		        					// what the current filters leave on screen.
		        					for (EventLogger.EventRecord e : adapter.visibleEvents) {
		        						
		        						// Commas are removed from the formatted time instead of
		        						// quoted, while the title, group and description go
		        						// through csvField.
		        						writer.printf("%s,%s",
		        								MultiTimerBase.formatDateTime(TimerEventHistoryView.this.getContext(), e.elapsed, true).replaceAll(",", ""),
		        								csvField(e.title));

		        						if (adapter.showGroup) {
		        							writer.printf(",%s", csvField(app.resolveGroupName(e.group.toString())));
		        						}
		        						writer.printf(",%s", csvField(e.describe(TimerEventHistoryView.this.getContext())));

		        						if (adapter.showRemainingTime) {
		        							writer.printf(",%s", EventLogger.formatDuration(e.remaining));
		        						}
		        						if (adapter.showOrgTime) {
		        							writer.printf(",%s", EventLogger.formatDuration(e.originalTime));
		        						}

		        						writer.println();
		        					}
		        					
		        					// Closing flushes the buffered text before the file is handed
		        					// over for sharing.
		        					writer.close();	

		        					File filePath = new File(cachePath);
		        					// Passing false for ownerOnly makes the file readable to all,
		        					// in addition to the content URI.
		        					filePath.setReadable(true, false);
		        					PackageInfo info = TimerEventHistoryView.this.getContext().getPackageManager().getPackageInfo(TimerEventHistoryView.this.getContext().getPackageName(), PackageManager.GET_PROVIDERS);
		        					// The authority of the first provider the package declares is
		        					// used, so that provider has to be the FileProvider covering
		        					// the cache path.
		        					String authority = info.providers[0].authority;
		        					Uri fileToShare = FileProvider.getUriForFile(TimerEventHistoryView.this.getContext(), authority, filePath);
		        					FileSharing.shareFile(app.activity,
		        							fileToShare, "text/csv", fileName, 
		        							TimerEventHistoryView.this.getContext().getString(R.string.history_export));

		        				} catch (Exception ex) {
		        					// Any failure, from the encoding to the sharing, is only
		        					// logged.
		        					Log.e("TimerEventHistoryView", "exportCSVFile()", ex);
		        				}
		        		    	break;
		                    }

		        		    case R.id.show_next_timer_history: {
		                        // findNextTimer gets the full timer list and the current timer; a
		                        // null result keeps the current view unchanged.
		                        if (individualMode && individualTimer != null) {
		                        	MultiTimerBase activity = app.activity;
		                        	Timer2 nextTimerWidget = activity.findNextTimer(activity.timerManager.getTimers(), individualTimer, true);
		                        	if (nextTimerWidget == null) {
		                        		break;
		                        	}
		                        	showTimerHistory(nextTimerWidget);
		                        }
		        		    	break;
		                    }
			            
				            case R.id.menu_clear_history: {
				            	AlertDialog.Builder builder = new AlertDialog.Builder(TimerEventHistoryView.this.getContext());
		                		
				            	builder.setMessage(R.string.clear_history_confirmation)
	       						.setPositiveButton(R.string.ok_string,new DialogInterface.OnClickListener() {
	       	        				 public void onClick(DialogInterface dialog, int whichButton) {
	       	        					 EventLogger log = TimerEventHistoryView.this.eventLog;
	       	        					 // Clearing, rewriting the file and reloading happen under
	       	        					 // the logger's lock, so other code that synchronizes on
	       	        					 // the logger never sees the log halfway through.
	       	        					 synchronized (log) {
	       	        						 log.clearEvents();
	       	        						 log.refreshFile2();
	       	     		        			 log.reloadEvents2();									
	       	        					 }

	       	        					 // The adapter lists are emptied directly under the
	       	        					 // adapter's lock, matching the lock reloadEvents uses for
	       	        					 // the same lists.
	       	        					 synchronized (adapter) {
	       	        						 adapter.visibleEvents.clear();
	       	        						 adapter.allEvents.clear();
	       	        						 adapter.notifyDataSetChanged();					
	       	        					 }           					
	       	        				 }
	       	        				 })
		       					.setNegativeButton(R.string.cancel_string, null).show();
		                		break;
		            	    }

		            	    case R.id.history_settings: {
		            	    	app.activity.openPreferences("history_related", true);
		                		break;
		            	    }
		            	    
		                    case R.id.show_group_type: {
		                        // The choice is flipped, the group filter is recomputed and the
		                        // list refiltered, and only then is it saved, so the list updates
		                        // at once and the next construction restores the same choice.
		                        showAllGroups = !showAllGroups;
		                        updateGroupFilter();
		        			    applyFilter(false);
		            		    SharedPreferences.Editor editor = preferences.edit();
		            		    editor.putBoolean("show_a_g_h", showAllGroups);
		            		    editor.apply();
		                        break;
		                    }
		                    
		                    case R.id.show_all_timer_history: {
		                        showAllTimerHistory();
		                        break;
		                    }
		                }
						// Returning false reports each item as not consumed by this listener.
						return false;
					}
			    });
			    historyMenu.show();
			}
	    });
		
		eventTypeKeys = getContext().getResources().getStringArray(R.array.history_event_type_keys);
		eventTypeValues = getContext().getResources().getStringArray(R.array.history_event_type_values);
		// On construction eventTypeChecked is still null here, so it is sized to match
		// eventTypeValues.
		if (eventTypeChecked == null) eventTypeChecked = new boolean[eventTypeValues.length];

		Set<String> selectedValue = null;
		String preference = preferences.getString("hist_e_t", null);
		// If decodeValues returns null, or no preference is stored, the codes "0" to "4" are
		// checked by default.
		if (preference != null) selectedValue = MultiSelectListPreference.decodeValues(preference);
		if (selectedValue == null) {
			String[] strings = { "0", "1", "2", "3", "4" };
	        selectedValue = new HashSet<>(Arrays.asList(strings));
		}
		
		// A flag is set only when its code is in the set; for example, stored {"0","2"} over the
		// values "0","1","2" gives true, false, true.
		for (int i = 0; i < eventTypeValues.length; i++) {
			eventTypeChecked[i] = selectedValue.contains(eventTypeValues[i]);
		}
		
		// This call has to come after eventTypeChecked is filled, because reloadEvents builds the
		// type filter from it.
		reloadEvents();
	}
	
	
	/**
	 * individualMode is set first because updateGroupFilter and applyFilter both read it; the
	 * title column is hidden because every row then belongs to the same timer.
	 */
	public void showTimerHistory(Timer2 timerWidget) {
    	individualMode = true;
    	searchView.setVisibility(View.INVISIBLE);
    	titleView.setText(String.format(getContext().getString(R.string.individial_timer_history_mode_title), timerWidget.getTimerTitle()));
    			
	    // The timer filter uses the timer's id, and the synchronous applyFilter below applies it
	    // before this method returns.
	    adapter.filter.timerFilter = timerWidget.getTimerId();
	    updateGroupFilter();
	    applyFilter(true);
	    adapter.showTitle = false;
    	adapter.notifyDataSetChanged();
    	titleField.setVisibility(View.GONE);
    	individualTimer = timerWidget;
    }
	
	/**
	 * Reverses showTimerHistory; any text still in the SearchView applies again, because
	 * applyFilter reads the query once individualMode is false.
	 */
	public void showAllTimerHistory() {
    	individualMode = false;
    	titleView.setText(R.string.timer_event_history);
    	searchView.setVisibility(View.VISIBLE);
	    adapter.filter.timerFilter = null;
	    updateGroupFilter();
	    applyFilter(true);
	    adapter.showTitle = true;
    	adapter.notifyDataSetChanged();
    	titleField.setVisibility(View.VISIBLE);
    }
	
	public void refreshFilter() {
		applyFilter(false);
	}
	
	/**
	 * With forceImmediately, performFiltering and publishResults run on the calling thread under
	 * the filter's lock, so the list is updated before return; otherwise Filter.filter does the
	 * work in the background and publishes later.
	 */
	public void applyFilter(boolean forceImmediately) {
		// In individual mode null is passed instead of the hidden search box's query.
		CharSequence constraint = (!individualMode) ? searchView.getQuery() : null;
		
		if (forceImmediately) {
			synchronized(adapter.filter) {
				adapter.filter.publishResults(constraint, adapter.filter.performFiltering(constraint));
			}
		} else {
			adapter.filter.filter(constraint);
		}
	}
	
	public void reloadEvents() {
    	ArrayList<EventLogger.EventRecord> records;
    	
    	// If the logger holds no events in memory, reloadEvents2 loads them under the logger's
    	// lock before its list is read.
    	synchronized (eventLog) {
			if (!eventLog.inMemory) eventLog.reloadEvents2();
			records = eventLog.events;
		}
	    
    	// Both adapter lists are refilled from the same records; visibleEvents stays unfiltered
    	// until the applyFilter call below narrows it.
    	synchronized (adapter) {
			adapter.visibleEvents.clear();
			adapter.allEvents.clear();
			if (records != null && records.size()>0) {
				adapter.visibleEvents.addAll(records);
				adapter.allEvents.addAll(records);
			}
			adapter.notifyDataSetChanged();
		}
    	
		// The type and group settings are set before the synchronous applyFilter, so the reloaded
		// list is filtered in one pass.
		adapter.filter.typeFilter = getEventTypeFilter();
	    updateGroupFilter();
	    applyFilter(true);
	}
	
	/**
	 * A CSV field that holds a comma, a quote or a line break goes in quotes, its quotes doubled.
	 */
	public static String csvField(Object value) {
		// String.valueOf turns null into the text "null".
		String s = String.valueOf(value);
		// The (?s) flag lets . cross line breaks, so a break anywhere matches; for example, the
		// value 5" timer becomes "5"" timer" with outer quotes, while plain text passes through
		// unchanged.
		if (s.matches("(?s).*[,\"\r\n].*")) {
			return "\"" + s.replace("\"", "\"\"") + "\"";
		}
		return s;
	}

	/**
	 * In individual mode the group filter is always null, whatever showAllGroups says; otherwise
	 * the current group is read from the app again on each call.
	 */
	public void updateGroupFilter() {
		// restrict to the current group unless all groups are shown
		String group = (!individualMode && !showAllGroups) ? app.getCurrentGroup() : null;
		adapter.filter.groupFilter = group;
	}
	
	/**
	 * Builds the set of checked type codes; for example, the flags true, false, true over the
	 * values "0","1","2" give {"0","2"}, and all-false flags give an empty set.
	 */
	public HashSet<CharSequence> getEventTypeFilter() {
		HashSet<CharSequence> result = new HashSet<>();
		
		for (int i = 0; i < eventTypeChecked.length; i++) {
			if (eventTypeChecked[i]) result.add(eventTypeValues[i]);
		}
		
		return result;
	}

	/**
	 * Each setShow method switches the header column and the adapter flag together, then redraws
	 * the rows; the CSV export picks its columns from the same flags.
	 */
	public void setShowOrgTime(boolean showOrgTime) {
    	if (showOrgTime) orgTimeField.setVisibility(View.VISIBLE);
    	else orgTimeField.setVisibility(View.GONE);
    	adapter.showOrgTime = showOrgTime;
    	adapter.notifyDataSetChanged();
	}

	public void setShowRemainingTime(boolean showRemainingTime) {
    	if (showRemainingTime) remainingTimeField.setVisibility(View.VISIBLE);
    	else remainingTimeField.setVisibility(View.GONE);
    	adapter.showRemainingTime = showRemainingTime;
    	adapter.notifyDataSetChanged();
	}

	public void setShowTimerGroup(boolean showTimerGroup) {
    	if (showTimerGroup) groupField.setVisibility(View.VISIBLE);
    	else groupField.setVisibility(View.GONE);
    	adapter.showGroup = showTimerGroup;
    	adapter.notifyDataSetChanged();
	}
	
	/**
	 * TextView.setTextSize reads the number as sp; the adapter keeps the same value for its rows,
	 * which take it up on redraw.
	 */
	public void setTextSize(int textSize) {
    	eventTimeField.setTextSize(textSize);
    	titleField.setTextSize(textSize);
    	groupField.setTextSize(textSize);
    	timerEventField.setTextSize(textSize);
    	remainingTimeField.setTextSize(textSize);
    	orgTimeField.setTextSize(textSize);
		adapter.textSize = textSize;
		adapter.notifyDataSetChanged();
	}
}
