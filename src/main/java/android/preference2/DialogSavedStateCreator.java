/*
 * Parcelable creator that rebuilds DialogPreference.SavedState from a parcel and allocates typed
 * arrays of it.
 */
package android.preference2;

import android.os.Parcel;
import android.os.Parcelable;

final class DialogSavedStateCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel source) {
		return new DialogPreference.SavedState(source);
	}

	@Override
	public final Object[] newArray(int size) {
		return new DialogPreference.SavedState[size];
	}
}
