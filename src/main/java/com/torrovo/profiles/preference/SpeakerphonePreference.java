/*
 * A check box whose holder mirrors AudioManager's speakerphone flag. setValue copies
 * isSpeakerphoneOn into checked whatever its argument, and apply passes checked to
 * setSpeakerphoneOn. The value read is whatever routing the device has at that moment.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.util.AttributeSet;

import com.torrovo.profiles.R;

/**
 * Check box that routes call audio to the speaker.
 */
public class SpeakerphonePreference extends CheckBoxPreference {
	public SpeakerphonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

	/**
	 * Stored under "speakerphone"; reads and writes AudioManager's speakerphone flag.
	 */
	public static class ValueHolder extends BooleanPreference {
		private final AudioManager audioManager;

		public ValueHolder(Context context) {
			this(context, null);
		}

		public ValueHolder(Context context, SharedPreferences settings) {
			super("speakerphone", context, settings, R.string.speakerphone_title);
			// Fetched once in the constructor and shared by setValue and apply.
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		}

		/**
		 * The argument is ignored; the value is read from AudioManager.
		 */
		@Override
		public final void setValue(Object value) {
			this.checked = this.audioManager.isSpeakerphoneOn();
		}

		@Override
		protected final void apply() {
			// Only the speakerphone flag changes; no other audio mode is touched here.
			this.audioManager.setSpeakerphoneOn(this.checked);
		}
	}
}
