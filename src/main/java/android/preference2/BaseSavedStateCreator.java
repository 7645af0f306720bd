/*
 * Parcelable creator that rebuilds Preference.BaseSavedState from a parcel and allocates typed
 * arrays of it.
 */
package android.preference2;

import android.os.Parcel;
import android.os.Parcelable;

final class BaseSavedStateCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new Preference.BaseSavedState(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new Preference.BaseSavedState[size];
	}
}
