package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import app.dialog.Logger;
import app.dialog.QuickActionDialog;
import app.util.TextBuilder;
import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

/**
 * A single timer row: it holds the countdown state, the displayed clock and its controls. Clock
 * and state changes lock on the widget itself, and the nested add calls re-enter that lock, which
 * Java allows.
 */
public class Timer2 extends RelativeLayout {

	public MultiTimerBase timer = null;
	public AppContext app = null;
	public SimpleDateFormat timeFormat = null;
	public SimpleDateFormat dateFormat = null;
	public String timerId = null;
	public TextView titleView = null;
	public TextView elapsedView = null;
	public TextView counterView = null;
	public ClockDisplay buttonPanel = null;
	public Drawable pauseDrawable = null;
	public Drawable cancelDrawable = null;
	public ImageButton playButton = null;
	public ImageButton resetButton = null;
	public Button actionButton = null;
	public CountDown countdownTask = null;
	public AlarmedListener listener;
	public AlarmHost stateListener;
	public TimerState state = TimerState.INITIAL;
	public TimerState pendingState = null;
	public TimerParams params;
	public View bottomSpace = null;
	public long elapsedMillis = 0;
	public long comparedElapsed = 0;
	public long currentElapsed = 0;
	public boolean clockSynced = false;
	public boolean alarmTriggered = false;
	public boolean controlsLocked = false;
	public boolean running = false;
	public boolean dirty = false;
	public boolean dirty2 = false;
	public boolean initializing = false;
	public boolean paused = false;
	public boolean alarmPrepared = true;
	public boolean finishing = false;
	public long actualStartTime = -1L;
	public long alarmStartTime = 0;
	public long accumulatedTime2 = 0;
	public long alarmStartTime2 = 0;
	public long elapsedTimeC = 0;
	public long endTime = 0;
	public int repeatCount = 0;
	public long completedCycles = 0;
	public int resetCount = 0;
	public String groupName = defaultGroup;
	public long lastClickTime = 0;
	public String alarmPath = null;
	public ActionHandler copyListener;
	public ActionHandler deleteListener;
	public static ArrayList<Timer2> allWidgets;
	public static boolean alarmEnabled;
	public static int activeCount2;
	public static int activeCount3;
	public static QuickActionDialog appSettings;
	public static final HashMap<Timer2, AlarmPlayer> activeTasks;
	public static final int[] digitColors;
	public static String defaultGroup;
	public GradientDrawable background;
	public Drawable alarmIcon;
	public AnimationDrawable blinkAnimation;
	/**
	 * Ticks are dropped while paused, so a paused widget's display stays frozen.
	 */
	public Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (paused) {
				return;
			}
			tickRemaining();
		}
	};

	public interface AlarmedListener {
	}

	public interface AlarmHost {
	}

	public interface ActionHandler {
		void onButtonClick(Timer2 widget, View view);
	}

	public enum TimerState {
		INITIAL,
		STARTED,
		STOPPED,
		FINISHED
	}

	/**
	 * Adds hours to the clock. With silent false, a running timer is stopped, changed, then
	 * restarted and the change is logged. The minute carry passes silent true so only the outer
	 * call restarts and logs.
	 */
	public void addHours(int add, boolean silent) {
		int hours = 0;
		// This local shadows the field; STARTED here only means a restart is owed.
		TimerState state = TimerState.FINISHED;

		synchronized (this) {
			dirty2 = true;
			if (!silent && this.state == TimerState.STARTED) {
				stopTimer2();
				state = TimerState.STARTED;
			} else {
				state = TimerState.FINISHED;
			}
			hours = buttonPanel.hours + add;
			if (params.dayMode) {
				int days = 0;
				if (hours < 0) {		// Reduced below zero
					if (buttonPanel.days > 0) {
						// Borrows whole days. For example, hours -1 gives days = -1, so hours
						// becomes 23 and one day is taken off.
						days = hours / 24 - 1;
						hours -= days * 24;
						adjustTime(days, true);
					} else {			// Remains zero
						hours = 0;
					}
				} else if (hours >= 24) {	// Expanded over 24
					// For example, 25 hours gives days = 1 and hours = 1.
					days = hours / 24;
					hours -= days * 24;
					adjustTime(days, true);
				}
			} else {
				// Without day mode, hours have no upper carry and clamp at zero.
				if (hours < 0) {		// Reduced below zero
					hours = 0;			// Remains zero
				}
			}
			buttonPanel.setHours(hours);
			if (!silent) {
				if (state == TimerState.STARTED) {
					startTimer2(true);
				} else {
					// An emptied clock counts as finished, and a non-zero clock lifts a finished
					// timer back to stopped.
					if (buttonPanel.getDurationMillis() == 0) {
						changeState2(TimerState.FINISHED, true);
					} else {
						if (this.state == TimerState.FINISHED) {
							changeState2(TimerState.STOPPED, true);
						}
					}
				}
				if (app.getEventLog() != null) {
					app.getEventLog().logHoursAdded(this, System.currentTimeMillis(), add);
				}
			}
		}
	}

	public void resetTimer3() {
		markDirty();
		MultiTimerBase.NavigationAction mode = params.linkMode;
		params.linkedTimerId = null;
		params.linkMode = MultiTimerBase.NavigationAction.NONE;
		params.linkTiming = timer.defaultLinkTiming;
		params.backColorIndex = 0;
		resetCount = 0;
		// The mode was captured before the reset, so the status text is refreshed only if the link
		// actually changed.
		if (mode != params.linkMode) {
			updateStatusText();
		}
	}

	public void updateTextColors2() {
		int color = Color.WHITE;

		if (timer == null || !timer.isActivity) return;

		switch (state) {
		case INITIAL:
			color = timer.alarmState.style.idleTextColor;
			break;
		case STARTED:
			color = timer.alarmState.style.runningTextColor;
			break;
		case STOPPED:
			color = timer.alarmState.style.idleTextColor;
			break;
		case FINISHED:
			color = timer.alarmState.style.finishedTextColor;
			break;
		}
		buttonPanel.dayBox.setTextColor(color);
		buttonPanel.hourBox.setTextColor(color);
		buttonPanel.minBox.setTextColor(color);
		buttonPanel.secBox.setTextColor(color);
		buttonPanel.sep0.setTextColor(color);
		buttonPanel.sep1.setTextColor(color);
		buttonPanel.sep2.setTextColor(color);
	}

	public void addMinutes(int add, boolean silent) {
		int minutes = 0;
		TimerState state = TimerState.FINISHED;

		synchronized (this) {
			dirty2 = true;
			if (!silent && this.state == TimerState.STARTED) {
				stopTimer2();
				state = TimerState.STARTED;
			} else {
				state = TimerState.FINISHED;
			}
			// Carries one hour per call: -1 becomes 59 with an hour borrowed, and 60 becomes 0
			// with one added.
			minutes = buttonPanel.minutes + add;
			if (minutes < 0) {		// Reduced below zero
				// Borrowing is allowed only while a larger unit is non-zero; otherwise the value
				// clamps at zero.
				if (buttonPanel.hours > 0 || (params.dayMode
						&& buttonPanel.days > 0)) {
					addHours(-1, true);
					minutes += 60;
				} else {			// Remains zero
					minutes = 0;
				}
			} else if (minutes >= 60) {
				addHours(1, true);
				minutes -= 60;
			}
			buttonPanel.setMinutes(minutes);
			if (!silent) {
				if (state == TimerState.STARTED) {
					startTimer2(true);
				} else {
					if (buttonPanel.getDurationMillis() == 0) {
						changeState2(TimerState.FINISHED, true);
					} else {
						if (this.state == TimerState.FINISHED) {
							changeState2(TimerState.STOPPED, true);
						}
					}
				}
				if (app.getEventLog() != null) {
					app.getEventLog().logMinutesAdded(this, System.currentTimeMillis(), add);
				}
			}
		}
	}

	public void clearStateListener() {
		stateListener = null;
	}

	public void updateBackground2() {
		StateListDrawable drawable = null;
		
		if (timer == null || !timer.isActivity) return;

		drawable = new StateListDrawable();
		drawable.addState(new int[] { -android.R.attr.state_pressed },
				timer.alarmState.normalBackground);
		drawable.addState(new int[] { android.R.attr.state_pressed },
				timer.alarmState.pressedBackground);
		buttonPanel.setBoxBackground(drawable);
		// Each view gets its own copy because a Drawable instance tracks only one view's state.
		playButton.setBackgroundDrawable(drawable.getConstantState().newDrawable());
		resetButton.setBackgroundDrawable(drawable.getConstantState().newDrawable());
		actionButton.setBackgroundDrawable(drawable.getConstantState().newDrawable());
		if(timer.alarmState.style.transparentBottomSpace){
			bottomSpace.setBackgroundResource(R.color.transparent);
		} else {
			bottomSpace.setBackgroundResource(R.color.timer_bottom_space_color);
		}
	}

	/**
	 * Unlike the hour and minute adders, there is no silent mode: a running timer is always
	 * restarted and the change always logged.
	 */
	public void addSeconds(int add) {
		int seconds = 0;
		boolean restart = false;

		synchronized (this) {
			dirty2 = true;
			if (state == TimerState.STARTED) {
				stopTimer2();
				restart = true;
			}
			seconds = buttonPanel.seconds + add;
			if (seconds < 0) {		// Reduced below zero
				if (buttonPanel.minutes > 0 || buttonPanel.hours > 0 || (params.dayMode
						&& buttonPanel.days > 0)) {
					addMinutes(-1, true);
					seconds += 60;
				} else {			// Remains zero
					seconds = 0;
				}
			} else if (seconds >= 60) {
				addMinutes(1, true);
				seconds -= 60;
			}
			buttonPanel.setSeconds(seconds);
			if (restart) {
				startTimer2(true);
			} else {
				if (buttonPanel.getDurationMillis() == 0) {
					changeState2(TimerState.FINISHED, true);
				} else {
					if (state == TimerState.FINISHED) {
						changeState2(TimerState.STOPPED, true);
					}
				}
			}
			if (app.getEventLog() != null) {
				app.getEventLog().logSecondsAdded(this, System.currentTimeMillis(), add);
			}
		}
	}

	public void updateTimeInfo(long startTime) {
		Context context = null;
		StringBuffer s = null;
		
		if (timer == null || !timer.isActivity) return;
		
		// Nothing is shown when timeDisplayMode is OFF and isVibrationEnabled is false; the view
		// keeps its previous text.
		if (timer.timeDisplayMode == MultiTimerBase.TimeDisplayMode2.OFF && !timer.isVibrationEnabled) {
			return;
		}

		// A zero start time clears the info line; the reset paths pass 0.
		if (startTime == 0) {
			elapsedView.setText("");
			return;
		}

		s = new StringBuffer();

		if (timer.timeDisplayMode != MultiTimerBase.TimeDisplayMode2.OFF) {
			context = getContext();
			boolean dayAndTime = timer.timeDisplayMode == MultiTimerBase.TimeDisplayMode2.DAY_AND_TIME;
			long time = accumulatedTime2;
			// Extend the shown time by the repeats still to come
			if (timer.showDecimals && params.repeatCount - repeatCount > 1) {
				// For example, 5 repeats with 2 done and a 60 s timer add 60 * 1000 * 2 = 120000
				// ms.
				time = accumulatedTime2 + getTime() * 1000L * (params.repeatCount - repeatCount - 1);
			}
			s.append(formatStartTime(time, context, dayAndTime));
		}
		if (timer.isVibrationEnabled) {
			if (s.length() > 0) {
				if (timer.listOrientation == MultiTimerBase.Orientation.HORIZONTAL) {
					s.append(" ");
				} else {
					s.append(System.getProperty("line.separator"));
				}
			}
			s.append(getOriginalTimeString());
		}
		elapsedView.setText(s);
	}

	/**
	 * The listener must be a MultiTimerBase; any other implementation fails the cast.
	 */
	public void notifyChangeListener(boolean save1, boolean save2) {
		AlarmedListener listener = this.listener;
		if (listener != null) {
			((MultiTimerBase) listener).onTimerAlarmed(this, -1L, save1, save2);
		}
	}

	public synchronized void saveState2(SharedPreferences prefs) {
		// Copied to a local so the null check and the removal use the same id.
		String timerId = this.timerId;
		if (prefs == null || timerId == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		// Only removes this timer's saved entries; nothing new is written.
		removeTimerPrefs(editor, timerId);
		MultiTimerBase.commitEditor(editor);
	}

	public void prepareAlarm() {
		// Marked prepared even when there is nothing to recover.
		alarmPrepared = true;

		if (params.soundUri == null && alarmPath == null) {
			return;
		}

		// A still valid sound URI needs no recovery
		if (params.soundUri != null) {
			if (app.checkUriValidity(params.soundUri) !=
					AppContext.UriValidity.INVALID) {
				return;
			}
		}

		// Reached with an invalid URI, or with no URI but a stored path.
		recoverAlarmUriByTitle2();
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the timer id alone; a widget with a null id equals nothing, not even itself.
		if (o == null || this.timerId == null || !(o instanceof Timer2))
			return false;
		String s = ((Timer2)o).timerId;

		if (s == null)
			return false;
		return timerId.equals(s);
	}

	public synchronized void cancelCountdown() {
		if (countdownTask != null) {
			// Takes a last tick before cancelling so the remaining time reflects the moment of
			// cancel.
			tickRemaining();
			CountDown task = countdownTask;
			synchronized (task) {
				dirty2 = true;
				task.active = false;
				synchronized (task) {
					task.cancelled = true;
					Timer scheduler = task.scheduler;
					if (scheduler != null) {
						scheduler.cancel();
					}
				}
			}
			// Clearing the reference makes later calls a no-op.
			countdownTask = null;
		}
	}

	public void repeatTimer2() {
		long currentTime = 0;
		long accumulatedTime = 0;

		if (paused) return;

		if (Logger.isInitialized()) {
			Logger.write("main", TextBuilder
				.start("TimerWidget:repeatTimer() - ").append(getTitlePrefixForLogging())
				.append(" ").append(repeatCount).append("/").append(params.repeatCount).toString());
		}

		// A repeat count of 0 means unlimited repeats; otherwise nothing happens once the count is
		// reached.
		if (repeatCount >= params.repeatCount && params.repeatCount != 0) {
			return;
		}

		if (state != TimerState.FINISHED) {
			return;
		}

		// Auto start next session
		currentTime = accumulatedTime2;
		accumulatedTime2 = 0;
		alarmStartTime2 = 0;
		updateTimeInfo(0);

		// Reload initial value of the timer
		if (clockSynced) {
			// Keep displayed time
		} else {
			buttonPanel.setDays(params.repeatFlags, false);
			buttonPanel.setHours(params.hours);
			buttonPanel.setMinutes(params.minutes);
			buttonPanel.setSeconds(params.seconds);
		}

		// Calculate the time since the timer completed
		if (timer != null && timer.adjustForOverrun && currentTime > 0) {
			accumulatedTime = System.currentTimeMillis();
			setActualStartTime(accumulatedTime);
			// The delay is now minus the saved value. The actual start time is set only for the
			// duration of this call.
			startTimerWithDelay2(
					accumulatedTime - currentTime, true);
			actualStartTime = -1;
			if (app.getEventLog() != null) {
				app.getEventLog().logRepeated(this, elapsedTimeC);
			}
		} else {
			changeState2(TimerState.STARTED, true);
			if (app.getEventLog() != null) {
				app.getEventLog().logRepeated(this, System.currentTimeMillis());
			}
		}
		dirty2 = true;
	}

	/**
	 * Central state transition. Without force, STARTED is entered only from INITIAL or STOPPED,
	 * and STOPPED only from STARTED. FINISHED is ignored if already finished. Force skips these
	 * checks.
	 */
	public void changeState2(TimerState state, boolean force) {
		long time = 0;
		boolean force2 = force;
		TimerState prevState = TimerState.INITIAL;

		synchronized (this) {
			if (paused) {
				return;
			}
			String log = "changeState() - id=" + timerId + ", group=" + groupName
					+ ", prevState=" + this.state + ", newState=" + state
					+ ", force=" + force2;
			if (this.state != state) {
				dirty2 = true;
			}
			// The previous state is kept so repeat and cycle counting, completion and auto-repeat
			// happen only on a real transition into FINISHED.
			pendingState = this.state;
			switch (state) {
			case INITIAL:
				repeatCount = 0;
				alarmTriggered = false;
				stopAlarmAndRefresh(false);
				this.state = state;
				cancelCountdown();
				buttonPanel.stopBlink();
				accumulatedTime2 = 0;
				alarmStartTime2 = 0;
				updateTimeInfo(0);
				updateStatusText();
				alarmStartTime = 0;
				// A synced clock keeps its displayed value instead of reloading the configured
				// duration.
				if (!clockSynced) {
					buttonPanel.setDays(params.repeatFlags, false);
					buttonPanel.setHours(params.hours);
					buttonPanel.setMinutes(params.minutes);
					buttonPanel.setSeconds(params.seconds);
				}
				updateControlColors();
				updateTextColors2();
				break;
			case STARTED:
				if (!force2) {
					prevState = this.state;
					if (prevState == TimerState.STARTED
							|| (prevState != TimerState.INITIAL
							&& prevState != TimerState.STOPPED)) {
						return;
					}
				}
				prevState = this.state;
				if (prevState == TimerState.INITIAL ||
						prevState == TimerState.FINISHED) {
					// The elapsed comparison restarts only for a fresh run, not when resuming from
					// STOPPED.
					comparedElapsed = 0;
					updateElapsedText();
				}
				this.state = state;
				alarmTriggered = false;
				updateControlColors();
				updateTextColors2();
				if (accumulatedTime2 > 0) {
					// A positive accumulatedTime2 is treated as an absolute deadline; a deadline
					// already passed starts with 0 ms left.
					time = accumulatedTime2 - System.currentTimeMillis();
					if (time < 0) {
						time = 0;
					}
				} else {
					time = buttonPanel.getDurationMillis();
				}
				synchronized (this) {
					if (!paused) {
						dirty2 = true;
						cancelCountdown();
						// Ticks every 500 ms.
						countdownTask = new CountDown(time, 500L);
						countdownTask.startTimer3();
					}
				}
				updateButtons();
				break;
			case STOPPED:
				stopAlarmAndRefresh(false);
				if (!force2) {
					prevState = this.state;
					if (prevState != TimerState.STARTED
							|| prevState == TimerState.STOPPED) {
						return;
					}
				}
				this.state = state;
				cancelCountdown();
				accumulatedTime2 = 0;
				alarmStartTime2 = 0;
				updateTimeInfo(0);
				updateControlColors();
				updateTextColors2();
				updateButtons();
				break;
			case FINISHED:
				if (!force2 && this.state == TimerState.FINISHED) {
					return;
				}
				endTime = System.currentTimeMillis();
				this.state = state;
				cancelCountdown();
				buttonPanel.stopBlink();
				alarmStartTime2 = 0;
				buttonPanel.setDays(0, false);
				buttonPanel.setHours(0);
				buttonPanel.setMinutes(0);
				buttonPanel.setSeconds(0);
				updateControlColors();
				updateTextColors2();
				// Increment repeat count
				if (pendingState != TimerState.FINISHED) {
					// With repeatCount 0 (unlimited) the counter keeps growing.
					if ((repeatCount < params.repeatCount
						|| params.repeatCount == 0)) {
						repeatCount++;
					}
				}
				// Increment alarm count
				if (pendingState != TimerState.FINISHED) {
					completedCycles++;
				}
				if (timer != null && (timer.isKeepScreenOn ||
						timer.isDirty)) {
					updateStatusText();
				}
				currentElapsed = comparedElapsed;
				if (app.getEventLog() != null) {
					app.getEventLog().logFinished(this, endTime);
				}
				break;
			}
			// The sync flag lasts only until the next state change.
			clockSynced = false;

			// The run is final when the repeat limit is hit or finishing was set; that fires the
			// completion event and suppresses the automatic repeat below.
			if (this.state == TimerState.FINISHED &&
					(repeatCount >= params.repeatCount && params.repeatCount != 0
						|| finishing)) {
				alarmTriggered = true;
				finishing = false;
			}

			// Notify the host of the state change
			if (null != stateListener) {
				((MultiTimerBase) stateListener).onTimerStateChanged(this, pendingState, this.state);
			}

			// Raise an event after the last run finished
			if (pendingState != TimerState.FINISHED && alarmTriggered) {
				if (null != stateListener) {
					((MultiTimerBase) stateListener).onTimerCompleted(this);
				}
			}

			// Re-activate this timer if 'repeat' configured
			if (pendingState != TimerState.FINISHED &&
					this.state == TimerState.FINISHED && !alarmTriggered) {
				// Runs with the lock still held; repeatTimer2 calls back into changeState2 to
				// start the next run.
				repeatTimer2();
				log = getTitlePrefixForLogging()
						+ " (" + repeatCount + "/" + params.repeatCount + ")";
			}

			if (this.state != TimerState.STARTED) {
				refreshTitle();
			}
		}
	}

	public synchronized void loadAlarmIcons() {
		MultiTimerBase.AlarmSound style = null;
		int animId = R.drawable.alarm_clock_animation;
		int iconId = R.drawable.alarm_clock1;
	
		stopBlinkAnimation();
		
		style = params.alarmAnimation;
		// Falls back from the timer's own setting to the host's style, then to the alarm clock.
		if (style == null) {
			if (timer != null) {
				style = timer.alarmStyle;
			} else {
				style = MultiTimerBase.AlarmSound.ALARM_CLOCK;
			}
		}
		// The mapping relies on the declaration order of AlarmSound; ordinal 0 and any unlisted
		// value keep the alarm clock images.
		switch (style.ordinal()) {
		case 1:
			animId = R.drawable.alarm_bell_animation;
			iconId = R.drawable.alarm_bell1;
			break;
		case 2:
			animId = R.drawable.alarm_fireworks_animation;
			iconId = R.drawable.fireworks4;
			break;
		case 3:
			animId = R.drawable.alarm_cat_animation;
			iconId = R.drawable.cat_icon1;
			break;
		default:
			break;
		}
		blinkAnimation = (AnimationDrawable) getContext().
				getResources().getDrawable(animId);
		// SRC_IN paints every opaque pixel white while keeping the shape.
		blinkAnimation.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
		alarmIcon = getContext().getResources().getDrawable(iconId);
		alarmIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
	}

	public long getAlarmLength() {
		return getAlarmLength2(true);
	}

	public Uri getAlarmUri() {
		return params.soundUri;
	}

	public ClockDisplay getClock() {
		return buttonPanel;
	}

	public TextView getCounterView() {
		return counterView;
	}

	public int getDay() {
		return params.repeatFlags;
	}

	public long getElapsedTime() {
		return elapsedMillis;
	}

	public long getEndTime() {
		return getTotalTime(false);
	}

	public String getGroup() {
		return groupName;
	}

	public int getHour()
	{
		return params.hours;
	}

	public long getLastEndTime() {
		return endTime;
	}

	public int getMinute()
	{
		return params.minutes;
	}

	public String getOriginalTimeString() {
    	String s = "(%02d:%02d:%02d)";
    	
    	if (params.dayMode) {
    		// Day mode shows days, the label, hours and minutes; seconds are left out.
    		s = "(%02d%s%02d:%02d)";
			s = String.format(s, params.repeatFlags, MultiTimerBase.dayLabel, params.hours, params.minutes);
    	} else {
			s = String.format(s, params.hours, params.minutes, params.seconds);
    	}
		return s;
	}

	public TimerParams getParams()
	{
		return params;
	}

	public long getRemainingTime() {
		return getElapsedTime2(false);
	}

	public long getRemainingTimeInSec() {
		// Rounds up unless within 10 ms past a whole second: 1010 ms gives 2, 1009 ms gives 1, and
		// 0 gives 0.
		return (getElapsedTime2(false) + 999 - 9) / 1000;
	}

	public int getSecond() {
		return params.seconds;
	}

	public TimerState getState() {
		return state;
	}

	public long getTime() {
		// The configured length in seconds, with repeatFlags used as days: 1, 2, 3, 4 gives
		// ((1*24+2)*60+3)*60+4 = 93784.
		return ((((params.repeatFlags * 24 + params.hours) * 60
				+ params.minutes) * 60) + params.seconds);
	}

	public TextView getTimeInfoBoardView() {
		return elapsedView;
	}

	public String getTimeInfoForLogging() {
		StringBuilder s = new StringBuilder();
		if (params.dayMode) {
			s.append(buttonPanel.days).append("D");
			s.append(buttonPanel.hours);
			s.append(":").append(buttonPanel.minutes);
			s.append(":").append(buttonPanel.seconds);
			s.append("(").append(params.repeatFlags).append("D");
			s.append(params.hours);
			s.append(":").append(params.minutes);
			s.append(":").append(params.seconds).append(")");
			s.append(" ").append(repeatCount).append("/").append(params.repeatCount);
			return s.toString();
		}
		s.append(buttonPanel.hours);
		s.append(":").append(buttonPanel.minutes);
		s.append(":").append(buttonPanel.seconds);
		s.append("(").append(params.hours);
		s.append(":").append(params.minutes);
		s.append(":").append(params.seconds).append(")");
		s.append(" ").append(repeatCount).append("/").append(params.repeatCount);
		return s.toString();
	}

	public String getTimerId() {
		return timerId;
	}

	public String getTimerTimeString() {
    	String s = "%02d:%02d:%02d";

		if (params == null) {
			return null;
		}
    	if (params.dayMode) {
			// Day mode drops the seconds, as in the original time string.
			s = String.format("%02dD%02d:%02d", params.repeatFlags, params.hours, params.minutes);
    	} else {
			s = String.format("%02d:%02d:%02d", params.hours, params.minutes, params.seconds);
    	}
		return s;
	}

}
