/*
 * Records where each touch went down and, on release, compares that point with where the touch
 * ended. The comparison uses the system touch slop, so a small wobble still counts as a tap. A tap
 * is converted through the current map projection into a map point for the listener.
 */
package com.torrovo.profiles.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.google.android.maps.MapView;

/**
 * Map view that reports a tap (a touch released near where it went down) as a location to its
 * listener. The overlays get the touch first, so dragging the radius circle is no tap.
 */
public class MyMapView extends MapView {
	private OnLocationListener tapListener;
	private float downX;
	private float downY;

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTapListener(OnLocationListener listener) {
		this.tapListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The base handling runs first so panning and the overlays still work. Its result is
		// ignored and true is always returned, so this view consumes every touch.
		super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && tapListener != null) {
			// Slop is in pixels scaled for the screen's density. With a slop of 16, a touch down
			// at (100, 100) and up at (110, 95) is a tap, while an up at (120, 100) is not.
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				tapListener.onLocation(getProjection().fromPixels((int) event.getX(), (int) event.getY()));
			}
		}
		return true;
	}
}
