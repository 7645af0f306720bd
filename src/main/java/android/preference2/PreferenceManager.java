/*
 * Holds the per-activity state a preference screen shares: the SharedPreferences file and editor,
 * the profile, id and request-code counters, and lazily created lists of activity-result, destroy
 * and detach listeners plus open dialogs. The lists are edited under the manager's lock; dispatch
 * copies a list under the lock and calls the listeners outside it, so a listener may unregister
 * itself during its callback. inflateScreen opens a transaction so that every editor handed out
 * during inflation is one shared editor, committed once when the transaction closes.
 */
package android.preference2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torrovo.profiles.R;

import java.util.ArrayList;
import java.util.List;

public final class PreferenceManager {

	private int nextId;
	private Activity activity;
	private Context context;
	private List dialogs;
	private List destroyListeners;
	private List activityResultListeners;
	private List stateListeners;
	private PreferenceScreen screen;
	private PreferenceTreeClickListener treeClickListener;
	private String sharedPrefsName;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private com.torrovo.profiles.profile.Profile profile;
	private int mode;
	private boolean inTransaction;
	/**
	 * Request codes start at 0 and only ever increase.
	 */
	private long nextRequestCode = 0;

	PreferenceManager(Activity activity) {

		this.activity = activity;
		// View ids start at 100; nextId hands them out in increasing order.
		nextId = 100;
		context = activity;
		// The package's default file name, e.g. package "a.b" gives "a.b_preferences".
		setSharedPreferencesName(activity.getPackageName() + "_preferences");
	}

	private void setInTransaction(boolean inTransaction) {

		// Leaving a transaction commits the shared editor; the editor object stays cached, so a
		// later transaction keeps using it.
		if (!inTransaction && editor != null)
			editor.commit();

		this.inTransaction = inTransaction;
	}

	private void dismissDialogs() {

		final List dialogs;
		synchronized (this) {
			if (this.dialogs == null)
				return;

			// Copied and cleared under the lock, then dismissed outside it, newest first, so a
			// dismiss callback that calls removeDialog does not touch the list being walked.
			dialogs = new ArrayList(this.dialogs);
			this.dialogs.clear();
		}

		for (int n = dialogs.size() - 1; n >= 0; n--)
			((DialogInterface) dialogs.get(n)).dismiss();
	}

	final long nextRequestCode() {

		synchronized (this) {
			// Post-increment returns the old value, so the first code handed out is 0.
			return nextRequestCode++;
		}
	}

	public final Preference findPreference(CharSequence key) {

		return screen == null ? null : screen.findPreference(key);
	}

	public final PreferenceScreen inflateScreen(Context context, PreferenceScreen rootNode) {

		setInTransaction(true);
		final ScreenInflater inflater = new ScreenInflater(context, this);
		// The layout resource is fixed here; rootNode only goes to the inflater as the given root.
		final PreferenceScreen screen = (PreferenceScreen) inflater.inflate(R.xml.settings, rootNode, true);
		screen.attachToManager(this);
		setInTransaction(false);
		return screen;
	}

	final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {

		final List listeners;
		synchronized (this) {
			if (activityResultListeners == null)
				return;
			listeners = new ArrayList(activityResultListeners);
		}

		final int count = listeners.size();
		for (int n = 0; n < count; n++) {
			// The first listener that returns true consumes the result, and later ones are not
			// called.
			if (((ActivityResultListener) listeners.get(n)).onActivityResult(requestCode, resultCode, data))
				break;
		}
	}

	final void addDialog(DialogInterface dialog) {

		synchronized (this) {
			if (dialogs == null)
				dialogs = new ArrayList();
			dialogs.add(dialog);
		}
	}

	public final void addActivityResultListener(ActivityResultListener listener) {

		synchronized (this) {
			if (activityResultListeners == null)
				activityResultListeners = new ArrayList();

			// A listener registered twice is kept once, so it is called only once; the destroy and
			// state lists below follow the same rule.
			if (!activityResultListeners.contains(listener))
				activityResultListeners.add(listener);
		}
	}

