// Stand-in in this project for the Google Mobile Ads SDK logger (shrunk name a_2).
package c.b.a.b.a.w;

import android.util.Log;

public class a_2 {
    public static void I2(String msg) { Log.w("Ads", msg); }

    public static void B2(String msg, Throwable ex) { Log.e("Ads", msg, ex); }
}
