// Stand-in for com.google.android.maps.MapController of the Google Maps add-on, which cannot be had here.
package com.google.android.maps;

/** Moves and zooms its MapView (at once: there is no animation). */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.invalidate();
        return mapView.zoom;
    }
}
