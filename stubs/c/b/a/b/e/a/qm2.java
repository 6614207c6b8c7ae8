// Stand-in in this project for the Google Mobile Ads SDK initializer, MobileAds (shrunk name qm2).
package c.b.a.b.e.a;

import android.content.Context;

public class qm2 {
    private static qm2 instance;
    public final Object b = new Object();
    public boolean d, e; // initializing, initialized
    public il2 c_4;
    public rm2 h;

    public static synchronized qm2 c() {
        if (instance == null)
            instance = new qm2();
        return instance;
    }

    /** Creates the settings manager. */
    public void b(Context context) {
        if (c_4 == null)
            c_4 = new il2();
    }

    /** The SDK version. */
    public String a() { return "1"; }
}
