// Stand-in in this project for a Google Mobile Ads SDK feature flag (shrunk name p).
package c.b.a.b.e.a;

public class p<T> {
    public T b; // the value

    public p(T value) { b = value; }
}
