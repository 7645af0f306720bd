/*
 * Parcelable creator that restores CheckBoxPreference.SavedState from a parcel and allocates
 * arrays of that type.
 */
package android.preference2;

import android.os.Parcel;
import android.os.Parcelable;

final class CheckBoxSavedStateCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new CheckBoxPreference.SavedState(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new CheckBoxPreference.SavedState[size];
	}
}
