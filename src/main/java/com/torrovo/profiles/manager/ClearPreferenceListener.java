/*
 * Removes a keyword preference from the calendar activity's keywords group when its new text is
 * empty, and accepts every change, so the value is stored either way.
 */
package com.torrovo.profiles.manager;

import android.preference.Preference;
import android.text.TextUtils;

final class ClearPreferenceListener implements android.preference.Preference.OnPreferenceChangeListener
{
	private CalendarConditionActivity activity;

	ClearPreferenceListener(CalendarConditionActivity activity)
	{
		this.activity = activity;
	}

	public final boolean onPreferenceChange(Preference preference, Object value)
	{
		if(TextUtils.isEmpty((CharSequence)value))
			activity.keywordsGroup.removePreference(preference);
		return true;
	}
}
