/*
 * Holds one string with a title, writes it to and reads it from shared preferences, and renders it
 * as "title:value" for summaries.
 */
package android.preference2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One string value stored under the base key, or under "base.sub" when a sub key is given.
 */
public abstract class StringPreference extends BasePreference {

	/**
	 * Null until set or restored; appendSummary then prints the text "null".
	 */
	public String value;
	protected CharSequence title;

	public StringPreference(String baseKey, Context context, int titleRes) {
		super(baseKey, context);
		title = context.getString(titleRes);
	}

	public StringPreference(String baseKey, Context context, SharedPreferences preferences, int titleRes) {
		super(baseKey, context, preferences);
		title = context.getString(titleRes);
	}

	@Override
	public StringBuffer appendSummary(StringBuffer sb) {
		return sb.append(title).append(':').append(value);
	}

	@Override
	public void save(SharedPreferences.Editor editor, String key) {
		super.save(editor, key);
		// Example: base key "ring" with sub key "work" is stored as "ring.work"; the superclass
		// save runs first.
		editor.putString(key != null ? baseKey + '.' + key : baseKey, value);
	}

	/**
	 * A missing key leaves the value null and returns false.
	 */
	@Override
	public boolean restore(String key) {
		final boolean restored = super.restore(key);
		final String localKey = key != null ? baseKey + '.' + key : baseKey;
		value = preferences.getString(localKey, null);
		// True only if the superclass restored and this key exists; the value is read before the
		// check either way.
		return restored && preferences.contains(localKey);
	}
}
