/*
 * Drives the launched main screen under Robolectric to check the help viewer and its link
 * handling, the web dialog's menu and back key, the options dialog's key passing, and the debug
 * logs. Each test starts from the activity that setUp launches. The helpers open the options menu
 * with the menu key and pick its Help row, then read the results from the shadows: the newest
 * dialog, the last URL the WebView loaded and the next activity the main screen started. The main
 * looper runs only in short bursts, so every action that posts work is followed by idle(). Logger
 * keeps static state, so tearDown closes it after each test, and logOn and tap drive the settings
 * screen by preference keys.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.dialog.Logger;
import app.dialog.OptionMenuDialog;
import app.ui.WebPageClient;
import app.ui.WebViewDialog;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

/** Help and web pages, the options-menu dialog, debug logs (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Base that relative links in the shipped pages resolve against; the expected loaded URLs are
     * built from it.
     */
    static final String ASSETS = "file:///android_asset/";
    /**
     * Online help base: help: links load pages under it, and commands appended to it are caught as
     * they are under ASSETS.
     */
    static final String WEB_HELP = "https://help.example/android/MultiTimer/docs/help/ver_1/en/";
    MultiTimerFree main;

    @Before
    public void setUp() throws Exception {
        // Cast because the tests reach members such as prefs, stopWatch and getPrivacyPolicyUrl.
        main = (MultiTimerFree) StartApp.launch();
        // Lets the work posted during startup run before any test looks at the screen.
        idle();
    }

    @After
    public void tearDown() {
        // Without this, a log turned on by logOn would stay open into the next test, and
        // Logger.isInitialized would still report true there.
        Logger.closeAll();   // static: would outlive the test
    }

    static void idle() {
        // Advances the main looper's clock by 10 ms and runs the tasks due by then; work posted
        // with a longer delay is still pending afterwards.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /** The options menu as the menu key opens it: the dialog that stands in for it. */
    OptionMenuDialog optionsMenu() {
        // The key goes straight to the activity's onKeyDown. The newest dialog is then taken to be
        // the options dialog, so nothing else may open a dialog in between.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        return (OptionMenuDialog) ShadowDialog.getLatestDialog();
    }

    /** Help, picked in the options menu. */
    WebViewDialog help() {
        OptionMenuDialog d = optionsMenu();
        // Matches the row by its shown text, so this follows the English label.
        for (int i = 0; i < d.menuLayout.getChildCount(); i++) {
            View v = d.menuLayout.getChildAt(i);
            if (v instanceof TextView && "Help".equals(((TextView) v).getText().toString())) v.performClick();
        }
        // The click's result is posted, so the looper runs before the newest dialog is read as the
        // help dialog.
        idle();
        return (WebViewDialog) ShadowDialog.getLatestDialog();
    }

    String asset(String path) throws Exception {
        // Reads a whole asset: \A matches only at the start of input, so next() returns
        // everything; an empty asset makes next() throw NoSuchElementException.
        try (Scanner s = new Scanner(main.getAssets().open(path), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    static void key(Dialog d, int code) {
        // Dialog handles back on the up event that follows a tracked down, so both events are
        // sent, and then the posted work runs.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    @Test
    public void optionsMenuHelpShowsTheHelpPage() throws Exception {
        WebViewDialog d = help();
        assertTrue(d.isShowing());
        // Help opens on the local help.htm from the assets, not on the online copy.
        assertEquals(ASSETS + "help.htm", shadowOf(d.webView).getLastLoadedUrl());
    }

    @Test
    public void appLinksOfTheHelpPagesAreHandled() throws Exception {
        WebView view = help().webView;
        WebPageClient client = (WebPageClient) shadowOf(view).getWebViewClient();
        // Every link of the shipped pages, resolved as the WebView does against the page's folder.
        for (String page : new String[] {"help.htm", "info.html"}) {
            // Takes each double-quoted href value from the page source; links in other attributes
            // or in single quotes are not checked.
            Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(asset(page));
            while (m.find()) {
                // A link with a scheme, such as mailto: or help:, is used as it is. A relative
                // link gets ASSETS plus the page's folder, which replaceAll finds by dropping
                // everything after the last slash; for help.htm the folder is empty, so the result
                // is ASSETS plus the link.
                String link = m.group(1).matches("[a-z]+:.*") ? m.group(1) : ASSETS + page.replaceAll("[^/]*$", "") + m.group(1);
                // Every shipped link must be taken by the client (true) instead of being left to
                // the WebView; the link is the assertion message.
                assertTrue(link, client.shouldOverrideUrlLoading(view, link));
                // A handled link may start an activity or load a page; idling keeps one link's
                // posted work from running during the next.
                idle();
            }
        }
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"));   // the WebView loads it
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // The loop above emptied the started-activity queue, so each follow call below reads only
        // the activity its own URL started. OPEN_PREFERENCE passes the key after the colon as an
        // extra.
        assertEquals("alarm_setting_prefscreen", follow(client, view, ASSETS + "OPEN_PREFERENCE:alarm_setting_prefscreen").getStringExtra("OPEN_PREFERENCE"));
        // The command is caught after the online base too, and FOCUS_PREFERENCE opens
        // MultiTimerPreference with that key.
        Intent i = follow(client, view, WEB_HELP + "FOCUS_PREFERENCE:e_t_conv");
        assertEquals(MultiTimerPreference.class.getName(), i.getComponent().getClassName());
        assertEquals("e_t_conv", i.getStringExtra("FOCUS_PREFERENCE"));
        // help: starts no activity; the page name is loaded under the online help base.
        assertNull(follow(client, view, "help:help_timer_group.html"));
        assertEquals(WEB_HELP + "help_timer_group.html", shadowOf(view).getLastLoadedUrl());
        // VERSION_INFO starts nothing either: it loads generated HTML with ASSETS as the base URL,
        // so relative links in it resolve the way the shipped pages' links do.
        assertNull(follow(client, view, ASSETS + "VERSION_INFO"));
        ShadowWebView.LoadDataWithBaseURL info = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals(ASSETS, info.baseUrl);
        assertTrue(info.data, info.data.contains("<h3>Multi Timer Free</h3>") && info.data.contains("Version 1.0"));
        // The privacy command starts an activity whose data is the URL the app reports.
        assertEquals(main.getPrivacyPolicyUrl(), follow(client, view, ASSETS + "open_privacy_policy").getDataString());
        // mailto:feedback is not opened as it is; it becomes an ACTION_SEND with the support
        // address as the first EXTRA_EMAIL.
        Intent mail = follow(client, view, "mailto:feedback");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("https://play.google.com/store/apps/details?id=org.mivinia.multitimerfree",
                follow(client, view, ASSETS + "rate_in_googleplay").getDataString());
    }

    Intent follow(WebPageClient client, WebView view, String url) {
        // Fails when the client leaves the URL to the WebView. Otherwise it returns the next
        // started activity, or null when the URL only changed the page.
        assertTrue(url, client.shouldOverrideUrlLoading(view, url));
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void webMenuPrintsAndReloads() {
        WebViewDialog d = help();
        // The menu button shows a PopupMenu, and every item is then fired in order through its
        // listener instead of by touch.
        d.menuButton.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        for (int i = 0; i < popup.getMenu().size(); i++) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        // Exactly one of the items reloads the page.
        assertEquals(1, shadowOf(d.webView).getReloadInvocations());
        // The job reached the print service, which this host does not have.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").stream().anyMatch(l -> l.msg.contains("print not available")));
    }

    @Test
    public void backGoesBackOnePageThenCloses() {
        WebViewDialog d = help();
        WebView view = d.webView;
        shadowOf(view).pushEntryToHistory(ASSETS + "help.htm");   // the history the WebView keeps
        ((WebPageClient) shadowOf(view).getWebViewClient()).shouldOverrideUrlLoading(view, "help:help_timer_group.html");
        // The shadow keeps no history by itself, so the page that the help: link loaded is pushed
        // as well; with two entries, one go-back is possible.
        shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl());
        // The first back goes back a page and the dialog stays open; the second finds no earlier
        // entry and closes the dialog.
        key(d, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(d.isShowing());
        key(d, KeyEvent.KEYCODE_BACK);
        assertFalse(d.isShowing());
    }

    @Test
    public void helpAndHtmlActivitiesShowTheirPages() {
        // HelpActivity needs no extra and opens help.htm.
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(ASSETS + "help.htm", shadowOf((WebView) h.findViewById(R.id.webview)).getLastLoadedUrl());
        // HtmlActivity shows the asset named by its HTML_FILE_NAME extra.
        HtmlActivity a = Robolectric.buildActivity(HtmlActivity.class,
                new Intent(main, HtmlActivity.class).putExtra("HTML_FILE_NAME", "info.html")).setup().get();
        assertEquals(ASSETS + "info.html", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void optionsMenuDialogPassesVolumeKeysToTheMainScreen() {
        main.prefs.edit().putString("vol_up_b_a", "3").commit();   // volume up: stopwatch
        OptionMenuDialog d = optionsMenu();
        assertEquals(View.GONE, main.stopWatch.getVisibility());
        // Only a down event is sent, with no idle, so the main screen acts on it at once.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, main.stopWatch.getVisibility());
        // The menu key pressed while the dialog is showing closes it.
        key(d, KeyEvent.KEYCODE_MENU);
        assertFalse(d.isShowing());
    }

    /** Turns the debug logs on in the settings, then back on the main screen, away again. */
    MultiTimerPreference logOn() {
        new Instrumentation().callActivityOnPause(main);
        main.openPreferences(null, false);
        // openPreferences starts the settings through an Intent, and the activity is built from
        // that Intent so it sees the same extras.
        MultiTimerPreference settings = Robolectric.buildActivity(MultiTimerPreference.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // e_l switches the debug logs; tap opens any nested screens on the way.
        tap(settings, "e_l");
        new Instrumentation().callActivityOnResume(main);   // writes the main log
        new Instrumentation().callActivityOnPause(main);    // the alarms are set again: the service log
        return settings;
    }

    @Test
    public void debugLogsOfTheAppAreViewedMailedZippedAndDeleted() throws Exception {
        MultiTimerPreference settings = logOn();
        // Both log files are in the directory the base class reports.
        File dir = new File(MultiTimerBase.getLogDirectory(main));
        // Decodes the raw bytes with the default charset; only one marker line from each log is
        // checked.
        assertTrue(new String(Files.readAllBytes(new File(dir, "main_log.txt").toPath())).contains("recoverRunningTimers()"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "service_log.txt").toPath())).contains("SystemEventHandler:rescheduleTimer"));
        // v_tw_l shows the logs in an AlertDialog, and its text is gathered from all of its
        // TextViews.
        AlertDialog view = (AlertDialog) tap(settings, "v_tw_l");
        assertTrue(view.isShowing());
        assertTrue(text(view.getWindow().getDecorView()).contains("SystemEventHandler:rescheduleTimer"));
        // s_l zips the logs and sends them, offering the zip through the app's FileProvider under
        // cache/tmp.
        tap(settings, "s_l");
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.parse("content://org.mivinia.multitimerfree.fileprovider/cache/tmp/MultiTimerLogs.zip"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        Set<String> names = new HashSet<>();
        // The zip is read back from the cache folder that the content URI points to, by entry
        // names only.
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(main.getCacheDir() + "/tmp/MultiTimerLogs.zip"))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) names.add(e.getName());
        }
        // The settings files are zipped next to the logs under logs/, so there are exactly these
        // five entries.
        assertEquals(Set.of("logs/main_log.txt", "logs/service_log.txt", "logs/multitimer_config_data_001.xml",
                "logs/multitimer_pref_001.xml", "logs/stopwatch_pref_001.xml"), names);
        // d_l deletes the log files; tapping e_l again turns logging off and leaves Logger
        // uninitialised.
        tap(settings, "d_l");
        assertFalse(new File(dir, "main_log.txt").exists());
        tap(settings, "e_l");
        assertFalse(Logger.isInitialized());
    }

    @Test
    public void aLogOver5000KbIsKeptAsBackupAndBegunAgain() throws Exception {
        // This runs before logOn so that the oversized log is already there when logging starts.
        File dir = new File(MultiTimerBase.getLogDirectory(main)), log = new File(dir, "main_log.txt");
        dir.mkdirs();
        // Zeros filling one byte past 5000 KB, so the file is just over the size named by this
        // test.
        Files.write(log.toPath(), new byte[5000 * 1024 + 1]);
        logOn();
        // The old file is kept as main_log.back, unchanged, as its length shows.
        assertEquals(5000 * 1024 + 1, new File(dir, "main_log.back").length());
        String text = new String(Files.readAllBytes(log.toPath()));
        // The new log starts with a device-info header and then holds the new entries.
        assertTrue(text.startsWith("Device-info") && text.contains("recoverRunningTimers()"));
    }

    static String text(View v) {
        // Collects text depth-first; a TextView's own text ends the descent, and views that are
        // neither TextView nor ViewGroup add nothing.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static Dialog tap(MultiTimerPreference settings, String key) {
        // Finds the screen that holds key. If that screen is nested and its dialog is not open
        // yet, the parent's own key is tapped first, recursing up to the root, so the nested
        // dialog exists before its item is clicked.
        PreferenceScreen s = settings.findPreferenceScreen(key, null);
        if (s != settings.getPreferenceScreen() && s.getDialog() == null) tap(settings, s.getKey());
        // Clicks the item by its index in the screen's list, as a touch would.
        s.onItemClick(null, null, settings.indexOfPreference(s, key), 0);
        idle();
        // When this click opens no dialog, the newest one may be a dialog opened by an earlier
        // tap.
        return ShadowDialog.getLatestDialog();
    }
}
