/*
 * Base for rule items holding one string value, read from and written to a Parcel as a single
 * string; subclasses give type, flag and summary, and matches is false unless overridden.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.os.Parcel;
import android.text.TextUtils;

import java.util.Random;

public abstract class RuleItem {
        
	protected String value;
        
	public RuleItem(Parcel data) {
		value = data.readString();
	}
	public RuleItem(String value) {
		this.value = value;
	}
	public abstract String getType();
	public abstract long getFlag();
	public boolean matches(Environment2 env) {
		return false;
	}
	public abstract String getSummary();
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
	}
	public final void setValue(String value) {
		this.value = value;
	}
	public final String getValue() {
		return value;
	}
	public static String normalizeId(String id) {
		// Trimmed first so that whitespace-only ids count as empty.
		if (id != null) id = id.trim();
		// A null, empty or blank id becomes '@' plus a number below 1000000, e.g. "@4821"; the
		// generator is seeded with the current time, so calls in the same millisecond give the
		// same id.
		if (TextUtils.isEmpty(id)) {
			Random r = new Random(System.currentTimeMillis());
			id = new StringBuilder().append('@').append(String.valueOf(r.nextInt(1000000))).toString();
		}
		return id;
	}
}
