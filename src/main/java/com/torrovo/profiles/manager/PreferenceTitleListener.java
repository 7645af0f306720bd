/*
 * Keeps a calendar preference's title in step with its chosen value.
 */
package com.torrovo.profiles.manager;

import android.preference.Preference;

import com.torrovo.profiles.R;

final class PreferenceTitleListener implements
        Preference.OnPreferenceChangeListener {
    private CalendarConditionActivity activity;

    PreferenceTitleListener(CalendarConditionActivity calendarConditionActivity) {
        this.activity = calendarConditionActivity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        // The all-calendars value "*" shows as its label.
        preference.setTitle("*".equals(newValue) ? activity.getText(R.string.all_calendars) : (String)newValue);
        // Returning true lets the preference store the new value; any value other than "*" must be
        // a String or the cast fails.
        return true;
    }
}
