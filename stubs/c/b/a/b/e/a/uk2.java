// Stand-in in this project for the Google Mobile Ads SDK ad controller (shrunk name uk2): pause, resume and destroy do nothing.
package c.b.a.b.e.a;

import android.os.RemoteException;

public class uk2 {
    public void destroy() throws RemoteException {
    }

    public void z() throws RemoteException {
    }

    public void n() throws RemoteException {
    }
}
