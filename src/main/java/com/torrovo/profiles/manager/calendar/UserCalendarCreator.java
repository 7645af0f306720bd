/*
 * Parcelable creator that rebuilds a UserCalendar from a Parcel and allocates UserCalendar arrays.
 */
package com.torrovo.profiles.manager.calendar;

import android.os.Parcel;
import android.os.Parcelable;

final class UserCalendarCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new UserCalendar(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new UserCalendar[size];
	}
}
