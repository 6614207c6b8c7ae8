package app.ui;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.dialog.AppConstants;
import app.dialog.QuickActionDialog;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

/**
 * Compound view for one timer. Static fields hold state shared by every timer on screen; instance
 * fields hold this timer's own state.
 */
public class Timer2 extends RelativeLayout {

	//リスナ定義
	public interface TimerCallback {}

	public interface StateCallback {}

	public interface ButtonListener {
		void onButtonClick(Timer2 timer, View view);
	}

	public enum TimerState{INITIAL,STARTED,STOPPED,FINISHED}

	public static QuickActionDialog quickWindow1;
	public static QuickActionDialog quickWindow2;
	public static QuickActionDialog quickWindow3;
	public static QuickActionDialog quickWindow4;
	public static Locale appLocale;
	public static int displayWidth;
	public static int displayHeight;
	/**
	 * US symbols with lowercase "am"/"pm", so formatted times do not vary with the device locale.
	 */
	public static final DateFormatSymbols dateSymbols;
	/**
	 * Each step table has ten entries: five increments, then the same five negated. Index i and
	 * i+5 always cancel, e.g. 5 and -5.
	 */
	public static final int[] hourSteps;
	public static final int[] minuteSteps;
	public static final int[] secondSteps;
	public static final int[] largeSteps;
	public static boolean hasTouchModal;
	public static Drawable defaultDrawable;
	public static int activeCount2;
	public static int activeCount3;
	public static String defaultGroup;
	/**
	 * Final so it can serve as the lock in setMediaMuted. Any other code touching this map should
	 * hold the same lock.
	 */
	public static final HashMap<Timer2, AlarmPlayer> activePlayers;
	public static ArrayList<Timer2> allTimers;
	public static int columnCount;
	public static int startIndex;

	public GestureDetector gestureDetector;
	public TimerParams params;
	public AudioManager audioManager;
	public GradientDrawable backgroundShape;
	public ButtonListener startListener;
	public ButtonListener stopListener;
	public ButtonListener resetListener;
	public ButtonListener deleteListener;
	public ButtonListener editListener;
	public ButtonListener copyListener;
	public StateCallback stateCallback;
	public TimerCallback timerCallback;
	public AnimationDrawable alarmAnimation;
	public Drawable overlayDrawable;

	public MultiTimerBase timer =null;
	public AppContext app =null;
	public SimpleDateFormat timeFormat =null;
	public SimpleDateFormat dateFormat =null;

	public String timerId=null;
	public NoteTemplate alarm=null;

	//タイマー上のボタンなど
	public RelativeLayout container =null;
	public TextView titleView =null;
	public TextView elapsedView =null;
	public TextView counterView =null;

	public ClockDisplay buttonPanel =null;

	public Drawable normalBackground =null;
	public Drawable pauseDrawable =null;
	public Drawable cancelDrawable =null;

	public ImageButton playButton =null;
	public ImageButton resetButton =null;
	public Button actionButton =null;
	public ImageButton alarmButton =null;
	public ImageButton deleteButton =null;
	public ImageButton completeButton =null;
	public ImageButton editButton =null;
	public ImageButton copyButton =null;

	public ImageButton menuButton =null;
	public CountDown countdownTask =null;

	//タイマーの状態
	public TimerState state =TimerState.INITIAL;
	public TimerState previousState =null;
	public TimerState pendingState =null;

	public VibrationController alarmHandler =null;

	public TextView elapsedTextView =null;
	public ImageButton elapsedResetButton =null;
	public View bottomSpace =null;
	public View divider =null;

	public long timerTime =0L;
	public long elapsedSeconds =0L;
	public long lastTimerTime =0L;
	public long timeAtLastTimerTime =0L;

	public boolean clockSynced =false;
	public boolean delayPending =false;

	public boolean alarmTriggered =false;
	public boolean controlsLocked =false;
	public boolean running =false;
	public boolean dirty =false;
	public boolean dirty2 =false;

	public boolean initializing =false;
	public boolean paused=false;
	public boolean initialized=false;
	public boolean alarmPrepared=true;

	public boolean finishing=false;
	public boolean focusPending =true;
	public boolean layoutPending =true;

	public long actualStopTime =-1L;
	public long actualStartTime =-1L;

	public long endTime =0L;
	public long targetTime =0L;
	public long accumulatedTime2 =0L;
	public long extendedTime =0L;
	public long alarmLength =0L;
	public long loopTime =0L;
	public long restTime =0L;
	public int repeatCount =0;
	public long loopTimerId =0L;
	public int currentCount =0;

