// Stand-in in this project for the Google Mobile Ads SDK AdView (shrunk name h_2): a banner area that loads when online and fails offline.
package c.b.a.b.a;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import c.b.a.b.e.a.km2;
import c.b.a.b.e.a.uk2;

public class h_2 extends FrameLayout {
    public final km2 b = new km2();
    public c_2 listener;
    public f_2 size;

    public h_2(Context context) {
        super(context);
    }

    public void setAdListener(c_2 l) { listener = l; }

    /**
     * The id is ignored in this stub, unlike the SDK's AdView, which keeps it for its ad requests
     * and throws if it is set a second time.
     */
    public void setAdUnitId(String id) {}

    public void setAdSize(f_2 s) { size = s; }

    /** Loads an ad; reports onAdLoaded, or onAdFailedToLoad(2) (network error) when there is no connection. */
    public void a(e_2 adRequest) {
        if (b.h == null)
            b.h = new uk2();
        NetworkInfo net = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = net != null && net.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (online && getChildCount() == 0) {
                    TextView ad = new TextView(getContext());
                    ad.setText("Ad");
                    ad.setGravity(Gravity.CENTER);
                    ad.setTextColor(Color.BLACK);
                    ad.setBackgroundColor(Color.LTGRAY);
                    addView(ad, LayoutParams.MATCH_PARENT, (int) (size.b * getResources().getDisplayMetrics().density));
                }
                if (listener == null)
                    return;
                if (online)
                    listener.onAdLoaded();
                else
                    listener.onAdFailedToLoad(2);
            }
        });
    }
}
