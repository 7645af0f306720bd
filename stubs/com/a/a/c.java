// Stand-in for an obfuscated crash reporter (com.a.a.c) whose server cannot be had here. It installs nothing and
// posts nothing: uncaught exceptions go to the platform's handler as usual.
package com.a.a;

import android.content.Context;

public final class c {
    private c() {
    }

    /** Would report crashes of the given app version to the given server. */
    public static void a(Context context, String versionName, String serverUrl) {
    }
}
