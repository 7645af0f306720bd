/*
 * Configures a VolumeState for STREAM_VOICE_CALL under one fixed key. Both public constructors
 * route through the private one, which sets the stream type and preferences after the super call.
 */
package com.torrovo.profiles.preference.items;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.torrovo.profiles.R;

/**
 * Volume state for the in-call voice stream, stored under the fixed key "voice_call_volume".
 */
public final class VoiceCallVolumeState extends android.preference2.VolumeState {
	
	public VoiceCallVolumeState(Context context) {
		// The one-argument form leaves preferences null.
		this("voice_call_volume", context, null);
	}
	
	public VoiceCallVolumeState(Context context, SharedPreferences preferences) {
		this("voice_call_volume", context, preferences);
	}

	private VoiceCallVolumeState(String preferenceKey, Context context, SharedPreferences preferences) {
		super(preferenceKey, context, R.string.voice_call_volume_title);
		streamType = AudioManager.STREAM_VOICE_CALL;
		// May be null, as the one-argument constructor passes it.
		this.preferences = preferences;
	}
}
