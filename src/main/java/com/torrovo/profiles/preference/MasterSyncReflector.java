/*
 * Looks up ContentResolver's getMasterSyncAutomatically by reflection once and keeps it in a
 * lazily created, synchronized singleton.
 */
package com.torrovo.profiles.preference;

import android.util.Log;

import java.lang.reflect.Method;

public final class MasterSyncReflector {
    private static MasterSyncReflector instance;
    private Method getMasterSyncMethod;
    private Object resolverClass;

    private MasterSyncReflector(Object obj, Method method) {
        resolverClass = obj;
        getMasterSyncMethod = method;
    }

    public static synchronized MasterSyncReflector getInstance() {
        if (instance == null) {
            Class<?> contentClass = null;
            Method method = null;
            try {
                contentClass = Class.forName("android.content.ContentResolver");
                method = contentClass.getMethod("getMasterSyncAutomatically");
            } catch (Throwable th) {
                Log.e("SP:ContentResolver", "Couldn't get ContentResolver methods", th);
            }
            // The instance is stored even when the lookup failed, so the lookup is never retried
            // and later calls get the fallback.
            instance = new MasterSyncReflector(contentClass, method);
        }
        return instance;
    }

    public final boolean isMasterSyncAutomatically() {
        // With no method, or if the call throws, master sync is reported as on, so callers such as
        // BackgroundDataSetting then depend only on their other condition.
        if (resolverClass == null || getMasterSyncMethod == null) {
            return true;
        }

        try {
            // The receiver is the Class object; for a static method Method.invoke ignores it.
            return ((Boolean) getMasterSyncMethod.invoke(resolverClass)).booleanValue();
        } catch (Throwable th) {
            Log.e("SP:ContentResolver", "Couldn't call getMasterAutoSync", th);
        }

        return true;
    }
}
