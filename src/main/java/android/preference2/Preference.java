/*
 * The base row of a preference tree. The constructor reads enabled, title, key, summary and
 * dependency from the tag, then calls createValueHolder with the tag's attributes exposed through
 * attrs. onAttachedToHierarchy binds the row to a PreferenceManager, which supplies shared
 * preferences, ids, dependency lookup and the tree click listener; setActive persists the holder
 * through the manager's editor. Rows are drawn through getView, onCreateView and onBindView, and
 * redrawn through the ChangeNotifier. Per-row state is saved in one Bundle under each row's key.
 */
package android.preference2;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row of a preference screen. A row that edits a profile setting holds it in valueHolder,
 * which is read from the manager's preferences when the row is attached and stored when changed.
 */
public class Preference {

	/** Sorted ascending, as obtainStyledAttributes requires. */
	private static final int[] ATTRS = {android.R.attr.enabled, android.R.attr.title, android.R.attr.key,
			android.R.attr.summary, android.R.attr.dependency};

	/**
	 * Null for rows that edit no setting; subclasses cast it to the holder type their own
	 * createValueHolder returns.
	 */
	public BasePreference valueHolder;
	/** The attributes of the tag, only while the constructor runs. */
	AttributeSet attrs;
	private Context context;
	private PreferenceManager manager;
	private ChangeNotifier notifier;
	private PreferenceChangeListener changeListener;
	private String key;
	private CharSequence title;
	private CharSequence summary;
	private String dependency;
	private boolean enabled = true;
	private Intent intent;
	/**
	 * Taken from manager.nextId() on attach and returned by getId.
	 */
	private long id;

