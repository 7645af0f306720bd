/*
 * A Runnable that rebuilds a preference adapter when run, so a rebuild can be posted to a
 * handler's thread.
 */
package android.preference2;

/**
 * Rebuilds the adapter's list on the thread of its handler.
 */
final class UpdateRunnable implements Runnable {

	private final PreferenceAdapter adapter;

	UpdateRunnable(PreferenceAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void run() {
		adapter.rebuild();
	}
}
