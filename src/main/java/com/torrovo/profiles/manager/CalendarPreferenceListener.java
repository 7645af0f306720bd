/*
 * Checks a calendar offset typed as text and retitles the preference to show it, for both the
 * start-earlier and finish-later settings; returning false rejects the new value.
 */
package com.torrovo.profiles.manager;

import android.preference.Preference;
import android.text.TextUtils;
import android.widget.Toast;

import com.torrovo.profiles.R;

final class CalendarPreferenceListener implements android.preference.Preference.OnPreferenceChangeListener
{
	private CalendarConditionActivity activity;

	CalendarPreferenceListener(CalendarConditionActivity activity)
	{
		this.activity = activity;
	}

	public final boolean onPreferenceChange(Preference preference, Object value)
	{
		try
		{
			int offset;
			// Empty input counts as an offset of zero.
			if(TextUtils.isEmpty((String)value))
				offset = 0;
			else
				offset = Integer.valueOf((String)value).intValue();
			// The key picks which pair of title strings applies; any key other than start-earlier
			// gets the finish-later titles.
			boolean isStartEarlier = preference.getKey().equals(activity.getText(R.string.calendar_start_earlier_key));
			int titleId;
			if(isStartEarlier)
				titleId = R.string.calendar_start_earlier_title;
			else
				titleId = R.string.calendar_finish_later_title;
			int titleByFormatId;
			if(isStartEarlier)
				titleByFormatId = R.string.calendar_start_earlier_by_title;
			else
				titleByFormatId = R.string.calendar_finish_later_by_title;
			// Zero restores the plain title and a positive value fills the by-title format, e.g.
			// 15 is passed as the format's argument; negative numbers and non-numeric text fall
			// through to the toast and return false.
			if(offset >= 0)
			{
				if(offset == 0)
					preference.setTitle(activity.getText(titleId));
				if(offset > 0)
					preference.setTitle(String.format(activity.getText(titleByFormatId).toString(), new Object[] { Integer.valueOf(offset) }));
				return true;
			}
		}
		catch(NumberFormatException ex)
		{}
		Toast.makeText(activity, activity.getText(R.string.invalid_number), Toast.LENGTH_LONG).show();
		return false;
	}
}
