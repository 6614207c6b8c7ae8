/*
 * Offers a single-choice dialog of sounds for a preference. Row 0 is silent, then come the sounds
 * in app.addedUris, each with a delete sub-menu, then the system ringtones. Tapping a row plays
 * that sound once as a preview. A background thread stops and releases the player after the
 * sound's duration, or sooner when the preference's monitor is notified. Every path that ends a
 * preview calls notifyAll under the preference's lock and clears player: another tap, dismissal,
 * any button, or deleting the checked sound. OK persists selectedRingtone and shows its title as
 * the summary. An empty string means silent.
 */
package org.mivinia.multitimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;

import app.ui.AppContext;
import app.dialog.Logger;
import app.dialog.MenuAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mivinia.multitimerfree.R;

/**
 * This class is an alternative class used to select ringtone.
 */
public class RingtonePreference2 extends DialogPreference {
    public MediaPlayer player = null;
    public AppContext app = null;
    /**
     * The URI string last picked. "" means silent. null means nothing was chosen or persisted, and
     * then OK persists nothing.
     */
    public String selectedRingtone = null;
    public int streamType = AudioManager.STREAM_ALARM;
    public String silentLabel = null;
    /**
     * Called when the neutral add-sound button is pressed. It may stay null.
     */
    public SoundPickListener listener = null;

    public interface SoundPickListener {
        void onListen();
    }

	public RingtonePreference2(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public RingtonePreference2(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		silentLabel = getContext().getResources().getString(R.string.silent);
        app = (AppContext) context.getApplicationContext();
	}

	/**
	 * Receives list taps, with which as the row index, because the preference is registered as the
	 * single-choice listener. It ends any running preview first, then records the choice and
	 * starts a new preview.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		AlertDialog alertDialog = (AlertDialog)dialog;

		// Checking, then locking and checking again, makes notifyAll run while holding the monitor
		// the preview thread waits on.
		if (player != null) {
			synchronized(this) {
				if (player != null) notifyAll();
				player = null;
			}
		}
		
		// Row 0 is the silent entry, so no preview is played.
		if (which == 0) {
			selectedRingtone = "";
			return;
		}

		ListView listView = alertDialog.getListView();
		MenuAdapter.MenuItemData data = (MenuAdapter.MenuItemData)listView.getAdapter().getItem(which);

		// A row without a tag leaves selectedRingtone as it was.
		if (data == null) return;
		if (data.tag == null) return;
		Uri uri = Uri.parse((String)data.tag);
		if (uri == null) {
			selectedRingtone = "";
			return;
		}

		selectedRingtone = (String)data.tag;

		final long waitMilli;
		try {
			player = new MediaPlayer();
			player.setDataSource(getContext(), uri);
			player.setAudioStreamType(streamType);
			player.prepare();

			long duration = player.getDuration();
			// The wait is capped at 99 hours, which is 356,400,000 ms. An unknown or non-positive
			// duration, such as -1, gives a five-second window instead.
			if (duration > 99 * 60 * 60 * 1000) duration = 99 * 60 * 60 * 1000;
			else if (duration <= 0) duration = 5000;

			waitMilli = duration;
			player.setLooping(false);
			player.start();
		} catch(Exception e){
			e.printStackTrace(); 
			if (Logger.isInitialized()) Logger.writeLine("main", "RingtonePreference2:onClick() " + Log.getStackTraceString(e), true);
			selectedRingtone = "";
			if (player != null) player.release();
			player = null;
			return;
		}

		// The thread keeps its own reference, because player is set to null wherever the preview
		// is ended.
		final MediaPlayer a_player = player;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized(RingtonePreference2.this) {
					    // wait releases the monitor, so a notifyAll from the UI thread wakes it
					    // early. Timed out or woken, it then stops, resets and releases that
					    // player. notifyAll wakes every waiting preview thread, not just the
					    // latest one.
					    RingtonePreference2.this.wait(waitMilli);
					    if (a_player != null) {
							if (a_player.isPlaying()) a_player.stop();
							a_player.reset();
							a_player.release();
					    }
					}
				} catch(InterruptedException e) {
					// Ignore.
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		if (player != null) {
			synchronized(this) {
				if (player != null) notifyAll();
				player = null;
			}
		}		
	}

	/**
	 * Builds the rows and the initially checked index. Indexes run 0 for silent, 1..n for the
	 * added sounds, then the system ringtones. defaultIndex is the row whose tag equals the
	 * persisted value. Example: with two added sounds and the persisted URI equal to the second,
	 * defaultIndex becomes 2.
	 */
	@Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
    	// build list of melodies.
		List<String> list2 = app.addedUris;

        // set default checked value.
		String uriName = getPersistedString(null);
        selectedRingtone = uriName;
		
		int defaultIndex = 0;
		ArrayList<MenuAdapter.MenuItemData> dataList = new ArrayList<>();

    	try {
    		dataList.add(new MenuAdapter.MenuItemData(silentLabel, null, null));

            // user added melodies.
    		if (list2 != null) {
				List<String> subMenu = Arrays.asList(getContext().getString(R.string.delete));
                List<Integer> subMenuIds = Arrays.asList(0);
    			for(int i=0; i<list2.size(); ++i) {
    				String filePath2 = list2.get(i);
	                dataList.add(new MenuAdapter.MenuItemData(app.getRingtoneTitle(filePath2), subMenu,
                            subMenuIds, filePath2));
    				// The i + 1 accounts for the silent row at index 0.
    				if ((uriName != null) && filePath2.equals(uriName)) defaultIndex = i + 1;
    			}
    		}

			RingtoneManager ringtoneManager = new RingtoneManager(getContext());
			ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
			Cursor cursor = ringtoneManager.getCursor();

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Rows are added only when the cursor has more than two columns. Column 1 is
					// read as the ringtone title.
					if (cursor.getColumnCount() > 2) {
						String title = cursor.getString(1);
						String filePath2 = ringtoneManager.getRingtoneUri(cursor.getPosition()).toString();

						dataList.add(new MenuAdapter.MenuItemData(title, null, null, filePath2));
						// The defaultIndex == 0 check keeps an earlier match among the added
						// sounds. A match here is the index of the row just appended.
						if (defaultIndex == 0 && uriName != null && uriName.equals(filePath2)) defaultIndex = dataList.size() - 1;
					}
				} while(cursor.moveToNext());
			}

