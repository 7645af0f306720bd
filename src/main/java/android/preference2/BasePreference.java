/*
 * Stores a setting's active flag under the key plus ".active" and restores it from the shared
 * preferences. It runs the subclass's apply only while that flag is set, and failures there are
 * logged rather than thrown.
 */
package android.preference2;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Base for settings that are saved, restored and applied when active.
 */
public abstract class BasePreference implements Cloneable {

	protected String baseKey;
	private String activeKey;
	protected Context context;
	protected SharedPreferences preferences;
	private String key;	
	public boolean active;
	public boolean pending;

	protected abstract void apply();

	public abstract void setValue(Object newValue);

	public BasePreference(String key, Context context) {

		baseKey = key;
		// Derived once, so a key of "volume" always keeps its flag under "volume.active", whatever
		// key save or restore receive.
		activeKey = key + ".active";
		this.context = context;
	}

	public BasePreference(String key, Context context, SharedPreferences preferences) {

		this(key, context);
		this.preferences = preferences;
	}

	public final void setPreferences(SharedPreferences preferences) {

		this.preferences = preferences;
	}

	public boolean isAvailable() { return true; }

	public boolean migrate(Context context, int version) { return false; }
	
	public StringBuffer appendSummary(StringBuffer sb) {
		return sb;
	}

	public void save(SharedPreferences.Editor editor, String key) {
		// The key is only recorded in the field here; the active flag itself is stored under
		// activeKey regardless of it.
		this.key = key;
		editor.putBoolean(activeKey, active);
	}

	public boolean restore(String key) {
		this.key = key;
		// preferences must already be set, by the three-argument constructor or setPreferences, or
		// this call fails; a missing flag reads as inactive.
		active = preferences.getBoolean(activeKey, false);
		return true;
	}

	public final boolean readActive(SharedPreferences preferences) {

		return preferences.getBoolean(activeKey, false);
	}

	public final void applyIfActive() {

		// Inactive settings are skipped. Any Throwable from apply is swallowed so the caller
		// continues, and it is logged only when debug logging is on.
		if (active) {
			try {
				apply();
			} catch (Throwable error) {
				if (Environment2.debugLogging)
					ProfileStorage.logException("Cannot apply preference:" + getClass().getName(), error);
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
