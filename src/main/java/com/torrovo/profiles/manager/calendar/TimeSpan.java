/*
 * Time interval in epoch milliseconds, extended by CalendarEvent, with checks against the current
 * clock.
 */
package com.torrovo.profiles.manager.calendar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeSpan {
	public long startTime;
	public long endTime;

	public TimeSpan() {
	}

	public TimeSpan(CalendarEvent event) {
		startTime = event.startTime;
		endTime = event.endTime;
	}

	public final boolean isBeforeEnd(long time) {
		return time <= endTime;
	}

	public final boolean isActiveWithin(long gap, long threshold) {
		long now = System.currentTimeMillis();
		// True when the span starts no later than gap ms from now and ended at most threshold ms
		// ago.
		return (now + gap >= startTime) && (now <= endTime + threshold);
	}

	public String toString() {
		SimpleDateFormat format = new SimpleDateFormat();
		return String.format("From: %s Till: %s", new Object[] { format.format(new Date(startTime)), format.format(new Date(endTime)) });
	}
}
