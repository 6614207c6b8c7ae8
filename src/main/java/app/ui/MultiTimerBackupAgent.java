/*
 * Registers the app's SharedPreferences files with the Android backup service. After a restore, a
 * static flag on MultiTimerBase is set to record that preferences were replaced.
 */
package app.ui;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.mivinia.multitimer.MultiTimerBase;

public class MultiTimerBackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        // The first two file names match the config and timer preference files opened by
        // AppContext; all three are backed up under one helper key.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, "multitimer_config_data_001", "multitimer_pref_001", "stopwatch_pref_001");
        addHelper("multiFreePref", helper);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {

        super.onRestore(data, appVersionCode, newState);

        // Set only after the helper has written the restored data.
        MultiTimerBase.preferencesRestored = true;
    }
}
