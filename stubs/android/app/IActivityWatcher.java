// Stand-in for the hidden Android interface android.app.IActivityWatcher, which android-all 15 no longer has.
// The service registers its watcher with the activity manager by reflection; on this host the activity manager's
// stand-in in the host setup keeps it and calls activityResuming when an app's activity comes to the front.
package android.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityWatcher extends IInterface {
    void activityResuming(int activityId) throws RemoteException;

    /**
     * Unlike an AIDL Stub, this has no onTransact or asInterface.
     */
    abstract class Stub extends Binder implements IActivityWatcher {
        public IBinder asBinder() {
            return this;
        }
    }
}
