// Stand-in in this project for the Google Mobile Ads SDK AdRequest and its Builder (shrunk names e_2, e_2.a_2).
package c.b.a.b.a;

import android.os.Bundle;

import java.util.HashSet;

public class e_2 {
    /** Test device ids. */
    public final HashSet<String> d = new HashSet<String>();
    /** Network extras, one Bundle per adapter class name. */
    public final Bundle e = new Bundle();

    e_2() {}

    public e_2(a_2 builder, Object unused) {
        d.addAll(builder.a.d);
        e.putAll(builder.a.e);
    }

    public static class a_2 {
        public final e_2 a = new e_2();

        /** Adds the network extras of an adapter. */
        public a_2 a(Class<?> adapter, Bundle extras) {
            a.e.putBundle(adapter.getName(), extras);
            return this;
        }
    }
}
