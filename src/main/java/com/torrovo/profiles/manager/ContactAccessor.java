/*
 * Chooses, once per process, a contact access implementation matched to the platform level and
 * hands it out as a shared instance. The instance offers two operations: building a pick intent
 * and looking up a contact from a URI.
 */
package com.torrovo.profiles.manager;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.torrovo.profiles.manager.rulesengine.ContactInfo;

public abstract class ContactAccessor {
    private static ContactAccessor sInstance;

    public static ContactAccessor getInstance() {
        if (sInstance == null) {
            String className;
            // Below level 5 the older accessor class is chosen, otherwise the level 5 one; loading
            // by name means only the chosen class is referenced.
            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
            if (sdkVersion < 5) {
                className = "com.torrovo.profiles.manager.ContactAccessorSdk3_4";
            } else {
                className = "com.torrovo.profiles.manager.ContactAccessorSdk5";
            }
            try {
                Class<? extends ContactAccessor> clazz =
                    Class.forName(className).asSubclass(ContactAccessor.class);
                sInstance = clazz.newInstance();
            } catch (Exception e) {
                // Any failure is wrapped in IllegalStateException and leaves sInstance null, so a
                // later call tries again.
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    public abstract Intent getPickIntent();
    public abstract ContactInfo lookupContact(ContentResolver resolver, Uri contactUri);

}
