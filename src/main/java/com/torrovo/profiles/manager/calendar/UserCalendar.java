/*
 * Calendar metadata read from a provider, built through UserCalendarBuilder and passable through a
 * Parcel.
 */
package com.torrovo.profiles.manager.calendar;

import android.os.Parcel;
import android.os.Parcelable;

public class UserCalendar implements Parcelable, Comparable {
	private String accountName;
	private String displayName;
	private int accessLevel;
	private CalendarProvider provider;
	private boolean visible;
	private int color;
	private String databaseId;
	private boolean readOnly;

	/**
	 * Fields are read in the order writeToParcel writes them; changing one order without the other
	 * shifts every later field.
	 */
	UserCalendar(Parcel parcel) {
		accountName = parcel.readString();
		displayName = parcel.readString();
		accessLevel = parcel.readInt();
		provider = (CalendarProvider) parcel.readValue(CalendarProvider.class.getClassLoader());
		visible = parcel.readInt() == 1;
		color = parcel.readInt();
		databaseId = parcel.readString();
		readOnly = parcel.readInt() == 1;
	}

	UserCalendar(UserCalendarBuilder builder) {
		accountName = builder.accountName;
		displayName = builder.displayName;
		accessLevel = builder.accessLevel;
		provider = builder.provider;
		visible = builder.visible;
		color = builder.color;
		databaseId = builder.databaseId;
		readOnly = builder.readOnly;
	}

	public static final Parcelable.Creator CREATOR = new UserCalendarCreator();

	/**
	 * The display name, a space and the provider suffix, e.g. "Work (LG)"; CalendarManager stores
	 * this as an event's calendar name.
	 */
	public final String getLabel() {
		return new StringBuilder(String.valueOf(displayName)).append(' ').append(provider.getSuffix()).toString();
	}

	public final CalendarProvider getProvider() {
		return provider;
	}

	public final String getDatabaseId() {
		return databaseId;
	}

	/**
	 * Ordering and equality use only displayName, so same-named calendars from different providers
	 * compare equal.
	 */
	public int compareTo(Object o) {
		UserCalendar other = (UserCalendar) o;
		return displayName.compareTo(other.displayName);
	}

	public int describeContents() {
		return 0;
	}

	public boolean equals(Object o) {
		return (o != null) ? ((UserCalendar) o).displayName.equals(displayName) : false;
	}

	public String toString() {
		return displayName;
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(accountName);
		parcel.writeString(displayName);
		parcel.writeInt(accessLevel);
		parcel.writeValue(provider);
		// Booleans travel as 1 or 0 ints, and the provider enum through writeValue.
		parcel.writeInt((visible) ? 1 : 0);
		parcel.writeInt(color);
		parcel.writeString(databaseId);
		parcel.writeInt((readOnly) ? 1 : 0);
	}
}
