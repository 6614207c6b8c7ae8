// Stand-in in this project for the Google Mobile Ads SDK AdListener (shrunk name c_2): an ad view's load callbacks.
package c.b.a.b.a;

public abstract class c_2 {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}
}
