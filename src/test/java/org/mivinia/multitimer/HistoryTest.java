/*
 * Checks the timer event history and the old end log through the main screen's own controls.
 * Timers are made, started and run out, then the history dialog is opened from the options menu or
 * from a timer's menu and its rows are read back from the list adapter. The list is filtered on
 * another thread, so expect and until poll with real sleeps, idling the main looper, for up to 20
 * seconds. Settings changes go through prefs and a recreate of the main screen, after which a is
 * read again from the application. The lower tests drive EventLogger and EventLog directly for
 * their trimming and parsing rules.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.ui.AppContext;
import app.ui.EventLogger;
import app.ui.Timer2;
import app.ui.TimerEventHistoryView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Issue 10: the event history and the old end log, used as on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Reassigned by restart, so helpers always use the current activity.
     */
    MultiTimerBase a;
    /**
     * Made in setUp but not started; the tests start them to produce Start events.
     */
    Timer2 tea, egg;

    @Before
    public void setUp() throws Exception {
        a = (MultiTimerBase) StartApp.launch();
        tea = timer("Tea", 40);
        egg = timer("Egg", 50);
    }

    @After
    public void stopCountdowns() throws Exception {
        // Running countdowns are paused so that no timer goes on ending after the test.
        a.pauseAll();
    }

    Timer2 timer(String title, int seconds) {
        // Starts from the app's default parameters and sets only the length, so the group is the
        // default and the rows show Default.
        Timer2.TimerParams p = a.newTimerParams();
        p.seconds = seconds;
        return a.createTimer(title, p);
    }

    static void click(View v) {
        v.performClick();
        // Anything the click posted runs now.
        ShadowLooper.idleMainLooper();
    }

    static void start(Timer2 t) {
        click(t.findViewById(R.id.start_button1));
    }

    /** Lets background work (countdown thread, list filter) run for a while and post its results. */
    static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            // The real sleep lets other threads work, and idling then runs what they posted; about
            // 300 ms in all, with no check.
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Waits (up to 20 s of real time) until c holds. */
    static void until(java.util.function.BooleanSupplier c) throws Exception {
        // Polls every 20 ms of real time and idles between checks; the final assert fails the test
        // if c never held.
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        assertTrue(c.getAsBoolean());
    }

    /** Waits until the list (filtered on its own thread) shows these rows. */
    static void expect(TimerEventHistoryView v, String... want) throws Exception {
        List<String> w = Arrays.asList(want);
        // Does not idle by itself, but rows() idles on each call, so the filter's result gets
        // applied.
        for (long end = System.currentTimeMillis() + 20000; !rows(v).equals(w) && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(w, rows(v));
    }

    /** Starts a one-second timer and waits for its end. */
    Timer2 runOut() throws Exception {
        Timer2 t = timer("Nap", 1);
        start(t);
        // Reaching FINISHED needs the countdown to run in real time, about one second here.
        until(() -> t.state == Timer2.TimerState.FINISHED);
        return t;
    }

    static void menu(int id) {
        PopupMenu m = ShadowPopupMenu.getLatestPopupMenu();
        // Fires the item through the listener of the newest popup, so that popup must be the one
        // just shown.
        shadowOf(m).getOnMenuItemClickListener().onMenuItemClick(m.getMenu().findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the row of the main screen's options menu with this text. */
    void options(String text) {
        a.openOptionsMenu();
        ViewGroup rows = ((app.dialog.OptionMenuDialog) ShadowDialog.getLatestDialog()).menuLayout;
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i) instanceof TextView && text.equals(((TextView) rows.getChildAt(i)).getText().toString()))
                click(rows.getChildAt(i));
    }

    static TimerEventHistoryView shown() {
        // Finds a known child of the history layout in the newest dialog, then walks up through
        // the parents to the TimerEventHistoryView.
        Object v = ShadowDialog.getLatestDialog().findViewById(R.id.history_view_title);
        while (!(v instanceof TimerEventHistoryView)) v = ((View) v).getParent();
        return (TimerEventHistoryView) v;
    }

    TimerEventHistoryView openAll() {
        options("Timer history");
        return shown();
    }

    static TimerEventHistoryView openFor(Timer2 t) {
        // The timer's own menu opens a popup whose history item shows only this timer's events.
        click(t.findViewById(R.id.timer_menu_button1));
        menu(R.id.menu_history);
        return shown();
    }

    static void historyMenu(TimerEventHistoryView v, int id) {
        click(v.historyMenuButton);
        menu(id);
    }

    /** The rows on screen, newest first, each as its shown columns after the time, joined by "|". */
    static List<String> rows(TimerEventHistoryView v) {
        // Pending posts run first, so a filter result that has already been delivered is applied
        // before the rows are read.
        ShadowLooper.idleMainLooper();
        ListAdapter ad = v.listView.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) {
            // Builds each row view fresh from the adapter. Child 0 is the time, which is skipped
            // because it changes with the clock.
            ViewGroup r = (ViewGroup) ad.getView(i, null, v.listView);
            StringBuilder sb = new StringBuilder();
            // Only visible columns count, so the history of one timer, which hides the title,
            // gives rows like Default|Start|00:00:50.
            for (int c = 1; c < r.getChildCount(); c++)
                if (r.getChildAt(c).getVisibility() == View.VISIBLE) sb.append(sb.length() > 0 ? "|" : "").append(((TextView) r.getChildAt(c)).getText());
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    public void timerEventsAreLogged() throws Exception {
        // Started twice: the first click starts Egg and the second pauses it, as the Pause row
        // shows.
        start(egg);
        start(egg);
        click(egg.buttonPanel.minBox);
        // Picks the third cell of the shared minute popup; from 00:00:50 it gives 00:05:50, logged
        // as +5M.
        Timer2.minutePopup.gridView.performItemClick(null, 2, 2);
        // Reset brings the timer back to its set 50 s.
        click(egg.findViewById(R.id.reset_button1));
        runOut();
        // Newest first, so runOut's Nap rows come before Egg's four events.
        assertEquals(Arrays.asList("Nap|Default|End|00:00:00", "Nap|Default|Start|00:00:01", "Egg|Default|Reset|00:00:50",
                "Egg|Default|+5M|00:05:50", "Egg|Default|Pause|00:00:50", "Egg|Default|Start|00:00:50"), rows(openAll()));
    }

    @Test
    public void historyOfAllTimersOpensFromTheMainScreen() throws Exception {
        start(tea);
        start(egg);
        TimerEventHistoryView v = openAll();
        assertEquals("Timer history", v.titleView.getText().toString());
        assertEquals(Arrays.asList("Egg|Default|Start|00:00:50", "Tea|Default|Start|00:00:40"), rows(v));
        TextView time = (TextView) ((ViewGroup) v.listView.getAdapter().getView(0, null, v.listView)).getChildAt(0);
        // Column 0 begins with today's date in the device's date format.
        assertTrue(time.getText().toString().startsWith(android.text.format.DateFormat.getDateFormat(a).format(System.currentTimeMillis())));
    }

    @Test
    public void historyOfOneTimerOpensFromItsMenu() throws Exception {
        start(tea);
        start(egg);
        TimerEventHistoryView v = openFor(egg);
        assertEquals("History of Egg", v.titleView.getText().toString());
        assertEquals(Arrays.asList("Default|Start|00:00:50"), rows(v));
        // In the history of one timer the search box is hidden but keeps its space.
        assertEquals(View.INVISIBLE, v.searchView.getVisibility());
    }

    @Test
    public void eventTypeFilterIsChosenInADialogAndKept() throws Exception {
        start(egg);
        start(egg);
        TimerEventHistoryView v = openAll();
        click(v.eventTypeFilterButton);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the first item changes its check and OK applies it, which leaves only Egg's
        // Pause row.
        d.getListView().performItemClick(null, 0, 0);
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        expect(v, "Egg|Default|Pause|00:00:50");
        // A newly opened history shows the same filter, so the choice was saved.
        assertEquals(Arrays.asList("Egg|Default|Pause|00:00:50"), rows(openAll()));
    }

    @Test
    public void groupFilterShowsTheCurrentGroupOnly() throws Exception {
        start(egg);
        a.addTimerGroup("Work");
        a.showGroup("Work");
        start(timer("Bread", 30));
        TimerEventHistoryView v = openAll();
        // Both groups' starts show before the group filter is turned on.
        assertEquals(2, rows(v).size());
        click(v.historyMenuButton);
        assertEquals("Show only the current group", ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.show_group_type).getTitle());
        menu(R.id.show_group_type);
        expect(v, "Bread|Work|Start|00:00:30");
        // The group filter is also kept for the next opening.
        assertEquals(Arrays.asList("Bread|Work|Start|00:00:30"), rows(openAll()));
    }

    @Test
    public void searchFiltersByTitle() throws Exception {
        start(tea);
        start(egg);
        TimerEventHistoryView v = openAll();
        // false sets the query without submitting it; the list filters on the text on its own
        // thread.
        v.searchView.setQuery("Eg", false);
        expect(v, "Egg|Default|Start|00:00:50");
    }

    @Test
    public void nextTimerShowsTheNextTimersHistory() throws Exception {
        start(tea);
        start(egg);
        TimerEventHistoryView v = openFor(tea);
        // From Tea's history, the next timer's history is Egg's.
        historyMenu(v, R.id.show_next_timer_history);
        assertEquals("History of Egg", v.titleView.getText().toString());
        assertEquals(Arrays.asList("Default|Start|00:00:50"), rows(v));
        historyMenu(v, R.id.show_all_timer_history);
        assertEquals(2, rows(v).size());
    }

    @Test
    public void exportSharesACsvFile() throws Exception {
        start(tea);
        // A title with a comma checks the CSV quoting.
        start(timer("Tea, green", 30));
        TimerEventHistoryView v = openAll();
        historyMenu(v, R.id.menu_history_export);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        String csv = new Scanner(a.getContentResolver().openInputStream(uri), "UTF-8").useDelimiter("\\A").next();
        // A header line, then rows newest first: the title with a comma is quoted, the time column
        // is any text without a comma or newline, and the file ends with a newline.
        assertTrue(csv, csv.matches("Time,Title,Group,Event,Remaining\n[^,\n]+,\"Tea, green\",Default,Start,00:00:30\n[^,\n]+,Tea,Default,Start,00:00:40\n"));
    }

    @Test
    public void clearEmptiesTheHistoryAfterConfirmation() throws Exception {
        start(tea);
        TimerEventHistoryView v = openAll();
        historyMenu(v, R.id.menu_clear_history);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row stays until the clear is confirmed.
        assertEquals(1, rows(v).size());
        click(d.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, rows(v).size());
        // The history is cleared on disk too, since a fresh opening shows no rows.
        assertEquals(0, rows(openAll()).size());
    }

    @Test
    public void historySettingsOpenFromTheMenuAndApply() throws Exception {
        historyMenu(openAll(), R.id.history_settings);
        // The menu item starts the settings; building that activity from its intent opens the
        // other_related screen, whose dialog must be the newest dialog.
        MultiTimerPreference p = Robolectric.buildActivity(MultiTimerPreference.class, shadowOf(a).getNextStartedActivity()).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertSame(((PreferenceScreen) p.findPreference("other_related")).getDialog(), d);
        // Its first rows, as printed by printTexts, are the history heading and then the text size
        // item.
        assertTrue(texts(d).startsWith("  Timer history\n  Text size\n"));
        // hist_t_s is in sp, so the pixel size checked below is 20 times scaledDensity.
        a.prefs.edit().putInt("hist_t_s", 20).commit();
        start(tea);
        TimerEventHistoryView v = openAll();
        TextView title = (TextView) ((ViewGroup) v.listView.getAdapter().getView(0, null, v.listView)).getChildAt(1);
        // The title is the column at index 1.
        assertEquals(20 * a.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
    }

    @Test
    public void backButtonClosesTheHistory() throws Exception {
        TimerEventHistoryView v = openAll();
        Dialog d = ShadowDialog.getLatestDialog();
        click(v.backButton);
        assertFalse(d.isShowing());
    }

    /** Sets "use the old end log" as the settings screen does, then comes back to the main screen. */
    void useOldEndLog(boolean on) {
        a.prefs.edit().putBoolean("u_o_e_l", on).commit();
        restart();
    }

    /** Closes the main screen and opens it again. */
    void restart() {
        // recreate builds a new activity, so the application's activity field is read back and
        // later calls use the new one.
        a.recreate();
        ShadowLooper.idleMainLooper();
        a = ((AppContext) a.getApplication()).activity;
    }

    static String texts(Dialog d) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.PrintStream old = System.out;
        // printTexts writes to System.out, so its output is captured by swapping the stream and
        // restoring it afterwards.
        System.setOut(new java.io.PrintStream(out));
        StartApp.printTexts(d.getWindow().getDecorView());
        System.setOut(old);
        return out.toString();
    }

    @Test
    public void oldEndLogListsEndedTimers() throws Exception {
        useOldEndLog(true);
        runOut();
        options("Timer history");
        // The old log shows under an Ended timers heading: a time, then End, the title and the
        // group in brackets.
        assertTrue(texts(ShadowDialog.getLatestDialog()).matches("(?s).*Ended timers\n  \\S.*  End  Nap  \\[Default\\]\n.*"));
        click(a.timers.get(0).findViewById(R.id.timer_menu_button1));
        // With the old log on, a timer's menu has no history item.
        assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_history));
    }

    @Test
    public void savedOldEndLogShowsInTheSettings() throws Exception {
        useOldEndLog(true);
        runOut();
        useOldEndLog(false);
        MultiTimerPreference p = Robolectric.buildActivity(MultiTimerPreference.class).setup().get();
        PreferenceScreen other = (PreferenceScreen) p.findPreference("other_related");
        // Opens s_o_e_l_b by clicking its index in other_related, as a touch would.
        other.onItemClick(null, null, p.indexOfPreference(other, "s_o_e_l_b"), 0);
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(d).contains("  End  Nap  [Default]"));
        // Neutral asks to delete the log, and positive in the confirmation removes event.log.back.
        click(d.getButton(DialogInterface.BUTTON_NEUTRAL));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(a.getFileStreamPath("event.log.back").exists());
    }

    // Rules the jobs rest on.

    @Test
    public void eventsAreInTheFileOnceTheMainScreenCloses() throws Exception {
        start(tea);
        restart();
        // A new EventLogger on the same file counts what the closed screen wrote: one start gives
        // one line.
        assertEquals(1, new EventLogger(a, "event_history1.log").countLines());
    }

    @Test
    public void logKeepsTheNewestEntriesOnly() {
        EventLogger log = new EventLogger(a, "test.log");
        // The limit is lowered so that five entries overflow it.
        log.maxEntries = 2;
        for (int i = 1; i <= 5; i++) log.writeEvent("id", "T" + i, "G", "0", "NONE", i, 0, 0);
        // true means the file was cut; a second call finds it within the limit and returns false.
        assertTrue(log.adjustFileSize2());
        log.reloadEvents2();
        // After the reload the newest entry comes first: T5, then T4.
        assertEquals("T5", log.events.get(0).title);
        assertEquals(2, log.events.size());
        assertFalse(log.adjustFileSize2());
    }

    @Test
    public void refreshKeepsTheNewestEntriesAndLaterEvents() {
        EventLogger log = new EventLogger(a, "test.log");
        log.maxEntries = 2;
        for (int i = 1; i <= 3; i++) log.writeEvent("id", "T" + i, "G", "0", "NONE", i, 0, 0);
        // Loads T1 to T3; T4 is written to the file after this load.
        log.reloadEvents2();
        log.writeEvent("id", "T4", "G", "0", "NONE", 4, 0, 0);
        // The refresh trims to the limit but keeps T4, which was written after the last load;
        // after T5 the reload gives the two newest.
        log.refreshFile2();
        log.writeEvent("id", "T5", "G", "0", "NONE", 5, 0, 0);
        log.reloadEvents2();
        assertEquals(2, log.events.size());
        assertEquals("T5", log.events.get(0).title);
        assertEquals("T4", log.events.get(1).title);
    }

    @Test
    public void resetOfAnUnchangedTimerIsNotLogged() {
        // Egg was never started, so its reset leaves nothing in the history.
        click(egg.findViewById(R.id.reset_button1));
        assertEquals(0, rows(openAll()).size());
    }

    @Test
    public void cancelledTypeChoiceChangesNothing() throws Exception {
        start(egg);
        TimerEventHistoryView v = openAll();
        click(v.eventTypeFilterButton);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, 0, 0);
        // Cancel after a change keeps the old filter; settle lets any filtering run before the
        // rows are counted.
        click(d.getButton(DialogInterface.BUTTON_NEGATIVE));
        settle();
        assertEquals(1, rows(v).size());
        click(v.eventTypeFilterButton);
        // On reopening, the first item is checked as before, not as the cancelled click left it.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().isItemChecked(0));
    }

    @Test
    public void repeatedTimerLogsItsRunCount() throws Exception {
        Timer2.TimerParams p = a.newTimerParams();
        p.seconds = 1;
        // Two runs, each Start and End marked with the count, from 0/2 at the first start to 2/2
        // at the last end.
        p.repeatCount = 2;
        Timer2 t = a.createTimer("Rep", p);
        start(t);
        // Waits until the alarm has fired, and then both runs' rows are in the history.
        until(() -> t.alarmTriggered);
        assertEquals(Arrays.asList("Rep|Default|End(2/2)|00:00:00", "Rep|Default|Start(1/2)|00:00:01",
                "Rep|Default|End(1/2)|00:00:00", "Rep|Default|Start(0/2)|00:00:01"), rows(openAll()));
    }

    @Test
    public void oldEndLogReadsBackTitlesWithSeparatorCharacters() {
        Timer2 loose = timer("Loose", 5);
        // No group, to check that the entry reads back without one.
        loose.groupName = null;
        // EventLog is an inner class of the activity, so it is made with a.new; both instances use
        // event.log.
        MultiTimerBase.EventLog written = a.new EventLog("event.log", "End", 10);
        written.add(loose);
        // A title with #, ; and $, which must come back unchanged from the file.
        written.add(timer("Pot #2; $1", 5));
        MultiTimerBase.EventLog log = a.new EventLog("event.log", "End", 10);
        // A second EventLog reads what the first one wrote, so nothing comes from memory.
        log.loadHistory();
        // Newest first, so index 0 is the entry added last.
        MultiTimerBase.HistoryEntry e = (MultiTimerBase.HistoryEntry) log.list.entries.get(0);
        assertEquals("Pot #2; $1", e.title);
        // A timer made with the defaults records the group Default.
        assertEquals("Default", e.groupName);
        // An entry without a group reads back without one.
        assertNull(((MultiTimerBase.HistoryEntry) log.list.entries.get(1)).groupName);
    }
}
