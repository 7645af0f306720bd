/*
 * Callback interface that receives a location as a map GeoPoint.
 */
package com.torrovo.profiles.manager;

import com.google.android.maps.GeoPoint;

public interface OnLocationListener {
    public void onLocation( GeoPoint p );
}
