/*
 * Implements a repeating on/off schedule as a rule condition. Params of the form "active~wait" in
 * minutes are parsed into two counts and written back in the same form. A lazily created
 * EpochCondition holds the current active window, which begins at first use and lasts
 * activeMinutes. On each evaluate, an expired window is moved to begin waitMinutes from now, and
 * the true/false answer is then taken from the timer. getDurationMillis reads the same timer, so
 * it can be the call that creates it.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.text.format.DateUtils;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.CronConditionActivity;

/**
 * Periodic condition: Fulfilled for a specified number of minutes (being active), and unfulfilled
 * for another value (being inactive), and then loops back to the first.
 */
public final class CronCondition extends OperatorCondition implements Timed {
  
  /**
   * Current active window; null until the first evaluate or getDurationMillis, then only moved
   * with setRange and never replaced.
   */
  private EpochCondition timer;
  private int activeMinutes = 0;
  private int waitMinutes = 0;

  public CronCondition() {
    // Default of 5 active minutes followed by 30 minutes of waiting.
    this("5~30");
  }

  public CronCondition(final String params) {
    this.parseParams(params);
  }

  /**
   * Synchronized so that concurrent first calls create a single timer, whose first window is [now,
   * now + activeMinutes].
   */
  private synchronized EpochCondition getOrCreateTimer() {
    if (this.timer == null) {
      final long start = System.currentTimeMillis();
      // activeMinutes is an int but MINUTE_IN_MILLIS is a long, so the product is computed in
      // long; 5 minutes gives an end 300000 ms after start.
      this.timer = new EpochCondition(start, start + this.activeMinutes * DateUtils.MINUTE_IN_MILLIS);
    }

    return this.timer;
  }

  @Override
  public final String getType() {
    return "cron";
  }

  @Override
  protected final String parseParams(final String params) {
    // Expects exactly "a~w" after the base-class part. A missing "~" throws
    // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
    final String[] numbers = super.parseParams(params).split("~");
    this.activeMinutes = Integer.parseInt(numbers[0]);
    this.waitMinutes = Integer.parseInt(numbers[1]);
    return null;
  }

  /**
   * Does not touch an existing timer, so new durations only show once evaluate next moves an
   * expired window.
   */
  public final void setDurations(final int active, final int wait) {
    this.activeMinutes = active;
    this.waitMinutes = wait;
  }

  @Override
  public final void appendParams(final StringBuilder data) {
    super.appendParams(data);
    // active ~ wait
    data.append(this.activeMinutes);
    data.append("~");
    data.append(this.waitMinutes);
  }

  @Override
  protected final boolean evaluate(final Environment2 env) {
    final EpochCondition timer = getOrCreateTimer();
    if (timer.isExpired()) {
      // Next active period starts after the wait period.
      final long start = this.waitMinutes * DateUtils.MINUTE_IN_MILLIS + System.currentTimeMillis();
      // Example with wait 30 and active 5: a window found expired at time T is moved to run from T
      // + 1800000 ms to T + 2100000 ms.
      getOrCreateTimer().setRange(start, start + this.activeMinutes * DateUtils.MINUTE_IN_MILLIS);
    }

    return timer.evaluate(env);
  }

  @Override
  public final long getFlags() {
    return 1 << 14;
  }

  @Override
  public final String getSummary() {
    // Summary and details format the same two numbers, active first and then wait, into different
    // resource strings.
    return String.format(
        AppInitializer.getString(R.string.schedule_summary),
        this.activeMinutes,
        this.waitMinutes);
  }

  @Override
  public final String getDetails() {
    return String.format(
        AppInitializer.getString(R.string.schedule_title),
        this.activeMinutes,
        this.waitMinutes);
  }
  
  @Override
  public final Class getActivityClass() {
    return CronConditionActivity.class;
  }

  @Override
  public final int getViewId() {
    return R.id.cron_condition;
  }

  public final int getActiveMinutes() {
    return this.activeMinutes;
  }
  public final int getWaitMinutes() {
    return this.waitMinutes;
  }

  @Override
  public final long getDurationMillis() {
    // Creates the timer if none exists yet, which starts the first active window at this moment.
    return getOrCreateTimer().getDurationMillis();
  }

  @Override
  public final String toString() {
    return getDetails();
  }
}
