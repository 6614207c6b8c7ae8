// Stand-in in this project for the Google Mobile Ads SDK ad controller (shrunk name uk2): counts pause, resume and destroy.
package c.b.a.b.e.a;

import android.os.RemoteException;

public class uk2 {
    public int pauses, resumes, destroys;

    public void destroy() throws RemoteException { destroys++; }

    public void z() throws RemoteException { resumes++; }

    public void n() throws RemoteException { pauses++; }
}
