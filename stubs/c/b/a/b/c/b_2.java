// Stand-in in this project for the Google Mobile Ads SDK object wrapper (shrunk name b_2).
package c.b.a.b.c;

public class b_2<T> {
    public final T a;

    public b_2(T object) { a = object; }
}
