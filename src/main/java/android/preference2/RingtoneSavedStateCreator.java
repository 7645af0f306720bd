/*
 * Parcelable creator that restores RingtonePreference.SavedState from a parcel and allocates
 * arrays of that type.
 */
package android.preference2;

import android.os.Parcel;
import android.os.Parcelable;

final class RingtoneSavedStateCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new RingtonePreference.SavedState(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new RingtonePreference.SavedState[size];
	}
}
