package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.dialog.QuickActionDialog;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.mivinia.multitimer.MultiTimerBase;
import org.mivinia.multitimerfree.R;

/**
 * A single timer widget: it inflates the timer layout into itself, wires up its buttons, gestures
 * and menu, and keeps the running state. Its static members hold dialogs, sizes and drawables
 * shared by every instance.
 */
public class Timer2 extends RelativeLayout {
    public static QuickActionDialog appSettings;
    public static QuickActionDialog quickDialogOne;
    public static QuickActionDialog quickDialogTwo;
    public static QuickActionDialog quickDialogThree;

    public static Locale displayLocale;

    public static int activeCount;

    public static int largeGap;

    public static final DateFormatSymbols dateSymbols;

    public static final int[] pressedColors;

    public static final int[] digitColors;

    public static Drawable defaultBackground;

    public static int activeCount2;
    public static int activeCount3;

    public static ArrayList<Timer2> allWidgets;

    public static int instanceCountA;

    public static int currentIndex;

    public GestureDetector gestureDetector;

    public TimerParams params;

    public AudioManager audioManager;

    public GradientDrawable background;

    public ActionHandler deleteListener;
    public ActionHandler editListener;
    public ActionHandler copyListener;
    public ActionHandler linkListener;
    public ActionHandler clickListener;
    public ActionHandler elapsedResetListener;

    public Drawable alarmIcon;

    public MultiTimerBase timer = null;

    public AppContext app = null;

    public SimpleDateFormat timeFormat = null;
    public SimpleDateFormat dateFormat = null;

    public String timerId = null;
    public NoteTemplate alarm = null;

    public RelativeLayout container = null;
    public TextView titleView = null;
    public TextView elapsedView = null;
    public TextView counterView = null;

    public ClockDisplay buttonPanel = null;

    public Drawable normalBackground = null;
    public Drawable pauseDrawable = null;
    public Drawable cancelDrawable = null;

    public ImageButton playButton = null;
    public ImageButton resetButton = null;
    public Button actionButton = null;
    public ImageButton alarmButton = null;
    public ImageButton deleteButton = null;
    public ImageButton completeButton = null;
    public ImageButton editButton = null;
    public ImageButton copyButton = null;
    public ImageButton menuButton = null;

    public TimerState state = TimerState.INITIAL;

    public VibrationController alarmHandler = null;

    public TextView elapsedTextView = null;
    public ImageButton elapsedResetButton = null;
    public View bottomSpace = null;
    public View dividerView = null;

    public long savedTime = 0L;

    public boolean alarmTriggered = false;
    public boolean running = false;
    public boolean dirty2 = false;

    public boolean enabledFlag = true;
    public boolean focusPending = true;

    public long actualStartTime = -1L;

    public long accumulatedTime = 0L;
    public long alarmStartTime2 = 0L;
    public long elapsedTimeC = 0L;
    public long completedCycles = 0L;

    public int resetCount = 0;

    public AlertDialog confirmDialog = null;
    public EditText nameInput = null;

    public String groupName = Timer2.defaultGroupName;

