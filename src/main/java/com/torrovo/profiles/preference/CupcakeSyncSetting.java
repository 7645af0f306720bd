/*
 * Treats the tickle-listen flag of CupcakeAutoSync as the sync switch and, on every write, pushes
 * the new state to several content providers.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class CupcakeSyncSetting extends SyncSetting {
    private CupcakeAutoSync cupcakeAutoSync;
    private Context context;

    public CupcakeSyncSetting(Context context) {
        this.context = context;
        cupcakeAutoSync = new CupcakeAutoSync(context.getContentResolver());
    }

    @Override
    public final void setEnabled(boolean sync) {
        // The flag is written and the connection-status broadcast sent only when the state
        // actually changes; the broadcast goes out even if the reflected setter is missing or
        // fails.
        if (sync != cupcakeAutoSync.isListenForNetworkTickles()) {
            if (!(cupcakeAutoSync.queryMap == null || cupcakeAutoSync.setListenMethod == null)) {
                try {
                    cupcakeAutoSync.setListenMethod.invoke(cupcakeAutoSync.queryMap, sync);
                } catch (Throwable th) {
                    Log.e("SP:CupcakeAutoSync", "Could not invoke setListenForNetworkTickles(" + sync + ")", th);
                }
            }
            Intent intent = new Intent();
            intent.setAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
            context.sendBroadcast(intent);
        }
        // These run on every call, changed or not: gmail-ls, calendar and contacts are synced or
        // cancelled only if set to auto-sync, while the feeds URI is always started or cancelled.
        cupcakeAutoSync.setSyncForProvider(context, CupcakeAutoSync.GMAIL_URI, "gmail-ls", sync);
        cupcakeAutoSync.setSyncForProvider(context, CupcakeAutoSync.CALENDAR_URI, "calendar", sync);
        cupcakeAutoSync.setSyncForProvider(context, CupcakeAutoSync.CONTACTS_URI, "contacts", sync);
        CupcakeAutoSync.setSyncRequested(context, CupcakeAutoSync.FEEDS_URI, sync);
    }

    @Override
    public final boolean isEnabled() {
        return cupcakeAutoSync.isListenForNetworkTickles();
    }
}
