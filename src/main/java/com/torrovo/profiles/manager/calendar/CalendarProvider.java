/*
 * Describes each calendar source the app can read. Each holds content URIs for its calendars,
 * events and instances, the event column names, the event MIME type, the package and activities of
 * its calendar app, and a label suffix. CalendarManager reads calendar rows from getCalendarsUri.
 * It reads occurrences from getInstancesUri after appending a begin and end time.
 * UserCalendar.getLabel adds getSuffix after the display name.
 */
package com.torrovo.profiles.manager.calendar;

import com.torrovo.profiles.manager.rulesengine.Environment2;

public enum CalendarProvider {
	/**
	 * Empty suffixes, as for GOOGLE, HTC and GOOGLE_8_PLUS, still get the separating space in
	 * getLabel, so those labels end with a space.
	 */
	GOOGLE(0, "content://calendar/calendars", "content://calendar/events", "content://calendar/instances/when", new String[] { "title", "begin", "end", "calendar_id", "duration", "eventLocation", "transparency", "allDay", "description" }, "vnd.android.cursor.item/event",

	"com.android.calendar", ".LaunchActivity", ".AgendaActivity", ""),

	DROID(1, "content://calendarEx/calendars", "content://calendarEx/events", "content://calendarEx/instances/when", new String[] { "title", "begin", "end", "calendar_id", "duration", "eventLocation", "transparency", "allDay", "description" }, "vnd.android.cursor.item/eventEx",

	"com.motorola.calendar", ".LaunchActivity", ".DayActivity", "(Corp)"),

	HTC(2, "content://calendar/calendars", "content://calendar/events", "content://calendar/instances/when", new String[] { "title", "begin", "end", "calendar_id", "duration", "eventLocation", "transparency", "allDay", "description" }, "vnd.android.cursor.item/event",

	"com.htc.calendar", ".MonthActivity", ".DayEventListActivity", ""),

	/**
	 * MOXIER uses "n/a" for its events and instances URIs, MIME type and activities, and
	 * CalendarManager does not probe it.
	 */
	MOXIER(3, "content://com.moxier.mail.providers.eas_calendars/folders", "n/a", "n/a", new String[] { "title", "start_time_millis", "end_time_millis", "_id", "original_event_id", "allDay", "eventLocation", "rrule", "item_id", "startDay", "endDay" }, "n/a",

	"com.moxier.mail.platform", "n/a", "n/a", "(Moxier)"),

	GOOGLE_8_PLUS(5, "content://com.android.calendar/calendars", "content://com.android.calendar/events", "content://com.android.calendar/instances/when", new String[] { "title", "begin", "end", "calendar_id", "duration", "eventLocation", "transparency", "allDay", "description" }, "vnd.android.cursor.item/event",

	"com.google.android.calendar", ".LaunchActivity", ".AgendaActivity", ""),

	LG(7, "content://com.lge.calendar/calendars", "content://com.lge.calendar/events", "content://com.lge.calendar/instances/when", new String[] { "title", "begin", "end", "calendar_id", "duration", "eventLocation", "transparency", "allDay", "description" }, "vnd.android.cursor.item/event",

	"com.lge.calendar", ".LaunchActivity", ".AgendaActivity", "(LG)"),

	/**
	 * TOUCHDOWN's instances URI ends in allevents rather than instances/when. Its columns include
	 * fbstatus, which addEvents reads for busy state when BUSY_COLUMN is absent.
	 */
	TOUCHDOWN(8, "content://com.nitrodesk.dataproviders.TouchDownExt/calendars", "content://com.nitrodesk.dataproviders.TouchDownExt", "content://com.nitrodesk.dataproviders.TouchDownExt/allevents", new String[] { "event_uid", "endDay", "originalEvent", "description", "visibility", "eventStatus", "eventLocation", "startDay", "rrule", "rdate", "allDay", "color", "dtend", "title", "calendar_id", "originalAllDay", "begin", "dtstart", "duration", "End", "exrule", "exdate", "originalInstanceTime", "event_uid", "fbstatus" }, "vnd.android.cursor.item/event",

	"com.nitrodesk.nitroid", ".calendar.CalendarView", ".calendar.CalendarView", "(TD)");

	/**
	 * Column read for busy state: transparency before API 14, availability from API 14 on;
	 * addEvents treats 0 as busy for either.
	 */
	static final String BUSY_COLUMN = (Environment2.sdkVersion < 14) ? "transparency" : "availability";
	/**
	 * Set by hand, not the enum ordinal, and the values skip 4 and 6.
	 */
	private final int providerType;
	private final String calendarsUri;
	private final String eventsUri;
	private final String instancesUri;
	private final String[] eventColumns;
	private final String eventMimeType;
	private final String packageName;
	private final String launchActivity;
	private final String agendaActivity;
	private final String suffix;

	CalendarProvider(int providerType, String calendarsUri, String eventsUri, String instancesUri, String[] eventColumns, String eventMimeType, String packageName, String launchActivity, String agendaActivity, String suffix) {
		this.providerType = providerType;
		this.calendarsUri = calendarsUri;
		this.eventsUri = eventsUri;
		this.instancesUri = instancesUri;
		this.eventColumns = eventColumns;
		this.eventMimeType = eventMimeType;
		this.packageName = packageName;
		this.launchActivity = launchActivity;
		this.agendaActivity = agendaActivity;
		this.suffix = suffix;
	}

	public final String getCalendarsUri() {
		return calendarsUri;
	}

	public final String getEventsUri() {
		return eventsUri;
	}

	public final String getInstancesUri() {
		return instancesUri;
	}

	public final String getSuffix() {
		return suffix;
	}
}
