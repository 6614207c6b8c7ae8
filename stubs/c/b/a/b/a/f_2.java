// Stand-in in this project for the Google Mobile Ads SDK AdSize (shrunk name f_2).
package c.b.a.b.a;

public class f_2 {
    /** The banner: full width, 50dp high. */
    public static final f_2 l = new f_2(-1, 50);

    public final int a, b; // width (-1: full width) and height, in dp

    public f_2(int width, int height) {
        a = width;
        b = height;
    }
}