	public AlertDialog editDialog =null;
	public EditText nameInput =null;
	public FrameLayout checkContainer =null;
	public CheckBox checkBox =null;
	/**
	 * Copied from the static default when the timer is built, so a later change to defaultGroup
	 * does not move existing timers.
	 */
	public String groupName=Timer2.defaultGroup;		//タイマーの属するグループ

	public long lastClickTime=0L;
	public String noteText =null;

	public Runnable alarmEndRunnable = new Runnable(){
		@Override
		public void run() {
			Timer2 self = Timer2.this;
			self.releaseSound(self, false);
		}
	};

	public Runnable tickRunnable = new Runnable(){
		@Override
		public void run() {
			// 一時停止中はスキップ
			if(paused) return;
			tickRemaining();
		}
	};

	public Runnable timerFinishRunnable = new Runnable(){
		@Override
		public void run() {
			// 一時停止中はスキップ
			if(paused) return;

			updateTimeInfo(accumulatedTime2);

			// Elapsed seconds are added only when nonzero, then zeroed. A second run therefore
			// cannot add the same seconds twice.
			if(elapsedSeconds!=0L){
				addElapsed(elapsedSeconds);
			}
			elapsedSeconds = 0L;

			stopAlarmAndRefresh(false);

			// The state moves to FINISHED before the alarm starts playing.
			changeState2(TimerState.FINISHED, false);
			playAlarm2();
			if(timer!=null) timer.setStopwatchVisible(false);
		}
	};

	public AppConstants.Callback utilCallback = new AppConstants.Callback() {};

	static {
		// This result is discarded.
		System.getProperty("line.separator");
		dateSymbols = new DateFormatSymbols(Locale.US);
		dateSymbols.setAmPmStrings(new String[]{"am", "pm"});
		hourSteps = new int[]{1, 2, 3, 5, 10, -1, -2, -3, -5, -10};
		minuteSteps = new int[]{1, 2, 3, 5, 10, -1, -2, -3, -5, -10};
		secondSteps = new int[]{1, 3, 5, 10, 30, -1, -3, -5, -10, -30};
		largeSteps = new int[]{10, 20, 30, 40, 50, -10, -20, -30, -40, -50};
		// reading the field makes sure AppConstants is initialized
		int sdkVersion = AppConstants.sdkVersion;
		// PopupWindow.setTouchModal is not available on every platform version
		boolean touchModal = true;
		try {
			PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
		} catch (Exception e) {
			touchModal = false;
		}
		hasTouchModal = touchModal;
		defaultDrawable = null;
		activeCount2 = 0;
		activeCount3 = 0;
		defaultGroup = "";
		activePlayers = new HashMap<>();
		allTimers = new ArrayList<>();
		columnCount = 3;
		startIndex = 0;
	}

	public Timer2(Context context, String id, String group){
		super(context);
		init(context, id, group, false);
	}

	public static boolean isTimerEnabled(SharedPreferences prefs, String timerId) {
		// A missing key reads as true, so a timer with no stored flag counts as enabled.
		return prefs.getBoolean(c.b.a.b.b.i.j.o("ENABLE-", timerId), true);
	}

	public static void setMediaMuted(boolean muted) {
		// Holds the map lock so players cannot be added or removed mid-loop. An empty map returns
		// before any volume change.
		synchronized(activePlayers) {
			if (activePlayers.size() <= 0) return;
			// Muting sets both channels to 0, unmuting to full volume 1. Earlier per-player
			// volumes are not restored.
			float volume = muted ? 0.0F : 1.0F;
			for (AlarmPlayer player : activePlayers.values()) {
				MediaPlayer p = player.player;
				// Entries without a MediaPlayer are skipped.
				if (p != null) p.setVolume(volume, volume);
			}
		}
	}

