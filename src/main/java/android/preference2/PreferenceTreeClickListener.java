/*
 * Gets the chance to handle a click on a preference within its screen.
 */
package android.preference2;

interface PreferenceTreeClickListener {

	boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference);
}
