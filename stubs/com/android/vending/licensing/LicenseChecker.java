// Stand-in for the market licensing library's LicenseChecker (com.android.vending.licensing). The licence server
// cannot be had here, so this stand-in always refuses: every check answers dontAllow() on the main thread. No key.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, String publicKey) {
    }

    /**
     * This always answers dontAllow, unlike the library, which asks the licensing service.
     */
    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
