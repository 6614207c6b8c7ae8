/*
 * A stopwatch view built from an inflated layout: a digital clock, start/stop and reset/lap
 * buttons, and a scrolling list of lap rows. The start listener and the reset listener drive
 * applyState, which moves between INITIAL, STARTED and STOPPED. Moving to STARTED begins a 10 ms
 * java.util.Timer, and each tick is expected to call updateElapsedTime. That method adds
 * wall-clock time to elapsedTime and pushes it to the clock and to an optional listener. State,
 * elapsedTime, lastTime and the cumulative lap list persist through SharedPreferences, so a
 * running stopwatch catches up on the time that passed while it was away. Sizes and colours come
 * from the MultiTimerBase set through setMultiTimer, which must be set before initialize.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.StopWatchMenuClickListener;
import app.ui.StopWatchResetClickListener;
import app.ui.StopWatchStartClickListener;
import app.ui.StopWatchTickTask;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;

import org.mivinia.multitimerfree.R;
import org.mivinia.util.DigitalClockView;

public class StopWatchWidget extends FrameLayout {

	/** タイマーの状態 */
	public enum State {
		/** 初期状態 */
		INITIAL,
		/** 計測中 */
		STARTED,
		/** 停止中 */
		STOPPED,
		/** 終了 (現在未実装) */
		FINISHED
	};

	/**
	 * A Timer that also carries its tick period and a reference to the enclosing widget, so a task
	 * that is handed only the timer can still reach the stopwatch.
	 */
	public class TickTimer extends Timer {
		public long period = 0;
		public final StopWatchWidget widget = StopWatchWidget.this;

		public TickTimer(long period) {
			this.period = period;
		}
	}

	public MultiTimerBase multiTimer = null;
	/** 定期処理用のタイマー */
	public TickTimer tickTimer = null;
	/** TimeUpdateListener */
	public OnTimeUpdateListener listener = null;

	/** ラップ表示のレイアウト */
	public LinearLayout lapLayout = null;
	/** ラップ表示のスクロールビュー */
	public ScrollView lapScrollView = null;
	/** デジタル時計ビュー */
	public DigitalClockView clockView = null;
	/** スタートボタン */
	public Button startButton = null;
	/** リセットボタン */
	public Button resetButton = null;
	/** 現在の状態 */
	public State state = State.INITIAL;
	/** ストップウォッチの経過時間 */
	public long elapsedTime = 0;
	/** 前回の時間 */
	public long lastTime = 0;
	/** ラップタイムのリスト */
	public ArrayList<Long> laps;
	/** 初期化済みフラグ */
	public boolean initialized = false;
	/** ラップ番号の高さ */
	public int lapNumberTextSize = 22;
	/** 経過時間の高さ */
	public int elapsedTextSize = 20;
	/** ラップタイムの高さ */
	public int lapTimeTextSize = 24;
	/** ボタンを大きくするか */
	public boolean extraLargeButton = false;

	

	

	public StopWatchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(context);
	}

	

	/**
	 * Takes a cumulative elapsed time, not a lap duration; the lap duration is the difference from
	 * the previous entry. For example, with laps [1000], adding 2500 shows an elapsed time of
	 * 2500, a lap time of 1500 and lap number 2.
	 */
	public void addLap(long newEntryTime) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		long lastEntryTime = 0;
		if (laps.size() > 0) {
			lastEntryTime = laps.get(laps.size() - 1);
		}

		RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.stopwatch_lap, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		TextView laptimeNumberView = (TextView) l.findViewById(R.id.laptime_number1);
		laptimeNumberView.setTextSize(lapNumberTextSize);
		// Needs multiTimer to be set; unlike relayoutLaps, this method has no null check.
		laptimeNumberView.setTextColor(multiTimer.theme.colors.lapTextColor);
		TextView elapsedTimeView1 = (TextView) l.findViewById(R.id.elapsed_time);
		elapsedTimeView1.setTextSize(elapsedTextSize);
		elapsedTimeView1.setTextColor(multiTimer.theme.colors.elapsedTimeColor);
		TextView laptimeTimeView1 = (TextView) l.findViewById(R.id.lap_time);
		laptimeTimeView1.setTextSize(lapTimeTextSize);
		laptimeTimeView1.setTextColor(multiTimer.theme.colors.lapTextColor);

		elapsedTimeView1.setText(formatTime(newEntryTime));
		laptimeTimeView1.setText(formatTime(newEntryTime - lastEntryTime));

		// The row number is taken after the add, so the lap numbers run 1, 2, 3 in order of entry.
		laps.add(new Long(newEntryTime));
		laptimeNumberView.setText(String.valueOf(laps.size()));

		// The row is inserted at index 0, so the newest lap appears at the top.
		lapLayout.addView(l, 0, layoutParams);
	}



	/**
	 * タイマーを停止する
	 */
	synchronized public void stopTimer() {
		// Cancels the ticking but leaves state and lastTime as they are, so a later resume can add
		// on the time that passed meanwhile.
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer = null;
		}
	}

	

	/**
	 * 指定した状態へ遷移する
	 */
	@SuppressWarnings("deprecation")
	synchronized public void applyState(State s, boolean skipCheck) {
		// FINISHED has no case here, yet state is still set to it at the end.
		switch (s) {
		case INITIAL:
			clearTimer();
			startButton.setText(R.string.timer_start);
			startButton.setTextColor(multiTimer.theme.colors.startButtonColor);
			resetButton.setText(R.string.timer_reset);
			resetButton.setTextColor(multiTimer.theme.colors.resetButtonColor);
			laps.clear();
			lapLayout.removeAllViews();
			break;
		case STARTED:
			// Without skipCheck, a second start while already running is ignored so that a live
			// timer is not restarted; resume passes true to force the restart.
			if ((!skipCheck) && (state == State.STARTED)) {
				return;
			}
			startTimer();
			startButton.setText(R.string.timer_stop);
			startButton.setTextColor(multiTimer.theme.colors.stopButtonColor);
			resetButton.setText(R.string.timer_lap);
			resetButton.setTextColor(multiTimer.theme.colors.lapButtonColor);
			break;
		case STOPPED:
			// Unless skipCheck is set, STOPPED is entered only from STARTED, so stopping from
			// INITIAL or STOPPED changes nothing.
			if ((!skipCheck) && ((state != State.STARTED) || (state == State.STOPPED))) {
				return;
			}
			stopTimer();
			startButton.setText(R.string.timer_resume);
			startButton.setTextColor(multiTimer.theme.colors.startButtonColor);
			resetButton.setText(R.string.timer_reset);
			resetButton.setTextColor(multiTimer.theme.colors.resetButtonColor);
			break;
		}
		state = s;
	}

	

	/**
	 * Treats its argument as hundredths of a second and casts it to int before dividing. For
	 * example, 372512 gives hour 1 with 12512 left over, then minutes 2 with 512 left, then
	 * seconds 5 with 12 left, so the result is "01:02:05.12".
	 */
	public String formatTime(long time) {
		int hour = (int) time / 100 / 60 / 60;
		time = time - hour * 100 * 60 * 60;
		int minutes = (int) time / 100 / 60;
		time = time - minutes * 100 * 60;
		int seconds = (int) time / 100;
		time = time - seconds * 100;
		return String.format("%02d:%02d:%02d.%02d", hour, minutes, seconds, (int) time);
	}

	

	/**
	 * Both calls return early when multiTimer is null, so setMultiTimer must come first; the flag
	 * is set in either case.
	 */
	public void initialize() {
		relayoutLaps();
		applyTheme();

		initialized = true;
	}

	

	/**
	 * ストップウォッチタブ上でのビューをセットする
	 */
	public void setupViews(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaches the layout to this view, so the findViewById calls below search the inflated
		// children.
		inflater.inflate(R.layout.stop_watch, this);

		startButton = (Button) findViewById(R.id.stopwatch_start);
		resetButton = (Button) findViewById(R.id.stopwatch_reset);
		clockView = (DigitalClockView) findViewById(R.id.stop_watch);
		lapLayout = (LinearLayout) findViewById(R.id.lap_layout);
		lapScrollView = (ScrollView) findViewById(R.id.lap_scroll_view);
		LinearLayout stopWatchButtons = (LinearLayout) findViewById(R.id.stop_watch_buttons);

		laps = new ArrayList<Long>();

		startButton.setOnClickListener(new StopWatchStartClickListener(this));
		resetButton.setOnClickListener(new StopWatchResetClickListener(this));

		// 隠しメニューボタン
		Button button = (Button) findViewById(R.id.hidden_menu_button);
		button.setOnClickListener(new StopWatchMenuClickListener(this));

		clockView.setClockBackground(getResources().getDrawable(R.drawable.timer_button_shape));
	}

	

	/**
	 * 初期化済みかをを表す
	 * @return true 初期化済み, false 未初期化
	 */
	public boolean isInitialized() {
		return this.initialized;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public State getState() {
		return state;
	}

	

	public void updateElapsedTime() {
		long newTime = System.currentTimeMillis();
		// Adds only the time since the previous tick or save, so pauses in ticking are still
		// counted when lastTime is kept. This is what lets a restored STARTED state catch up.
		elapsedTime = newTime - lastTime + elapsedTime;
		lastTime = newTime;
		// 上限100時間
		if (elapsedTime >= 359999999) {
			elapsedTime = 359999999;
			// stop() goes through applyState, which cancels the timer and switches the buttons to
			// resume/reset.
			stop();
		}
		if (getVisibility() == View.VISIBLE) {
			clockView.setTime(elapsedTime);
		}
		if (listener != null) {
			listener.onTimeUpdate(elapsedTime);
		}
	}

	public void pause() {
		stopTimer();
	}

	

	/**
	 * The stored ordinal indexes State.values(), so it must come from saveState. The timer is not
	 * restarted here; resume does that later.
	 */
	synchronized public void restoreState(SharedPreferences settings) {
		if (settings == null) {
			return;
		}
		state = State.values()[settings.getInt("STOPWATCH_STATE", 0)];
		laps.clear();
		lapLayout.removeAllViews();
		if (state == State.INITIAL) {
			elapsedTime = 0;
			lastTime = 0;
		} else {
			elapsedTime = settings.getLong("STOPWATCH_ELAPSED_TIME", 0);
			lastTime = settings.getLong("STOPWATCH_LAST_TIME", 0);
			String stringLaps;
			if ((stringLaps = settings.getString("STOPWATCH_LAPS", null)) != null) {
				if (stringLaps.length() > 0) {
					StringTokenizer st = new StringTokenizer(stringLaps, ",");
					while (st.hasMoreTokens()) {
						// Each saved token is a cumulative time, and addLap rebuilds the row and
						// its lap difference from it.
						addLap(Long.parseLong(st.nextToken()));
					}
				}
			}
		}
	}

	synchronized public void clearTimer() {
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer = null;
		}
		elapsedTime = 0;
		lastTime = 0;
		// Pushes zero to the clock and to the listener so that both show the reset at once.
		clockView.setTime(0);
		if (listener != null) {
			listener.onTimeUpdate(elapsedTime);
		}
	}

	public void reset() {
		applyState(State.INITIAL, false);
	}

	public void relayoutLaps() {
		if (multiTimer == null) {
			return;
		}

		
		updateButtonSizes();

		// 経過時間・タイマー表示サイズ
		int maxSize = multiTimer.clampValue(42, 360, 40, 64);
		// Minimum clock text size is one tenth of the screen width in pixels; the scaled automatic
		// size is used only when it comes out below the clamped maximum.
		int minSize = multiTimer.screenWidthPx / 10;
		int autoSize = multiTimer.computeTextSize(maxSize, minSize, minSize * 2);
		if (autoSize < maxSize) {
			clockView.setTextSize(multiTimer.scaleDimension(autoSize));
		} else {
			clockView.setTextSize(multiTimer.scaleSize(multiTimer.clampValue(42, 360, 40, 64), 1.0, 30));
		}

		// ラップの時間表示サイズ
		maxSize = multiTimer.clampValue(21, 360, 21, 26);
		int laptimeTextMax = maxSize;
		
		maxSize = multiTimer.clampValue(20, 360, 20, 26);
		int elapsedTextMax = maxSize;
		
		maxSize = multiTimer.clampValue(22, 360, 22, 28);
		int lapNumberMax = maxSize;
		
		// The screen width is shared out by weights 2, 9 and 10 on the three maxima. For example,
		// maxima of 21, 20 and 22 give a sum of 442; at a width of 720 px the first minimum is
		// (int)(720/442*21)=34, and its third argument is (int)(34*1.8)=61.
		float sum = laptimeTextMax * 2 + elapsedTextMax * 9  + lapNumberMax * 10;
		autoSize = multiTimer.computeTextSize(laptimeTextMax, (int) (multiTimer.screenWidthPx / sum * laptimeTextMax),
				(int) ((int) (multiTimer.screenWidthPx / sum * laptimeTextMax) * 1.8));
		if (autoSize < laptimeTextMax) {
			lapNumberTextSize = multiTimer.scaleDimension(autoSize);
		} else {			
			lapNumberTextSize = multiTimer.scaleDimension(laptimeTextMax);
		}
		autoSize = multiTimer.computeTextSize(elapsedTextMax, (int) (multiTimer.screenWidthPx / sum * elapsedTextMax),
				(int) ((int) (multiTimer.screenWidthPx / sum * elapsedTextMax) * 1.8));
		if (autoSize < elapsedTextMax) {
			elapsedTextSize = multiTimer.scaleDimension(autoSize);
		} else {
			elapsedTextSize = multiTimer.scaleDimension(elapsedTextMax);
		}
		autoSize = multiTimer.computeTextSize(lapNumberMax, (int) (multiTimer.screenWidthPx / sum * lapNumberMax),
				(int) ((int) (multiTimer.screenWidthPx / sum * lapNumberMax) * 1.8));
		if (autoSize < lapNumberMax) {
			lapTimeTextSize = multiTimer.scaleDimension(autoSize);
		} else {
			lapTimeTextSize = multiTimer.scaleDimension(lapNumberMax);
		}

		// Every lap row is inflated again from a copy of the list, so existing rows take on the
		// new text sizes and theme colours; laps must be cleared first because addLap appends to
		// it.
		ArrayList<Long> oldLaps = (ArrayList<Long>) laps.clone();
		laps.clear();
		lapLayout.removeAllViews();
		for (int i = 0; i < oldLaps.size(); i++) {
			addLap(Long.parseLong(String.valueOf(oldLaps.get(i))));
		}
	}

	

	public void updateButtonSizes() {
		if (multiTimer == null) {
			return;
		}
		
		int buttonTextSize;
		int buttonTextPadding;
		// Extra-large buttons use larger size ranges and more padding. Padding is converted from
		// dip to pixels, and the horizontal padding is a fixed 1.
		if (extraLargeButton) {
			buttonTextSize = multiTimer.scaleSize(multiTimer.clampValue(32, 360, 32, 42), 0.90, 16);
			buttonTextPadding =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, multiTimer.clampValue(28, 360, 28, 28 + 30), getResources()
					.getDisplayMetrics());
		} else {
			buttonTextSize = multiTimer.scaleSize(multiTimer.clampValue(24, 360, 22, 36), 0.90, 14);
			buttonTextPadding =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, multiTimer.clampValue(8, 360, 8, 8 + 30), getResources()
					.getDisplayMetrics());
		}
		startButton.setTextSize(buttonTextSize);
		startButton.setPadding(1, buttonTextPadding, 1, buttonTextPadding);
		resetButton.setTextSize(buttonTextSize);
		resetButton.setPadding(1, buttonTextPadding, 1, buttonTextPadding);
	}

	

	public void resume() {
		// A running stopwatch whose timer was stopped first adds the gap since lastTime and then
		// restarts. skipCheck is needed because state is already STARTED.
		if ((state == State.STARTED) && (tickTimer == null)) {
			updateElapsedTime();
			applyState(State.STARTED, true);
		} else if (state == State.STOPPED) {
			applyState(State.STOPPED, true);
			// A stopped stopwatch has no ticks, so the frozen time is drawn here.
			clockView.setTime(elapsedTime);
		}
	}

	

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (changedView != this) {
			return;
		}
		// When hidden, ticking continues only if a listener still needs updates. The state stays
		// STARTED, so resume can recover it.
		if (visibility == View.VISIBLE) {
			resume();
		} else if (listener == null) {
			stopTimer();
		}
	}

	

	public void scrollLapsDown() {
		lapScrollView.pageScroll(View.FOCUS_DOWN);
	}

	public void scrollLapsUp() {
		lapScrollView.pageScroll(View.FOCUS_UP);
	}

	public void scrollToBottom() {
		lapScrollView.fullScroll(View.FOCUS_DOWN);
	}

	public void scrollToTop() {
		lapScrollView.fullScroll(View.FOCUS_UP);
	}

	public void setExtraLargeButton(boolean flag) {
		extraLargeButton = flag;
		updateButtonSizes();
	}



	public void setMultiTimer(MultiTimerBase multiTimer) {
		this.multiTimer = multiTimer;
	}

	

	public void setOnTimeUpdateListener(OnTimeUpdateListener listener) {
		this.listener = listener;
		// Mirrors onVisibilityChanged: a listener keeps the timer alive, and removing it while
		// hidden stops ticking.
		if (listener != null) {
			resume();
		} else if (getVisibility() != View.VISIBLE) {
			stopTimer();
		}
	}

	

	public interface OnTimeUpdateListener {
		public void onTimeUpdate(long currentTime);
	}

	
	
	/**
	 * タイマーを開始する
	 */
	synchronized public void startTimer() {
		// Cancelling any existing timer first ensures that only one timer ticks. lastTime is set
		// to now so the first tick measures from this start, with no initial delay and a 10 ms
		// period.
		stopTimer();
		tickTimer = new TickTimer(10);
		lastTime = System.currentTimeMillis();
		tickTimer.scheduleAtFixedRate(new StopWatchTickTask(tickTimer), (long) 0, tickTimer.period);
	}

	public void stop() {
		applyState(State.STOPPED, false);
	}

	

	synchronized public void saveState(SharedPreferences settings) {
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor ed = settings.edit();
		ed.putInt("STOPWATCH_STATE", state.ordinal());
		// Laps are saved as a comma-joined list of cumulative times, which restoreState parses. An
		// empty list removes the key, and INITIAL removes every time key.
		if (state != State.INITIAL) {
			String laps = null;
			for (int i = 0; i < this.laps.size(); i++) {
				if (laps == null) {
					laps = String.valueOf(this.laps.get(i));
				} else {
					laps += "," + String.valueOf(this.laps.get(i));
				}
			}
			if (laps != null) {
				ed.putString("STOPWATCH_LAPS", laps);
			} else {
				ed.remove("STOPWATCH_LAPS");
			}
			ed.putLong("STOPWATCH_ELAPSED_TIME", elapsedTime);
			ed.putLong("STOPWATCH_LAST_TIME", lastTime);
		} else {
			ed.remove("STOPWATCH_ELAPSED_TIME");
			ed.remove("STOPWATCH_LAPS");
			ed.remove("STOPWATCH_LAST_TIME");
		}

		MultiTimerBase.commitEditor(ed);
	}
	
	public void applyTheme() {
		if (multiTimer == null) {
			return;
		}
		clockView.setClockBackground(multiTimer.theme.clockBackground);
		clockView.setClockTimeColor(multiTimer.theme.colors.clockTimeColor);
		switch (state) {
		case INITIAL:
			startButton.setTextColor(multiTimer.theme.colors.startButtonColor);
			resetButton.setTextColor(multiTimer.theme.colors.resetButtonColor);
			break;
		case STARTED:
			startButton.setTextColor(multiTimer.theme.colors.stopButtonColor);
			resetButton.setTextColor(multiTimer.theme.colors.lapButtonColor);
			break;
		case STOPPED:
			startButton.setTextColor(multiTimer.theme.colors.startButtonColor);
			resetButton.setTextColor(multiTimer.theme.colors.resetButtonColor);
			break;
		}
		if (multiTimer != null) {
			// Unpressed and pressed backgrounds come from the theme. Each button gets its own
			// drawable from newDrawable, so the two buttons do not share one instance.
			StateListDrawable shape = new StateListDrawable();
			shape.addState(new int[] { -android.R.attr.state_pressed }, multiTimer.theme.buttonBackground);
			shape.addState(new int[] { android.R.attr.state_pressed }, multiTimer.theme.buttonPressedBackground);
			startButton.setBackgroundDrawable(shape.getConstantState().newDrawable());
			resetButton.setBackgroundDrawable(shape.getConstantState().newDrawable());
		}
		// Rebuilds the lap rows so they take the new theme's lap and elapsed-time colours.
		relayoutLaps();
	}
}
