/*
 * A list preference for the screen-off timeout whose summary shows the chosen entry, refreshed
 * when the item is attached and on every setValue. Its value holder reads and writes
 * Settings.System.SCREEN_OFF_TIMEOUT as a decimal string of milliseconds. It builds the profile
 * summary by matching that string against the XML value array.
 */
package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference2.BasePreference;
import android.preference2.ListPreference;
import android.preference2.PreferenceManager;
import android.preference2.StringPreference;
import android.provider.Settings;
import android.util.AttributeSet;

import com.torrovo.profiles.R;

/**
 * List of screen timeouts; entries and values (milliseconds) come from the XML.
 */
public class ScreenTimeoutPreference extends ListPreference {
	public ScreenTimeoutPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onAttachedToHierarchy(PreferenceManager manager) {
		super.onAttachedToHierarchy(manager);
		// Shows the entry text for the current value as soon as the item joins a screen.
		setSummary(getEntry());
	}

	@Override
	public final void setValue(String value) {
		super.setValue(value);
		// Refreshing after super.setValue keeps the summary from showing the previous entry.
		setSummary(getEntry());
	}

	@Override
	protected final BasePreference createValueHolder() {
		return new ValueHolder(getContext());
	}

	/**
	 * Holds the screen off timeout in milliseconds, as a string.
	 */
	public static class ValueHolder extends StringPreference {
		public ValueHolder(Context context) {
			this(context, null);
		}

		public ValueHolder(Context context, SharedPreferences settings) {
			super("screen_timeout", context, settings, R.string.screen_timeout_title);
		}

		/**
		 * Appends "title:entry"; a value not in the list appends nothing.
		 */
		@Override
		public final StringBuffer appendSummary(StringBuffer buf) {
			if (value != null) {
				Resources resources = context.getResources();
				String[] entries = resources.getStringArray(R.array.screen_timeout_entries);
				String[] values = resources.getStringArray(R.array.screen_timeout_values);
				// Searches from the end, so with duplicate values the last matching index wins.
				// The entries and values arrays must have the same length and order, or the wrong
				// label is shown or the index runs out of range. Example: a value of "60000" found
				// at values[2] appends the title, ':' and entries[2].
				for (int i = values.length; --i >= 0; ) {
					if (value.equals(values[i])) {
						return buf.append(title).append(':').append(entries[i]);
					}
				}
			}
			return buf;
		}

		/**
		 * The argument is ignored; the value is read from the system setting.
		 */
		@Override
		public final void setValue(Object val) {
			// The default of 60000 yields "60000" when the setting is missing.
			value = String.valueOf(Settings.System.getInt(context.getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, 60000));
		}

		@Override
		protected final void apply() {
			// parseInt throws NumberFormatException on text that is not a decimal integer. Strings
			// produced by setValue always parse.
			Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT,
					Integer.parseInt(value));
		}
	}
}
