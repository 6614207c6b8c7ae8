// Stand-in in this project for the Google Mobile Ads SDK fallback initialization status (shrunk name rm2).
package c.b.a.b.e.a;

public class rm2 {
    public final qm2 a;

    public rm2(qm2 initializer) { a = initializer; }
}
