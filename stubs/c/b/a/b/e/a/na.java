// Stand-in in this project for the Google Mobile Ads SDK adapter initializer (shrunk name na).
package c.b.a.b.e.a;

import android.content.Context;

public class na {
    public static na b;

    public void b(Context context, String appId) {}
}
