/*
 * Plays a text through Android TextToSpeech and manages the engine's asynchronous start-up.
 * initialize creates the engine and starts a timeout thread. The engine callback or the timeout
 * reports a status through notifyListener, which also wakes threads waiting on this object's
 * monitor. speak stores the playback parameters in fields and starts a thread running run, which
 * repeats the text for a set time or until it has been spoken once. stop and shutdown end that
 * loop by setting stopRequested and waiting for run to clear it again.
 */
package app.dialog;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

public class SpeechPlayer implements Runnable {
	public SpeechPlayer(Context context){
		this.context = context;
	}
	public Context context = null;
	public TextToSpeech tts = null;
	public String text = null;
	/**
	 * Play time in milliseconds, counted by run from the thread's start, so time spent waiting for
	 * engine start-up is included.
	 */
	public long duration = 0L;
	public int streamType = AudioManager.STREAM_ALARM;
	public boolean muted = false;
	/**
	 * Set by speak when the duration is -999; makes run end at the first check that finds the
	 * engine silent.
	 */
	public boolean endless = false;
	public FinishListener finishListener = null;
	
	/**
	 * Set by stop and cleared only at the end of run; while it is true a second stop returns at
	 * once and a waiting stop keeps polling.
	 */
	public boolean stopRequested = false;
	public boolean isPlaying = false;
	
	/**
	 * Goes from NOT_INITIALIZED to BEING_INITIALIZED in initialize, then to INITIALIZED on engine
	 * success, or back to NOT_INITIALIZED on failure, timeout or shutdown.
	 */
	public TtsEngineState state = TtsEngineState.NOT_INITIALIZED;
	// status: 1 initialized, 2 already initialized, -1 init error, -2 init timeout
	public interface TtsInitListener {
		void onStatus(SpeechPlayer player, int status);
	}
	public interface FinishListener {
		void onFinished(SpeechPlayer player);
	}
	/**
	 * notifyListener clears this after reading it, so a listener is called at most once per
	 * registration.
	 */
	public TtsInitListener statusListener = null;
	public enum TtsEngineState {
		NOT_INITIALIZED,
		BEING_INITIALIZED,
		INITIALIZED
	}
	
