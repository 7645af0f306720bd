/*
 * Map overlay that draws a translucent circle of a location's radius, with a marker at its center,
 * and lets the user resize it by dragging its edge. On each draw the radius in meters is converted
 * to screen pixels from the map projection and the center's latitude. A press near the edge starts
 * a drag, moves set the radius to the touch distance, and lifting or cancelling ends the drag. The
 * stroke is dimmed while dragging.
 */
package com.torrovo.profiles.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.NamedGeoLocation;

public final class RadiusOverlay extends Overlay {
    
    /**
     * Shared by all instances and rewritten on every draw with the latest pixel radius.
     */
    private static int radiusPixels = 42;
    private Bitmap icon;
    private Location location;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint dimStrokePaint;
    private Paint labelPaint;
    /**
     * Radius in meters.
     */
    private float radius;
    private GeoPoint center;
    private Paint savedPaint;
    private boolean dragging;
    private Location touchLocation;

    private RadiusOverlay(Context context, Location location) {
        this.location = location;
        // GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated; 51.5
        // becomes 51500000.
        Double latitude = location.getLatitude() * 1E6;
        Double longitude = location.getLongitude() * 1E6;
        this.center = new GeoPoint(latitude.intValue(), longitude.intValue());
        // One Location is reused for every touch to hold the touched position.
        this.touchLocation = new Location(LocationManager.NETWORK_PROVIDER);
        this.fillPaint = new Paint();
        // Fill and strokes share a green hue: the fill's alpha of 65 keeps the map visible
        // beneath, and the dim stroke halves the green channel to mark dragging.
        this.fillPaint.setARGB(65, 0, 216, 58);
        this.fillPaint.setAntiAlias(true);
        this.strokePaint = new Paint();
        this.strokePaint.setARGB(225, 0, 216, 58);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(2.0f);
        this.labelPaint = new Paint();
        this.labelPaint.setARGB(225, 0, 216, 58);
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setFakeBoldText(true);
        this.dimStrokePaint = new Paint();
        this.dimStrokePaint.setARGB(225, 0, 108, 58);
        this.dimStrokePaint.setAntiAlias(true);
        this.dimStrokePaint.setStyle(Paint.Style.STROKE);
        this.dimStrokePaint.setStrokeWidth(2.0f);
        this.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_maps_indicator_saved_position);
    }

    public RadiusOverlay(LatLonLocationActivity activity, NamedGeoLocation location) {
        this(activity, location.getLocation());
        this.radius = location.radius;
    }

    public final int getRadius() {
        return (int)this.radius;
    }

    public final void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();
        Point centerPos = new Point();
        projection.toPixels(this.center, centerPos);
        float meters = this.radius;
        double latitude = this.location.getLatitude();
        // convert the radius in meters to pixels at the current zoom and latitude
        double pixels = mapView.getProjection().metersToEquatorPixels(meters);
        double cos = Math.cos(Math.toRadians(latitude));
        // metersToEquatorPixels holds only at the equator, so dividing by the cosine of latitude
        // corrects Mercator stretching. For example, 200 px at 60 degrees (cos 0.5) becomes 400.
        // The result never drops below 10 px.
        radiusPixels = Math.max((int)((1.0d / cos) * pixels), 10);
        // Nothing is drawn in the shadow pass.
        if (!shadow) {
            Point gp = new Point();
            projection.toPixels(this.center, gp);
            RectF oval = new RectF(gp.x - radiusPixels, gp.y - radiusPixels, gp.x + radiusPixels,
                    gp.y + radiusPixels);

            canvas.drawOval(oval, this.fillPaint);
            canvas.drawArc(oval, 0.0f, 360.0f, true, this.strokePaint);
            // The icon is offset by half its size so that its center sits on the location.
            canvas.drawBitmap(this.icon, gp.x - this.icon.getWidth() / 2,
                            gp.y - this.icon.getHeight() / 2, this.strokePaint);
        }
        super.draw(canvas, mapView, shadow);
    }

    public final boolean onTap(GeoPoint point, MapView mapView) {
        // Taps are not consumed, which leaves them to other overlays and to the map.
        return false; 
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event, MapView mapView) {
        boolean rval;
        
        int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();
        GeoPoint geoPoint = mapView.getProjection().fromPixels(x, y);
        // The touched point is converted back from microdegrees to degrees before the distance is
        // measured.
        this.touchLocation.setLatitude(geoPoint.getLatitudeE6() / 1.0E6d);
        this.touchLocation.setLongitude(geoPoint.getLongitudeE6() / 1.0E6d);
        boolean handled = false;

        // determine if we should resize circle
        if (action == MotionEvent.ACTION_DOWN) {
            // A press grabs the edge when its distance from the center is within 10% of the
            // radius: for 100 m that is strictly between 90 and 110 m. With a radius of 0 the
            // tolerance is 0, so no drag can start.
            if (Math.abs(this.location.distanceTo(this.touchLocation) - this.radius) < this.radius * 0.1) {
                // The press itself is not marked handled, so it still reaches the base overlay.
                this.dragging = true;
                // Keep the normal stroke so ACTION_UP or ACTION_CANCEL can restore it.
                this.savedPaint = this.strokePaint;
                this.strokePaint = this.dimStrokePaint;
            }
        } else if (action == MotionEvent.ACTION_MOVE && this.dragging) {
            // The radius becomes the center-to-finger distance in meters, so the circle follows
            // the finger.
            this.radius = this.location.distanceTo(this.touchLocation);
            handled = true;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && this.dragging) {
            // Restores the stroke saved on press; this branch runs only while dragging, so
            // savedPaint has been set.
            this.strokePaint = this.savedPaint;
            this.dragging = false;
            handled = true;
        }
        // Events handled here are consumed; all others are passed to the base overlay.
        if (handled || super.onTouchEvent(event, mapView)) {
            rval = true;
        } else {
            rval = false;
        }
        return rval;
    }

}
