/*
 * Edits a CalendarCondition through a preference screen. setUpPreferences finds the checkboxes,
 * time fields, calendar list and keyword group and attaches listeners. onLoadItem copies the
 * stored condition into them, and onStoreFields writes them back, after which onRuleSaved makes
 * RulesManager reload calendar state. Keywords live as one EditTextPreference each inside
 * keywordsGroup, next to the add-keyword entry, and collectKeywords turns them back into a list.
 * onSaveInstanceState and onLoad carry the keywords, time offsets and calendar choice across
 * recreation.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.text.TextUtils;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.calendar.CalendarManager;
import com.torrovo.profiles.manager.rulesengine.CalendarCondition;
import com.torrovo.profiles.manager.rulesengine.Condition;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import java.util.ArrayList;
import java.util.List;

public class CalendarConditionActivity extends PreferenceBasedRuleItemActivity {
	private CalendarCondition calendarRule;
	/**
	 * Next display order for an added keyword row; it only increases, so new keywords appear below
	 * earlier ones.
	 */
	private int keywordOrder = 1;

	private CheckBoxPreference busyCheckBox;
	private CheckBoxPreference allDayCheckBox;
	private ListPreference calendarsPref;
	private EditTextPreference addKeywordPref;

	private EditTextPreference earlierPref;
	private EditTextPreference laterPref;

	PreferenceGroup keywordsGroup;

	/**
	 * One listener instance is shared by all keyword rows, and another by both time fields.
	 */
	private Preference.OnPreferenceChangeListener keywordChangeListener = new ClearPreferenceListener(
			this);
	private Preference.OnPreferenceChangeListener timeChangeListener = new CalendarPreferenceListener(
			this);

	/**
	 * The stored value is trimmed but the title keeps the text as given.
	 */
	void addKeywordPreference(String name) {
		EditTextPreference pref = new EditTextPreference(this);
		pref.setText(name.trim());
		pref.setTitle(name);
		pref.setSummary(R.string.keyword_summary);
		pref.setOrder(keywordOrder++);
		pref.setOnPreferenceChangeListener(keywordChangeListener);
		keywordsGroup.addPreference(pref);
	}

	private ArrayList collectKeywords() {
		ArrayList keywords = new ArrayList();
		// Walks the group from first to last, so the result is in display order.
		for (int i = 0; i < keywordsGroup.getPreferenceCount(); i++) {
			EditTextPreference keywordPref = (EditTextPreference) keywordsGroup
					.getPreference(i);
			// Skips the add-keyword entry, which sits in the same group, by its key.
			if (!getText(R.string.add_keyword_key).equals(keywordPref.getKey()))
				keywords.add(keywordPref.getText());
		}
		// An empty keyword list is stored as the single wildcard "*"; onLoad and onLoadItem drop
		// "*" again, so it never shows as a keyword row.
		if (keywords.size() == 0)
			keywords.add("*");//$NON-NLS-1$
		return keywords;
	}

	@Override
	protected final void setUpPreferences() {
		this.busyCheckBox = (CheckBoxPreference) this
				.findPreference(getText(R.string.calendar_busy_only_key));
		this.allDayCheckBox = (CheckBoxPreference) this
				.findPreference(getText(R.string.calendar_all_day_key));
		this.earlierPref = (EditTextPreference) this
				.findPreference(getText(R.string.calendar_start_earlier_key));
		this.earlierPref.setOnPreferenceChangeListener(timeChangeListener);
		this.laterPref = (EditTextPreference) this
				.findPreference(getText(R.string.calendar_finish_later_key));
		this.laterPref.setOnPreferenceChangeListener(timeChangeListener);

		this.calendarsPref = (ListPreference) this
				.findPreference(getText(R.string.calendar_calendars_key));
		CalendarManager calManager = CalendarManager.getInstance(this);
		// Display entries are built with the all-calendars label and the stored values with "*",
		// the same marker onLoad treats as all calendars.
		this.calendarsPref.setEntries(calManager
				.getCalendarNames(getText(R.string.all_calendars).toString()));

		this.calendarsPref.setEntryValues(calManager.getCalendarNames("*")); //$NON-NLS-1$
		this.calendarsPref
				.setOnPreferenceChangeListener(new PreferenceTitleListener(this));

		this.keywordsGroup = (PreferenceGroup) this
				.findPreference(getText(R.string.keywords_group_key));
		
		this.addKeywordPref = (EditTextPreference) findPreference(getText(R.string.add_keyword_key));
		this.addKeywordPref.setOnPreferenceChangeListener(new CalendarNameListener(this));
	}

	@Override
	protected final void onLoad(Bundle savedInstanceState) {
		// Feeds the restored text to the time listener directly, as if the user had entered it.
		timeChangeListener.onPreferenceChange(earlierPref, savedInstanceState
				.getString((String) getText(R.string.calendar_start_earlier_key)));
		timeChangeListener.onPreferenceChange(laterPref, savedInstanceState
				.getString((String) getText(R.string.calendar_finish_later_key)));
		String calendar = savedInstanceState
				.getString((String) getText(R.string.calendar_calendars_key));
		calendarsPref
				.setTitle(calendar == null || "*".equals(calendar) ? this
						.getText(R.string.all_calendars) : calendar);
		ArrayList<String> names = savedInstanceState
				.getStringArrayList("keywords");
		for (String name : names) {
			if (!name.equals("*")) { //$NON-NLS-1$
				this.addKeywordPreference(name);
			}
		}
	}

	@Override
	protected final void onLoadItem(Condition item) {
		CalendarCondition calendarCondition = (CalendarCondition) item;
		this.busyCheckBox.setChecked(calendarCondition.isBusy());
		// The all-day checkbox is stored inverted: checked means the condition is not all-day.
		// onStoreFields inverts it back.
		this.allDayCheckBox.setChecked(!calendarCondition.isAllDay());
		// Stored offsets are milliseconds and are shown as whole minutes; e.g. 300000 becomes "5",
		// and any remainder below a minute is dropped.
		this.earlierPref
				.setText(String.valueOf(calendarCondition.getEarlier() / 60000L));
		timeChangeListener.onPreferenceChange(earlierPref, this.earlierPref
				.getText());
		this.laterPref
				.setText(String.valueOf(calendarCondition.getLater() / 60000L));
		timeChangeListener.onPreferenceChange(laterPref, this.laterPref
				.getText());
		this.calendarsPref.setValue(calendarCondition.getCalendarName());
		calendarsPref
				.setTitle(calendarCondition.isAnyCalendar() ? this
						.getText(R.string.all_calendars)
						: calendarCondition.getCalendarName());
		List<String> keywords = (List<String>) calendarCondition.getNames();
		for (String keyword : keywords) {
			if (!keyword.equals("*")) {
				addKeywordPreference(keyword);
			}
		}
	}

	@Override
	protected final void onStoreFields() {
		this.calendarRule.setNames(collectKeywords());
		this.calendarRule.setCalendarName(this.calendarsPref.getValue());
		this.calendarRule.setBusy(this.busyCheckBox.isChecked());
		this.calendarRule.setAllDay(!this.allDayCheckBox.isChecked());
		// Minutes back to milliseconds, e.g. "5" becomes 300000. An emptied field, which
		// CalendarPreferenceListener accepts, reads as 0. The int product stays exact only up to
		// 35791 minutes.
		String earlier = this.earlierPref.getText(), later = this.laterPref.getText();
		this.calendarRule.setEarlier(Integer
				.valueOf(TextUtils.isEmpty(earlier) ? "0" : earlier).intValue() * 60 * 1000);
		this.calendarRule.setLater(Integer.valueOf(TextUtils.isEmpty(later) ? "0" : later)
				.intValue() * 60 * 1000);
	}

	@Override
	protected final void onRuleSaved() {
		RulesManager.getInstance().reloadCalendar(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.calendarRule = (CalendarCondition) this.ruleItem;
		this.getListView().setOnItemLongClickListener(
				new CalendarLongClickListener(this));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keywords are taken from the current rows, so a recreated screen keeps unsaved edits;
		// with no rows this holds the wildcard, which onLoad skips.
		ArrayList<String> keywords = collectKeywords();
		outState.putStringArrayList("keywords", keywords);
		outState
				.putString(
						(String) getText(R.string.calendar_start_earlier_key),
						this.earlierPref.getText());
		outState
				.putString(
						(String) getText(R.string.calendar_finish_later_key),
						this.laterPref.getText());
		outState.putString((String) getText(R.string.calendar_calendars_key),
				this.calendarsPref.getValue());
		super.onSaveInstanceState(outState);
	}
}
