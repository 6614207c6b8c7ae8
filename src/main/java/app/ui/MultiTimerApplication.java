package app.ui;

import android.content.SharedPreferences;

/**
 * The application class of the app; MultiTimerFreeApplication extends it.
 */
public class MultiTimerApplication extends AppContext {

    public SharedPreferences getPreferences() {
        return getConfigPrefs();
    }
}