	public Preference(Context context, AttributeSet attrs) {
		this.context = context;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
			enabled = a.getBoolean(0, true);
			title = a.getText(1);
			key = a.getString(2);
			summary = a.getText(3);
			dependency = a.getString(4);
			a.recycle();
		}
		// Set only around createValueHolder so a subclass can read extra attributes there, as
		// RingtonePreference does, and cleared so the AttributeSet is not kept afterwards.
		this.attrs = attrs;
		// Runs before any subclass constructor body, so subclass fields still hold their defaults
		// during this call.
		valueHolder = createValueHolder();
		this.attrs = null;
	}

	protected BasePreference createValueHolder() {
		return null;
	}

	public Context getContext() {
		return context;
	}

	public PreferenceManager getPreferenceManager() {
		return manager;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
		notifyChanged();
	}

	public CharSequence getTitle() {
		return title;
	}

	public void setSummary(CharSequence summary) {
		this.summary = summary;
		notifyChanged();
	}

	public void setSummaryResource(int resId) {
		setSummary(context.getString(resId));
	}

	public CharSequence getSummary() {
		return summary;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		notifyChanged();
	}

	/**
	 * False when disabled, or when the preference named as dependency disables its dependents.
	 */
	public boolean isEnabled() {
		// Without a manager, or with no row under the dependency key, only this row's own flag
		// counts.
		Preference depends = dependency == null || manager == null ? null : manager.findPreference(dependency);
		// Example: a row depending on an unchecked check box whose disableDependentsState is false
		// is disabled even though its own flag is true.
		return enabled && (depends == null || !depends.shouldDisableDependents());
	}

	public void setDependency(String dependency) {
		this.dependency = dependency;
		notifyChanged();
	}

	public String getDependency() {
		return dependency;
	}

	public boolean shouldDisableDependents() {
		// A disabled row disables its own dependents, so disabling passes down a chain of
		// dependencies.
		return !isEnabled();
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setOnPreferenceChangeListener(PreferenceChangeListener listener) {
		changeListener = listener;
	}

	protected boolean callChangeListener(Object newValue) {
		// With no listener every new value is accepted.
		return changeListener == null || changeListener.onPreferenceChange(newValue);
	}

	/**
	 * Redraws the row. Safe from any thread, and a no-op while the row is not shown.
	 */
	public void notifyChanged() {
		if (notifier != null)
			notifier.scheduleChange();
	}

	protected void onClick() {
	}

	void performClick(PreferenceScreen screen) {
		// A disabled row ignores the click entirely, including the tree listener and the intent.
		if (!isEnabled())
			return;
		onClick();
		final PreferenceTreeClickListener listener = manager != null ? manager.getTreeClickListener() : null;
		// A tree listener that returns true has handled the click, and the intent is not started.
		if (listener != null && listener.onPreferenceTreeClick(screen, this))
			return;
		if (intent != null)
			context.startActivity(intent);
	}

	/**
	 * Keeps the manager and reads the setting from its preferences. A setting the profile does not
	 * store yet shows the device's current value, if the device has the setting.
	 */
	public void onAttachedToHierarchy(PreferenceManager manager) {
		this.manager = manager;
		id = manager.nextId();
		if (valueHolder != null) {
			valueHolder.setPreferences(manager.getSharedPreferences());
			// restore returns false when the profile stores no value; then, if the device has the
			// setting, setValue(null) loads the device's current value.
			if (!valueHolder.restore(null) && valueHolder.isAvailable())
				valueHolder.setValue(null);
			// Only an active setting writes its summary from the holder; others keep the summary
			// from the tag.
			if (valueHolder.active)
				updateSummary();
		}
	}

	/**
	 * Makes the setting part of the profile, or not, and stores it.
	 */
	public void setActive(boolean active) {
		// Requires a value holder and an attached manager; without them this throws
		// NullPointerException.
		valueHolder.active = active;
		persistSetting();
		notifyChanged();
	}

	protected void persistSetting() {
		final android.content.SharedPreferences.Editor editor = manager.getEditor();
		valueHolder.save(editor, null);
		// Inside a manager transaction the edit is left uncommitted here.
		if (manager.isNotInTransaction())
			editor.commit();
	}

	/**
	 * True when the setting is live on the device: the profile is active and no higher active
	 * profile holds this setting.
	 */
	public boolean isSettingActive() {
		return manager.applyPreference(valueHolder);
	}

	public boolean isCurrentProfile() {
		return getPreferenceManager().isProfileActive();
	}

	protected void updateSummary() {
		// An inactive setting keeps its current summary and only asks for a redraw.
		if (valueHolder != null && valueHolder.active)
			setSummary(valueHolder.appendSummary(new StringBuffer()).toString());
		else
			notifyChanged();
	}

	void setChangeNotifier(ChangeNotifier notifier) {
		this.notifier = notifier;
	}

	boolean hasCustomView() {
		return false;
	}

	long getId() {
		return id;
	}

	View getView(View convertView, ViewGroup parent) {
		// A recycled convertView is bound again without being re-created, so onBindView must set
		// every part of the row it shows.
		final View view = convertView != null ? convertView : onCreateView(parent);
		onBindView(view);
		return view;
	}

	protected View onCreateView(ViewGroup parent) {
		return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
	}

	private static TextView findText(View view, int id, int otherId) {
		final View found = view.findViewById(id);
		// Falls back to the second id, so both simple_list_item_2 rows (text1, text2) and layouts
		// with title and summary ids are filled.
		return (TextView) (found != null ? found : view.findViewById(otherId));
	}

	/**
	 * Shows title and summary in the row's text1 and text2 (or title and summary) views.
	 */
	protected void onBindView(View view) {
		final TextView titleView = findText(view, android.R.id.text1, android.R.id.title);
		if (titleView != null)
			titleView.setText(title);
		final TextView summaryView = findText(view, android.R.id.text2, android.R.id.summary);
		if (summaryView != null) {
			summaryView.setText(summary);
			// An empty or null summary hides its view, leaving only the title.
			summaryView.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);
		}
		final boolean on = isEnabled();
		view.setEnabled(on);
		if (titleView != null)
			titleView.setEnabled(on);
		if (summaryView != null)
			summaryView.setEnabled(on);
	}

	/**
	 * State of the row across re-creation of the activity. Nothing by default.
	 */
	protected Parcelable onSaveInstanceState() {
		return AbsSavedState.EMPTY_STATE;
	}

	protected void onRestoreInstanceState(Parcelable state) {
	}

	/**
	 * Saves the state of this row under its key.
	 */
	void saveHierarchyState(Bundle container) {
		// Rows without a key have no entry in the shared Bundle, so they neither save nor restore
		// state.
		if (key == null)
			return;
		final Parcelable state = onSaveInstanceState();
		// EMPTY_STATE is skipped, so rows with nothing to save leave no entry.
		if (state != null && state != AbsSavedState.EMPTY_STATE)
			container.putParcelable(key, state);
	}

	void restoreHierarchyState(Bundle container) {
		if (key == null)
			return;
		final Parcelable state = container.getParcelable(key);
		if (state != null)
			onRestoreInstanceState(state);
	}

	static class BaseSavedState extends AbsSavedState {

		public static final Parcelable.Creator CREATOR = new BaseSavedStateCreator();

		BaseSavedState(Parcel source) {
			super(source);
		}

		BaseSavedState(Parcelable superState) {
			super(superState);
		}
	}
}