	// called in synchronized block
	synchronized public void scheduleInitTimeout() {
		
		if( state != TtsEngineState.BEING_INITIALIZED ) return;
		
		new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						// Returns early when notifyListener wakes the monitor, so the check below
						// sees the state the engine callback set.
						waitForInit();
						
						// If still being initialized, timeout.
						if( state == TtsEngineState.BEING_INITIALIZED ) {
							SpeechPlayer.this.notifyListener(-2);
							state = TtsEngineState.NOT_INITIALIZED;
						}
					}
				} 
			).start();
	}
	
	/**
	 * Reads and clears statusListener on the caller's thread, then on a new thread wakes every
	 * waiter on this monitor and calls the listener, so the callback never runs under the caller's
	 * lock.
	 */
	public void notifyListener(final int status){
		
		final TtsInitListener listener = statusListener;
		new Thread(
				new Runnable() {
					@Override
					public void run() {
						synchronized (SpeechPlayer.this) {
							SpeechPlayer.this.notifyAll();	
						}
						if(listener != null) {
							listener.onStatus(
									SpeechPlayer.this, 
									status );
						}
					}
				} 
			).start();
		statusListener = null;
	}
	
	/**
	 * Returns the current state. While initialization is running, the given listener replaces any
	 * earlier one and receives the eventual status. Once initialized, it receives status 2.
	 */
	synchronized public TtsEngineState initOrNotify( TtsInitListener listener ){
		
		// A null listener only reads the state; in NOT_INITIALIZED a given listener is not stored.
		if( listener != null ) {
			if( state == TtsEngineState.INITIALIZED ) {
				statusListener = listener;
				notifyListener( 2 );
			}else if( state == TtsEngineState.BEING_INITIALIZED ) {
				statusListener = listener;
			}
		}
		
		return state;
	}
	
	/**
	 * Does nothing unless the state is NOT_INITIALIZED, so calls during start-up or after success
	 * keep the first engine and listener.
	 */
	synchronized public void initialize( TtsInitListener listener ){
		
		if( state != TtsEngineState.NOT_INITIALIZED ) return;
		
		state = TtsEngineState.BEING_INITIALIZED;
		
		statusListener = listener;
		
		tts = new TextToSpeech( context ,
				new TextToSpeech.OnInitListener() {
					
					@Override
					public void onInit(int status) {
						
						// Callbacks arriving after a timeout or shutdown has reset the state are
						// ignored, so a late success cannot follow an already reported failure.
						if( tts != null && state == TtsEngineState.BEING_INITIALIZED ) {
							if( status == TextToSpeech.SUCCESS ) {
		
								Locale locale = context.getResources().getConfiguration().locale;
								try {
									// isLanguageAvailable returns zero or more when the device
									// locale is supported at language, country or variant level;
									// otherwise US English is set.
									if( 0 <= tts.isLanguageAvailable( locale) ) {
										tts.setLanguage( locale );
									}else{
										tts.setLanguage( Locale.US );
									}
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
									// If setting the locale throws, US English is tried unless
									// that was the locale that failed.
									try {
										if(locale != null && ! locale.equals(Locale.US))
											tts.setLanguage( Locale.US );
									} catch (IllegalArgumentException e1) {
										e1.printStackTrace();
									}
								} catch (Exception e){
									e.printStackTrace();
								}
									
								// The state becomes INITIALIZED even when no language could be
								// set, since those exceptions are only logged.
								state = TtsEngineState.INITIALIZED;
								notifyListener(1);
							}else{
								state = TtsEngineState.NOT_INITIALIZED;
								SpeechPlayer.this.notifyListener(TextToSpeech.ERROR);
							}
						}							
					}
				}
			);
		
		// Runs while the monitor is still held, so the timeout thread's waitForInit can only start
		// after initialize returns.
		SpeechPlayer.this.scheduleInitTimeout();
	}
		
	/**
	 * Stops playback and waits up to 30 seconds for the playback thread before releasing the
	 * engine; the reset state lets initialize build a new one.
	 */
	synchronized public void shutdown() {
		
		if( tts == null ) return;
		stop(true);
		
		isPlaying = false;
		
		try {
			tts.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		state = TtsEngineState.NOT_INITIALIZED;
	}
	
	/**
	 * Ignored before initialize but allowed during start-up, where run waits for the engine;
	 * running playback is stopped and awaited first.
	 */
	synchronized public void speak(String text, long duration, int streamType, boolean muted, FinishListener listener) {
		if(state == TtsEngineState.NOT_INITIALIZED) return;

		if(isPlaying) stop(true);
		
		endless = false;
		isPlaying = true;
		this.streamType = streamType;
		this.muted = muted;
		// The value -999 means play until the text has been spoken once, capped at 5*60*1000 =
		// 300000 ms.
		if( duration == -999L) {
			endless = true;
			duration = 5*60*1000L;
		}
		this.duration = duration;
		this.text = text;
		this.finishListener = listener;
		
		(new Thread(this)).start();
		
	}
	
	/**
	 * Acts only on an initialized engine with playback running; with waitForStop it polls every 10
	 * ms, up to 30 seconds, until run clears stopRequested, each wait releasing the monitor so
	 * run's final block can enter.
	 */
	synchronized public void stop(boolean waitForStop) {
		if( (state == TtsEngineState.INITIALIZED) && isPlaying ){
			if(stopRequested) return;
			try {
				if(tts.isSpeaking()) tts.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			stopRequested = true;
			SpeechPlayer.this.notifyAll();

			if( waitForStop ) {
				long startedAt;
				long currentTime = startedAt = System.currentTimeMillis();
				
				while(stopRequested && currentTime - startedAt < 30*1000L) {
					try {
						this.wait(10);
					} catch (InterruptedException e) {
						// do nothing
					}
					currentTime = System.currentTimeMillis();
				}
			}
		}
		
	}
	
	/**
	 * Blocks while start-up is in progress, about 30 seconds at most in total; early or spurious
	 * wakes re-check the state and the elapsed time.
	 */
	synchronized public void waitForInit(){
		long startedAt;
		long currentTime = startedAt = System.currentTimeMillis();

		while( state == TtsEngineState.BEING_INITIALIZED && currentTime - startedAt < 30*1000L) {
			try {
				this.wait(30*1000L);
			} catch (InterruptedException e) {
				// do nothing
			}
			currentTime = System.currentTimeMillis();
		}
		
	}
	
	@Override
	public void run() {

		HashMap<String, String> params = new HashMap(3);
		// The stream type selects the audio stream; muted adds a volume of 0.
		params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(streamType));
		if( muted ) params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(0));
		
		synchronized(this) {

			long startedAt;
			long currentTime = startedAt = System.currentTimeMillis();
			// Starts equal to duration and shrinks during the start-up wait: duration 3000 with a
			// 1000 ms start-up leaves about 2000 ms for speaking.
			long remainingTime = duration - ( currentTime - startedAt );
			
			while(state == TtsEngineState.BEING_INITIALIZED && ! stopRequested && remainingTime > 0 ){
				
				try {
					this.wait(10);
				} catch (InterruptedException e) {
					// do nothing
				}
				currentTime = System.currentTimeMillis();
				remainingTime = duration - ( currentTime - startedAt );
			}
			
			try {
				while ( ! stopRequested
						&& state == TtsEngineState.INITIALIZED
						&& remainingTime > 0) {
					
					// The text is started again whenever the engine goes quiet, and QUEUE_FLUSH
					// drops anything queued: a 3 s text with duration 10000 starts at about 0, 3,
					// 6 and 9 s.
					if( ! tts.isSpeaking() ) tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
					
					// do not just wait while speaking to handle stopRequested
					try {
						this.wait(10);
					} catch (InterruptedException e) {
						// do nothing
					}

					if( tts == null) return;
					if( (! tts.isSpeaking()) && endless ) {
						endless = false;
						break; // If endless, stop when speaking stops
					}
					
					currentTime = System.currentTimeMillis();
					remainingTime = duration - ( currentTime - startedAt );

				}
			} catch (Exception e){
				e.printStackTrace();
			}

		}
		
		// The finish listener runs on the playback thread outside the monitor, before isPlaying is
		// cleared.
		if( finishListener != null ) {
			finishListener.onFinished(this);
			finishListener = null;
		}
		synchronized( this ) {
			// Clearing both flags and notifying releases a stop(true) caller waiting for this
			// playback to end.
			isPlaying = false;
			stopRequested = false;
			this.notifyAll();
		}
	}

}
