package com.torrovo.profiles.preference;

import android.content.Context;
import android.preference2.VolumePreference;
import android.preference2.VolumeState;
import android.util.AttributeSet;

/**
 * Media volume setting; its state lives in the ValueHolder created below.
 */
public class MediaVolumePreference extends VolumePreference {
	public MediaVolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final VolumeState createValueHolder() {
		return new MediaVolumePreference$ValueHolder(getContext());
	}
}
