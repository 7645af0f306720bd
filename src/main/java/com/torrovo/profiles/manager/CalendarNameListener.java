/*
 * Change listener for a calendar name field that turns each non-empty entered value into a new
 * keyword preference on the calendar activity.
 */
package com.torrovo.profiles.manager;

import android.preference.Preference;
import android.text.TextUtils;

final class CalendarNameListener implements Preference.OnPreferenceChangeListener {
    private CalendarConditionActivity activity;

    CalendarNameListener( CalendarConditionActivity calendarConditionActivity) {
        this.activity = calendarConditionActivity;
    }
    
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
        
        // add in new preference
        if (!TextUtils.isEmpty((CharSequence)newValue)) {
            this.activity.addKeywordPreference((String)newValue);
        }
        
        // Returning false leaves the edited preference's own value unchanged; the text survives
        // only in the added keyword preference.
        return false;
    }

}
