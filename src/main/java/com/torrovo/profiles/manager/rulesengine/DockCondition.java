/*
 * Rule condition on the dock state. Params hold one integer, 0 (undocked), 1 (desk) or 2 (car),
 * and evaluate compares it with the dock state the environment reports. dockIntentActions lists
 * the docking broadcast action. getStateName turns a state into display text for getSummary.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Intent;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.DockConditionActivity;

public final class DockCondition extends OperatorCondition {

  public static final String[] dockIntentActions = new String[] { Intent.ACTION_DOCK_EVENT };

  private int dockState;

  /**
   * Starts undocked without parsing any params.
   */
  public DockCondition() {
    this.dockState = 0/*Intent.EXTRA_DOCK_STATE_UNDOCKED*/;
  }

  public DockCondition(final String params) {
    super(params);
  }

  /**
   * Any value other than 1 or 2 is shown as undocked.
   */
  public static String getStateName(final int state) {
    switch (state) {
      case 1/*Intent.EXTRA_DOCK_STATE_DESK*/: return AppInitializer.getString(R.string.dock_desk);
      case 2/*Intent.EXTRA_DOCK_STATE_CAR*/: return AppInitializer.getString(R.string.dock_car);
      default: return AppInitializer.getString(R.string.dock_undocked);
    }
  }

  @Override
  public final String getType() {
    return "dock";
  }

  @Override
  protected final String parseParams(final String params) {
    // Integer.valueOf throws NumberFormatException on non-numeric text; values outside 0..2, such
    // as 3 or -1, fall back to 0.
    this.dockState = Integer.valueOf(super.parseParams(params));
    if (this.dockState < 0 || this.dockState > 2)
      this.dockState = 0/*Intent.EXTRA_DOCK_STATE_UNDOCKED*/;

    return null;
  }

  /**
   * Stores the value as given, without the range check that parseParams applies.
   */
  public final void setDockState(final int kind) {
    this.dockState = kind;
  }

  @Override
  public final void appendParams(final StringBuilder data) {
    super.appendParams(data);
    data.append(this.dockState);
  }

  @Override
  protected final boolean evaluate(final Environment2 env) {
    // Exact equality, so a car condition (2) holds only while the environment reports 2.
    return this.dockState == env.getDockState();
  }

  @Override
  public final long getFlags() {
    return 1024;
  }
  
  @Override
  public final String getSummary() {
    return getStateName(this.dockState);
  }

  @Override
  public final String getDetails() {
    return AppInitializer.getString(R.string.dock_title);
  }

  @Override
  public final Class getActivityClass() {
    return DockConditionActivity.class;
  }

  @Override
  public final int getViewId() {
    return R.id.dock_condition;
  }

  public final int getDockState() {
    return this.dockState;
  }

  @Override
  public final String toString() {
    return getDetails() + " " + getSummary();
  }
}
