/*
 * Lets the user pick a device ringtone from a single-choice list whose first row means none, and
 * previews each tapped tone on the ring stream. Each row tap stores the choice's URI string, which
 * is empty for none, then starts a player and a thread that waits up to the tone's length before
 * stopping and releasing it. Row taps, OK, Cancel and dismiss all call notifyAll on this
 * preference and clear the field, which ends the preview early. OK resolves the URI to a title for
 * the summary and persists it; Cancel persists nothing.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.DialogPreference;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingtonePreference extends DialogPreference {
    /**
     * Created on the first dialog build and reused afterwards. Its cursor supplies both the list
     * titles and the row-to-URI lookup in onClick.
     */
    public RingtoneManager ringtoneManager;
    /**
     * An empty string means no ringtone; null means nothing has been stored or chosen yet.
     */
    public String ringtoneUri;
    /**
     * The preview now playing, or null. The waiting thread keeps its own reference, so nulling
     * this field does not stop playback by itself; the notifyAll does.
     */
    public MediaPlayer previewPlayer;

    protected RingtonePreference() {
        super(null);
    }

    public static boolean persistValue(RingtonePreference rp, String uri) {
        return rp.persistString(uri);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Ends any earlier preview before starting the next one: notifyAll wakes its waiting
        // thread, which then stops and releases that player.
        if (previewPlayer != null)
            synchronized (RingtonePreference.this) {
                if (RingtonePreference.this.previewPlayer != null)
                    RingtonePreference.this.notifyAll();
                RingtonePreference.this.previewPlayer = null;
            }
        // Row 0 is the added none row, so list row n maps to cursor position n-1. For example,
        // tapping row 3 fetches the ringtone at cursor position 2.
        if (which == 0) {
            ringtoneUri = "";
        } else {
            Uri uri = ringtoneManager.getRingtoneUri(which - 1);
            if (uri == null) ringtoneUri = "";
            else {
                ringtoneUri = uri.toString();
                previewPlayer = new MediaPlayer();
                try {
                    previewPlayer.setDataSource(getContext(), uri);
                    // Preview plays on the ring stream.
                    previewPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    previewPlayer.prepare();
                } catch (IOException e) {
                    Log.e("TimerWidget", Log.getStackTraceString(e));
                    // A ringtone that can't be played keeps its choice but gets no preview.
                    previewPlayer.release();
                    previewPlayer = null;
                    return;
                }
                long dur = previewPlayer.getDuration();
                // Caps the wait at 356,400,000 ms; this int product stays within int range. A
                // length of zero or below, as for an unknown duration, falls back to 5000 ms.
                if (dur > 5400000 * 66) dur = 5400000 * 66;
                else if (dur <= 0) dur = 5000;
                previewPlayer.setLooping(false);
                previewPlayer.start();
                final long timeout = dur;
                final MediaPlayer started = previewPlayer;
                // Stops the preview after its duration or when another action wakes the thread
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            synchronized (RingtonePreference.this) {
                                // The player is captured when the preview starts, so clearing or
                                // replacing the field later does not keep this thread from
                                // releasing the player it started.
                                MediaPlayer player = started;
                                // wait releases the monitor, so onClick, OK, Cancel or onDismiss
                                // can enter and call notifyAll. A timeout and a wake-up both lead
                                // to the same cleanup below.
                                RingtonePreference.this.wait(timeout);
                                if (player != null) {
                                    if (player.isPlaying()) {
                                        player.stop();
                                    }
                                    player.reset();
                                    player.release();
                                }
                            }
                        } catch (InterruptedException ex) {
                        }
                    }
                });
                t.start();
            }
        }
    }


    /**
     * Dismissing the dialog by any route ends a running preview the same way as the buttons do.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (previewPlayer != null)
            synchronized (RingtonePreference.this) {
                if (RingtonePreference.this.previewPlayer != null)
                    RingtonePreference.this.notifyAll();
                RingtonePreference.this.previewPlayer = null;
            }
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (ringtoneManager == null) {
            ringtoneManager = new RingtoneManager(getContext());
            ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        }
        final Cursor ringtonesCursor = ringtoneManager.getCursor();
        List<String> names = new ArrayList<String>();
        // A null title fills row 0 as the no-ringtone entry, which keeps list rows one ahead of
        // cursor positions.
        names.add(null);
        // Titles are read only when the count is positive, so an empty cursor is never read.
        if (ringtonesCursor.getCount() > 0) {
            ringtonesCursor.moveToFirst();
            do {
                names.add(ringtonesCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            } while (ringtonesCursor.moveToNext());
        }
        int checkedRow = 0;
        if (ringtoneUri != null && ringtoneUri.length() > 0)
            checkedRow = ringtoneManager.getRingtonePosition(Uri.parse(ringtoneUri)) + 1;
        if (checkedRow < 0) checkedRow = 0;
        builder.setSingleChoiceItems(names.toArray(new CharSequence[0]),
                checkedRow, RingtonePreference.this);
        // A null ringtoneUri persists nothing. An empty one clears the summary. Otherwise the URI
        // is looked up, and if no title comes back it is reset to empty before being persisted.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (previewPlayer != null)
                    synchronized (RingtonePreference.this) {
                        if (RingtonePreference.this.previewPlayer != null)
                            RingtonePreference.this.notifyAll();
                        RingtonePreference.this.previewPlayer = null;
                    }
                if (ringtoneUri != null) {
                    if (ringtoneUri.length() == 0) {
                        setSummary(null);
                    } else {
                        Context ctx = getContext();
                        String ringtoneTitle = null;
                        if (ringtoneUri != null && ringtoneUri.length() > 0) {
                            Uri uri = Uri.parse(ringtoneUri);
                            if (uri != null) {
                                Ringtone ringtone = RingtoneManager
                                        .getRingtone(ctx, uri);
                                if (ringtone != null)
                                    ringtoneTitle = ringtone.getTitle(ctx);
                            }
                        }
                        if (ringtoneTitle == null) {
                            setSummary(null);
                            ringtoneUri = "";
                        } else {
                            setSummary(ringtoneTitle);
                        }
                    }
                    persistValue(RingtonePreference.this, ringtoneUri);
                }
            }
        });
        // Only stops the preview. ringtoneUri keeps the last tapped value in memory but is not
        // persisted here.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (previewPlayer != null)
                    synchronized (RingtonePreference.this) {
                        if (RingtonePreference.this.previewPlayer != null)
                            RingtonePreference.this.notifyAll();
                        RingtonePreference.this.previewPlayer = null;
                    }
            }
        });
    }

    /**
     * Restores the stored string, which is null if nothing was saved. Otherwise a non-null default
     * is adopted and written, while a null default leaves ringtoneUri unchanged.
     */
    @Override
    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            ringtoneUri = this.getPersistedString(null);
        } else {
            if (defaultValue != null) {
                ringtoneUri = (String) defaultValue;
                persistString(ringtoneUri);
            }
        }
    }
}
