// Stand-in for the hidden Android interface android.app.IActivityWatcher, which android-all 15 no longer has.
// Nothing here calls it: ActivityManagerNative.registerActivityWatcher is absent on API 35, which the service catches.
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityWatcher extends IInterface {
    void activityResuming(int activityId) throws RemoteException;

    abstract class Stub extends Binder implements IActivityWatcher {
        public IBinder asBinder() {
            return this;
        }
    }
}
