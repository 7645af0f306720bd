/*
 * Parcelable creator that rebuilds PreferenceScreen.SavedState from a parcel and allocates typed
 * arrays of it.
 */
package android.preference2;

import android.os.Parcel;
import android.os.Parcelable;

final class ScreenSavedStateCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new PreferenceScreen.SavedState(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new PreferenceScreen.SavedState[size];
	}
}
