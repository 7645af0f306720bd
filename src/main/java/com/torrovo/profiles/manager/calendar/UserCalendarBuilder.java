/*
 * Collects calendar fields through chainable setters, and UserCalendar's constructor reads the
 * package-private fields directly. accountName, accessLevel and readOnly have no setter here and
 * stay null, 0 and false.
 */
package com.torrovo.profiles.manager.calendar;

public final class UserCalendarBuilder {
	String accountName;
	String displayName;
	int accessLevel;
	CalendarProvider provider;
	boolean visible;
	int color;
	String databaseId;
	boolean readOnly;
	
	public final UserCalendarBuilder setColor(int color) {
		this.color = color;
		return this;
	}

	public final UserCalendarBuilder setProvider(CalendarProvider provider) {
		this.provider = provider;
		return this;
	}

	public final UserCalendarBuilder setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}

	public final UserCalendarBuilder setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public final UserCalendarBuilder setDatabaseId(String databaseId) {
		this.databaseId = databaseId;
		return this;
	}
}
