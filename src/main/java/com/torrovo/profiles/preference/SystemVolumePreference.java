/*
 * Volume control for the system sound stream. Everything except the key, title and stream type
 * comes from VolumeState, which the holder configures in its constructor.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.VolumePreference;
import android.preference2.VolumeState;
import android.util.AttributeSet;

import com.torrovo.profiles.R;

/**
 * System sounds volume setting; its state lives in the ValueHolder created below.
 */
public class SystemVolumePreference extends VolumePreference {
	public SystemVolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final VolumeState createValueHolder() {
		return new ValueHolder(getContext());
	}

	/**
	 * Volume state stored under the key "system_volume" and applied to STREAM_SYSTEM.
	 */
	public static class ValueHolder extends VolumeState {
		public ValueHolder(Context context) {
			this(context, null);
		}

		public ValueHolder(Context context, SharedPreferences settings) {
			// The super call is given no settings, so the stream type and preferences are assigned
			// afterwards. With the one-argument constructor, preferences stays null.
			super("system_volume", context, R.string.system_volume_title);

			streamType = AudioManager.STREAM_SYSTEM;
			this.preferences = settings;
		}
	}
}
