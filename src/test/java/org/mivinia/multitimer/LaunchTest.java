/*
 * Launches the app through StartApp under Robolectric and checks that the activity it opens is a
 * MultiTimerFree, and that its content view holds the main layout.
 */
package org.mivinia.multitimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mivinia.multitimerfree.R;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsMainLayout() throws Exception {
        Activity activity = StartApp.launch();
        assertEquals(MultiTimerFree.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.multitimer_main_layout));
    }
}
