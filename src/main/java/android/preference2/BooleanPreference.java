/*
 * Holds an on/off value stored beside the inherited active flag, and renders it in the summary as
 * the label, a colon, then the localized on or off text.
 */
package android.preference2;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrovo.profiles.R;

public class BooleanPreference extends BasePreference {

	public boolean checked;
	private CharSequence summary;

	public BooleanPreference(String baseKey, Context context, int summary) {
		this(baseKey, context, null, summary);
	}

	public BooleanPreference(String baseKey, Context context, SharedPreferences preferences, int summary) {
		super(baseKey, context, preferences);
		this.summary = context.getString(summary);
	}

	public BooleanPreference(String baseKey, Context context, CharSequence summary) {
		super(baseKey, context);
		this.summary = summary;
	}

	@Override
	protected void apply() {}

	@Override
	public final StringBuffer appendSummary(StringBuffer sb) {
		return sb.append(summary).append(':').append(context.getString(checked ? R.string.on : R.string.off));
	}

	@Override
	public final void save(SharedPreferences.Editor editor, String key) {
		super.save(editor, key);
		// With a key the value goes under base.key, e.g. base "sync" and key "p1" give "sync.p1";
		// with a null key it goes under the base key alone.
		editor.putBoolean(key != null ? baseKey + '.' + key : baseKey, checked);
	}

	@Override
	public void setValue(Object newValue) {
		// A null value clears the flag; a non-Boolean value fails the cast.
		this.checked = newValue != null ? (Boolean) newValue : false;
	}

	@Override
	public final boolean restore(String key) {
		boolean restored = super.restore(key);
		final String localKey = key != null ? baseKey + '.' + key : baseKey;
		checked = preferences.getBoolean(localKey, false);
		// Succeeds only when the value key actually exists, so an unsaved profile returns false
		// while checked falls back to false.
		return restored && preferences.contains(localKey);
	}
}
