/*
 * Tests, through the main screen, each timer's popup menu (copy, delete, note, color, move or copy
 * to a group, force complete, count resets) and the timer links and repeats. Items are chosen by
 * id via performIdentifierAction, and dialogs are answered through their buttons or list rows.
 * Countdowns run on wall-clock time, so the link and repeat tests use short timers and poll with
 * until(). Timers in hidden groups are looked up in the app-wide list held by AppContext, because
 * the activity shows only the current group.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.ui.AppContext;
import app.ui.ColorListDialog;
import app.ui.LinkAssistantDialog;
import app.ui.Timer2;
import app.ui.TimerGroupDialog;
import app.ui.TimerLinkDialog;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimer.MultiTimerBase.NavigationAction;
import org.mivinia.multitimerfree.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The timer's action menu, links between timers and repeats, run through the app's screen. */
@RunWith(RobolectricTestRunner.class)
public class TimerMenuLinkTest {
    /**
     * Short names for the two states the tests wait on and compare against.
     */
    static final Timer2.TimerState STARTED = Timer2.TimerState.STARTED, FINISHED = Timer2.TimerState.FINISHED;
    /**
     * A fresh activity for each test, set in setUp.
     */
    MultiTimerBase a;

    @Before
    public void setUp() throws Exception {
        a = (MultiTimerBase) StartApp.launch();
    }

    static void idle() {
        // Runs the main-looper tasks that are already due; unlike the other test classes, it does
        // not move the looper clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A timer of secs seconds with the creator's defaults, in the shown group. */
    Timer2 timer(String title, int secs) {
        Timer2.TimerParams p = a.newTimerParams();
        // Splits seconds into minutes and seconds, so 90 becomes 1 minute 30 seconds and 1 becomes
        // 0 minutes 1 second.
        p.minutes = secs / 60;
        p.seconds = secs % 60;
        Timer2 t = a.createTimer(title, p);
        idle();
        return t;
    }

    /** A timer in group "Work" (made first). */
    Timer2 workTimer(String title) {
        a.addTimerGroup("Work");
        a.showGroup("Work");
        Timer2 t = timer(title, 60);
        // Switches back to the group that is first in the list order, so timers made later land
        // there and not in Work.
        a.showGroup(a.groupNames.get(0));
        return t;
    }

    /** The timer's menu, opened from its menu button. */
    static PopupMenu menu(Timer2 t) {
        t.findViewById(R.id.timer_menu_button1).performClick();
        // Assumes the menu opens synchronously on the click, since it is fetched straight
        // afterwards.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void pick(Timer2 t, int item) {
        // performIdentifierAction returns false when the id is not in the menu, so this fails
        // whenever the item is hidden in the timer's current state.
        assertTrue(menu(t).getMenu().performIdentifierAction(item, 0));
        idle();
    }

    static Dialog shown() {
        return ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        ((AlertDialog) shown()).getButton(button).performClick();
        idle();
    }

    static void choose(int row) {
        // Clicks a row of the latest dialog's list by its index, then runs what the click posted.
        shadowOf((AlertDialog) shown()).clickOnItem(row);
        idle();
    }

    static void start(Timer2 t) {
        t.findViewById(R.id.start_button1).performClick();
        idle();
    }

    /** Lets the countdowns run (they run on real time) until the condition holds, 20 s at most. */
    static void until(BooleanSupplier c) throws InterruptedException {
        // Checks every 20 ms of real sleep, running due main-looper tasks each time so the
        // countdown's posted updates get applied.
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
        }
        // Asserting after the loop turns a timeout into a failure at the call site.
        assertTrue(c.getAsBoolean());
    }

    static void ends(Timer2 t) throws InterruptedException {
        until(() -> t.state == FINISHED);
    }

    /** The running timer object of the id (any group), or null. */
    Timer2 running(String id) {
        // Searches the application's timers rather than the activity's, so timers of groups not on
        // screen are found too. Only a timer in the STARTED state counts; a finished or reset one
        // gives null.
        for (Timer2 x : ((AppContext) a.getApplication()).timers) if (x.getTimerId().equals(id) && x.state == STARTED) return x;
        return null;
    }

    void linkNext(Timer2 t) {
        pick(t, R.id.menu_link);
        // The link dialog's rows follow the order of NavigationAction, so the enum's ordinal
        // doubles as the row index.
        choose(NavigationAction.NEXT_TIMER.ordinal());
    }

    @Test
    public void copyAndDeleteItems() { // edit: TimerCreatorTest.editFromMenu
        Timer2 t = timer("Tea", 60);
        pick(t, R.id.menu_copy);
        assertEquals(2, a.timerList.getChildCount());
        // The copy is appended after the original, at index 1, and keeps its title.
        assertEquals("Tea", a.timers.get(1).getTitle(true));

        pick(t, R.id.menu_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, a.timerList.getChildCount());
        // The timer left is the copy, so the delete removed the original.
        assertNotSame(t, a.timers.get(0));
        assertFalse(a.timerPrefs.contains("TITLE-" + t.getTimerId()));
    }

