/*
 * Reads visible calendars and their event occurrences from the calendar content providers and
 * turns them into UserCalendar and CalendarEvent objects. The single instance keeps the
 * application context and the set of providers that returned at least one visible calendar. That
 * set is filled by the first loadCalendars call, and later queries go only to those providers.
 * getEvents queries each enabled provider once for timed and once for all-day events, and resolves
 * each event's calendar_id to a label through findLabel.
 */
package com.torrovo.profiles.manager.calendar;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public final class CalendarManager {
	private static CalendarManager instance;
	/**
	 * Column order matters: queryCalendars reads index 0 as the database id, 1 as the display
	 * name, 2 as the visibility flag and 3 as the color.
	 */
	private static final String[] PROJECTION = (Environment2.sdkVersion < 14) ? new String[] { "_id", "displayName", "selected", "color" } : new String[] { "_id", "calendar_displayName", "visible", "calendar_color" };
	private static final String SELECTION = (Environment2.sdkVersion < 14) ? "selected=1" : "visible=1";
	private Context context;
	private HashSet enabledProviders;
	private static final CalendarProvider[] PROVIDERS = { CalendarProvider.GOOGLE, CalendarProvider.DROID, CalendarProvider.GOOGLE_8_PLUS, CalendarProvider.LG, CalendarProvider.TOUCHDOWN };

	private CalendarManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Later calls ignore their context argument and return the instance built by the first call.
	 */
	public static CalendarManager getInstance(Context context) {
		if (instance == null) {
			instance = new CalendarManager(context);
		}
		return instance;
	}

	/**
	 * Returns the label of the calendar whose database id equals databaseId. Failing that, with a
	 * non-null provider, it returns the label of the first calendar from that provider; otherwise
	 * null.
	 */
	private static String findLabel(CalendarProvider provider, List calendars, String databaseId) {
		for (UserCalendar el : (List<UserCalendar>) calendars) {
			if (el.getDatabaseId().equals(databaseId)) {
				return el.getLabel();
			}
		}
		if (provider != null) {
			for (UserCalendar el : (List<UserCalendar>) calendars) {
				if (el.getProvider().equals(provider)) {
					return el.getLabel();
				}
			}
			if (Environment2.debugLogging) {
				ProfileStorage.logDebug(String.format("Can't find %s database_id in existing calendars for %s", databaseId, provider.getSuffix()));
			}
		} else {
			if (Environment2.debugLogging) {
				ProfileStorage.logDebug(String.format("Can't find %s database_id in existing calendars", databaseId));
			}
		}
		return null;
	}

	private List loadCalendarsFor(CalendarProvider provider) {
		return queryCalendars(PROJECTION, Arrays.asList(new CalendarProvider[] { provider }), SELECTION);
	}

	private List queryCalendars(String[] projection, Collection providers, String selection) {
		ArrayList<UserCalendar> calendars = new ArrayList();
		for (CalendarProvider provider : (Collection<CalendarProvider>) providers) {
			String uri = provider.getCalendarsUri();
			// Each cursor is closed in the finally block even if reading a row fails; a null or
			// empty cursor adds nothing.
			Cursor c = context.getContentResolver().query(Uri.parse(uri), projection, selection, null, null);
			try {
				if ((c != null) && (c.getCount() != 0)) {
					while (c.moveToNext()) {
						UserCalendarBuilder builder = new UserCalendarBuilder().setDatabaseId(c.getString(0)).setDisplayName(c.getString(1)).setProvider(provider).setVisible(c.getInt(2) != 0).setColor(c.getInt(3));
						calendars.add(new UserCalendar(builder));
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return calendars;
	}

	private void addEvents(Collection calendarEvents, CalendarProvider provider, boolean allDayEvent) {
		List<UserCalendar> existingCalendars = loadCalendarsFor(provider);

		StringBuffer uri = new StringBuffer(provider.getInstancesUri());
		long now = System.currentTimeMillis();
		long begin;
		long end;
		// All-day occurrences are fetched from 14 days before to 14 days after now; timed ones
		// from local midnight today to 12 hours from now.
		if (allDayEvent) {
			begin = now - 1209600000L;
			end = now + 1209600000L;
		} else {
			GregorianCalendar cal = new GregorianCalendar();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			begin = cal.getTimeInMillis();
			end = now + 43200000;
		}
		uri.append('/').append(begin).append('/').append(end);
		String selection = allDayEvent ? "allDay = 1" : "allDay = 0";
		try {
			Cursor c = context.getContentResolver().query(Uri.parse(uri.toString()), null, selection, null, null);
			if (c != null) {
				try {
					while (c.moveToNext()) {
						String title = c.getString(c.getColumnIndexOrThrow("title"));

						long eventBegin = c.getLong(c.getColumnIndexOrThrow("begin"));
						long eventEnd = c.getLong(c.getColumnIndexOrThrow("end"));
						String calendarName = findLabel(provider, existingCalendars, c.getString(c.getColumnIndex("calendar_id")));
						String duration = c.getString(c.getColumnIndexOrThrow("duration"));
						String location = c.getString(c.getColumnIndexOrThrow("eventLocation"));
						String description = c.getString(c.getColumnIndexOrThrow("description"));
						int idx = c.getColumnIndex(CalendarProvider.BUSY_COLUMN);
						boolean busy;
						if (idx != -1) {
							// A value of 0 in the busy column maps to busy. Without that column,
							// only a fbstatus of 2 means busy, and with neither column the event
							// counts as busy.
							busy = c.getLong(idx) == 0L;
						} else {
							idx = c.getColumnIndex("fbstatus");
							busy = (idx != -1) ? c.getLong(idx) == 2L : true;
						}
						boolean allDay = c.getInt(c.getColumnIndexOrThrow("allDay")) == 1;
						// In the all-day pass a row not flagged allDay is skipped; in the timed
						// pass the selection already excluded all-day rows.
						if (allDay || !allDayEvent) {
							if (allDay) {
								// All-day instances are stored at UTC midnight; subtracting the
								// local offset, e.g. 7200000 at UTC+2, moves them to local
								// midnight.
								int offset = TimeZone.getDefault().getOffset(eventBegin);
								eventBegin -= offset;
								eventEnd -= offset;
							}
							calendarEvents.add(new CalendarEvent(calendarName, eventBegin, eventEnd, duration, title, location, description, busy, allDay));
						}
					}
				} finally {
					c.close();
				}
			}
		} catch (Throwable t) {
			if (Environment2.debugLogging)
				ProfileStorage.logException("Cannot load calendar events: ", t);
		}
	}

	private Collection loadCalendars() {
		Collection<UserCalendar> calendars;
		// Providers with no visible calendar on the first call are never queried again by this
		// instance.
		if (enabledProviders == null) {
			calendars = queryCalendars(PROJECTION, Arrays.asList(PROVIDERS), SELECTION);

			enabledProviders = new HashSet();
			for (UserCalendar calendar : (Collection<UserCalendar>) calendars)
				enabledProviders.add(calendar.getProvider());
		} else {
			calendars = queryCalendars(PROJECTION, enabledProviders, SELECTION);
		}

		return calendars;
	}

	public final List getEvents() {
		ArrayList<CalendarEvent> events = new ArrayList();

		if (enabledProviders == null)
			loadCalendars();
		for (CalendarProvider provider : (HashSet<CalendarProvider>) enabledProviders) {
			addEvents(events, provider, false);
			addEvents(events, provider, true);
		}
		return events;
	}

	public final String[] getCalendarNames(String calendarQuery) {
		Collection calendars = loadCalendars();

		// One slot per visible calendar plus one for a non-null calendarQuery, placed last; three
		// calendars and a query give four entries.
		String[] items = new String[calendars.size() + ((calendarQuery != null) ? 1 : 0)];
		int i = 0;
		for (UserCalendar c : (Collection<UserCalendar>) calendars)
			items[i++] = c.getLabel();
		if (calendarQuery != null)
			items[i] = calendarQuery;
		return items;
	}

	public final String getLabelForId(String id) {
		CalendarProvider p;
		// Ids with the EXCH_ prefix go to DROID; others to GOOGLE below API 8 and GOOGLE_8_PLUS
		// from API 8 on.
		if (id.startsWith("EXCH_")) {
			p = CalendarProvider.DROID;
		} else {
			p = (Environment2.sdkVersion < 8) ? CalendarProvider.GOOGLE : CalendarProvider.GOOGLE_8_PLUS;
		}
		String searchId = id.substring("EXCH_".length());
		// With a null provider findLabel has no same-provider fallback, so an unmatched id yields
		// null.
		return findLabel(null, loadCalendarsFor(p), searchId);
	}

	public final Collection getEnabledProviders() {
		if (enabledProviders == null)
			loadCalendars();
		return enabledProviders;
	}
}
