/*
 * Lets a preference request a deferred update or an immediate data-changed notice.
 */
package android.preference2;

interface ChangeNotifier {

	void scheduleChange();

	void notifyChanged();
}
