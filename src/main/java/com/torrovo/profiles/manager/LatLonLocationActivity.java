/*
 * Map screen where the user picks a point for a named location, drawn as a marker with a radius,
 * and saves it. Map taps come in through onLocation, which keeps the current radius and redraws
 * via showLocation, replacing the single marker overlay. Location tracking runs only between
 * onResume and onPause, and a panel is shown while the network location provider is off. The
 * chosen location goes into saved state under "geoLoc" and comes back in onRestoreInstanceState.
 */
package com.torrovo.profiles.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.NamedGeoLocation;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import java.util.List;

public class LatLonLocationActivity extends MapActivity implements OnLocationListener {
  /**
   * The map view's own overlay list, so adding or removing here changes what the map draws.
   */
  private List overlays;
  MyLocationOverlay myLocation;
  private MapView mapView;
  private Menu menu;
  private MenuItem mapModeItem;
  private GeoPoint selectedPoint;
  private NamedGeoLocation geoLocation;
  /**
   * Name from the "location" extra; "new" or empty means a location that is not stored yet.
   */
  String locationName;

  protected RulesManager rulesManager;

  RadiusOverlay markerOverlay;

  private View networkPanel;

  Handler handler = new Handler();

  MapController mapController;

  View statusPanel;

  Runnable hideProgressTask = new LatLonHideProgressTask(this);

  private void showLocation(final NamedGeoLocation loc) {
    // A null location is ignored, for example when the name looked up in onCreate is not stored.
    if (loc == null) return;
    geoLocation = loc;
    selectedPoint = geoLocation.toGeoPoint();
    mapController.animateTo(selectedPoint);
    // The new marker takes the old marker's radius and the old one is removed, so exactly one
    // marker stays on the map.
    final RadiusOverlay newOverlay = new RadiusOverlay(this, geoLocation);
    if (markerOverlay != null) {
      newOverlay.setRadius(markerOverlay.getRadius());
      overlays.remove(markerOverlay);
    }
    markerOverlay = newOverlay;
    overlays.add(markerOverlay);
  }

  private void updateMenu() {
    // Before the options menu exists there is nothing to update. Save is enabled only once a point
    // is chosen, and the mode item is titled with the mode it switches to.
    if (menu != null) {
      mapModeItem.setTitle(getText(mapView.isSatellite() ? R.string.loc_map_mode : R.string.loc_sat_mode));
      menu.findItem(R.id.save_as_geo).setEnabled(selectedPoint != null);
    }
  }

  public final GeoPoint getSelectedPoint() { return selectedPoint; }

  @Override
  public final void onLocation(final GeoPoint geoPoint) {
    selectedPoint = geoPoint;
    final NamedGeoLocation namedGeoLoc = new NamedGeoLocation(locationName, geoPoint);
    // The previous location's radius carries over to the tapped point, which is named with
    // locationName.
    if (geoLocation != null) namedGeoLoc.radius = geoLocation.radius;
    showLocation(namedGeoLoc);

    updateMenu();
  }

  protected boolean isRouteDisplayed() { return false; }

  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.latlon_location);
    statusPanel = findViewById(R.id.latlon_status_panel);
    networkPanel = findViewById(R.id.network_provider_status_panel);

    locationName = ActivityExtras.getStringExtra(this, "location");
    rulesManager = RulesManager.getInstance();

    final MapView mapView = (MapView)findViewById(R.id.mapview);
    mapView.setClickable(true);
    mapView.setEnabled(true);
    mapView.setSatellite(false);
    mapView.setBuiltInZoomControls(true);
    mapController = mapView.getController();
    // A zoom level below 4 is raised to 16.
    if ( mapView.getZoomLevel() < 4 ) mapController.setZoom(16);
    ((MyMapView)mapView).setTapListener(this);
    this.mapView = mapView;

    overlays = this.mapView.getOverlays();
    final MyLocationOverlay overlay = new LocationAccuracyOverlay(this, this.mapView, networkPanel);
    // On the first position fix LatLonCenterTask runs with this activity.
    overlay.runOnFirstFix(new LatLonCenterTask(this) );
    myLocation = overlay;
    overlays.add(myLocation);
    this.mapView.invalidate();

    final String name = ActivityExtras.getStringExtra(this, "location");
    // Only an existing name is loaded; "new" or no name leaves the map empty until the user taps.
    if ((name != null) && !"new".equals(name)) {
      showLocation((NamedGeoLocation)RulesManager.getInstance().getLocation(name));
    }
  }

  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;
    switch (id) {
      case R.id.save_as_geo: {
        final View layout = LayoutInflater.from(this).inflate(R.layout.save_latlon_dialog, null);
        // For an existing location the name field is prefilled with its name.
        if (!(TextUtils.isEmpty(locationName) || locationName.equals("new"))) {
          final EditText nicknameText = (EditText)layout.findViewById(R.id.cellsnickname_edit);
          nicknameText.setText(locationName);
        }

        dialog = new AlertDialog.Builder(this)
        .setIcon(R.drawable.save_cells_dialog_icon)
        .setTitle(R.string.save_location_dialog_title)
        .setView(layout)
        .setPositiveButton(R.string.dialog_save, new LatLonSaveListener(this, layout))
        .setNegativeButton(R.string.dialog_cancel, new LatLonCancelListener(this))
        .create();
      }
      break;

      case 1: {
        final View view = LayoutInflater.from(this).inflate(R.layout.location_guideline, null);
        ((TextView)view.findViewById(R.id.loc_guideline_link)).setMovementMethod(LinkMovementMethod.getInstance());

        dialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.guideline_title)
        .setView(view)
        .setPositiveButton(R.string.alert_dialog_ok, new LatLonDismissListener(this))
        .create();
      }
    }

    return dialog;
  }

  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.define_latlon, menu);
    this.menu = menu;
    mapModeItem = menu.findItem(R.id.loc_mapmode);
    updateMenu();
    return true;
  }

  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.save_as_geo: {
        // The save dialog's id is the menu item id, matching the case in onCreateDialog.
        showDialog(item.getItemId());
        return true;
      }

      case R.id.loc_mapmode: {
        mapView.setSatellite(!mapView.isSatellite());
        mapModeItem.setTitle(getText(mapView.isSatellite() ? R.string.loc_map_mode : R.string.loc_sat_mode));
        break;
      }

      case R.id.loc_guidelines: {
        showDialog(1);
        break;
      }
    }
    // Map mode and guidelines are handled but the method still returns false.
    return false;
  }

  public void onPause() {
    super.onPause();
    myLocation.disableMyLocation();
  }

  protected void onRestoreInstanceState(final Bundle state) {
    // The stored location is restored and redrawn before the superclass restores view state.
    geoLocation = state.getParcelable("geoLoc");
    if (geoLocation != null) {
      selectedPoint = geoLocation.toGeoPoint();
      showLocation(geoLocation);
    }
    super.onRestoreInstanceState(state);
  }

  public void onResume() {
    super.onResume();
    final LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    // The panel is shown when the network provider is off, so it reflects the setting each time
    // the screen returns.
    if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      networkPanel.setVisibility(View.VISIBLE);
    } else {
      networkPanel.setVisibility(View.GONE);
    }
    myLocation.enableMyLocation();
  }

  protected void onSaveInstanceState(final Bundle state) {
    // Nothing is stored when no location has been chosen yet.
    if (geoLocation != null) state.putParcelable("geoLoc", geoLocation);
    super.onSaveInstanceState(state);
  }
}
