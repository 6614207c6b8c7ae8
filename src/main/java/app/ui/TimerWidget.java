package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.dialog.Logger;
import app.dialog.QuickActionDialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

// Row view that shows and controls a single timer.
public class TimerWidget extends RelativeLayout {
    public static QuickActionDialog quickDialog;
    public static int smallGap;
    public static int largeGap;
    public static final int[] pressedColors;
    public static final int[] digitColors;
    public static boolean alarmEnabled;
    public static Drawable defaultBackground;
    public static int clockTextSize;
    public static int activeCount3;
    public static String defaultGroup;
    public static final HashMap<TimerWidget, AlarmPlayer> activeTasks;
    public static ArrayList<TimerWidget> allWidgets;
    public static int instanceCount;

    //content
    public TimerParams params;

    public GradientDrawable background;

    public ActionHandler editListener;
    public ActionHandler copyListener;
    public ActionHandler deleteListener;
    public ActionHandler clickListener;
    public AlarmedListener listener;
    public AlarmHost stateListener;

    public AnimationDrawable blinkAnimation;
    public Drawable backgroundDrawable;

    public MultiTimerBase timer = null;
    public AppContext app = null;
    public SimpleDateFormat dateFormat = null;
    public SimpleDateFormat timeFormat = null;
    public String timerId = null;
    public UpdateHandler updateHandler = null;

    //views
    public RelativeLayout container = null;

    public TextView titleView = null;
    public TextView elapsedView = null;
    public TextView counterView = null;

    public ClockDisplay buttonPanel = null;

    public ImageButton playButton = null;
    public ImageButton resetButton = null;
    public Button actionButton = null;
    public ImageButton alarmButton = null;
    public ImageButton deleteButton = null;
    public ImageButton completeButton = null;
    public ImageButton editButton = null;
    public ImageButton copyButton = null;
    public ImageButton menuButton = null;

    public enum TimerState{
        INITIAL, STARTED, STOPPED, FINISHED
    }

    public TimerState state = TimerState.INITIAL;

    public TextView elapsedTextView = null;

    public long baseElapsed = 0L;
    public long comparedElapsed = 0L;

    public boolean clockSynced = false;
    public boolean completed = false;
    public boolean alarmTriggered = false;
    public boolean muted = false;
    public boolean dirty2 = false;
    public boolean paused = false;
    public boolean initialized = false;
    public boolean notificationSent = true;
    public boolean finishing = false;
    public boolean enabledFlag = true;
    public boolean focusPending = true;

    /**
     * -1 marks the start and last tick times as unset. resetStartTime and resetLastTickTime put
     * them back to that value.
     */
    public long startTickTime = -1L;
    public long lastTickTime = -1L;
    public long startedAt = 0L;
    public long stoppedAt = 0L;
    public long accumulatedTime2 = 0L;
    public long elapsedTimeC = 0L;
    public long endTime = 0L;
    public int repeatCount = 0;
    public long completedCycles = 0L;
    public int resetCount = 0;

    public CheckBox checkBox = null;
    /**
     * Takes whatever the static default group holds when this widget is constructed.
     */
    public String groupName = TimerWidget.defaultGroup;

    public long lastClickTime = 0L;

