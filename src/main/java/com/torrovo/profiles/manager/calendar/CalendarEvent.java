/*
 * Holds one calendar event occurrence and decides whether it matches a rule's filter. The
 * constructor lowercases title, location and description, storing an empty string for null ones.
 * When no end time is given, it derives the end from a duration string. matchesFilter applies the
 * all-day and busy checks first. matchesCalendarQuery then checks the calendar label and tests the
 * query as a substring of, and then as a regular expression over, each text field.
 */
package com.torrovo.profiles.manager.calendar;

import android.text.TextUtils;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class CalendarEvent extends TimeSpan {
	private String calendarName;
	private String title;
	private String location;
	private String description;
	private boolean busy;
	private boolean allDay;

	public CalendarEvent(String calendarName, long startTimeInCalendarTimeZone, long endTimeInCalendarTimeZone, String duration, String title, String location, String description, boolean busy, boolean allDay) {
		this.calendarName = calendarName;
		if (Environment2.debugLogging) {
			if (calendarName == null) {
				ProfileStorage.logDebug("should not happen: calendarName==null");
			}
		}
		this.title = (title != null) ? title.toLowerCase() : "";
		startTime = startTimeInCalendarTimeZone;
		endTime = endTimeInCalendarTimeZone;
		if ((endTime == 0L) && (!TextUtils.isEmpty(duration))) {
			// derive the end from the duration: skip the leading character, then sum number+unit (D, H, M, S) pairs
			StringBuffer buff = new StringBuffer();
			long e = 0L;
			// Example: for duration "P1H30M" the P is skipped, 1 then H adds 3600000, and 30 then
			// M adds 1800000. So e becomes 5400000 and the end lands 90 minutes after the start;
			// any other letter adds its number unscaled.
			for (int i = 1; i < duration.length(); ++i) {
				char c = duration.charAt(i);
				if (Character.isDigit(c)) {
					buff.append(c);
				} else if (c != 'T') {
					// Each unit letter must follow at least one digit, or Long.valueOf throws
					// NumberFormatException. T only marks where the time part starts.
					long l = Long.valueOf(buff.toString());
					switch (c) {
					case 'D':
						l *= 86400000;
						break;
					case 'H':
						l *= 3600000;
						break;
					case 'M':
						l *= 60000;
						break;
					case 'S':
						l *= 1000;
					}
					e += l;
					buff.setLength(0);
				}
			}
			endTime = (startTimeInCalendarTimeZone + e);
		}
		this.location = (location != null) ? location.toLowerCase() : "";
		this.description = (description != null) ? description.toLowerCase() : "";
		this.busy = busy;
		this.allDay = allDay;
	}

	private boolean matchesCalendarQuery(String calendarQuery, String calendarName) {
		// A null or "*" calendarName accepts every calendar; otherwise it must equal the stored
		// label exactly, including the provider suffix and the space before it.
		if (("*".equals(calendarName)) || (calendarName == null) || (calendarName.equals(this.calendarName))) {
			if (("*".equals(calendarQuery)) || (calendarQuery == null)) {
				return true;
			}
			// The stored fields are already lowercase, so lowering the query makes both tests
			// case-insensitive.
			calendarQuery = calendarQuery.toLowerCase();
			try {
				if (containsText(title, calendarQuery, "title") || containsText(location, calendarQuery, "location") || containsText(description, calendarQuery, "description")) {
					return true;
				}
				// Reached only when no field contains the query as plain text, so a query that is
				// not a valid regex can still match by substring. The regex must match a whole
				// field, not part of it.
				Pattern p = Pattern.compile(calendarQuery);
				if (matchesPattern(title, p) || matchesPattern(location, p) || matchesPattern(description, p)) {
					return true;
				}
			} catch (PatternSyntaxException e) {
				if (Environment2.debugLogging) {
					ProfileStorage.logDebug(e.getMessage());
				}
			}
		}
		return false;
	}

	private static boolean containsText(String field, String calendarQuery, String fieldName) {
		if (Environment2.debugLogging && field == null) {
			ProfileStorage.logDebug(new StringBuilder(String.valueOf(fieldName)).append(" is null!").toString());
		}
		return (field == null) ? false : field.contains(calendarQuery);
	}

	private static boolean matchesPattern(String str, Pattern p) {
		return p.matcher(str).matches();
	}

	public final boolean matchesFilter(String calendarQuery, String calendarName, boolean busy, boolean nonAllDay) {
		// nonAllDay drops all-day events outright; busy additionally requires this event to be
		// marked busy.
		if ((nonAllDay) && (allDay)) {
			return false;
		}
		return (busy) ? ((this.busy) && (matchesCalendarQuery(calendarQuery, calendarName))) : matchesCalendarQuery(calendarQuery, calendarName);
	}

	public final String toString() {
		return new StringBuilder(String.valueOf(title)).append(" (").append(startTime).append('-').append(endTime).append(')').toString();
	}
}
