/*
 * Holds one ringtone type's sound URI under baseKey in the shared preferences and writes it to the
 * system default when applied. save and restore keep the URI as a string. setValue ignores its
 * argument and loads the current system default instead. apply passes the URI to RingtoneManager,
 * with a rule that depends on Environment2.sdkVersion.
 */
package android.preference2;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.torrovo.profiles.manager.rulesengine.Environment2;

/**
 * Holds the system default ringtone URI for one ringtone type and writes it back when applied.
 */
public class RingtoneState extends BasePreference {

	protected Uri ringtone;
	protected int ringtoneType;

	public RingtoneState(String key, int ringtoneType, Context context) {
		super(key, context);
		this.ringtoneType = ringtoneType;
	}

	public RingtoneState(String key, Context context) {
		this(key, RingtoneManager.TYPE_RINGTONE, context);
	}

	@Override
	public final void save(SharedPreferences.Editor editor, String key) {
		super.save(editor, key);
		// Example: baseKey "ring" with key "x" gives "ring.x"; a null key uses baseKey alone, the
		// same way restore builds it.
		final String localKey = key != null ? baseKey + '.' + key : baseKey;
		// A null URI is stored as an empty string, which restore reads back as null.
		editor.putString(localKey, ringtone != null ? ringtone.toString() : "");
	}

	@Override
	public final void setValue(Object newValue) {
		// The argument is ignored. The value is always taken from the current system default for
		// this type.
		ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
	}

	@Override
	public final boolean restore(String key) {
		final boolean restored = super.restore(key);
		final String localKey = key != null ? (baseKey + '.' + key) : baseKey;
		String uri = preferences.getString(localKey, null);
		ringtone = !TextUtils.isEmpty(uri) ? Uri.parse(uri) : null;
		// True only when the base restore succeeds and this key exists; a missing key leaves
		// ringtone null and returns false, so the row loads the device default instead.
		return restored && preferences.contains(localKey);
	}

	@Override
	protected final void apply() {

		// Below SDK 5 a null URI is never applied. From 5 on, an empty URI becomes null and is
		// applied, clearing the default.
		if (Environment2.sdkVersion < 5) {
			if (ringtone == null)
				return;
		} else if (ringtone != null && ringtone.toString().length() == 0)
			ringtone = null;
		// Writes the system default for this holder's ringtone type.
		RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, ringtone);
	}
}