    public Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks are skipped while paused.
            if (paused) return;
            tickRemaining();
        }
    };

    public String getTimerTitle(){
        return getTitle(false);
    }

    public TextView getTimerTitleView(){
        return titleView;
    }

    public String getTitlePrefixForLogging(){
        // Format: [title:id:group].
        return "[" + getTitle(true) + ":" + timerId + ":" + groupName + "]";
    }

    /**
     * Stops a running timer first, then zeroes the clock. The finishing flag is true only while
     * the state change and alarm refresh below run, and only when there is no repeat count.
     */
    public void finish(){
        if(state == TimerState.STARTED){
            stopTimer2();
        }

        buttonPanel.setDays(0, false);
        buttonPanel.setHours(0);
        buttonPanel.setMinutes(0);
        buttonPanel.setSeconds(0);

        // A nonzero repeat count from the params reloads the countdown of repeats. Zero means this
        // finish is final.
        if(params.repeatCount != 0){
            repeatCount = params.repeatCount;
        }else{
            finishing = true;
        }

        changeState2(TimerState.FINISHED, true);
        stopAlarmAndRefresh(true);

        finishing = false;
    }

    public void resetLastTickTime(){
        lastTickTime = -1;
    }

    public void refreshLayout(){
        updateButtons(true, true);
    }

    public void resetStartTime(){
        startTickTime = -1;
    }

    @Override
    public boolean isEnabled(){
        return enabledFlag;
    }

    /**
     * Lays the optional icon buttons out as a chain from right to left. Each visible one is placed
     * left of the previous visible one, so the order of these blocks is their order on screen.
     * Does nothing until the timer UI is ready.
     */
    public void updateButtons(boolean changeColor, boolean resize) {
        if (timer == null || !timer.uiReady) {
            return;
        }

        // Zero is the anchor for the first visible button, and for the elapsed view when no button
        // is shown.
        int buttonId = 0;

        if (timer.enableNotifications) {
            menuButton.setVisibility(View.VISIBLE);
            placeLeftOf(menuButton, buttonId);
            buttonId = R.id.timer_menu_button1;
        }else{
            menuButton.setVisibility(View.GONE);
        }

        if (timer.enableSound) {
            completeButton.setVisibility(View.VISIBLE);
            placeLeftOf(completeButton, buttonId);
            buttonId = R.id.complete_button1;
        }else{
            completeButton.setVisibility(View.GONE);
        }

        if (timer.enableVibration) {
            deleteButton.setVisibility(View.VISIBLE);
            placeLeftOf(deleteButton, buttonId);
            buttonId = R.id.delete_button1;
        }else{
            deleteButton.setVisibility(View.GONE);
        }

        if(timer.isConfirmDelete) {
            copyButton.setVisibility(View.VISIBLE);
            placeLeftOf(copyButton, buttonId);
            buttonId = R.id.copy_button1;
        }else{
            copyButton.setVisibility(View.GONE);
        }

        if(timer.showAlarmIcon){
            editButton.setVisibility(View.VISIBLE);
            placeLeftOf(editButton, buttonId);
            buttonId = R.id.edit_button1;
        }else{
            editButton.setVisibility(View.GONE);
        }

        // The elapsed view ends up left of the last button placed, whichever options are off.
        placeLeftOf(elapsedView, buttonId);

        if (changeColor) {
            updateColorFilters();
        }

        if (resize) {
            resizeViews();
        }
    }

    public void copyParamsTo(final TimerWidget other) {
        other.setParams(this.getParams());
    }

    /**
     * Clears both elapsed values, marks the widget dirty and redraws the elapsed text.
     */
    public void restartTimer(){
        dirty2 =true;
        baseElapsed =0;
        comparedElapsed =0;
        updateElapsedText();
    }

    public void disable(){
        setEnabled(false);
    }

    public void resetElapsed(){
        completedCycles =0;
        dirty2 =true;
        if(timer == null) return;
        if(timer.isDirty){
            updateStatusText();
        }
    }

    public void enable(){
        setEnabled(true);
    }

    public void resetExtraSeconds(){
        resetCount =0;
        dirty2 =true;
        if(timer == null) return;
        // The status text is refreshed only with a pending start, a link mode other than NONE and
        // a nonzero back color index.
        if(timer.hasPendingStart) {
            TimerParams params = this.params;
            if(params.linkMode == MultiTimerBase.NavigationAction.NONE) return;
            if(params.backColorIndex == 0) return;
            updateStatusText();
        }
    }

    /**
     * Zero or negative amounts do nothing. A unit other than second, minute or hour adds nothing
     * but can still auto-start the timer below.
     */
    public void addTime(TimeStep.TimeUnit unit, int amount) {
        if(amount <= 0) {
            return;
        }
        else if(unit == TimeStep.TimeUnit.SECOND) {
            this.addSeconds(amount);
        } else if(unit == TimeStep.TimeUnit.MINUTE) {
            this.addMinutes(amount, false);
        } else if(unit == TimeStep.TimeUnit.HOUR) {
            this.addHours(amount, false);
        }

        if(timer == null) {
            return;
        }
        // Auto-starts only when it is enabled, the timer is not already running and
        // checkMaxRunningTimers(1, true) returns false.
        if (timer.autoStartOnAdd && state != TimerState.STARTED && !timer.checkMaxRunningTimers(1, true)) {
            this.startTimer2(false);
            if(app.getEventLog() != null){
                app.getEventLog().logStarted(this, elapsedTimeC);
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once, on the first gained focus. A blink animation that was already running is
        // restarted then.
        if (hasFocus && focusPending){
            if(blinkAnimation != null && blinkAnimation.isRunning()) {
                restartBlinkAnimation();
            }
            focusPending = false;
        }
    }

    /**
     * Does nothing once the alarm has triggered. Otherwise it finishes at once or asks first,
     * depending on noConfirmComplete.
     */
    public void complete() {
        if(alarmTriggered){
            return;
        }else if(timer.noConfirmComplete){
            finish();
            return;
        }

        // The builder takes timer as its Context.
        AlertDialog.Builder builder = new AlertDialog.Builder(timer);
        builder.setMessage(String.format(this.getContext().getString(R.string.complete_one), getTimerTitle())).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                finish();
            }
        }).setNegativeButton(R.string.cancel_string, null).show();
    }

    public void resetTimer2() {
        // Resetting is ignored while paused.
        if (paused) {
            return;
        }

        if (Logger.isInitialized()) {
            Logger.write("main", "TimerWidget:resetTimer() - " + this.getTitlePrefixForLogging());
        }

        boolean tempFlag = false;
        // The reset counts as a no-op when the timer is already INITIAL and the clock shows
        // exactly the configured values. Days are compared against params.repeatFlags. In that
        // case nothing is marked dirty or logged.
        if (state == TimerState.INITIAL
                && buttonPanel.days == this.params.repeatFlags
                && buttonPanel.hours == this.params.hours
                && buttonPanel.minutes == this.params.minutes
                && buttonPanel.seconds == this.params.seconds) {
            tempFlag = true;
        }
        changeState2(TimerState.INITIAL, false);

        if(!tempFlag){
            dirty2 =true;
            if(app.getEventLog() != null) {
                EventLogger eventLog = app.getEventLog();
                long now = System.currentTimeMillis();

                // Logs the reset with event code "3", the current wall-clock time and the
                // remaining seconds.
                eventLog.logWithoutExtra(timerId, getTimerTitle(), getGroup(), "3", now, getRemainingTimeInSec(), getTime());
            }
        }

        if(timer != null) {
            if (timer.isLocked2) {
                this.restartTimer();
            }
        }
    }

    /**
     * Always clears paused, but the refresh itself runs only on the first call. After that,
     * initialized stays true.
     */
    public void forceRefreshState2(){
        paused = false;
        if(!initialized){
            refreshTime();

            if(timer != null){
                String stateText = "forceRefreshState() id=" + timerId
                        + ", State=" + state + ", remainingTime=" + getRemainingTime();
                // A finished timer with auto-reset goes back to its start values instead of
                // showing the finished state again.
                if(state == TimerState.FINISHED && timer.autoReset) {
                    clockSynced = false;
                    resetTimer2();
                }else{
                    changeState2(state, true);
                }
                updateStatusText();
            }
        }
        initialized = true;
    }

    public void resizeViews() {
        if(timer != null && timer.uiReady) {
            if(timer.confirmDelete3 && actionButton.getVisibility() != View.VISIBLE){
                actionButton.setVisibility(View.VISIBLE);
            }
            else if(!timer.confirmDelete3 && actionButton.getVisibility() != View.GONE){
                actionButton.setVisibility(View.GONE);
            }

            // Worked example: screen 1080 px and fontSizeOption 20 give widgetWidth 1060,
            // buttonWidth 1060 / 2.2 = 481 and unitWidth (1060 - 481 - 2) / 7 = 82.
            int widgetWidth = timer.screenWidthPx - timer.fontSizeOption;
            int baseSize = timer.scaleDimension(timer.clampValue(30, 360, 30, 40));

            int buttonWidth = (int) (widgetWidth / 2.2);
            if (timer.hideResetButton) {
                buttonWidth = (int) (widgetWidth / 1.8);
            }

            float baseSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseSize, getResources().getDisplayMetrics());
            int buttonHeight = (int)(baseSizePx * 1.5);

            int unitWidth = (widgetWidth - buttonWidth - 2) / 7;//-margins
            int resetUnits;

            // Without the extend button the clock takes half the width: 530, with unitWidth (1060
            // - 530 - 2) / 2 = 264. unitWidth is computed before hideResetButton widens the clock
            // to 1060 / 1.6 = 662, so it still uses 530.
            if (!timer.confirmDelete3) {
                buttonWidth = widgetWidth / 2;
                unitWidth = (widgetWidth - buttonWidth - 2) / 2;
                if (timer.hideResetButton) {
                    buttonWidth = (int) (widgetWidth / 1.6);
                }
                resetUnits = 1;
            } else {
                resetUnits = 2;
            }

            // clock digits and separators
            int separatorWidth = buttonWidth / 14;
            int digitWidth = (buttonWidth - separatorWidth * 2) / 3;
            buttonPanel.dayText.setWidth(digitWidth);
            buttonPanel.hourText.setWidth(digitWidth);
            buttonPanel.minuteText.setWidth(digitWidth);
            buttonPanel.secondText.setWidth(digitWidth);
            buttonPanel.dayText.setHeight(buttonHeight);
            buttonPanel.hourText.setHeight(buttonHeight);
            buttonPanel.minuteText.setHeight(buttonHeight);
            buttonPanel.secondText.setHeight(buttonHeight);
            buttonPanel.daySeparator.setWidth(separatorWidth);
            buttonPanel.daySeparator.setHeight(buttonHeight);
            buttonPanel.hourSeparator.setWidth(separatorWidth);
            buttonPanel.hourSeparator.setHeight(buttonHeight);
            buttonPanel.minuteSeparator.setWidth(separatorWidth);
            buttonPanel.minuteSeparator.setHeight(buttonHeight);
            buttonPanel.blinkCount = digitWidth;

            // clockTextSize is static, so it is worked out once while it is 0 and then shared by
            // every widget.
            if (clockTextSize == 0) {
                int defaultSize = timer.clampValue(30, 360, 30, 40);
                // The fitted text may use half the digit width less 4 px, e.g. 137 gives 64.
                int maxWidth = buttonPanel.blinkCount / 2 - 4;
                float defaultSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultSize, getResources().getDisplayMetrics());
                int size = timer.fitTextSize(defaultSize, maxWidth, (int)(defaultSizePx * 1.5));

                if (size < defaultSize) {
                    clockTextSize = timer.scaleDimension(size);
                } else {
                    clockTextSize = baseSize;
                }
            }

            int oldTextSize = buttonPanel.digitTextSize;
            if (clockTextSize != oldTextSize) {
                buttonPanel.digitTextSize = clockTextSize;
                buttonPanel.dayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, clockTextSize);
                buttonPanel.hourText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonPanel.digitTextSize);
                buttonPanel.minuteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonPanel.digitTextSize);
                buttonPanel.secondText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonPanel.digitTextSize);
                if (buttonPanel.digitTextSize < oldTextSize) {
                    // set the text again so it is laid out at the smaller size
                    buttonPanel.dayText.setText(buttonPanel.dayText.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.secondText.setText(buttonPanel.secondText.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.hourText.setText(buttonPanel.hourText.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.minuteText.setText(buttonPanel.minuteText.getText(), TextView.BufferType.SPANNABLE);
                }
                // Separators use half the digit size, truncated: 27 gives 13.
                float separatorTextSize = (int)(buttonPanel.digitTextSize * 0.5);
                buttonPanel.daySeparator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, separatorTextSize);
                buttonPanel.hourSeparator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, separatorTextSize);
                buttonPanel.minuteSeparator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, separatorTextSize);
                if (buttonPanel.digitTextSize < oldTextSize) {
                    // Same re-layout at the smaller size as the digits above.
                    buttonPanel.daySeparator.setText(buttonPanel.daySeparator.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.hourSeparator.setText(buttonPanel.hourSeparator.getText(), TextView.BufferType.SPANNABLE);
                    buttonPanel.minuteSeparator.setText(buttonPanel.minuteSeparator.getText(), TextView.BufferType.SPANNABLE);
                }
            }

            // Padding is 10% of the button height, applied on all sides.
            int padding = (int) (buttonHeight * 0.1);

            RelativeLayout.LayoutParams playParams = (RelativeLayout.LayoutParams) playButton.getLayoutParams();
            playParams.height = buttonHeight;

            RelativeLayout.LayoutParams alarmParams = (RelativeLayout.LayoutParams) alarmButton.getLayoutParams();

            if (!timer.hideResetButton) {
                resetButton.setVisibility(View.VISIBLE);
                playParams.rightMargin = 0;

                //reset button
                RelativeLayout.LayoutParams resetParams = (RelativeLayout.LayoutParams) resetButton.getLayoutParams();
                resetParams.width = resetUnits * unitWidth;

                if (timer.confirmDelete3) {
                    // The layout params are reused between calls. A rule given 0 is removed, so
                    // the rule from the other mode has to be cleared or both anchors would apply.
                    resetParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    resetParams.addRule(RelativeLayout.LEFT_OF, R.id.extend_button1);
                    resetParams.rightMargin = 0;
                } else {
                    resetParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    resetParams.addRule(RelativeLayout.LEFT_OF, 0);
                    resetParams.rightMargin = timer.fontSizeOption;
                }
                resetButton.setLayoutParams(resetParams);
                resetButton.setPadding(padding, padding, padding, padding);

                // The alarm icon lines up with the right edge of whichever of reset or start is
                // rightmost in the row.
                alarmParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.reset_button1);

                playParams.addRule(RelativeLayout.LEFT_OF, R.id.reset_button1);
                playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            } else {
                resetButton.setVisibility(View.GONE);

                if (timer.confirmDelete3) {
                    playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    playParams.addRule(RelativeLayout.LEFT_OF, R.id.extend_button1);
                    playParams.rightMargin = 0;
                } else {
                    playParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    playParams.addRule(RelativeLayout.LEFT_OF, 0);
                    playParams.rightMargin = timer.fontSizeOption;
                }
                alarmParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.start_button1);
            }
            playButton.setLayoutParams(playParams);
            playButton.setPadding(padding, padding, padding, padding);

            alarmButton.setLayoutParams(alarmParams);

            //extend button
            if(timer.confirmDelete3) {
                int confirmDeleteFontSize = timer.scaleDimension(timer.clampValue(12, 360,12, 18));

                actionButton.setTextSize(confirmDeleteFontSize);
                RelativeLayout.LayoutParams actionLayoutParams = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
                actionLayoutParams.width = unitWidth * 2;
                actionLayoutParams.height = buttonHeight;
                actionLayoutParams.rightMargin = timer.fontSizeOption;
                actionButton.setLayoutParams(actionLayoutParams);
            }
            //timer title
            int nameFontSize = timer.scaleDimension(timer.clampValue(15, 360,15, 19));

            // Only the value 5 uses the computed name size. Any other listColumns value is passed
            // straight through as the text size.
            if(timer.listColumns == 5){
                titleView.setTextSize(nameFontSize);
            }else{
                titleView.setTextSize(timer.listColumns);
            }

            int subFontSize = (int) (nameFontSize * 0.9);

            {
                int minWidth = 0;
                boolean flag = false;
                // In a vertical list, with vibration enabled and the time display on, the sub text
                // shrinks to 75% of the name size instead of 90%.
                if(timer.listOrientation == MultiTimerBase.Orientation.VERTICAL
                        && timer.isVibrationEnabled
                        && timer.timeDisplayMode !=  MultiTimerBase.TimeDisplayMode2.OFF){
                    subFontSize = (int)(nameFontSize * 0.75);
                }
                elapsedView.setTextSize(subFontSize);

                if(timer.timeDisplayMode == MultiTimerBase.TimeDisplayMode2.DAY_AND_TIME){
                    // The min width allows roughly 14 characters for day and time, or 8 for time
                    // only, at about 1/1.9 of the font size each. Example: 15 dp at density 2
                    // gives 15 * 14 = 210 dp = 420 px, and 420 / 1.9 = 221.
                    minWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize * 14, getResources().getDisplayMetrics()) / 1.9);
                    flag = true;
                }else if(timer.timeDisplayMode == MultiTimerBase.TimeDisplayMode2.ONLY_TIME){
                    minWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize * 8, getResources().getDisplayMetrics()) / 1.9);
                    flag = true;
                }

                // With vibration, room for 11 more characters is added beside the time in a
                // horizontal list. In a vertical list the larger of the two widths is used.
                if(timer.isVibrationEnabled){
                    int extraWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize * 11, getResources().getDisplayMetrics()) / 1.9);

                    if(timer.listOrientation == MultiTimerBase.Orientation.HORIZONTAL){
                        minWidth += extraWidth;
                    }else{
                        if(extraWidth > minWidth){
                            minWidth = extraWidth;
                        }
                    }
                    flag = true;
                }

                if(flag) {
                    elapsedView.setMinWidth(minWidth);
                    // Only a started or finished timer shows its accumulated time. Other states
                    // show zero.
                    if(state == TimerState.STARTED || state == TimerState.FINISHED){
                        updateTimeInfo(accumulatedTime2);
                    }else{
                        updateTimeInfo(0);
                    }
                    elapsedView.setVisibility(View.VISIBLE);
                }else
                {
                    elapsedView.setVisibility(View.GONE);
                }
            }

            subFontSize = (int)(nameFontSize * 0.8);
            counterView.setTextSize(subFontSize);
            // The counter reserves about 5 characters of width.
            float minWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize * 5, getResources().getDisplayMetrics());
            counterView.setMinWidth((int)(minWidth / 1.9));
            if(timer.isKeepScreenOn || timer.isDirty || timer.hasPendingStart) {
                counterView.setVisibility(View.VISIBLE);
                updateStatusText();
            }else{
                counterView.setVisibility(View.GONE);
            }

            subFontSize = timer.clampValue(32, 360,32, (int)(32 * 1.4));
            subFontSize = timer.scaleSize(subFontSize, 0.6, 18);

            buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subFontSize, getResources().getDisplayMetrics());
            // Icon buttons are 5/4 as wide as tall, in integer math: height 48 gives width 60.
            buttonWidth = (int) Math.floor(buttonHeight * 5 / 4);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            editButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) copyButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            copyButton.setLayoutParams(params);


            params = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            deleteButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) completeButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            completeButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
            params.height = buttonHeight;
            params.width = buttonWidth;
            menuButton.setLayoutParams(params);

            titleView.setMinHeight(buttonHeight);
            elapsedView.setMinHeight(buttonHeight);
            counterView.setMinHeight(buttonHeight);

            int elapsedTextViewFontSize = timer.clampValue(14, 360, 14, 18);
            elapsedTextViewFontSize = timer.scaleSize(elapsedTextViewFontSize, 0.7, 12);
            elapsedTextView.setTextSize((float)(elapsedTextViewFontSize));

            // activeCount3 is static and measured once, from a sample string at its widest.
            // Changing showCurrentRunElapsed later does not measure again while it is nonzero.
            if(activeCount3 == 0) {
                Paint p = new Paint();
                int textSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, elapsedTextViewFontSize, getResources().getDisplayMetrics()));
                p.setTextSize((float)(textSize));
                if(timer.showCurrentRunElapsed) {
                    activeCount3 = (int)(p.measureText("Elapsed Time 000D 00:00:00 (00D 00:00:00)"));
                }else{
                    activeCount3 = (int)(p.measureText("Elapsed Time 000D 00:00:00 "));
                }
            }

            elapsedTextView.setWidth(activeCount3);

            // Ordinals 0, 1 and 2 give centered, left and right titles. Any other ordinal leaves
            // gravity and padding as they were. The top, right and bottom padding come from this
            // widget, not from the title view.
            switch(timer.alarmStyle.ordinal()){
                case 0:{
                    titleView.setPadding(smallGap, getPaddingTop(), getPaddingRight(), getPaddingBottom());
                    titleView.setGravity(Gravity.CENTER);
                }break;
                case 1:{
                    titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    titleView.setPadding(largeGap, getPaddingTop(), getPaddingRight(), getPaddingBottom());
                }break;
                case 2:{
                    titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    titleView.setPadding(smallGap, getPaddingTop(), getPaddingRight(), getPaddingBottom());
                }break;
            }

            updateControlColors();
        }
    }
}
