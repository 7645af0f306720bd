package android.preference2;

/**
 * Notified when the {@link PreferenceManager} dispatches its destroy event.
 */
public interface DestroyListener {

	/**
	 * Runs before the manager dismisses its open dialogs. Listeners added during dispatch are not
	 * called this time.
	 */
	void onDestroy();
}
