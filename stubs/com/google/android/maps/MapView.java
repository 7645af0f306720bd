// Stand-in for com.google.android.maps.MapView of the Google Maps add-on, which cannot be had here.
// No map tiles are drawn: a plain background, then the overlays. The projection (Web Mercator, 256-pixel tiles),
// the overlays' drawing, touches (last overlay first) and taps work.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MAX_ZOOM = 21;
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private boolean satellite;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private float downX, downY;
    private boolean tapPossible;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    /**
     * Ignored in this stub, while the real MapView shows its built-in zoom buttons when on is
     * true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * Child views are never placed here, unlike the real MapView, which lays them out by their
     * MapView.LayoutParams.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(60, 70, 60) : Color.rgb(230, 228, 220));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Drags never pan the map in this stub; only overlays and taps get the touch, whereas the real
     * MapView pans as the finger moves.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> list = new ArrayList<Overlay>(overlays);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).onTouchEvent(event, this)) {
                tapPossible = false;
                return true;
            }
        }
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapPossible = true;
                break;
            case MotionEvent.ACTION_MOVE:
                tapPossible &= Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop;
                break;
            case MotionEvent.ACTION_UP:
                if (tapPossible) {
                    GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
                    for (int i = list.size() - 1; i >= 0 && !list.get(i).onTap(point, this); i--) {
                    }
                }
                tapPossible = false;
                break;
            default:
                tapPossible = false;
        }
        return true;
    }

    private double worldSize() {
        return 256.0 * (1L << zoom);
    }

    private double worldX(double lonE6) {
        return (lonE6 / 1E6 + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double latE6) {
        double lat = Math.toRadians(latE6 / 1E6);
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize();
    }

    private final class MercatorProjection implements Projection {
        public Point toPixels(GeoPoint in, Point out) {
            Point p = out != null ? out : new Point();
            p.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6()) + getWidth() / 2.0);
            p.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6()) + getHeight() / 2.0);
            return p;
        }

        public GeoPoint fromPixels(int x, int y) {
            double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2.0;
            double wy = worldY(center.getLatitudeE6()) + y - getHeight() / 2.0;
            double lon = wx / worldSize() * 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize()))));
            return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
        }

        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize() / EARTH_CIRCUMFERENCE);
        }
    }
}
