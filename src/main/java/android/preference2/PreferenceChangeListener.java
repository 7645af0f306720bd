/*
 * Callback that can veto a preference's new value before it is stored.
 */
package android.preference2;

public interface PreferenceChangeListener {

	/**
	 * Return false to keep the preference from taking the new value.
	 */
	boolean onPreferenceChange(Object newValue);
}
