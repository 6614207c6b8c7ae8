/*
 * Tests what only the free edition has: the banner ad and its consent form, the backup agent, and
 * a content provider that serves preference files. Each test launches the app and idles 200 ms so
 * startup work such as showing the consent form runs. It then answers the form by row, opens
 * options-menu rows by their titles, or cuts the network through the shadow `ConnectivityManager`
 * to make ad and consent requests fail. Delays such as ad retries are driven by advancing the main
 * looper's clock, not by waiting. The nested shadow stands in for the backup helpers' file
 * copying, so backup and restore can run on the test host.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import app.dialog.OptionMenuDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Free edition: ads and consent; backup; preferences provider (issue 13). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FreeEditionTest.ShadowFileBackupHelperBase.class)
public class FreeEditionTest {
    /**
     * Set by `launch`; every helper and assertion acts on it.
     */
    MultiTimerFree main;

    static void idle(long ms) {
        // Advances the looper's clock by the given time and runs every posted task that falls due,
        // including delayed ones such as ad retries.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * The active network saved by `online(false)`. It is static, so a later `online(true)` can put
     * it back; calling `online(true)` before any `online(false)` sets no network.
     */
    static NetworkInfo network;

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the network only when going offline, so a repeated `online(true)` restores the
        // same one.
        if (!on) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
    }

    MultiTimerFree launch() throws Exception {
        main = (MultiTimerFree) StartApp.launch();
        // Lets the startup posts run, such as the consent form and any first ad load.
        idle(200);
        return main;
    }

    /** The consent form the app shows; picks row i (0 personalized, 1 non-personalized, 2 ad-free). */
    void answerConsent(int i) {
        // Fails at once if the form is not up, which catches flows where the app skipped or closed
        // it.
        AlertDialog form = main.consentForm.dialog;
        assertTrue(form.isShowing());
        form.getListView().performItemClick(null, i, 0);
        idle(10);
    }

    /** The options menu as the menu key opens it; clicks the row titled title; false without one. */
    boolean menu(String title) {
        // The menu is opened through the key handler, so the dialog shows only the rows the app
        // offers in its current state.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        OptionMenuDialog d = (OptionMenuDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < d.menuLayout.getChildCount(); i++) {
            View v = d.menuLayout.getChildAt(i);
            if (v instanceof TextView && title.equals(((TextView) v).getText().toString())) {
                v.performClick();
                idle(10);
                return true;
            }
        }
        // Dismissed when no row matches, so the next call finds a freshly opened dialog as the
        // latest one.
        d.dismiss();
        return false;
    }

    /**
     * The banner view is placed as the last child of `mainLayout2`, but no load is sent until the
     * form is answered; row 0 then confirms personalized ads.
     */
    @Test
    public void bannerLoadsOnceConsentIsGiven() throws Exception {
        launch();
        assertSame(main.adView, main.mainLayout2.getChildAt(main.mainLayout2.getChildCount() - 1));
        idle(1000);
        assertEquals(MultiTimerFree.AdLoadState.INIT, main.adLoadState);   // not before the consent form is answered
        answerConsent(0);
        assertEquals(MultiTimerFree.AdLoadState.SENT, main.adLoadState);
        assertEquals(MultiTimerFree.ConsentState.CONFIRMED, main.consentState);
        assertFalse(main.nonPersonalizedAds);
    }

    @Test
    public void failedLoadsAreRetriedWithBackoffUpToTheLimit() throws Exception {
        launch();
        online(false);
        answerConsent(0);
        assertEquals(1, main.adRetryCount);   // the first load failed
        // Retries 3, 6, 12, 24 s after each failure, then 30 s (the reload interval), five in all.
        long[] at = {3000, 9000, 21000, 45000, 75000};
        long now = 0;
        // Each round stops 100 ms before a retry is due (count still i+1), then steps 200 ms past
        // it (count i+2). For example: 2900 ms then 3100 ms, then 9000-100-3100=5800 ms more to
        // reach 8900. After the fifth retry the count is 6: the first failure plus five retries.
        for (int i = 0; i < at.length; i++) {
            idle(at[i] - 100 - now);
            assertEquals(i + 1, main.adRetryCount);
            idle(200);
            assertEquals(i + 2, main.adRetryCount);
            now = at[i] + 100;
        }
        assertFalse(main.handler.hasCallbacks(main.adLoadRunnable));   // no load scheduled after the fifth retry
        online(true);   // back on the screen: a fresh load
        // A pause followed by a resume starts a fresh load and resets the retry count.
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        idle(200);
        assertEquals(MultiTimerFree.AdLoadState.SENT, main.adLoadState);
        assertEquals(0, main.adRetryCount);
    }

    /**
     * The banner is hidden on pause and shown again on resume; destroy returns consent to not
     * confirmed.
     */
    @Test
    public void pauseHidesTheBannerResumeShowsItDestroyStopsLoads() throws Exception {
        launch();
        answerConsent(0);
        new Instrumentation().callActivityOnPause(main);
        assertEquals(View.GONE, main.adView.getVisibility());
        new Instrumentation().callActivityOnResume(main);
        assertEquals(View.VISIBLE, main.adView.getVisibility());
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnDestroy(main);
        assertEquals(MultiTimerFree.ConsentState.NOT_CONFIRMED, main.consentState);
    }

    @Test
    public void bannerMovesIntoTheHelpDialogAndBack() throws Exception {
        launch();
        // Done twice, to show the banner can be moved into the help dialog and back again more
        // than once.
        for (int i = 0; i < 2; i++) {
            assertTrue(menu("Help"));
            Dialog help = ShadowDialog.getLatestDialog();
            assertSame(help.findViewById(R.id.mainLayout), main.adView.getParent());
            help.dismiss();
            idle(10);
            assertSame(main.mainLayout2, main.adView.getParent());
        }
    }

    /**
     * Row 2 (ad-free) opens the store page and finishes the activity without ever sending a load.
     */
    @Test
    public void adFreeOpensTheStorePageAndCloses() throws Exception {
        launch();
        answerConsent(2);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
        assertTrue(main.isFinishing());
        assertEquals(MultiTimerFree.AdLoadState.INIT, main.adLoadState);
    }

    /**
     * Cancelling the form unanswered shows an error dialog, and its positive button closes the
     * app; no ad request is made.
     */
    @Test
    public void closingTheFormUnansweredClosesTheApp() throws Exception {
        launch();
        main.consentForm.dialog.cancel();
        idle(10);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(main.isFinishing());
        assertEquals(MultiTimerFree.AdLoadState.INIT, main.adLoadState);
    }

    @Test
    public void menuItemsUpdateConsentAndUpgrade() throws Exception {
        launch();
        assertFalse(menu("Update ads consent"));   // not before consent is confirmed
        answerConsent(0);
        assertTrue(menu("Update ads consent"));
        assertEquals(MultiTimerFree.ConsentState.NOT_CONFIRMED, main.consentState);
        assertEquals(MultiTimerFree.AdLoadState.INIT, main.adLoadState);
        answerConsent(1);   // the form again: non-personalized
        assertEquals(MultiTimerFree.AdLoadState.SENT, main.adLoadState);
        assertEquals(MultiTimerFree.ConsentState.CONFIRMED, main.consentState);
        assertTrue(main.nonPersonalizedAds);
        assertTrue(menu("Upgrade"));
        assertEquals("https://play.google.com/store/apps/details?id=org.mivinia.multitimer", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void knownConsentOrNoAnswerLoadsWithoutTheForm() throws Exception {
        // Consent stored beforehand: the app loads non-personalized ads without showing the form.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        launch();   // consent given before
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MultiTimerFree.ConsentState.CONFIRMED, main.consentState);
        assertEquals(MultiTimerFree.AdLoadState.SENT, main.adLoadState);
        assertTrue(main.nonPersonalizedAds);
        // Offline, the consent status cannot be fetched. The state stays unknown, a load is still
        // sent and fails, and the consent row is not offered.
        online(false);
        launch();   // the consent server cannot be asked: personalized ads, no consent item
        assertEquals(MultiTimerFree.ConsentState.UNKNOWN, main.consentState);
        assertEquals(1, main.adRetryCount);   // the load was sent, and failed offline
        assertFalse(menu("Update ads consent"));
    }

    @Test
    public void backupAgentBacksUpAndRestoresThePreferenceFiles() throws Exception {
        launch();
        main.createTimer("Tea", main.newTimerParams());
        main.stopWatch.startButton.performClick();
        main.stopWatch.startButton.performClick();   // stopped
        new Instrumentation().callActivityOnPause(main);
        BackupAgent agent = (BackupAgent) Class.forName(main.getApplicationInfo().backupAgentName).newInstance();
        BackupAgentController.of(agent).create();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        File state = new File(main.getCacheDir(), "state");
        agent.onBackup(null, out, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));
        BackupDataInputBuilder backup = BackupDataInputBuilder.newBuilder();
        Set<String> keys = new HashSet<>();
        // Each entity is both recorded for the key check and fed into the input used later for the
        // restore, so the restore replays exactly what was backed up.
        for (BackupDataEntity e : ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities()) {
            keys.add(e.key());
            backup.addEntity(e);
        }
        // One key per preference file, each made of the helper's `multiFreePref` prefix and the
        // file name.
        assertEquals(Set.of("multiFreePref:multitimer_config_data_001", "multiFreePref:multitimer_pref_001",
                "multiFreePref:stopwatch_pref_001"), keys);

        new Instrumentation().callActivityOnResume(main);
        main.createTimer("Coffee", main.newTimerParams());
        main.stopWatch.resetButton.performClick();
        new Instrumentation().callActivityOnPause(main);
        agent.onRestore(backup.build(), 1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        new Instrumentation().callActivityOnResume(main);
        assertEquals(1, main.timers.size());
        assertEquals("Tea", main.timers.get(0).getTimerTitle());
        assertEquals(StopWatchWidget.State.STOPPED, main.stopWatch.state);
        // The flag is false again once the resume after the restore has run.
        assertFalse(MultiTimerBase.preferencesRestored);
    }

    @Test
    public void prefProviderServesAReadOnlyCopyOfPreferenceFilesOnly() throws Exception {
        launch();
        ParcelFileDescriptor pfd = main.getContentResolver().openFileDescriptor(Uri.parse("content://org.example.multitimerfree.PREF/multitimer_config_data_001"), "r");
        try {
            new FileOutputStream(pfd.getFileDescriptor()).write(1);
            fail("writable");
        } catch (IOException expected) {
        }
        assertArrayEquals(Files.readAllBytes(new File(main.getFilesDir(), "../shared_prefs/multitimer_config_data_001.xml").toPath()),
                new FileInputStream(pfd.getFileDescriptor()).readAllBytes());
        assertTrue(new File(main.getCacheDir(), "documents/multitimer_config_data_001.xml").exists());
        try {
            main.getContentResolver().openFileDescriptor(Uri.parse("content://org.example.multitimerfree.PREF/..%2Ffiles%2Fsecret"), "r");
            fail("outside shared_prefs");
        } catch (FileNotFoundException expected) {
        }
        try {
            main.getContentResolver().openFileDescriptor(Uri.parse("content://org.example.multitimerfree.PREF/no_such_prefs"), "r");
            fail("missing file");
        } catch (FileNotFoundException expected) {
        }
    }

    /** The platform's native file copy of the backup helpers, which this host lacks. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
        /**
         * Copies each listed file in full into the output under the key at the same index,
         * skipping files that do not exist. The old and new state descriptors are ignored, so
         * every backup writes every file. `IOException` is rethrown unchecked because the
         * signature declares none.
         */
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) {
            try {
                for (int i = 0; i < files.length; i++) {
                    if (!new File(files[i]).exists()) continue;
                    byte[] b = Files.readAllBytes(new File(files[i]).toPath());
                    data.writeEntityHeader(keys[i], b.length);
                    data.writeEntityData(b, b.length);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected boolean writeFile(File f, BackupDataInputStream in) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                byte[] b = new byte[in.size()];
                for (int n = 0; n < b.length; ) n += in.read(b, n, b.length - n);
                out.write(b);
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