    @Test
    public void noteAndColorItems() {
        Timer2 t = timer("Tea $note", 60);
        pick(t, R.id.menu_note);
        // The note replaces "$note" in the title, as the title check below shows.
        t.nameInput.setText("green");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Tea green", t.titleView.getText().toString());

        pick(t, R.id.menu_color);
        ColorListDialog d = (ColorListDialog) shown();
        d.colorList.performItemClick(null, 2, 2);
        int color = d.colorList.getSelectedColor().color;
        // A non-zero color keeps the background check from passing on a transparent default.
        assertNotEquals(0, color);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(color, ((ColorDrawable) t.titleView.getBackground()).getColor());
    }

    /** Picks "Move to group", the group "Work" and the copy check, and confirms. */
    static void moveToWork(Timer2 t, boolean copy) {
        pick(t, R.id.menu_move);
        TimerGroupDialog g = (TimerGroupDialog) shown();
        assertEquals(View.VISIBLE, g.copyCheckBox.getVisibility());
        RecyclerView list = g.groupList;
        // Lays the list out so the view holder of row 1 exists; row 0 is the first group in the
        // list and row 1 is Work.
        list.layout(0, 0, 500, 1000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        g.copyCheckBox.setChecked(copy);
        // button3 confirms the group choice, and the alert that follows is answered with OK.
        g.button3.performClick();
        idle();
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void moveAndCopyToGroupItem() {
        a.addTimerGroup("Work");
        Timer2 t = timer("Tea", 60);
        moveToWork(t, true);
        // A copy leaves the original on screen; only the new timer with its own id lands in Work.
        assertEquals(1, a.timerList.getChildCount());
        String copy = a.loadTimerIds("Work").get(0);
        assertNotEquals(t.getTimerId(), copy);
        assertEquals("Tea", a.timerPrefs.getString("TITLE-" + copy, null));

        moveToWork(t, false);
        assertEquals(0, a.timerList.getChildCount());
        assertEquals(2, a.loadTimerIds("Work").size());
        // A moved timer keeps its id, and its "G-" entry records the new group.
        assertEquals("Work", a.timerPrefs.getString("G-" + t.getTimerId(), null));
    }

    @Test
    public void completeAndEndCountItems() {
        a.isDirty = true; // the host flag that shows end counts (and their reset item)
        Timer2 t = timer("Tea", 60);
        // A repeat count above 1, so the later FINISHED check shows that forcing completion ends
        // the timer without waiting for its repeats.
        t.params.repeatCount = 3;
        start(t);
        pick(t, R.id.menu_force_complete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FINISHED, t.state);
        // Once the timer is finished, the force-complete item is left out of the menu.
        assertNull(menu(t).getMenu().findItem(R.id.menu_force_complete));
        TextView count = t.findViewById(R.id.counter);
        // The end count goes up once for the forced completion.
        assertEquals("E:1", count.getText().toString());
        pick(t, R.id.menu_reset_ended_count);
        assertEquals("E:0", count.getText().toString());
    }

    @Test
    public void linkStartsNextTimerUpToTriggerLimit() throws Exception {
        // The 1-second Tea ends quickly and triggers Cake, the next timer in the list.
        Timer2 t = timer("Tea", 1), next = timer("Cake", 60);
        linkNext(t);
        assertEquals(NavigationAction.NEXT_TIMER, t.params.linkMode);
        t.params.triggerLimit = 1; // trigger limit, as the creator sets it
        start(t);
        ends(t);
        assertEquals(STARTED, next.state);
        // Both are reset, because a second trigger must find Cake idle; a Cake still running would
        // hide whether the link fired.
        next.resetTimer();
        t.resetTimer();
        start(t);
        ends(t);
        // With a trigger limit of 1, the second end of Tea no longer starts Cake.
        assertEquals(Timer2.TimerState.INITIAL, next.state);

        // The title shows the trigger count out of the limit; resetting the count lets the link
        // fire once more.
        assertEquals("Reset link count (1/1)", menu(t).getMenu().findItem(R.id.menu_reset_triggered_count).getTitle().toString());
        pick(t, R.id.menu_reset_triggered_count);
        t.resetTimer();
        start(t);
        ends(t);
        assertEquals(STARTED, next.state);
    }

    @Test
    public void linkAtAlarmStopWaitsForTheAlarm() throws Exception {
        Timer2 t = timer("Tea", 1), next = timer("Cake", 60);
        linkNext(t);
        t.params.linkTiming = MultiTimerBase.AlarmStopMode.AT_ALARM_STOP;
        start(t);
        ends(t);
        assertTrue(t.isStopAlarmShown());
        // With linking set to alarm stop, Cake stays untouched while Tea's alarm is still
        // sounding.
        assertEquals(Timer2.TimerState.INITIAL, next.state);
        t.findViewById(R.id.stop_alarm_button1).performClick();
        until(() -> next.state == STARTED);

        next.resetTimer();
        t.resetTimer();
        // Sets a short alarm length, so the second run checks that an alarm ending by itself also
        // fires the link.
        t.params.alarmLength = "1"; // an alarm that ends by itself
        start(t);
        ends(t);
        until(() -> next.state == STARTED);
    }

    @Test
    public void linkToTimerOfAnotherGroupAndToGroup() throws Exception {
        // Both Work timers are made before Tea, which is therefore made in the first group, the
        // one shown.
        Timer2 w1 = workTimer("Mail"), w2 = workTimer("Call"), t = timer("Tea", 1);
        pick(t, R.id.menu_link);
        choose(NavigationAction.SELECT_TIMER.ordinal());
        // The neutral button widens the timer list to all groups, each group being one expandable
        // entry.
        press(DialogInterface.BUTTON_NEUTRAL); // all groups
        ExpandableListView list = ((TimerLinkDialog) shown()).linkList;
        list.expandGroup(1);
        list.measure(0, 0);
        list.layout(0, 0, 500, 2000);
        // Converts group 1, child 1 into a flat list position. Because the list is laid out from
        // the top, the child view at that index is the row itself, and it must be "Call", not
        // "Mail".
        int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        assertEquals("Call", ((TextView) list.getChildAt(pos)).getText().toString());
        list.performItemClick(list.getChildAt(pos), pos, 0);
        idle();
        start(t);
        ends(t);
        assertNotNull(running(w2.getTimerId()));
        assertNull(running(w1.getTimerId()));

        pick(t, R.id.menu_link);
        choose(NavigationAction.SELECT_GROUP.ordinal());
        choose(1);
        // For a group link, the linked id field holds the group's name instead of a timer id.
        assertEquals("Work", t.params.linkedTimerId);
        t.resetTimer();
        start(t);
        ends(t);
        // A link to a group starts the group's first timer, which is Mail.
        assertNotNull(running(w1.getTimerId()));
    }

    @Test
    public void linkAssistantChainsTheGroup() throws Exception {
        Timer2 t = timer("Tea", 1), next = timer("Cake", 1);
        shadowOf(a).clickMenuItem(10);
        idle();
        ((LinkAssistantDialog) shown()).runCountInput.setText("2");
        press(DialogInterface.BUTTON_POSITIVE);
        start(t);
        until(() -> next.state == STARTED);
        until(() -> t.state == STARTED);
        until(() -> next.state == STARTED);
        ends(next);
        // After the last Cake ends, a short pause shows that Tea does not start a third time.
        Thread.sleep(600);
        idle();
        assertEquals(FINISHED, t.state);
    }

    @Test
    public void repeatsAsOftenAsSet() throws Exception {
        Timer2 t = timer("Tea", 1), endless = timer("Cake", 1);
        t.params.repeatCount = 2;
        // A repeat count of 0 keeps Cake repeating with no end, serving as a contrast to Tea.
        endless.params.repeatCount = 0;
        start(t);
        start(endless);
        until(() -> t.repeatCount == 1 && t.state == STARTED);
        ends(t);
        // The counter stays at 2 once the timer has finished.
        assertEquals(2, t.repeatCount);
        until(() -> endless.repeatCount > 2); // on past the count where the other stops
        assertEquals(FINISHED, t.state);
    }

    // Rules the items and links rest on.

    @Test
    public void movedTimerKeepsItsNote() {
        a.addTimerGroup("Work");
        Timer2 t = timer("Tea $note", 60);
        pick(t, R.id.menu_note);
        t.nameInput.setText("green");
        press(DialogInterface.BUTTON_POSITIVE);
        moveToWork(t, false);
        a.showGroup("Work");
        // The moved timer is index 0 of Work's timers and still shows the note.
        assertEquals("Tea green", a.timers.get(0).titleView.getText().toString());
    }

    @Test
    public void linkRunsWhileTheGroupIsNotShown() throws Exception {
        // Soup precedes Tea, so NEXT_TIMER has to pick Cake, the timer after Tea, and not the
        // group's first timer.
        Timer2 first = timer("Soup", 60), t = timer("Tea", 1), next = timer("Cake", 60);
        linkNext(t);
        start(t);
        a.addTimerGroup("Work");
        // Work is the shown group when Tea ends, so the link must act on timers that are off
        // screen.
        a.showGroup("Work");
        ends(t);
        assertNotNull(running(next.getTimerId()));
        assertNull(running(first.getTimerId()));
    }

    @Test
    public void linkDialogShowsTheLinkToAnotherGroup() {
        Timer2 w = workTimer("Call"), t = timer("Tea", 1);
        t.params.linkMode = NavigationAction.SELECT_TIMER;
        t.params.linkedTimerId = w.getTimerId();
        pick(t, R.id.menu_link);
        ListView rows = ((AlertDialog) shown()).getListView();
        // The dialog adds a row for the current link to another group's timer, with the group in
        // brackets; here that row is index 7, and it is the checked one.
        assertEquals("Call  [Work]", rows.getAdapter().getItem(7));
        assertEquals(7, rows.getCheckedItemPosition());
        choose(7);
        // Picking that row keeps the link unchanged.
        assertEquals(w.getTimerId(), t.params.linkedTimerId);
    }
}
