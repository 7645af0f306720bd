// Stand-in for com.google.android.maps.MapActivity of the Google Maps add-on, which cannot be had here.
package com.google.android.maps;

import android.app.Activity;

/** The activity that hosts a MapView. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
