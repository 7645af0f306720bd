/*
 * Rule condition that holds while a named location matches. The name comes from the params,
 * trimmed, and RulesManager resolves it to a RuleItem, which does the matching and supplies the
 * flags and summary. Each instance registers as a location listener when built, and
 * onContextChanged resolves the name again, so a later change to the locations is picked up. While
 * the name resolves to nothing, evaluate returns false, getFlags returns 0 and the summary is
 * empty.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.LocationConditionActivity;

public final class LocationCondition extends OperatorCondition implements ConditionMarker, ContextListener {

  private String locationName;
  private RuleItem location;

  public LocationCondition() {
    this("");
  }

  public LocationCondition(final String params) {
    // Parsing resolves the location right away, before the listener is registered.
    this.parseParams(params);
    RulesManager.getInstance().addLocationListener(this);
  }

  @Override
  public final String getType() {
    return "at";
  }

  @Override
  protected final String parseParams(final String params) {
    // A null result from the base class is passed on untrimmed.
    String locationName = super.parseParams(params);
    if (locationName != null)
      locationName = locationName.trim();
    setLocationName(locationName);
    return null;
  }

  @Override
  public final void appendParams(final StringBuilder data) {
    super.appendParams(data);
    // Writes the name after the base-class params, the layout parseParams reads back.
    data.append(this.locationName);
  }

  @Override
  protected final boolean evaluate(final Environment2 env) {
    return this.location != null ? this.location.matches(env) : false;
  }

  @Override
  public final void onContextChanged(final Context context) {
    // Looks the location up again by its stored name; a name that no longer resolves leaves
    // location null.
    this.location = RulesManager.getInstance().getLocation(this.locationName);
  }

  @Override
  public final long getFlags() {
    return this.location == null ? 0 : this.location.getFlag();
  }
  
  public final void setLocationName(final String name) {
    this.locationName = name;
    this.location = RulesManager.getInstance().getLocation(name);
  }

  @Override
  public final String getSummary() {
    return this.location == null ? "" : this.location.getSummary();
  }

  @Override
  public final String getDetails() {
    // Picks the "not at" text when inverted and inserts the stored name even when it does not
    // resolve.
    return String.format(this.inverted ? AppInitializer.getString(R.string.not_at_location): AppInitializer.getString(R.string.at_location), this.locationName);
  }

  @Override
  public final Class getActivityClass() {
    return LocationConditionActivity.class;
  }

  public final String getLocationName() {
    return this.locationName;
  }

  @Override
  public final long getFlagLong() {
    return 7L;
  }

  @Override
  public final String toString() {
    return getDetails();
  }
}
