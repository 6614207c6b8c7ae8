/*
 * Launches the app's launcher activity under Robolectric the way a home screen would, after
 * stopping whatever an earlier test's app left running and clearing FileProvider's cached roots.
 * Its one test prints every visible non-empty text of the window and draws the decor view into a
 * PNG. Other tests call launch() as their setup, so the static field last carries the previous app
 * from test to test.
 */
package org.mivinia.multitimer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.ui.AppContext;
import app.ui.Timer2;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as its launcher does (README: mvn -q test -Dtest=StartApp), prints the texts on screen, writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** The app of the last launch. The tests of a sandbox share its main looper. */
    static AppContext last;

    /** The manifest's MAIN/LAUNCHER activity, started with its launcher intent. */
    public static Activity launch() throws Exception {
        // What an earlier test left running (countdowns, alarms, a speech engine's 30 s init watchdog)
        // would post into this test's looper: stop it.
        AppContext now = (AppContext) RuntimeEnvironment.getApplication();
        if (last != null && last != now) {
            // Iterates over a copy, so pausing can change last.timers without disturbing the loop.
            for (Timer2 t : new java.util.ArrayList<>(last.timers)) t.pauseTimer();
            last.getHelper().releaseAll();
            if (last.ttsEngine != null) last.ttsEngine.shutdown();
        }
        last = now;
        // androidx FileProvider keeps the roots it first saw, in the data directory of an earlier test.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(now.getPackageName());
        // Takes the first activity that answers MAIN/LAUNCHER in this package; if there is none,
        // get(0) throws and the test fails.
        ResolveInfo info = now.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out before the caller reads them.
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    }

    static void printTexts(View v) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so the walk stops there.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons extend TextView, so their labels are printed too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        printTexts(root);
        // Uses the decor view's size after layout; createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality 100 has no effect; the write fails if the target
            // directory doesn't exist.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
