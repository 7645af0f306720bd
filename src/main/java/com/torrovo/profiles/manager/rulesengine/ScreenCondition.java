/*
 * Rule condition on whether the screen is on. evaluate returns the screen state straight from the
 * environment, and the inverted flag here only picks which label toString shows, screen off or
 * screen on. screenIntentActions lists the screen on and screen off broadcasts tied to this state.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Intent;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.ScreenConditionActivity;

/**
 * Condition that requires the screen to be on (or off, when inverted).
 */
public final class ScreenCondition extends OperatorCondition implements ConditionMarker {

  public static final String[] screenIntentActions = new String[] { Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF };

  public ScreenCondition() {
  }

  public ScreenCondition(final String params) {
    super(params);
  }

  @Override
  public final String getType() {
    return "onScreen";
  }

  @Override
  protected final boolean evaluate(final Environment2 env) {
    return env.isScreenOn();
  }

  @Override
  public final long getFlags() {
    return 1 << 16;
  }

  @Override
  public final String getDetails() {
    // Details and toString give the same text.
    return toString();
  }

  @Override
  public final Class getActivityClass() {
    return ScreenConditionActivity.class;
  }

  @Override
  public final String toString() {
    return this.inverted ? AppInitializer.getString(R.string.screen_off) : AppInitializer.getString(R.string.screen_on);
  }
}
