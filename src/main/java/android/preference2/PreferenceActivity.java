/*
 * A ListActivity that owns a PreferenceManager and shows the root adapter of the manager's screen
 * in its list. Activity callbacks are forwarded: list clicks go to the item's performClick,
 * results to the manager's dispatchActivityResult, onStop to notifyDetached and onDestroy to
 * dispatchDestroy. On save, the whole tree's row states go into one Bundle under PREFERENCES_TAG.
 * On restore they are fed back before the base restore runs.
 */
package android.preference2;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.torrovo.profiles.R;

/**
 * A list activity that shows a preference screen held by its {@link PreferenceManager}.
 */
public class PreferenceActivity extends ListActivity implements PreferenceTreeClickListener {

	/**
	 * Key of the Bundle inside the activity state that holds the state of every row.
	 */
	private static final String PREFERENCES_TAG = "android:preferences";

	private PreferenceManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_list_content);
		manager = new PreferenceManager(this);
		// The activity is its own tree click listener and returns false, so clicks fall through to
		// each row's intent.
		manager.setOnPreferenceTreeClickListener(this);
	}

	public PreferenceManager getPreferenceManager() {
		return manager;
	}

	public PreferenceScreen getPreferenceScreen() {
		return manager.getScreen();
	}

	public void setPreferenceScreen(PreferenceScreen screen) {
		// The list adapter is replaced only when the manager accepts the screen and the screen is
		// not null.
		if (manager.setScreen(screen) && screen != null)
			getListView().setAdapter(screen.getRootAdapter());
	}

	public Preference findPreference(CharSequence key) {
		return manager.findPreference(key);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		super.onListItemClick(list, view, position, id);
		final Object item = list.getItemAtPosition(position);
		if (item instanceof Preference)
			((Preference) item).performClick(getPreferenceScreen());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		manager.dispatchActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
		manager.notifyDetached();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		manager.dispatchDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final PreferenceScreen screen = getPreferenceScreen();
		if (screen != null) {
			final Bundle container = new Bundle();
			screen.saveHierarchyState(container);
			outState.putBundle(PREFERENCES_TAG, container);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		final Bundle container = state.getBundle(PREFERENCES_TAG);
		final PreferenceScreen screen = getPreferenceScreen();
		if (container != null && screen != null) {
			// Lets the rows' SavedState classes be found when the Bundle is unparcelled.
			container.setClassLoader(getClass().getClassLoader());
			screen.restoreHierarchyState(container);
		}
		// A screen must already be set, for instance in onCreate, or the saved row states are not
		// applied.
		super.onRestoreInstanceState(state);
	}
}
