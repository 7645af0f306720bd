/*
 * Static helpers that read named values from the extras of the intent that started an activity,
 * returning null when there is no intent or no extras.
 */
package com.torrovo.profiles.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ActivityExtras {
    private static Bundle getIntentExtras(Activity activity) {
        Intent startIntent = activity.getIntent();
        return startIntent == null ? null : startIntent.getExtras();
    }
    
    public static String getStringExtra(Activity activity, String name) {
        Bundle extras = ActivityExtras.getIntentExtras(activity);
        return extras == null ? null : extras.getString(name);
    }
    
    public static Long getLongExtra(Activity activity, String name) {
        Bundle extras = ActivityExtras.getIntentExtras(activity);
        // When extras exist but lack the key, Bundle.getLong yields 0, so the result is 0 rather
        // than null.
        return extras == null ? null : Long.valueOf(extras.getLong(name));
    }
}
