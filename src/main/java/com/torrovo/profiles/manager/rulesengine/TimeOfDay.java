/*
 * Clock time in hours and minutes, compared as minutes since midnight. A day of week is set only
 * by setFromMillis and is -1 otherwise. The string constructor reads "HH:mm" and toString writes
 * it zero-padded, so "7:5" parses to 7 and 5 and prints as "07:05". equals compares only
 * toMinutes.
 */
package com.torrovo.profiles.manager.rulesengine;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Time of day in hours and minutes, optionally with a day of week.
 */
public final class TimeOfDay {

  /**
   * -1 marks an unset value; with hour and minute both unset, toMinutes gives -61.
   */
  private int hour = -1;
  private int minute = -1;
  private int dayOfWeek = -1;
  private long timeMillis;
  private GregorianCalendar calendar;

  public TimeOfDay() {
  }

  /**
   * Sets the minute to 0, so 9 becomes 540 minutes.
   */
  public TimeOfDay(final int hour) {
    this.hour = hour;
    this.minute = 0;
  }

  public TimeOfDay(final TimeOfDay time) {
    copyFrom(time);
  }

  public TimeOfDay(final long timeMillis) {
    setFromMillis(timeMillis);
  }

  public TimeOfDay(final String str) {
    // HH:mm
    final int indexOfColon = str.indexOf(':');

    this.hour = Integer.parseInt(str.substring(0, indexOfColon));
    this.minute = Integer.parseInt(str.substring(indexOfColon + 1));
  }

  public final int toMinutes() {
    return this.hour * 60 + this.minute;
  }

  /**
   * Returns the current date at the given hour and minute with seconds and milliseconds zeroed, in
   * the default time zone.
   */
  public static Calendar toCalendar(final TimeOfDay time) {
    final Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, time.hour);
    cal.set(Calendar.MINUTE, time.minute);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal;
  }

  public final void setTime(final int hour, final int minute) {
    this.hour = hour;
    this.minute = minute;
  }

  public final void setFromMillis(final long timeMillis) {
    this.timeMillis = timeMillis;
    if (this.calendar == null)
      this.calendar = new GregorianCalendar();

    this.calendar.setTimeInMillis(timeMillis);
    this.hour = this.calendar.get(Calendar.HOUR_OF_DAY);
    this.minute = this.calendar.get(Calendar.MINUTE);
    this.dayOfWeek = this.calendar.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * Copies only hour and minute, so a copy made with the copy constructor keeps dayOfWeek at -1.
   */
  public final void copyFrom(final TimeOfDay time) {
    this.hour = time.hour;
    this.minute = time.minute;
  }

  public final int getHour() {
    return this.hour;
  }

  /**
   * Without a day of week this is a plain minute comparison: 08:30 against 09:00 gives 510 < 540,
   * so false. With a day set, a later day of week on the argument gives true whatever the time;
   * for example, Monday (2) 08:00 against Tuesday (3) 07:00 is true. Otherwise it falls back to
   * comparing minutes.
   */
  public final boolean isAtOrAfter(final TimeOfDay time) {
    boolean isFalse = false;

    if (this.dayOfWeek == -1) {
      isFalse = this.toMinutes() < time.toMinutes();
    }
    else
    if (time.dayOfWeek > this.dayOfWeek) {
      ; // Fulfill the condition for this day
    }
    else {
      isFalse = this.toMinutes() < time.toMinutes();
    }
    return !isFalse;
  }

  public final int getMinute() {
    return this.minute;
  }

  public final boolean isBefore(final TimeOfDay time) {
    return !isAtOrAfter(time);
  }

  public final int getDayOfWeek() {
    return this.dayOfWeek;
  }

  @Override
  public final boolean equals(final Object aTime) {
    // Casts without a type check and ignores the day of week, so 09:00 on Monday equals 09:00 on
    // Friday.
    return this.toMinutes() == ((TimeOfDay)aTime).toMinutes();
  }

  @Override
  public final String toString() {
    final StringBuilder sb = new StringBuilder();
    if (this.hour < 10)
      sb.append('0');
    sb.append(this.hour).append(':');
    if (this.minute < 10)
      sb.append('0');
    sb.append(this.minute);
    return sb.toString();
  }
}
