package com.torrovo.profiles.manager.rulesengine;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;
import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;

/**
 * A named circle on the map: a point and a radius in meters. Stored as "g<lat>,<lon>,<radius>".
 */
public final class NamedGeoLocation extends RuleItem implements Parcelable {

	public static final Parcelable.Creator CREATOR = new NamedGeoLocationCreator();

	public int radius = 200;
	private final Location location = new Location("");

	public NamedGeoLocation(Parcel in) {
		super(in);
		location.setLatitude(in.readDouble());
		location.setLongitude(in.readDouble());
		radius = in.readInt();
	}

	public NamedGeoLocation(String name, GeoPoint point) {
		super(name);
		location.setLatitude(point.getLatitudeE6() / 1E6);
		location.setLongitude(point.getLongitudeE6() / 1E6);
	}

	/** Reads what toString writes after the 'g'. */
	public NamedGeoLocation(String name, String data) {
		super(name);
		String[] parts = data.split(",");
		location.setLatitude(Double.parseDouble(parts[0]));
		location.setLongitude(Double.parseDouble(parts[1]));
		radius = Integer.parseInt(parts[2]);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeDouble(location.getLatitude());
		dest.writeDouble(location.getLongitude());
		dest.writeInt(radius);
	}

	public int describeContents() {
		return 0;
	}

	public Location getLocation() {
		return location;
	}

	public GeoPoint toGeoPoint() {
		return new GeoPoint((int) Math.round(location.getLatitude() * 1E6), (int) Math.round(location.getLongitude() * 1E6));
	}

	@Override
	public String getType() {
		return "com.torrovo.profiles.locations.GEO";
	}

	@Override
	public long getFlag() {
		return 1L;
	}

	/** Within the radius of the last known location; a location of 0/0 is unknown. */
	@Override
	public boolean matches(Environment2 env) {
		Location current = env.getLocation();
		if (current == null || (current.getLatitude() == 0 && current.getLongitude() == 0)) return false;
		return current.distanceTo(location) <= radius;
	}

	@Override
	public String getSummary() {
		return String.format(AppInitializer.getString(R.string.identified_by_geo), radius);
	}

	@Override
	public String toString() {
		return "g" + location.getLatitude() + "," + location.getLongitude() + "," + radius;
	}
}
