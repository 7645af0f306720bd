// Stand-in for com.google.android.maps.Projection of the Google Maps add-on, which cannot be had here.
package com.google.android.maps;

import android.graphics.Point;

/** Converts between map points and screen pixels of a MapView. */
public interface Projection {
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    float metersToEquatorPixels(float meters);
}
