/*
 * A one-method callback interface taking no arguments and returning nothing.
 */
package android.preference2;

/**
 * Told by the {@link PreferenceManager} when the screen's activity stops.
 */
interface StateListener {

	void onDetached();
}
