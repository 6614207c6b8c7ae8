/*
 * Plays alarm sounds, spoken text and vibration for alarms identified by string ids, each on its
 * own timing thread that runs until its duration ends or a stop call wakes it. MediaPlayerWrapper
 * and TtsWrapper each start that thread from play or speak. The thread waits on the wrapper's
 * monitor, then frees the player or engine. It then removes its id from the shared map and id list
 * under the map's lock and reports to its SoundCompletionListener. Both wrappers share one
 * VibrationManager, which pulses the vibrator while any id is registered with it. The outer class
 * also saves and restores the alarm and music stream volumes, applies a global mute and requests
 * or abandons transient audio focus.
 */
package app.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import app.dialog.Logger;
import util.text.TextBuilder;
import org.mivinia.multitimerfree.R;

public class AlarmSoundManager {

	public interface SoundCompletionListener {
		/**
		 * The manually argument receives forcedStop from a media player or stoppedByUser from a
		 * text-to-speech engine.
		 */
		void onSoundComplete(AlarmSoundManager manager, String soundId, long startTime, boolean manually);
	}

	public Context context = null;
	public AudioManager audioManager = null;
	/**
	 * A value of -1 means no volume is saved. keepCurrentVolume takes a new snapshot only while
	 * both saved volumes are -1, unless it is forced.
	 */
	public int savedAlarmVolume = -1;
	public int savedMusicVolume = -1;
	/**
	 * Entries are removed by each wrapper's thread when it ends. mediaPlayerIds is kept in step
	 * with this map under the map's lock, and getActiveCount and getSoundIds read the list.
	 */
	public final ConcurrentHashMap<String, MediaPlayerWrapper> mediaPlayers = new ConcurrentHashMap<>();
	/**
	 * This is a plain HashMap, so every access here synchronizes on the map itself, as does the
	 * ttsIds list that parallels it.
	 */
	public final HashMap<String, TtsWrapper> ttsEngines = new HashMap<>();
	public VibrationManager vibrationManager = null;
	public ArrayList<String> mediaPlayerIds = new ArrayList<String>();
	public ArrayList<String> ttsIds = new ArrayList<String>();
	/**
	 * Read when a player starts or an engine begins speaking, so a mute set earlier applies to
	 * sounds started later.
	 */
	public boolean muted = false;
	public String lastSoundId = null;
	/**
	 * Set only after a focus request returns without throwing, and releaseAudioFocus does nothing
	 * while it is false.
	 */
	public boolean audioFocusHeld = false;

	public AlarmSoundManager(Context context) {
		super();
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		vibrationManager = new VibrationManager(this.context);
	}

	public class MediaPlayerWrapper implements Runnable {
		public MediaPlayer player = null;
		public boolean stopped = false;
		public boolean forcedStop = false;
		public Uri soundUri = null;
		public String id = null;
		public long startTime = -1;
		public long durationMillis = 0;
		public boolean vibrate = false;
		public SoundCompletionListener listener = null;

		/**
		 * The player is prepared synchronously and set to loop. If any step throws, soundUri
		 * becomes null, which on API 29 and above makes play substitute the silent clip.
		 */
		public MediaPlayerWrapper(String id, long startTime, Uri uri, int streamType, long durationMillis,
                                  boolean vibrate, SoundCompletionListener listener) {
			this.soundUri = uri;
			if (this.soundUri != null) {
				try {
					this.player = new MediaPlayer();
					this.player.setDataSource(context, soundUri);
					this.player.setAudioStreamType(streamType);
					this.player.prepare();
					// Looping repeats the sound until the timing thread's wait ends, so
					// durationMillis alone bounds how long it plays.
					player.setLooping(true);
				} catch (Exception e) {
					Log.e("AlarmSoundManager", "MediaPlayerWrapper()", e);
					if (Logger.isInitialized())
						TextBuilder.logStackTrace(e, TextBuilder.begin("MediaPlayerWrapper() "), "main");
					this.soundUri = null;
				}
			}
			this.id = id;
			this.startTime = startTime;
			this.vibrate = vibrate;
			this.durationMillis = durationMillis;
			this.listener = listener;
		}

