// Stand-in in this project for the Google Mobile Ads SDK initialization-complete callback (shrunk name pm2).
package c.b.a.b.e.a;

import android.content.Context;

public class pm2 implements Runnable {
    public final qm2 a;
    public final Context b;

    public pm2(qm2 initializer, Context context) {
        a = initializer;
        b = context;
    }

    /** Marks the SDK initialized. */
    public void run() {
        synchronized (a.b) {
            a.d = false;
            a.e = true;
        }
    }
}
