/*
 * A check box for touch and selection sounds. The holder reads
 * Settings.System.SOUND_EFFECTS_ENABLED into checked. On apply, it writes the setting back and
 * also loads or unloads AudioManager's sound effects to match.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference2.BooleanPreference;
import android.preference2.CheckBoxPreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.torrovo.profiles.R;

/**
 * Check box for the sounds played on touch and selection.
 */
public class SoundEffectsPreference extends CheckBoxPreference {
	public SoundEffectsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final BooleanPreference createValueHolder() {
		return new ValueHolder(getContext());
	}

	/**
	 * Stored under "sound_effects"; checked is the system setting Settings.System.SOUND_EFFECTS_ENABLED being nonzero.
	 */
	public static class ValueHolder extends BooleanPreference {
		public ValueHolder(Context context) {
			this(context, null);
		}

		public ValueHolder(Context context, SharedPreferences settings) {
			super("sound_effects", context, settings, R.string.sound_effects_title);
		}

		/**
		 * The argument is ignored; the value is read from the system setting.
		 */
		@Override
		public final void setValue(Object value) {
			// A missing setting defaults to 1, so it reads as checked.
			this.checked = Settings.System.getInt(this.context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0;
		}

		@Override
		protected final void apply() {
			Settings.System.putInt(this.context.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, this.checked ? 1 : 0);
			// Unlike the holders that keep an AudioManager field, this one fetches the manager on
			// each apply.
			AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
			// Loading on checked and unloading otherwise keeps the loaded effects in step with the
			// setting just written.
			if (this.checked)
				audioManager.loadSoundEffects();
			else
				audioManager.unloadSoundEffects();
		}
	}
}
