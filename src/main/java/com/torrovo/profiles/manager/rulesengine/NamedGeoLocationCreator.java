/*
 * Parcelable creator that rebuilds NamedGeoLocation objects through their Parcel constructor and
 * allocates typed arrays for them.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.os.Parcel;
import android.os.Parcelable;

final class NamedGeoLocationCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new NamedGeoLocation(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NamedGeoLocation[size];
    }
}
