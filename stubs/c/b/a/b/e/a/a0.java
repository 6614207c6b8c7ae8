// Stand-in in this project for the Google Mobile Ads SDK feature flags (shrunk name a0).
package c.b.a.b.e.a;

import android.content.Context;

public class a0 {
    /** Whether the SDK's initialization functionality is available. */
    public static final p<Boolean> y2 = new p<Boolean>(true);

    /** Loads the flags; the stand-in keeps their defaults. */
    public static void a(Context context) {}
}
