// Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps add-on, which cannot be had here.
// It listens to the network and GPS providers, runs the queued runnables on the first fix and draws the fix.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> firstFixTasks = new ArrayList<Runnable>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
        paint.setARGB(160, 40, 90, 230);
    }

    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, this);
                any = true;
            }
        }
        return any;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    /** Runs the task at once when a fix is known, else on the first fix. */
    public boolean runOnFirstFix(Runnable task) {
        if (lastFix != null) {
            task.run();
            return true;
        }
        firstFixTasks.add(task);
        return false;
    }

    public GeoPoint getMyLocation() {
        return lastFix == null ? null
                : new GeoPoint((int) Math.round(lastFix.getLatitude() * 1E6), (int) Math.round(lastFix.getLongitude() * 1E6));
    }

    /**
     * Only a translucent circle is drawn in this stub, unlike the real overlay, which also draws a
     * location marker at the fix.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = getMyLocation();
        if (!shadow && me != null) {
            Point p = mapView.getProjection().toPixels(me, null);
            float accuracy = mapView.getProjection().metersToEquatorPixels(lastFix.getAccuracy());
            canvas.drawCircle(p.x, p.y, Math.max(accuracy, 6f), paint);
        }
    }

    public void onLocationChanged(Location location) {
        boolean first = lastFix == null;
        lastFix = new Location(location);
        mapView.invalidate();
        if (first) {
            List<Runnable> tasks = new ArrayList<Runnable>(firstFixTasks);
            firstFixTasks.clear();
            for (Runnable task : tasks) {
                task.run();
            }
        }
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
