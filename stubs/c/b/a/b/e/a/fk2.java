// Stand-in in this project for the Google Mobile Ads SDK flag reader (shrunk name fk2, used as fk2.j.f.a(flag)).
package c.b.a.b.e.a;

public class fk2 {
    public static final fk2 j = new fk2();
    public final F f = new F();

    public static class F {
        public <T> T a(p<T> flag) { return flag.b; }
    }
}