    public long lastClickTime = 0L;

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // While updates are suspended, a posted refresh does nothing.
            if (updatesSuspended) {
                return;
            }
            refreshDisplay();
        }
    };

    public interface TimerListener {}

    public interface ActionHandler {
        void onButtonClick(Timer2 theTimer, View theView);
    }

    public enum TimerState {
        INITIAL, STARTED, STOPPED, FINISHED
    }

    /**
     * Sets up this widget for the timer anId and, when theGroup is non-null, sets its title; reuse
     * decides whether the elapsed-time row starts visible.
     */
    public void init(Context context, String anId, String theGroup, boolean reuse) {
        focusPending = true;

        MultiTimerBase savedInstance = timer;

        app = (AppContext) getContext().getApplicationContext();
        timerId = anId;

        params = new TimerParams();

        // These pixel sizes are computed once per process, from the density of the first widget to
        // get here, and are then shared by every instance; 8f / 4 is 2dp, so at a density of 3.0
        // it gives 6px, and largeGap gives 24px.
        if (activeCount == 0) {
            activeCount = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f / 4, getResources().getDisplayMetrics());
        }

        if (largeGap == 0) {
            largeGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());
        }

        Locale currentLocale = getResources().getConfiguration().locale;

        // 言語が変わった場合はキャッシュ済みのダイアログを破棄する
        if (displayLocale == null || !currentLocale.equals(displayLocale)) {
            appSettings = null;
            quickDialogOne = null;
            quickDialogTwo = null;
            quickDialogThree = null;
            // Storing the new locale means only the first widget created after a language change
            // clears the shared dialogs.
            displayLocale = currentLocale;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a non-null root and the default attach, inflate adds the layout to this view and
        // returns the root, so container is this widget itself.
        container = (RelativeLayout) inflater.inflate(R.layout.timer, this);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // GestureDetector reports a confirmed single tap only after the double-tap timeout
                // has passed, so one tap adds the start amount and a double tap adds only the end
                // amount, never both.
                if (params.link != null) {
                    addTime(params.link.endUnit, params.link.endValue);
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (params.link != null) {
                    addTime(params.link.startUnit, params.link.startValue);
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A zero-second span is created so the dialog always has a link to edit.
                if (params.link == null) {
                    params.link = new TimeSpan(TimeSpan.TimeUnit.SECOND, 0, TimeSpan.TimeUnit.SECOND, 0);
                }

                ExtensionTimeDialog dialog = new ExtensionTimeDialog(timer);
                dialog.setTitle(getContext().getResources().getString(R.string.ext_time_dialog_title));
                dialog.setParamsAndButtons(
                        Timer2.this.params.link,
                        new ExtensionConfirmListener(Timer2.this),
                        new NoOpClickListenerF(Timer2.this));
                dialog.show();
            }
        });

        titleView = (TextView) findViewById(R.id.timerwidget_title);
        if (theGroup != null) {
            setTimerTitle(theGroup);
        }

        elapsedView = (TextView) findViewById(R.id.time_info_board);
        counterView = (TextView) findViewById(R.id.counter);

        playButton = findViewById(R.id.start_button1);
        // mutate gives this button its own drawable state, so later changes to it do not reach
        // other views that share the resource.
        normalBackground = playButton.getDrawable().mutate();
        playButton.setImageDrawable(normalBackground);

        resetButton = findViewById(R.id.reset_button1);
        cancelDrawable = resetButton.getDrawable();

        pauseDrawable = getContext().getResources().getDrawable(R.drawable.timer_pause);

        actionButton = findViewById(R.id.extend_button1);
        actionButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        alarmButton = findViewById(R.id.stop_alarm_button1);

        deleteButton = findViewById(R.id.delete_button1);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deleteListener != null) {
                    deleteListener.onButtonClick(Timer2.this, deleteButton);
                }
            }
        });

        completeButton = findViewById(R.id.complete_button1);
        completeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                completeTimer();
            }
        });

        editButton = findViewById(R.id.edit_button1);
        editButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (editListener != null) {
                    editListener.onButtonClick(Timer2.this, editButton);
                }
            }
        });

        copyButton = findViewById(R.id.copy_button1);
        copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (copyListener != null) {
                    copyListener.onButtonClick(Timer2.this, editButton);
                }
            }
        });

        menuButton = findViewById(R.id.timer_menu_button1);
        menuButton.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                // A long press opens the editor only while the edit button is hidden; otherwise
                // the visible button is the way in.
                if (!editButton.isShown() && editListener != null) {
                    editListener.onButtonClick(Timer2.this, editButton);
                }
                return true;
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewAPI")
            @Override
            public void onClick(final View v) {
                final PopupMenu popup = new PopupMenu(timer, menuButton);
                popup.inflate(R.menu.timer_action_menu);

                if (timer.showAlarmIcon) {
                    popup.getMenu().removeItem(R.id.menu_edit);
                }

                if (timer.isConfirmDelete) {
                    popup.getMenu().removeItem(R.id.menu_copy);
                }

                if (timer.enableVibration) {
                    popup.getMenu().removeItem(R.id.menu_delete);
                }

                if (!timer.isDirty) {
                    popup.getMenu().removeItem(R.id.menu_reset_ended_count);
                }

                if (timer.enableSound || alarmTriggered) {
                    popup.getMenu().removeItem(R.id.menu_force_complete);
                }

                if (app.isEventLogOff) {
                    popup.getMenu().removeItem(R.id.menu_history);
                }

                // The count entry is kept only when a link mode is set and backColorIndex is
                // non-zero; its title shows progress, for example "(2/5)" when resetCount is 2 and
                // backColorIndex is 5.
                if (params.linkMode != MultiTimerBase.NavigationAction.NONE && params.backColorIndex != 0) {
                    MenuItem item = popup.getMenu().findItem(R.id.menu_reset_triggered_count);
                    if (item != null) {
                        item.setTitle(getContext().getString(R.string.reset_triggered_count)
                                + " (" + resetCount + "/" + params.backColorIndex + ")");
                    }
                }
                else {
                    popup.getMenu().removeItem(R.id.menu_reset_triggered_count);
                }

                // 各項目の選択時に遷移
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Unlike the button handlers, these calls do not check for null, so
                        // editListener, copyListener, linkListener and deleteListener must be set
                        // before the menu can be opened.
                        switch (item.getItemId()) {
                            case R.id.menu_edit:
                                editListener.onButtonClick(Timer2.this, editButton);
                                return true;
                            case R.id.menu_copy:
                                copyListener.onButtonClick(Timer2.this, editButton);
                                return true;
                            case R.id.menu_color:
                                showColorPicker();
                                return true;
                            case R.id.menu_reset_ended_count:
                                // The status text is refreshed only while timer.isDirty is set,
                                // the same flag that keeps this menu item in the menu.
                                completedCycles = 0;
                                dirty2 = true;
                                if (timer != null && timer.isDirty) {
                                    updateStatusText();
                                }
                                return true;
                            case R.id.menu_reset_triggered_count:
                                resetExtraSeconds();
                                return true;
                            case R.id.menu_link:
                                linkListener.onButtonClick(Timer2.this, editButton);
                                return true;
                            case R.id.menu_delete:
                                deleteListener.onButtonClick(Timer2.this, editButton);
                                return true;
                            case R.id.menu_note:
                                showNoteDialog();
                                return true;
                            case R.id.menu_move:
                                showMoveDialog();
                                return true;
                            case R.id.menu_force_complete:
                                completeTimer();
                                return true;
                            case R.id.menu_history:
                                timer.showTimerDetailDialog(Timer2.this);
                                return true;
                        }
                        return false;
                    }
                });

                popup.show();
            }
        });

        buttonPanel = new ClockDisplay(container);

        background = (GradientDrawable) getResources().getDrawable(R.drawable.timer_button_shape);
        StateListDrawable stateDrawable = new StateListDrawable();
        // Only the "not selected" state has an entry, so a selected panel matches nothing and
        // draws no box background.
        stateDrawable.addState(new int[]{-android.R.attr.state_selected}, background);
        buttonPanel.setBoxBackground(stateDrawable);

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!passesClickThrottle()) {
                    return;
                }

                // Locks on the widget so the state read by the switch and the change made by
                // start, stop or reset happen as one step for any other code that also
                // synchronizes on this widget.
                synchronized (Timer2.this) {
                    switch (state) {
                        case INITIAL:
                        case STOPPED:
                            // A true result means the timer must not start; returning here also
                            // skips the event-log entry.
                            if (timer.checkMaxRunningTimers(1, true)) {
                                return;
                            }

                            startTimer2(false);

                            if (app.getEventLog() != null) {
                                app.getEventLog().logStarted(Timer2.this, elapsedTimeC);
                            }
                            break;
                        case STARTED:
                            // With exitAfterSave set, a press on a running timer resets it (or
                            // hands off to clickListener) instead of pausing it.
                            if (timer.exitAfterSave) {
                                if (clickListener != null) {
                                    clickListener.onButtonClick(Timer2.this, playButton);
                                }
                                else {
                                    resetTimer2();
                                }
                            }
                            else {
                                stopTimer2();
                                if (app.getEventLog() != null) {
                                    app.getEventLog().logStopped(Timer2.this, System.currentTimeMillis());
                                }
                            }
                            break;
                        case FINISHED:
                            if (timer.isNotificationEnabled) {
                                if (timer.checkMaxRunningTimers(1, true)) {
                                    return;
                                }

                                resetTimer2();
                                // The reset must come before the start, so a finished timer
                                // restarts from its reset state rather than from where it ended.
                                startTimer2(false);

                                if (app.getEventLog() != null) {
                                    app.getEventLog().logStarted(Timer2.this, elapsedTimeC);
                                }
                            }
                            else if (timer.exitAfterSave) {
                                if (clickListener != null) {
                                    clickListener.onButtonClick(Timer2.this, playButton);
                                }
                                else {
                                    resetTimer2();
                                }
                            }
                            else {
                                stopTimer2();
                                if (app.getEventLog() != null) {
                                    app.getEventLog().logStopped(Timer2.this, System.currentTimeMillis());
                                }
                            }
                            break;
                    }
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel already shows the configured values, so there is nothing to reset;
                // only the optional restart and extra-seconds reset apply.
                if (state == TimerState.INITIAL
                        && buttonPanel.days == params.repeatFlags
                        && buttonPanel.hours == params.hours && buttonPanel.minutes == params.minutes && buttonPanel.seconds == params.seconds) {
                    if (timer != null && timer.isLocked2) {
                        restartTimer();
                    }
                    if (timer != null && timer.hasLinkedTimers
                            && params.linkMode != MultiTimerBase.NavigationAction.NONE) {
                        resetExtraSeconds();
                    }
                }
                else {
                    // When clickListener takes over the reset, resetExtraSeconds is not called
                    // from here.
                    if (clickListener != null) {
                        clickListener.onButtonClick(Timer2.this, resetButton);
                    }
                    else {
                        resetTimer2();
                        if (timer != null && timer.hasLinkedTimers
                                && params.linkMode != MultiTimerBase.NavigationAction.NONE) {
                            resetExtraSeconds();
                        }
                    }
                }
            }
        });

        alarmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The throttle's result is ignored: the alarm is always stopped.
                passesClickThrottle();
                stopAlarmAndRefresh(true);
            }
        });
        alarmButton.setVisibility(View.GONE);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        Context appContext = getContext();
        // One VibrationController is shared by all widgets and is created with the context of the
        // first widget to get here.
        if (VibrationController.instance == null) {
            VibrationController.instance = new VibrationController(appContext);
        }
        alarmHandler = VibrationController.instance;

        bottomSpace = findViewById(R.id.bottomSpace);
        dividerView = findViewById(R.id.space2);

        elapsedTextView = (TextView) findViewById(R.id.elapsed_time_text);
        elapsedResetButton = (ImageButton) findViewById(R.id.elapsed_time_reset_button);

        // This drawable is built once and shared by the reset buttons of all widgets; SRC_IN tints
        // its opaque pixels with the default text colour, and an alpha of 150 of 255 makes it
        // about 59% opaque.
        if (defaultBackground == null) {
            defaultBackground = elapsedResetButton.getDrawable().mutate();
            defaultBackground.setColorFilter(getResources().getColor(R.color.default_text_color), PorterDuff.Mode.SRC_IN);
            defaultBackground.setAlpha(150);
        }
        elapsedResetButton.setImageDrawable(defaultBackground);

        elapsedResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (elapsedResetListener != null) {
                    elapsedResetListener.onButtonClick(Timer2.this, playButton);
                }
                else {
                    restartTimer();
                }
            }
        });

        getContext().getString(R.string.elapsed_time);
        // A widget created with reuse shows the elapsed-time row at once; otherwise it starts
        // hidden.
        if (!reuse) {
            setElapsedVisible(false);
        }
        else {
            setElapsedVisible(true);
        }

        // For 21:05 this gives "09:05" followed by the am/pm marker from dateSymbols; the US
        // locale keeps the digits Western whatever the device language.
        timeFormat = new SimpleDateFormat("hh:mmaa", Locale.US);
        timeFormat.setDateFormatSymbols(dateSymbols);
        // Uses the default locale and the 24-hour clock, for example "21:05".
        dateFormat = new SimpleDateFormat("HH:mm");
    }

    /**
     * タイマーを別のグループへ移動またはコピーするダイアログを表示する
     */
    public void showMoveDialog() {
        TimerGroupDialog dialog = timer.dialogHelper.createGroupDialog();
        dialog.setCopyCheckVisible(true);
        dialog.setButton3Visible(true);
        dialog.listener = new TimerGroupDialog.Listener() {
            @Override
            public void onGroupAction(final TimerGroupDialog dialog, final String group, final Bundle options) {
                // Does nothing with no timer, with no current or target group, or when the target
                // is the timer's own group.
                if (timer == null) {
                    return;
                }
                if (groupName == null) {
                    return;
                }
                if (group == null) {
                    return;
                }
                if (groupName.equals(group)) {
                    return;
                }
                CheckBox copyCheck = dialog.copyCheckBox;
                // A dialog without a copy checkbox counts as unchecked, so the timer is moved
                // rather than copied.
                if (copyCheck != null ? copyCheck.isChecked() : false) {
                    if (timer.isGroupMode) {
                        // confirmOnExit is true only while the copy runs; if copyTimerToGroup
                        // throws, it stays true.
                        timer.confirmOnExit = true;
                        timer.copyTimerToGroup(group, Timer2.this, false, true);
                        timer.confirmOnExit = false;
                    }
                    else {
                        // Outside group mode the copy waits for confirmation; alarm must be
                        // non-null here, because its text is shown in the message.
                        new android.app.AlertDialog.Builder(timer)
                                .setMessage(Html.fromHtml(String.format(getContext().getString(R.string.copy_timer_confirmation), alarm.getText(false), group)))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        timer.confirmOnExit = true;
                                        timer.copyTimerToGroup(group, Timer2.this, false, true);
                                        timer.confirmOnExit = false;
                                    }
                                }).setNegativeButton(R.string.cancel_string, null)
                                .show();
                    }
                }
                else {
                    if (timer.isGroupMode) {
                        timer.confirmOnExit = true;
                        timer.moveTimer2(group, Timer2.this, false, true);
                        timer.confirmOnExit = false;
                    }
                    else {
                        new android.app.AlertDialog.Builder(timer)
                                .setMessage(Html.fromHtml(String.format(getContext().getString(R.string.move_timer_confirmation), alarm.getText(false), group)))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        timer.confirmOnExit = true;
                                        timer.moveTimer2(group, Timer2.this, false, true);
                                        timer.confirmOnExit = false;
                                    }
                                }).setNegativeButton(R.string.cancel_string, null)
                                .show();
                    }
                }
            }

            @Override
            public void onGroupSelected(final TimerGroupDialog dialog, final Bundle options) {
            }
        };
        dialog.show();
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and the GONE state set in init count as hidden.
     */
    public boolean isStopAlarmShown() {
        return alarmButton.getVisibility() == View.VISIBLE;
    }
}
