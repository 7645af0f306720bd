package com.torrovo.profiles.manager;

import android.preference.Preference;

/**
 * Shows the current value as the title so the entry can be read without opening it.
 */
final class PreferenceTitleListener implements
        Preference.OnPreferenceChangeListener {
    private CalendarConditionActivity activity;

    PreferenceTitleListener(CalendarConditionActivity calendarConditionActivity) {
        this.activity = calendarConditionActivity;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setTitle((String)newValue);
        // Accept the change so the preference also keeps the new value.
        return true;
    }
}