	final void setOnPreferenceTreeClickListener(PreferenceTreeClickListener listener) {
		treeClickListener = listener;
	}

	final void addDestroyListener(DestroyListener listener) {

		synchronized (this) {
			if (destroyListeners == null)
				destroyListeners = new ArrayList();

			if (!destroyListeners.contains(listener))
				destroyListeners.add(listener);
		}
	}

	final void addStateListener(StateListener listener) {

		synchronized (this) {
			if (stateListeners == null)
				stateListeners = new ArrayList();

			if (!stateListeners.contains(listener))
				stateListeners.add(listener);
		}
	}

	public final void setProfile(com.torrovo.profiles.profile.Profile profile) {
		this.profile = profile;
	}

	public final void setSharedPreferencesName(String sharedPrefsName) {

		this.sharedPrefsName = sharedPrefsName;
		// Dropping the cached instance makes the next getSharedPreferences open the file under the
		// new name.
		preferences = null;
	}

	public final boolean setScreen(PreferenceScreen screen) {

		boolean changed = false;
		// A reference comparison: true only when a different screen object is set.
		if (screen != this.screen) {
			this.screen = screen;
			changed = true;
		}
		return changed;
	}

	public final boolean applyPreference(BasePreference preference) {

		// Needs a profile set through setProfile first; the decision is left to the profile.
		return profile.controlsSetting(activity, com.torrovo.profiles.profile.ProfileManager.getInstance(activity), preference);
	}

	public final com.torrovo.profiles.profile.Profile getProfile() {
		return profile;
	}

	final void removeDialog(DialogInterface dialog) {

		synchronized (this) {
			if (dialogs != null)
				dialogs.remove(dialog);
		}
	}

	final void removeDestroyListener(DestroyListener listener) {

		synchronized (this) {
			if (destroyListeners != null)
				destroyListeners.remove(listener);
		}
	}

	final void removeStateListener(StateListener listener) {

		synchronized (this) {
			if (stateListeners != null)
				stateListeners.remove(listener);
		}
	}

	public final boolean isProfileActive() {
		return profile.active;
	}

	public final void setPrivateMode() {
		// The cached instance is dropped so the next access opens the file with this mode.
		mode = Context.MODE_PRIVATE;
		preferences = null;
	}

	public final SharedPreferences getSharedPreferences() {

		if (preferences == null)
			preferences = context.getSharedPreferences(sharedPrefsName, mode);
		return preferences;
	}

	final PreferenceScreen getScreen() {
		return screen;
	}

	final SharedPreferences.Editor getEditor() {
		// Inside a transaction every caller shares one lazily created editor that
		// setInTransaction(false) commits; outside one, each call returns a new editor the caller
		// must commit.
		return inTransaction ? (editor == null ? (editor = getSharedPreferences().edit()) : editor) : getSharedPreferences().edit();
	}

	final boolean isNotInTransaction() {
		return !inTransaction;
	}

	public final Activity getActivity() {
		return activity;
	}

	final void notifyDetached() {

		final List listeners;
		synchronized (this) {
			if (stateListeners == null)
				return;
			listeners = new ArrayList(stateListeners);
		}

		final int count = listeners.size();
		for (int n = 0; n < count; n++)
			((StateListener) listeners.get(n)).onDetached();
	}

	final void dispatchDestroy() {

		List listeners = null;
		synchronized (this) {
			if (destroyListeners != null)
				listeners = new ArrayList(destroyListeners);
		}

		if (listeners != null) {
			final int count = listeners.size();
			for (int n = 0; n < count; n++)
				((DestroyListener) listeners.get(n)).onDestroy();
		}
		// Runs after every destroy listener, so listeners still see their dialogs before they are
		// dismissed.
		dismissDialogs();
	}

	/**
	 * Returns the next identifier for view elements on this screen.
	 *
	 * @return The id
	 */
	public final int nextId() {
		synchronized (this) {
			// The first call returns 100, the next 101, and so on.
			return nextId++;
		}
	}

	final void clearDialogs() {
		dismissDialogs();
	}

	final PreferenceTreeClickListener getTreeClickListener() {
		return treeClickListener;
	}
}
