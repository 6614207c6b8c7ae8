// Stand-in in this project for the Google Mobile Ads SDK settings manager (shrunk name il2): runs the initialization callback.
package c.b.a.b.e.a;

import android.os.RemoteException;

import c.b.a.b.c.b_2;

public class il2 {
    public void B0(wa creator) throws RemoteException {}

    public void o0() throws RemoteException {}

    /** Initializes for an app id and runs the wrapped completion callback. */
    public void U5(String appId, b_2<?> callback) throws RemoteException {
        ((Runnable) callback.a).run();
    }
}
