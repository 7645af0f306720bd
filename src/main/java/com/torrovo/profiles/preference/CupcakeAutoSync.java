/*
 * Wraps a sync-settings query map class, looked up by name through reflection, and starts or
 * cancels syncs for content URIs. The constructor resolves the class, builds one query map over
 * the given resolver and looks up three methods. Any failure is logged and leaves the fields that
 * were not yet resolved null. Every reader checks those fields and falls back to false, so without
 * the class the wrapper reports network tickles and per-provider auto-sync as off.
 * CupcakeSyncSetting reads queryMap and setListenMethod directly to write the tickle flag.
 */
package com.torrovo.profiles.preference;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/* Reflection wrapper around the old Sync settings query map */
final class CupcakeAutoSync {
    static final Uri GMAIL_URI = Uri.parse("content://gmail-ls");
    static final Uri CALENDAR_URI = Uri.parse("content://calendar");
    static final Uri CONTACTS_URI = Uri.parse("content://contacts");
    static final Uri FEEDS_URI = Uri.parse("content://subscribedfeeds/feeds");

    /**
     * Null when construction failed; package-visible so CupcakeSyncSetting can invoke
     * setListenMethod on it.
     */
    Object queryMap;
    private Method getListenMethod;
    Method setListenMethod;
    private Method getSyncAutomaticallyMethod;

    CupcakeAutoSync(ContentResolver contentResolver) {
        try {
            Class<?> syncSettingsQueryMapClass = Class.forName("android.provider.Sync$Settings$QueryMap");
            queryMap = syncSettingsQueryMapClass.getConstructor(ContentResolver.class, boolean.class, Handler.class).newInstance(contentResolver, false, null);
            getListenMethod = syncSettingsQueryMapClass.getMethod("getListenForNetworkTickles");
            setListenMethod = syncSettingsQueryMapClass.getMethod("setListenForNetworkTickles", boolean.class);
            getSyncAutomaticallyMethod = syncSettingsQueryMapClass.getMethod("getSyncProviderAutomatically", String.class);
        } catch (Throwable th) {
            Log.e("SP:CupcakeAutoSync", "Could not create autosync wrapper for cupcake", th);
        }
    }

    /**
     * Starts or cancels the sync for uri only if the named provider is set to sync automatically;
     * when it is not, or the lookup fails, nothing happens.
     */
    final void setSyncForProvider(Context context, Uri uri, String syncProvider, boolean enabled) {
        if (isSyncProviderAutomatically(syncProvider)) {
            setSyncRequested(context, uri, enabled);
        }
    }

    /**
     * Static and needs no query map: true starts a forced sync on uri, false cancels any sync for
     * it.
     */
    static void setSyncRequested(Context context, Uri uri, boolean sync) {
        if (sync) {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
            context.getContentResolver().startSync(uri, bundle);
            return;
        }
        context.getContentResolver().cancelSync(uri);
    }

    final boolean isListenForNetworkTickles() {
        try {
            if (queryMap != null && getListenMethod != null && ((Boolean) getListenMethod.invoke(queryMap)).booleanValue()) {
                return true;
            }
        } catch (Throwable th) {
            Log.e("SP:CupcakeAutoSync", "Could not invoke getListenForNetworkTickles()", th);
        }

        return false;
    }

    private boolean isSyncProviderAutomatically(String syncProvider) {
        try {
            if (queryMap != null && getSyncAutomaticallyMethod != null && ((Boolean) getSyncAutomaticallyMethod.invoke(queryMap, syncProvider)).booleanValue()) {
                return true;
            }
        } catch (Throwable th) {
            Log.e("SP:CupcakeAutoSync", "Could not invoke getSyncProviderAutomatically()", th);
        }

        return false;
    }
}
