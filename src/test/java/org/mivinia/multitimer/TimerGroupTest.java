/*
 * Robolectric tests of the timer-group dialog, which opens from the main screen's group info bar.
 * They cover listing, reordering by drag or menu, rename, copy, delete, the name rules and the
 * 30-group limit, deleting several groups, switching on OK versus Cancel, the header menu, and the
 * group info bar's text. Each test starts from a fresh launch, builds groups and timers through
 * MultiTimerBase, drives the dialog's views through the static helpers, and then checks three
 * things. Those are the rows shown, the "GROUP_NAMES" preference (names joined by '^', e.g.
 * "Default^Work") and the app's current group. The helpers call idle() after each tap, so posted
 * work has run before anything is asserted.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.PopupMenu;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.DraggableItemView;
import app.dialog.DraggableListAdapter;
import app.ui.Timer2;
import app.ui.TimerGroupDialog;
import app.ui.WebViewDialog;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimerGroupTest {
    /**
     * Replaced in setUp for every test, so groups, timers and preferences made by one test never
     * reach the next through this reference.
     */
    MultiTimerBase main;

    @Before
    public void setUp() throws Exception {
        main = (MultiTimerBase) StartApp.launch();
    }

    /** Taps the main screen's group info bar (its default action opens the group dialog). */
    TimerGroupDialog open() {
        // Robolectric does not run posted tasks by itself, so idle() must follow before the dialog
        // is fetched as the latest one shown.
        main.groupInfoBar.performClick();
        idle();
        // The cast fails if the info bar's click opened some other dialog, which makes a changed
        // default action show up here.
        TimerGroupDialog d = (TimerGroupDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    static void idle() {
        // Advances the main looper by 10 ms and runs what is due, so delayed posts of up to 10 ms,
        // such as toasts and list refreshes, have happened.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    static DraggableItemView row(TimerGroupDialog d, int i) {
        // A RecyclerView binds view holders only during layout; without this measure and layout
        // into a 480 by 2000 box, findViewHolderForAdapterPosition returns null and the cast below
        // throws. It is redone on every call because the adapter's contents change between steps.
        d.groupList.measure(0, 0);
        d.groupList.layout(0, 0, 480, 2000);
        return (DraggableItemView) d.groupList.findViewHolderForAdapterPosition(i).itemView;
    }

    static List<String> shown(TimerGroupDialog d) {
        List<String> names = new ArrayList<>();
        // Reads each row's title in adapter order, so a list of three groups yields, for example,
        // ["Default", "Work", "Home"].
        for (int i = 0; i < d.groupList.getAdapter().getItemCount(); i++) names.add(row(d, i).titleView.getText().toString());
        return names;
    }

    /** Opens the row's menu and picks the entry with this title. */
    static void pick(TimerGroupDialog d, int i, String title) {
        row(d, i).menuView.performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        for (int k = 0; k < p.getMenu().size(); k++)
            if (p.getMenu().getItem(k).getTitle().equals(title)) {
                // Calls the popup's listener directly with the matching item, the same path a tap
                // on the entry takes.
                shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().getItem(k));
                idle();
                return;
            }
        // Reached only when no entry has the title, so a missing entry fails the test instead of
        // passing without effect.
        throw new AssertionError("no menu entry " + title);
    }

    static List<String> menu(TimerGroupDialog d, int i) {
        row(d, i).menuView.performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        // Gives the entries in menu order; the tests use it to check which move entries a row
        // offers at its position.
        for (int k = 0; k < p.getMenu().size(); k++) titles.add(p.getMenu().getItem(k).getTitle().toString());
        return titles;
    }

    /** Types a name into the open name dialog and presses OK; returns the message shown, if any. */
    static String enter(TimerGroupDialog d, String name) {
        // Remembered so the check below can tell a newly opened message dialog apart from dialogs
        // that were already there.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        d.nameInput.setText(name);
        d.nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // If the latest alert dialog is still the earlier one or is the name dialog itself, no
        // message appeared and null is returned. Otherwise the new dialog's message is returned;
        // for example, entering "a^b" yields the message about a character that cannot be used.
        return after == before || after == d.nameDialog ? null : shadowOf(after).getMessage().toString();
    }

    static void ok(AlertDialog a) {
        a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String stored() {
        // The saved order as one string; the tests compare it whole, e.g. "A^Default^B" after
        // Default moves down once.
        return main.timerPrefs.getString("GROUP_NAMES", null);
    }

    void header(TimerGroupDialog d, int id) {
        d.menuButton.performClick();
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        // Looks the entry up by id rather than by title, so it works whatever the entry is called,
        // and throws if the id is not in the header menu.
        shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(id));
        idle();
    }

    @Test
    public void dialogOpensFromMainScreenAndListsGroups() {
        main.addTimerGroup("Work");
        TimerGroupDialog d = open();
        assertEquals(Arrays.asList("Default", "Work"), shown(d));
        // Only the current group's row is checked when the dialog opens.
        assertTrue(row(d, 0).checkButton.isChecked());
        assertFalse(row(d, 1).checkButton.isChecked());
        // Opening the dialog also shows a tip toast.
        assertEquals(main.getString(R.string.timer_group_dialog_tip1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragReordersAndSaves() throws Exception {
        main.addTimerGroup("A");
        main.addTimerGroup("B");
        TimerGroupDialog d = open();
        DraggableListAdapter adapter = (DraggableListAdapter) d.groupList.getAdapter();
        // ItemTouchHelper keeps its callback in a private field, so reflection is the only way to
        // drive a drag without simulating touch gestures.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback cb = (ItemTouchHelper.Callback) f.get(adapter.itemTouchHelper);
        // Forces layout so the view holders used by onMove and clearView exist.
        row(d, 0);
        // The drag of the last row one place up, then the drop.
        RecyclerView.ViewHolder dragged = d.groupList.findViewHolderForAdapterPosition(2);
        // onMove swaps the dragged holder with the one at position 1, and clearView ends the drag.
        // The assertions show that after these two calls the rows, the stored string and
        // main.groupNames all carry the new order.
        cb.onMove(d.groupList, dragged, d.groupList.findViewHolderForAdapterPosition(1));
        cb.clearView(d.groupList, dragged);
        assertEquals(Arrays.asList("Default", "B", "A"), shown(d));
        assertEquals("Default^B^A", stored());
        assertEquals(Arrays.asList("Default", "B", "A"), main.groupNames);
        // The rows' menus follow the new positions: the last row cannot move down.
        assertEquals(Arrays.asList("Rename", "Copy", "Delete", "Move up"), menu(d, 2));
    }

    @Test
    public void renameKeepsPosition() {
        main.addTimerGroup("Work");
        main.addTimerGroup("Home");
        // The timer made next belongs to Work because Work is the shown group at that moment.
        main.showGroup("Work");
        main.createTimer("Tea", main.newTimerParams());
        TimerGroupDialog d = open();
        pick(d, 1, "Rename");
        // Rename fills the input with the current name, unlike Copy below, whose input starts
        // empty.
        assertEquals("Work", d.nameInput.getText().toString());
        assertEquals(null, enter(d, "Job"));
        assertEquals(Arrays.asList("Default", "Job", "Home"), shown(d));
        assertEquals("Default^Job^Home", stored());
        // Work was the shown group, so the current group follows the new name, and its timers and
        // the info bar text move with it.
        assertEquals("Job", main.app.getCurrentGroup());
        assertEquals(1, main.loadTimerIds("Job").size());
        assertTrue(main.groupInfoBar.getText().toString().startsWith("Job"));
    }

    @Test
    public void copyAddsGroupWithItsTimersUpToThirty() {
        main.createTimer("Tea", main.newTimerParams());
        TimerGroupDialog d = open();
        pick(d, 0, "Copy");
        assertEquals("", d.nameInput.getText().toString());
        assertEquals(null, enter(d, "Spare"));
        assertEquals(Arrays.asList("Default", "Spare"), shown(d));
        // The copy brings along the one timer of the group it was copied from.
        assertEquals(1, main.timerStore.findGroup("Spare").count());
        assertEquals("Default^Spare", stored());
        // Adds G3 to G30, 28 groups, which with Default and Spare makes exactly 30.
        for (int i = 3; i <= 30; i++) main.addTimerGroup("G" + i);
        pick(d, 0, "Copy");
        // At the limit, Copy shows the message straight away instead of the name dialog, and no
        // group is added.
        assertEquals("You can have at most 30 groups.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(30, main.groupNames.size());
    }

    @Test
    public void deleteAsksFirst() {
        main.addTimerGroup("Work");
        main.showGroup("Work");
        main.createTimer("Tea", main.newTimerParams());
        TimerGroupDialog d = open();
        // Row 1 is Work, which is also the shown group, so deleting it also shows how the current
        // group falls back.
        pick(d, 1, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Work?", shadowOf(confirm).getMessage().toString());
        ok(confirm);
        assertEquals(Arrays.asList("Default"), shown(d));
        assertEquals("Default", stored());
        // With the shown group gone, the current group becomes Default, and its row is checked.
        assertEquals("Default", main.app.getCurrentGroup());
        assertTrue(row(d, 0).checkButton.isChecked());
        // The deleted group's timers are removed too, not moved to another group.
        assertEquals(0, main.loadTimerIds("Work").size());
    }

    @Test
    public void moveUpAndDown() {
        main.addTimerGroup("A");
        main.addTimerGroup("B");
        TimerGroupDialog d = open();
        // The first row offers only Move down, the last only Move up, and a middle row would offer
        // both.
        assertEquals(Arrays.asList("Rename", "Copy", "Delete", "Move down"), menu(d, 0));
        pick(d, 0, "Move down");
        assertEquals(Arrays.asList("A", "Default", "B"), shown(d));
        assertEquals("A^Default^B", stored());
        // Row 2 is B at this point, so moving it up gives A, B, Default.
        pick(d, 2, "Move up");
        assertEquals(Arrays.asList("A", "B", "Default"), shown(d));
        assertEquals("A^B^Default", stored());
    }

    @Test
    public void newGroupFollowsNameRules() {
        TimerGroupDialog d = open();
        // button1 starts a new group by opening the name dialog, and it has to be pressed again
        // before each entry.
        d.findViewById(R.id.button1).performClick();
        assertEquals(null, enter(d, "Work"));
        d.findViewById(R.id.button1).performClick();
        assertEquals("The name contains a character that cannot be used.", enter(d, "a^b"));
        d.findViewById(R.id.button1).performClick();
        assertEquals("Work already exists.", enter(d, "Work"));
        d.findViewById(R.id.button1).performClick();
        // An empty name gives no message, and the list check below shows that no group was added
        // either.
        assertEquals(null, enter(d, ""));
        assertEquals(Arrays.asList("Default", "Work"), shown(d));
        assertEquals("Default^Work", stored());
        // With the 28 added here plus Default and Work, the list holds 30 groups.
        for (int i = 3; i <= 30; i++) main.addTimerGroup("G" + i);
        d.findViewById(R.id.button1).performClick();
        idle();
        // At the limit the button shows the message directly, without opening the name dialog.
        assertEquals("You can have at most 30 groups.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deleteSeveralGroups() {
        main.addTimerGroup("A");
        main.addTimerGroup("B");
        main.addTimerGroup("C");
        main.showGroup("A");
        String tea = main.createTimer("Tea", main.newTimerParams()).getTimerId();
        main.showGroup("Default");
        TimerGroupDialog d = open();
        // Opens the multi-select dialog from the header menu; its rows follow the group order
        // Default, A, B, C.
        header(d, R.id.menu_delete);
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = select.getListView();
        // Rows 1 and 3 pick A and C, so B survives next to Default; A's timer goes with its group.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(3);
        ok(select);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the selected groups and their timers?", shadowOf(confirm).getMessage().toString());
        ok(confirm);
        assertEquals(Arrays.asList("Default", "B"), shown(d));
        assertEquals("Default^B", stored());
        // The timer's "TITLE-" entry is gone, showing that its saved data is removed, not just its
        // listing.
        assertFalse(main.timerPrefs.contains("TITLE-" + tea));
    }

    @Test
    public void okSwitchesGroupCancelKeeps() {
        main.addTimerGroup("Work");
        TimerGroupDialog d = open();
        // Tapping a title only marks the choice inside the dialog; the app's current group changes
        // only when the dialog is confirmed.
        row(d, 1).titleView.performClick();
        idle();
        assertTrue(row(d, 1).checkButton.isChecked());
        // button2 closes the dialog and leaves the current group as it was.
        d.findViewById(R.id.button2).performClick();
        assertFalse(d.isShowing());
        assertEquals("Default", main.app.getCurrentGroup());
        d = open();
        // On reopening, the check is back on Default, so the cancelled choice was not kept.
        assertTrue(row(d, 0).checkButton.isChecked());
        row(d, 1).titleView.performClick();
        idle();
        // button3 confirms, so the marked group becomes current and the info bar shows it.
        d.findViewById(R.id.button3).performClick();
        assertFalse(d.isShowing());
        assertEquals("Work", main.app.getCurrentGroup());
        assertTrue(main.groupInfoBar.getText().toString().startsWith("Work"));
    }

    @Test
    public void headerMenuOpensSettingsAndHelp() {
        TimerGroupDialog d = open();
        header(d, R.id.menu_settings);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiTimerPreference.class.getName(), i.getComponent().getClassName());
        // The extra tells the settings screen which preference section to open.
        assertEquals("timer_group_related", i.getStringExtra("OPEN_PREFERENCE"));
        header(d, R.id.menu_help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // Help opens as a WebViewDialog that loads the group help page from HelpTest.WEB_HELP.
        assertEquals(HelpTest.WEB_HELP + "help_timer_group.html", shadowOf(((WebViewDialog) help).webView).getLastLoadedUrl());
    }

    @Test
    public void namesAndOrderReadBack() throws Exception {
        main.addTimerGroup("A");
        main.addTimerGroup("B");
        // Saves an order that differs from the order in which the groups were added, so the
        // read-back cannot pass just by following creation order.
        main.saveGroupList(Arrays.asList("B", "Default", "A"));
        // A fresh launch reads the order back from the preferences alone.
        main = (MultiTimerBase) StartApp.launch();
        assertEquals(Arrays.asList("B", "Default", "A"), main.groupNames);
        assertEquals(Arrays.asList("B", "Default", "A"), shown(open()));
    }

    /** The counts, and the total as the setting says: running timers, running and paused ones, or none. */
    @Test
    public void groupInfoBarShowsGroupCounts() {
        Timer2.TimerParams p = main.newTimerParams();
        p.minutes = 5;
        Timer2 a = main.createTimer("A", p);
        p.minutes = 3;
        // Creates B with p again after minutes was set to 3, so it is a 3-minute timer that is
        // never started.
        main.createTimer("B", p);
        a.startTimerNow();
        idle();
        // Only A is running, so with the default setting the total is A's 5 minutes; B's 3 minutes
        // are not counted.
        assertEquals("Default   (2 timers, 1 running)   00:05:00", main.groupInfoBar.getText().toString());
        a.stopTimer();
        idle();
        assertEquals("Default   (2 timers, 0 running)   00:00:00", main.groupInfoBar.getText().toString());
        // Changing the preference alone does not refresh the bar: loadSettings and then
        // updateGroupInfo must both run before the text changes.
        main.prefs.edit().putString("s_t_r_t", "2").commit();
        main.loadSettings();
        main.updateGroupInfo();
        // With "s_t_r_t" set to "2", the stopped A counts again, giving 00:05:00, while the
        // never-started B still does not.
        assertEquals("Default   (2 timers, 0 running)   00:05:00", main.groupInfoBar.getText().toString());
        main.prefs.edit().putString("s_t_r_t", "0").commit();
        main.loadSettings();
        main.updateGroupInfo();
        // With "0" the total is left out entirely and only the counts remain.
        assertEquals("Default   (2 timers, 0 running)", main.groupInfoBar.getText().toString());
    }

    /** Rows of other groups: green while one of their timers runs; locked mode adds the counts. */
    @Test
    public void rowsShowRunningGroups() {
        main.addTimerGroup("Work");
        main.showGroup("Work");
        Timer2.TimerParams p = main.newTimerParams();
        p.minutes = 5;
        main.createTimer("Tea", p).startTimerNow();
        main.showGroup("Default");
        // Set before the dialog opens, because the rows take their text when they are bound.
        main.isLocked = true;
        TimerGroupDialog d = open();
        assertEquals(Color.GREEN, row(d, 1).titleView.getCurrentTextColor());
        // Default is the shown group and has no running timer, so its row is not green.
        assertNotEquals(Color.GREEN, row(d, 0).titleView.getCurrentTextColor());
        assertEquals("Work   (1 timers, 1 running)", row(d, 1).titleView.getText().toString());
    }

    /** A group that is not shown keeps its timers under the new name. */
    @Test
    public void renameOfOtherGroupKeepsItsTimers() {
        main.addTimerGroup("Work");
        main.showGroup("Work");
        main.createTimer("Tea", main.newTimerParams());
        main.showGroup("Default");
        TimerGroupDialog d = open();
        pick(d, 1, "Rename");
        enter(d, "Job");
        // Renaming a group that is not shown leaves the current group alone.
        assertEquals("Default", main.app.getCurrentGroup());
        row(d, 1).titleView.performClick();
        idle();
        d.findViewById(R.id.button3).performClick();
        assertEquals("Job", main.app.getCurrentGroup());
        // After switching to the renamed group, its timer list shows the timer that was made under
        // the old name.
        assertEquals(1, main.timerList.getChildCount());
        assertEquals("Tea", ((Timer2) main.timerList.getChildAt(0)).getTimerTitle());
    }

    /** With the default group renamed, its old name stays reserved; deleting the last group brings it back. */
    @Test
    public void defaultNameReservedAndRestored() {
        TimerGroupDialog d = open();
        pick(d, 0, "Rename");
        enter(d, "Main");
        d.findViewById(R.id.button1).performClick();
        // "Default" stays reserved even though no group carries that name any more.
        assertEquals("This name is reserved for the default group.", enter(d, "Default"));
        assertEquals(Arrays.asList("Main"), shown(d));
        // A single group gets no move entries at all.
        assertEquals(Arrays.asList("Rename", "Copy", "Delete"), menu(d, 0));
        pick(d, 0, "Delete");
        // Confirms the delete of the only group, after which Default comes back as a new group and
        // is selected.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Default"), shown(d));
        assertEquals("Default", main.app.getCurrentGroup());
        assertTrue(row(d, 0).checkButton.isChecked());
    }
}
