/*
 * Adds panel toggling to the own-location overlay. The base method runs first, so the overlay's
 * own provider handling still happens. Only changes to the network provider show or hide the
 * panel, and GPS and other providers leave it as it is.
 */
package com.torrovo.profiles.manager;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The own-location overlay of the map screen; it also shows the network panel while the network
 * location provider is off.
 */
final class LocationAccuracyOverlay extends MyLocationOverlay {
	/**
	 * Supplied by the map screen. This class only changes its visibility.
	 */
	private final View networkPanel;

	LocationAccuracyOverlay(Context context, MapView mapView, View networkPanel) {
		super(context, mapView);
		this.networkPanel = networkPanel;
	}

	@Override
	public void onProviderDisabled(String provider) {
		super.onProviderDisabled(provider);
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) networkPanel.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProviderEnabled(String provider) {
		super.onProviderEnabled(provider);
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) networkPanel.setVisibility(View.GONE);
	}
}