	/**
	 * Only queues removals on the editor; nothing is stored until the caller commits or applies
	 * it. A null editor or id does nothing. Any new per-timer key must also be listed here, or it
	 * stays behind after the timer is deleted.
	 */
	public static void removeTimerPrefs(SharedPreferences.Editor editor, String id) {
		if (editor == null || id == null) return;
		editor.remove(c.b.a.b.b.i.j.o("ENABLE-", id));
		editor.remove(c.b.a.b.b.i.j.o("G-", id));
		editor.remove(c.b.a.b.b.i.j.o("TITLE-", id));
		editor.remove(c.b.a.b.b.i.j.o("ALARM_URI-", id));
		editor.remove(c.b.a.b.b.i.j.o("ALARM_TITLE-", id));
		editor.remove(c.b.a.b.b.i.j.o("TIME-", id));
		editor.remove(c.b.a.b.b.i.j.o("STATE-", id));
		editor.remove(c.b.a.b.b.i.j.o("LAST_TIMER_TIME-", id));
		editor.remove(c.b.a.b.b.i.j.o("TIME_AT_LAST_TIMER_TIME-", id));
		editor.remove(c.b.a.b.b.i.j.o("ELAPSED_TIME-", id));
		editor.remove(c.b.a.b.b.i.j.o("EXT_TIME-", id));
		editor.remove(c.b.a.b.b.i.j.o("ALARM_LENG-", id));
		editor.remove(c.b.a.b.b.i.j.o("VIBE_MODE-", id));
		editor.remove(c.b.a.b.b.i.j.o("TARGET_TIME-", id));
		editor.remove(c.b.a.b.b.i.j.o("LDS-", id));
		editor.remove(c.b.a.b.b.i.j.o("DAY-", id));
		editor.remove(c.b.a.b.b.i.j.o("REP_C-", id));
		editor.remove(c.b.a.b.b.i.j.o("CUR_C-", id));
		editor.remove(c.b.a.b.b.i.j.o("L_MODE-", id));
		editor.remove(c.b.a.b.b.i.j.o("L_T-", id));
		editor.remove(c.b.a.b.b.i.j.o("L_T_ID-", id));
		editor.remove(c.b.a.b.b.i.j.o("ALARM_ANIM-", id));
		editor.remove(c.b.a.b.b.i.j.o("B_COLOR-", id));
		editor.remove(c.b.a.b.b.i.j.o("A_T-", id));
		editor.remove(c.b.a.b.b.i.j.o("TTS-", id));
		editor.remove(c.b.a.b.b.i.j.o("NOTE-", id));
		editor.remove(c.b.a.b.b.i.j.o("L_E-", id));
		editor.remove(c.b.a.b.b.i.j.o("L_S-", id));
		editor.remove(c.b.a.b.b.i.j.o("E_C-", id));
		editor.remove(c.b.a.b.b.i.j.o("L_T_L-", id));
		editor.remove(c.b.a.b.b.i.j.o("L_T_C-", id));
		editor.remove(c.b.a.b.b.i.j.o("C_R_ET-", id));
		editor.remove(c.b.a.b.b.i.j.o("L_R_ET-", id));
	}

	public static void resetCounters(){
		activeCount2 = 0;
		activeCount3 = 0;
	}

	/**
	 * Clears only activeCount3; activeCount2 keeps its value.
	 */
	public static void resetCancelCount() {
		activeCount3 = 0;
	}

	/**
	 * Dismisses only windows that are showing. With clearAnchor the references are also dropped,
	 * so the windows can be collected.
	 */
	public static void dismissPopups(boolean clearAnchor) {
		if(quickWindow1 != null && quickWindow1.isShowing()) quickWindow1.dismiss();
		if(quickWindow2 != null && quickWindow2.isShowing()) quickWindow2.dismiss();
		if(quickWindow3 != null && quickWindow3.isShowing()) quickWindow3.dismiss();
		if(quickWindow4 != null && quickWindow4.isShowing()) quickWindow4.dismiss();
		if(clearAnchor){
			quickWindow1 = null;
			quickWindow2 = null;
			quickWindow3 = null;
			quickWindow4 = null;
		}
	}

	/**
	 * Drops the references without dismissing, so any window still showing stays on screen.
	 */
	public static void clearPopupWindows(){
		quickWindow1 = null;
		quickWindow2 = null;
		quickWindow3 = null;
		quickWindow4 = null;
	}

	public void setHighlighted(boolean highlighted){
		// Does nothing without a timer or when it is not an activity.
		if(timer==null || !timer.isActivity) return;
		if (highlighted){
			// ARGB grey with alpha 0x44 (68 of 255, about 27% opaque), so the title stays readable
			// under it.
			int highlightColor = Color.parseColor("#44999999");
			titleView.setBackgroundColor(highlightColor);
		} else if (timer.showAlarmDialog){
			titleView.setBackgroundColor(params.backColor);
		} else {
			titleView.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void setElapsedVisible(boolean visible){
		// This local shadows the params field; it refers to bottomSpace's layout params.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomSpace.getLayoutParams();
		if (visible){
			// addRule replaces the earlier BELOW anchor. bottomSpace sits under the elapsed text
			// when shown and under hourBox when hidden.
			params.addRule(RelativeLayout.BELOW,R.id.elapsed_time_text);
			elapsedTextView.setVisibility(View.VISIBLE);
			elapsedResetButton.setVisibility(View.VISIBLE);
			updateElapsedText();
		} else {
			params.addRule(RelativeLayout.BELOW,R.id.hourBox);
			elapsedTextView.setVisibility(View.GONE);
			elapsedResetButton.setVisibility(View.GONE);
		}
	}

}
