// Stand-in in this project for the Google Mobile Ads SDK ad manager that an AdView holds (shrunk name km2).
package c.b.a.b.e.a;

public class km2 {
    /** The ad controller; the ad view's first load sets it. */
    public uk2 h;
}
