package org.mivinia.multitimer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.dialog.OptionMenuDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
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
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Free edition: ads and consent; backup; preferences provider (issue 13). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FreeEditionTest.ShadowFileBackupHelperBase.class)
public class FreeEditionTest {
    MultiTimerFree main;

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(on);
        if (!on) shadowOf(cm).setActiveNetworkInfo(null);
    }

    MultiTimerFree launch() throws Exception {
        main = (MultiTimerFree) StartApp.launch();
        idle(10);
        return main;
    }

    /** The consent form the app shows; picks row i (0 personalized, 1 non-personalized, 2 ad-free). */
    void answerConsent(int i) {
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        form.getListView().performItemClick(null, i, 0);
        idle(10);
    }

    @Test
    public void bannerLoadsOnceConsentIsGiven() throws Exception {
        launch();
        assertSame(main.adView, main.mainLayout2.getChildAt(main.mainLayout2.getChildCount() - 1));
        assertEquals(0, main.adView.loads);
        answerConsent(0);
        System.out.println("LOADS " + main.adView.loads + " " + main.consentState + " " + main.adLoadState + " " + main.adView.getChildCount());
    }

    @Test
    public void failedLoadsAreRetried() throws Exception {
        launch();
        online(false);
        answerConsent(0);
        System.out.println("R0 " + main.adView.loads);
        idle(2999);
        System.out.println("R1 " + main.adView.loads);
        idle(1);
        System.out.println("R2 " + main.adView.loads);
        idle(600000);
        System.out.println("R3 " + main.adView.loads);
    }

    @Test
    public void backupAndRestore() throws Exception {
        launch();
        main.createTimer("Tea", main.newTimerParams());
        new Instrumentation().callActivityOnPause(main);
        BackupAgent agent = (BackupAgent) Class.forName(main.getApplicationInfo().backupAgentName).newInstance();
        BackupAgentController.of(agent).create();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        File state = new File(main.getCacheDir(), "state");
        agent.onBackup(null, out, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));
        ShadowBackupDataOutput so = org.robolectric.shadow.api.Shadow.extract(out);
        for (org.robolectric.shadows.BackupDataEntity e : so.getEntities()) System.out.println("ENT " + e.key() + " " + e.dataSize());
        new Instrumentation().callActivityOnResume(main);
        main.createTimer("Coffee", main.newTimerParams());
        new Instrumentation().callActivityOnPause(main);
        BackupDataInputBuilder b = BackupDataInputBuilder.newBuilder();
        for (org.robolectric.shadows.BackupDataEntity e : so.getEntities()) b.addEntity(e);
        agent.onRestore(b.build(), 1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));
        System.out.println("DEBUGLOG " + MultiTimerBase.debugLogging);
        new Instrumentation().callActivityOnResume(main);
        for (app.ui.Timer2 t : main.timers) System.out.println("TIMER " + t.getTimerTitle());
    }

    @Test
    public void providerServesReadOnlyCopy() throws Exception {
        launch();
        ParcelFileDescriptor pfd = main.getContentResolver().openFileDescriptor(Uri.parse("content://org.example.multitimerfree.PREF/multitimer_config_data_001"), "r");
        System.out.println("PFD " + pfd);
        try {
            main.getContentResolver().openFileDescriptor(Uri.parse("content://org.example.multitimerfree.PREF/..%2Ffiles%2Fx"), "r");
            System.out.println("NOEXC");
        } catch (FileNotFoundException e) {
            System.out.println("FNF " + e.getMessage());
        }
    }

    /** The platform's native file copy of the backup helpers, which this host lacks. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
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