			cursor.close();
        }
        catch(Exception e) {
        	e.printStackTrace();
			if (Logger.isInitialized()) Logger.writeLine("main", "RingtonePreference2:onPrepareDialogBuilder() " + Log.getStackTraceString(e), true);
        }
		if (defaultIndex < 0) defaultIndex = 0;

    	MenuAdapter adapter = new MenuAdapter(getContext(), 0, dataList);
    	// Handles the delete sub-menu item (id 0) of an added sound by removing it from the app's
    	// list and from the adapter. If the removed row was the adapter's selected row, the
    	// preview ends and silent is persisted at once, without waiting for OK. Otherwise the
    	// check is moved back to the row whose tag matches selectedRingtone, since removal shifts
    	// later rows.
    	adapter.listener = new MenuAdapter.OnMenuItemSelectedListener() {
			@Override
			public void onMenuItemSelected(MenuAdapter.MenuItemData data,
			                               int position, CharSequence title, int which, MenuAdapter menuAdapter) {
                if (which == 0) {
                    app.removeAddedUri((String)data.tag);
					// Both positions are taken before remove, because removing a row shifts the
					// rows after it.
					int removedPosition = menuAdapter.getPosition(data);
					MenuAdapter.MenuItemData selectedItem = menuAdapter.selectedItem;
					int selectedPosition = selectedItem == null ? -1 : menuAdapter.getPosition(selectedItem);
                    menuAdapter.remove(data);
					if (selectedPosition == removedPosition) {
						synchronized(RingtonePreference2.this) {
							if (player != null) RingtonePreference2.this.notifyAll();
							player = null;
						}
						selectedRingtone = "";
						setSummary(silentLabel);
						persistString(selectedRingtone);
					} else {
						// re-select.
						if (selectedRingtone != null) {
							AlertDialog alertDialog = (AlertDialog) getDialog();
							ListView listView = alertDialog.getListView();
							if (selectedRingtone.length() == 0) {
								listView.setItemChecked(0, true);
							} else {
								MenuAdapter adapter2 = (MenuAdapter)listView.getAdapter();
								int max = adapter2.getCount();
								outer:
								for (int count=1; count<max; ++count) {
									MenuAdapter.MenuItemData r = adapter2.getItem(count);
									if ((r.tag != null) && r.tag.equals(selectedRingtone)) {
										listView.setItemChecked(count, true);
										break outer;
									}
								}
							}
						}
                    }

                }
			}
		};

    	// Passing this makes list taps arrive at onClick above with the row index.
    	builder.setSingleChoiceItems(adapter, defaultIndex, this);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if (player != null) {
            		synchronized(RingtonePreference2.this) {
	            		if (player != null) RingtonePreference2.this.notifyAll();
	            		player = null;
            		}
            	}
            	// If a sound's title can no longer be resolved, the sound is stored as silent.
            	if (selectedRingtone != null) {
            		if (selectedRingtone.length() == 0) {
            			setSummary(silentLabel);
            		} else {
            			String title = app.getRingtoneTitle(selectedRingtone);
            			if (title == null) {
            				setSummary(silentLabel);
            				selectedRingtone = "";
            			} else {
            				setSummary(title);
            			}
            		}
            		persistString(selectedRingtone);
            	}
            }
        });
        
        // Only ends the preview. selectedRingtone keeps the tapped value but is not persisted, and
        // the next onPrepareDialogBuilder reloads it from storage.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
        		if (player != null) {
            		synchronized(RingtonePreference2.this) {
            			if (player != null) RingtonePreference2.this.notifyAll();
	            		player = null;
            		}
        		}
            }
        });

        // Ends any preview, then hands control to listener. Like any button, it also closes the
        // dialog.
        builder.setNeutralButton(R.string.add_sound, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (player != null) {
					synchronized (RingtonePreference2.this) {
						if (player != null) RingtonePreference2.this.notifyAll();
						player = null;
					}
				}

				if (listener != null) listener.onListen();
			}
		});
    }
    
    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the stored string is loaded. Otherwise a non-null default is both
        // adopted and written.
        if (restoreValue) {
            selectedRingtone = getPersistedString(null);
        } else if (defaultValue != null) {
            selectedRingtone = (String) defaultValue;
            persistString(selectedRingtone);
        }
    }

    public RingtonePreference2(Context context) {
		this(context, null);
	}
}