		public synchronized void play(boolean force) {
			try {
				boolean silenced = false;

				// On API 29 and above, a missing sound, or a silent or vibrate ringer without
				// force, replaces the player with a silent clip. Vibration and the timing thread
				// still start below, so the listener is still called after the duration.
				if (Build.VERSION.SDK_INT >= 29) {
					if (soundUri == null || (!force && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
							|| audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE))) {
						if (player != null) release();
						stopped = false;
						player = MediaPlayer.create(context, R.raw.one_min_silence);
						player.start();
						silenced = true;
					}
				}

				if (!silenced && player != null) {
					// A nonzero position means the player ran before. A MediaPlayer that was
					// stopped must be prepared again before it can start.
					if (player.getCurrentPosition() != 0) {
						player.prepare();
						player.seekTo(0);
					}
					if (muted)
						player.setVolume(0,0);
					else
						player.setVolume(1,1);

					stopped=false;
					// Because && binds tighter than ||, this reads as (ringer neither silent nor
					// vibrate) or force.
					if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT
							&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE || force) {
						player.start();
					}
				}

			} catch (Exception e) {
				Log.e("AlarmSoundManager", "MediaPlayerWrapper:playSound()", e);
				if (Logger.isInitialized())
					Logger.write("main", "MediaPlayerWrapper:playSound() " + android.util.Log.getStackTraceString(e));
			}
			// Vibration and the timing thread start even when playback threw above.
			if (vibrate) vibrationManager.vibrate(id);
			Thread t = new Thread(this);
			t.start();
		}

		/**
		 * Setting player to null makes later stop, mute and release calls skip this player.
		 */
		public synchronized void release() {
			if (player != null) {
				try {
					player.reset();
					player.release();
				} catch (Exception e) {
					Log.e("AlarmSoundManager", "releaseSound()", e);
				}
			}
			player = null;
		}

		public void setListener(SoundCompletionListener listener) {
			this.listener = listener;
		}

		public synchronized void stop() {
			stopSound(false);
		}

		/**
		 * Returns at once once stopped, so only the first stop records forcedStop. notifyAll wakes
		 * the timing thread's wait so it can end before the duration runs out.
		 */
		public synchronized void stopSound(boolean forcedStop) {
			if (this.stopped) return;
			try {
				if (player != null && player.isPlaying())
					player.stop();
			} catch (Exception e) {
				Log.e("AlarmSoundManager", "MediaPlayerWrapper:stopSound()", e);
			}
			this.forcedStop = forcedStop;
			stopped = true;
			notifyAll();
			vibrationManager.release(id);
		}

		/**
		 * The thread waits for the remaining time and loops because wait can return early.
		 * Example: with a duration of 60000 ms and stopSound called at 20 s, notifyAll wakes the
		 * thread, stopped is true and the loop exits. A duration of 0 or less skips the loop
		 * entirely.
		 */
		public void run() {
			if (durationMillis < 0) durationMillis = 0;
			synchronized (this) {
				long start = System.currentTimeMillis();
				long currentEpoch = System.currentTimeMillis();
				long remaining = durationMillis - (currentEpoch - start);
				while (!stopped && remaining > 0) {
					try {
						this.wait(remaining);
					} catch (InterruptedException e) {
					}
					currentEpoch = System.currentTimeMillis();
					remaining = durationMillis - (currentEpoch - start);
				}
				// After a natural timeout this marks the wrapper stopped and frees its vibration
				// id. After an earlier stopSound it returns at once and keeps that call's
				// forcedStop.
				stop();
				release();
			}
			// Removal uses the same lock as hasSound and getActiveCount, so the map and the id
			// list change together.
			synchronized (mediaPlayers) {
				mediaPlayers.remove(id);
				mediaPlayerIds.remove(id);
			}
			// The listener receives startTime, the alarm start time the caller passed, as its third
			// argument.
			if (listener != null) {
				listener.onSoundComplete(AlarmSoundManager.this, id, startTime, forcedStop);
			}
		}
	}

	// ----------------------------------------
	public class TtsWrapper implements Runnable {
		public TextToSpeech tts = null;
		public String id = null;
		public int streamType = 0;
		public long startTime = -1;
		public long durationMillis = 0;
		public boolean vibrate = false;
		public SoundCompletionListener listener = null;
		public String text = null;
		public int savedVolume = -1;
		/**
		 * This stays true until the engine's onInit callback finishes, and run waits on it before
		 * it speaks.
		 */
		public boolean initializing = false;
		/**
		 * Set to true only after a language was applied successfully. The speaking loop in run
		 * runs only while it is true.
		 */
		public boolean ready = false;
		public boolean singleUtterance = false;
		public boolean muted = false;
		/**
		 * Decided once in speak. When true, run passes volume 0 to the engine, so the timing and
		 * vibration go on without sound.
		 */
		public boolean silent = false;
		/**
		 * This is true from speak until run finishes cleanup. It blocks a second start and makes
		 * stopSpeech do nothing when idle.
		 */
		public boolean active = false;
		public boolean stopRequested = false;
		public boolean stoppedByUser = false;

		public TtsWrapper(String id, long startTime, String text, int streamType, long duration,
                          boolean vibrate, SoundCompletionListener listener) {
			// Set before the engine is created, because onInit may arrive on another thread at any
			// time afterwards.
			initializing = true;
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						// The device locale is used when isLanguageAvailable returns 0 or more.
						// Otherwise, or when setLanguage rejects the locale, US English is tried
						// instead.
						Locale locale = context.getResources().getConfiguration().locale;
						try {
							if (tts.isLanguageAvailable(locale) >= 0) {
								tts.setLanguage(locale);
							} else {
								if (Logger.isInitialized())
									Logger.write("main", "AlarmSoundManager:TTSWrapper current language is not supported: " + locale.getDisplayName());
								tts.setLanguage(Locale.US);
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							if (Logger.isInitialized())
								Logger.write("main", TextBuilder.begin("TTSWrapper: setLangurage threw IllegalArgumentException : ").append(locale.getDisplayName()).append(", ").append(e.getMessage()).toString());
                            try {
								if (!locale.equals(Locale.US)) tts.setLanguage(Locale.US);
							} catch (Exception e2) {
								Log.e("AlarmSoundManager", "TTSWrapper: setLanguage ", e);
								if (Logger.isInitialized())
									Logger.write("main", TextBuilder.begin("TTSWrapper: setLanguage ").append(locale.getDisplayName()).append(", ").append(android.util.Log.getStackTraceString(e)).toString());
								ready = false;
								return;
							}
						} catch (Exception e) {
							Log.e("AlarmSoundManager", "TTSWrapper: setLanguage ", e);
							if (Logger.isInitialized())
								Logger.write("main", TextBuilder.begin("TTSWrapper: setLanguage ").append(locale.getDisplayName()).append(", ").append(android.util.Log.getStackTraceString(e)).toString());
							ready = false;
							return;
						}
						ready = true;
					} else {
						Log.e("AlarmSoundManager", "TTSWrapper: init failed");
						if (Logger.isInitialized())
							Logger.write("main", "AlarmSoundManager:TTSWrapper init failed");
						ready = false;
					}
					initializing = false;
				}
			});
			this.id = id;
			this.startTime = startTime;
			this.vibrate = vibrate;
			this.text = text;
			this.streamType = streamType;
			// -4000: speak the text once, for at most five minutes
			if (duration == -4000) {
				singleUtterance = true;
				durationMillis = 5 * 60 * 1000; // [ms]
			} else {
				// Any other value is used as a limit in milliseconds, and 0 or less makes run skip
				// both of its loops.
				durationMillis = duration;
			}
			this.listener = listener;
		}

		/**
		 * Muting changes the system volume of this engine's stream, not the engine itself. The
		 * previous volume is saved only on the first mute.
		 */
		public void mute(boolean mute) {
			try {
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (mute) {
					if (muted) return;
					this.muted = true;
					savedVolume = audioManager.getStreamVolume(streamType);
					audioManager.setStreamVolume(streamType, 0, 0);
				} else {
					// A saved volume of 0 or -1 is not restored, so a stream muted while already
					// at 0 stays where it is.
					if (savedVolume > 0) {
						audioManager.setStreamVolume(streamType, savedVolume, 0);
						savedVolume = -1;
					}
					this.muted = false;
				}
			} catch (Exception e) {
				Log.e("AlarmSoundManager", "TTSWrapper:mute()", e);
				if (Logger.isInitialized())
					TextBuilder.logStackTrace(e, TextBuilder.begin("TTSWrapper:mute() "), "main");
			}
		}

		/**
		 * active prevents a second speaking thread from starting. Whether to speak silently is
		 * fixed here from the ringer mode unless force is set.
		 */
		public synchronized void speak(boolean force) {
			if (active) return;
			active = true;
			if ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) && !force) {
				silent = true;
			}

			if (AlarmSoundManager.this.muted) mute(true);
			if (vibrate) vibrationManager.vibrate(id);
			Thread t = new Thread(this);
			t.start();
		}

		public synchronized void setListener(SoundCompletionListener listener) {
			this.listener = listener;
		}

		/**
		 * Used by setVolume while muted, so the new volume applies on unmute.
		 */
		public void setSavedVolume(int volume) {
			this.savedVolume = volume;
		}

		/**
		 * Also shuts down an engine that never became ready, so its service binding is released.
		 */
		public synchronized void shutdownEngine() {
			if (tts != null) {
				try {
					tts.shutdown();
				} catch (Exception e) {
					Log.e("AlarmSoundManager", "TTSWrapper:shutdown()", e);
					if (Logger.isInitialized())
						Logger.write("main", "TTSWrapper:shutdown() " + android.util.Log.getStackTraceString(e));
				}
				ready = false;
			}
		}

		public void stop() {
			stopSpeech(false, false);
		}

		/**
		 * Sets stopRequested and wakes run. With withWait, it polls every 10 ms, up to 10 s, until
		 * run clears active and stopRequested. Each wait(10) releases this monitor so run can
		 * finish its cleanup.
		 */
		public synchronized void stopSpeech(boolean withWait, boolean byUser) {
			if (!active) return;

			if (Logger.isInitialized())
				Logger.write("main", "AlarmSoundManager:TTSWrapper:stop() id=" + id);
			this.stoppedByUser = byUser;
			vibrationManager.release(id);
			try {
				if (tts.isSpeaking()) tts.stop();
			} catch (Exception e) {
			}
			stopRequested = true;
			notifyAll();
			if (!withWait) return;

			long start = System.currentTimeMillis();
			long currentEpoch = start;
			long elapsed = 0;
			while (active && stopRequested && elapsed < 10000L) { // ms
				try {
					this.wait(10);
				} catch (InterruptedException e) {
				}
				currentEpoch = System.currentTimeMillis();
				elapsed = currentEpoch - start;
			}
		}

		/**
		 * The thread waits in 10 ms steps for initialization, then checks every 100 ms and speaks
		 * the text again whenever the engine is idle, until stop or the duration ends. It then
		 * shuts the engine down, frees vibration, unmutes, resets its flags and notifies any
		 * stopSpeech that is waiting.
		 */
		public void run() {
			long start;
			long currentEpoch;
			long elapsed;
			long remaining;

			if (Logger.isInitialized())
				Logger.write("main", TextBuilder.begin("AlarmSoundManager:TTSWrapper:run() started. id=").append(id).toString());
			synchronized (this) {
				HashMap<String, String> map = new HashMap(3);
				// The parameters route speech to the chosen stream and add volume 0 when silent
				// was set in speak.
				map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
				if (silent) map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0));

				boolean firstTime = true;
				start = System.currentTimeMillis();
				currentEpoch = start;
				// Both loops measure from the same start, so time spent initializing counts
				// against durationMillis.
				remaining = durationMillis - (currentEpoch - start); // ms
				while (initializing && !stopRequested && remaining > 0) {
					try {
						this.wait(10);
					} catch (InterruptedException e) {
					}
					currentEpoch = System.currentTimeMillis();
					remaining = durationMillis - (currentEpoch - start); // ms
				}
				try {
					while (!stopRequested && ready && remaining > 0) {
						// On the first pass the text is spoken even though the engine is not yet
						// speaking. Later passes repeat it when it falls idle, and QUEUE_FLUSH
						// drops anything still queued.
						if (firstTime || !tts.isSpeaking()) {
							tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
							firstTime = false;
						}
						try {
							this.wait(100);
						} catch (InterruptedException e) {
						}
						if (!tts.isSpeaking()) {
							// In single-utterance mode the loop ends the first time the engine is
							// found idle after speaking.
							if (singleUtterance) {
								singleUtterance = false;
								break;
							}
						}
						currentEpoch = System.currentTimeMillis();
						remaining = durationMillis - (currentEpoch - start); // ms
					}
					if (tts.isSpeaking()) tts.stop();

					shutdownEngine();
					vibrationManager.release(id);
					mute(false);
				} catch (Exception e) {
					Log.e("AlarmSoundManager", "TTSWrapper:run()", e);
					if (Logger.isInitialized())
						Logger.write("main", "TTSWrapper:run() " + android.util.Log.getStackTraceString(e));
				}
				// Resetting these lets speak run again and ends the wait loop in stopSpeech.
				active = false;
				ready = false;
				stopRequested = false;
				notifyAll();
			}

			synchronized (ttsEngines) {
				ttsEngines.remove(id);
				ttsIds.remove(id);
			}
			if (listener != null)
				listener.onSoundComplete(AlarmSoundManager.this, id, startTime, stoppedByUser);

			if (Logger.isInitialized())
				Logger.write("main", TextBuilder.begin("AlarmSoundManager:TTSWrapper:run() ended. id=").append(id).toString());
		}
	}

	// ------------------------------- //
	// public methods
	// ------------------------------- //
	public boolean hasSound(String id) {
		// Media players are checked first and then engines, each under its own map's lock.
		MediaPlayerWrapper p;
		synchronized (mediaPlayers) {
			p = mediaPlayers.get(id);
			if (p != null) return true;
		}
		TtsWrapper t;
		synchronized (ttsEngines) {
			t = ttsEngines.get(id);
			if (t != null) return true;
		}
		return false;
	}

	public int getActiveCount(boolean countTTS) {
		// Counts the id lists rather than the maps. Example: with 2 players and 1 engine, the
		// result is 3 with countTTS and 2 without.
		int count;

		synchronized (mediaPlayers) {
			count = mediaPlayerIds.size();
		}
		if (countTTS) {
			synchronized (ttsEngines) {
				count += ttsIds.size();
			}
		}
		return count;
	}

	public ArrayList<String> getSoundIds() {
		synchronized (mediaPlayers) {
			// Returns null rather than an empty list when nothing plays. Otherwise it returns a
			// copy, so callers can iterate it while threads remove ids.
			if (mediaPlayerIds.size() == 0) return null;
			return (ArrayList<String>) mediaPlayerIds.clone();
		}
	}

	public void keepCurrentVolume(boolean forced) {
		// Repeated calls keep the first snapshot until both values are cleared, and forced
		// overwrites it. If reading fails, both values return to -1.
		if (forced || savedAlarmVolume == -1 && savedMusicVolume == -1) {
			try {
				savedAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
				savedMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			} catch (Exception e) {
				Log.e("AlarmSoundManager", "AlarmSoundManager:keepCurrentVolume()", e);
				savedAlarmVolume = -1;
				savedMusicVolume = -1;
			}
		}
	}

	/**
	 * Media players are muted through their own volume, set to 0 or 1. Engines are muted through
	 * the stream volume in TtsWrapper.mute.
	 */
	public void mute(boolean muteFlag) {
		muted = muteFlag;

		synchronized (ttsEngines) {
			if (ttsEngines.size() > 0) {
				for (TtsWrapper w : ttsEngines.values()) {
					w.mute(muteFlag);
				}
			}
		}
		synchronized (mediaPlayers) {
			if (mediaPlayers.size() > 0) {
				float mutedVolume = 1.0f;
				if (muted) mutedVolume = 0f;
				for (MediaPlayerWrapper player : mediaPlayers.values()) {
					MediaPlayer mp = player.player;
					if (mp == null) continue;
					try {
						mp.setVolume(mutedVolume, mutedVolume);
					} catch (Exception e) {
						Log.e("AlarmSoundManager", "AlarmSoundManager:mute()", e);
						if (Logger.isInitialized())
							Logger.write("main", "MediaPlayerWrapper:mute() " + android.util.Log.getStackTraceString(e));
					}
				}
			}
		}
	}

	public void recoverPreviousVolume(boolean checkTTS, boolean clearSavedVolume) {
		if (Logger.isInitialized())
			Logger.write("main", "AlarmSoundManager:recoverPreviousVolume()");
		// With checkTTS set, volumes are restored only when no player or engine is active. A
		// stream whose saved value is -1 is left alone.
		if (!checkTTS || getActiveCount(true) <= 0) {
			try {
				if (savedAlarmVolume != -1)
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0);
				if (savedMusicVolume != -1)
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
			} catch (Exception e) {
				Log.e("AlarmSoundManager", "AlarmSoundManager:recoverPreviousVolume()", e);
				if (Logger.isInitialized())
					TextBuilder.logStackTrace(e, TextBuilder.begin("AlarmSoundManager:recoverPreviousVolume() "), "main");
			}
			// Clearing lets the next keepCurrentVolume take a fresh snapshot.
			if (clearSavedVolume) {
				savedAlarmVolume = -1;
				savedMusicVolume = -1;
			}
		}
	}

	/**
	 * Engines are told to stop without waiting, and both maps are cleared at once. When the
	 * threads remove their ids later, those removals find nothing.
	 */
	public void releaseAll() {
		synchronized (ttsEngines) {
			if (ttsEngines.size() > 0) {
				for (TtsWrapper tts : ttsEngines.values()) {
					tts.stop();
				}
				ttsEngines.clear();
				ttsIds.clear();
			}
		}
		synchronized (mediaPlayers) {
			if (mediaPlayers.size() > 0) {
				for (MediaPlayerWrapper player : mediaPlayers.values()) {
					player.stop();
					player.release();
				}
				mediaPlayers.clear();
				mediaPlayerIds.clear();
			}
		}
	}
	public void releaseAudioFocus() {
		// Only a successful earlier request lets this abandon focus.
		if (!audioFocusHeld) return;
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(null);
			audioFocusHeld = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void requestAudioFocus() {
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// API 26 and above uses an AudioFocusRequest with media usage. Older versions use the
			// stream-based call, and both ask for transient gain.
			if (Build.VERSION.SDK_INT >= 26)
				audioManager.requestAudioFocus(new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
						.setAudioAttributes(
								new AudioAttributes.Builder()
										.setUsage(AudioAttributes.USAGE_MEDIA)
										.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
										.build()
						)
						.build());
			else
				audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			audioFocusHeld = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setVolume(int streamType, int vol, boolean keepCurVolume, boolean overrideCurVolume) {
		if (Logger.isInitialized())
			Logger.write("main", "AlarmSoundManager:setVolume() - vol=" + vol + " streamType=" + streamType + " keepCurVolume=" + keepCurVolume + " overrideCurVolume=" + overrideCurVolume);
		// The snapshot is taken before the stream changes, so recoverPreviousVolume can return to
		// it later.
		if (keepCurVolume) keepCurrentVolume(overrideCurVolume);

		// If a muted engine uses this stream, the new volume is stored for the unmute and the
		// stream stays at 0. Example: with a muted engine on STREAM_ALARM, setVolume(STREAM_ALARM,
		// 5, …) saves 5, and unmuting later sets the stream to 5.
		if (ttsEngines.size() > 0) {
			synchronized (ttsEngines) {
				for (TtsWrapper tts : ttsEngines.values()) {
					if (tts.muted && tts.streamType == streamType) {
						tts.setSavedVolume(vol);
						return;
					}
				}
			}
		}
		try {
			audioManager.setStreamVolume(streamType, vol, 0);
		} catch (Exception e) {
			Log.e("AlarmSoundManager", "AlarmSoundManager:setVolume()", e);
			if (Logger.isInitialized())
				TextBuilder.logStackTrace(e, TextBuilder.begin("AlarmSoundManager:setVolume() "), "main");
		}
	}

	/**
	 * stopByUser becomes byUser for engines and forcedStop for players, so it reaches the
	 * listener's manually argument. The maps are not cleared here, because each thread removes its
	 * own entry.
	 */
	public void stopAll(boolean stopByUser) {
		synchronized (ttsEngines) {
			for (TtsWrapper tts : ttsEngines.values()) {
				tts.stopSpeech(false, stopByUser);
			}
		}
		synchronized (mediaPlayers) {
			for (MediaPlayerWrapper player : mediaPlayers.values()) {
				player.stopSound(stopByUser);
				player.release();
			}
		}
	}

	/**
	 * Shares one vibration among many ids: a single thread pulses the vibrator while the ids list
	 * is not empty.
	 */
	public class VibrationManager {

		public Vibrator vibrator = null;
		public ArrayList<String> ids = new ArrayList<String>();

		public VibrationManager(Context appContext) {
			// Assigns the outer manager's context field.
			context = appContext;
			vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
		}

        /**
         * Unknown ids are ignored. Removing the last id cancels vibration and wakes the thread,
         * which then finds the list empty and exits.
         */
        public synchronized void release(String id) {
			if (ids.size() == 0) return;
			if (!ids.contains(id)) return;
			ids.remove(id);
			if (ids.size() == 0) {
				vibrator.cancel();
				notifyAll();
			}
		}

		/**
		 * Only the first id starts the pulsing thread, and later ids just join the list. A
		 * duplicate id is added only once.
		 */
		public synchronized void vibrate(String id) {

			if (ids.size() == 0) {
				vibrator.cancel();
				ids.add(id);

				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						if (Logger.isInitialized())
							Logger.write("main", "AlarmSoundManager:VibrationManager:run() started.");
						try {
							synchronized (VibrationManager.this) {

								long start = System.currentTimeMillis();
								long currentEpoch = System.currentTimeMillis();
								long elapsed = 0;
								// The thread pulses for 1000 ms and then waits 1500 ms. Example:
								// over the 300000 ms cap that makes about 200 pulses, after which
								// the thread exits.
								while (ids.size() > 0 && elapsed < 5 * 60 * 1000) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build();
										vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE), aa);
									} else
										vibrator.vibrate(1000);
									// wait() releases the lock so release() and vibrate() can run
									// meanwhile.
									VibrationManager.this.wait(1500);
									currentEpoch = System.currentTimeMillis();
									elapsed = currentEpoch - start;
								}
							}
						} catch (InterruptedException e) {
						} catch (Exception e) {
							Log.e("AlarmSoundManager", "VibratorManager:vibrate() ", e);
							if (Logger.isInitialized())
								Logger.writeLine("main", TextBuilder.begin("VibratorManager:vibrate() ").append(android.util.Log.getStackTraceString(e)).toString(), true);
						}
						if (Logger.isInitialized())
							Logger.write("main", "VibrationManager::run() ended.");
					}
				});
				th.start();
			} else {
				if (!ids.contains(id)) ids.add(id);
			}
		}
	}
}
