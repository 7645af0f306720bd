package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torrovo.profiles.util.ListJoiner;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton cache of unread text messages, like CallLogRuleCache for missed calls. names holds the
 * senders' addresses and numbers their normalized forms, index-aligned.
 */
public final class SmsRuleMonitor extends RuleSourceBase {

	private static final Uri SMS_URI = Uri.parse("content://sms");
	private static final Uri INBOX_URI = Uri.parse("content://sms/inbox");
	private static SmsRuleMonitor instance;

	String[] names;
	String[] numbers;
	private CallObserver observer;

	public synchronized static SmsRuleMonitor getInstance() {
		if (instance == null)
			instance = new SmsRuleMonitor();
		return instance;
	}

	@Override
	protected void start(Context context) {
		observer = new CallObserver(this, context, SMS_URI);
		observer.register();
	}

	@Override
	protected void stop() {
		if (observer != null) {
			observer.unregister();
			observer = null;
		}
	}

	/** Reads the senders of the unread inbox messages, then tells the listeners. */
	@Override
	public void reload(Context context) {
		String[] found = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(INBOX_URI, new String[] {"address"}, "read=0", null, null);
			if (cursor != null && cursor.getCount() > 0) {
				found = new String[cursor.getCount()];
				for (int i = 0; cursor.moveToNext(); i++) found[i] = cursor.getString(0);
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		synchronized (this) {
			names = found;
			numbers = null;
			if (found != null) {
				numbers = new String[found.length];
				for (int i = 0; i < found.length; i++) numbers[i] = ListJoiner.normalize(found[i]);
			}
			onNumbersLoaded();
		}
	}

	public boolean isEmpty() {
		return numbers == null || numbers.length == 0;
	}

	@Override
	public void clear() {
		numbers = null;
	}

	/** Prefix match, as CallLogRuleCache.matchesAny. */
	public synchronized boolean matchesAny(List given) {
		if (isEmpty() || given == null) return false;
		for (String number : numbers)
			for (Object n : given)
				if (number != null && number.startsWith((String) n)) return true;
		return false;
	}

	public synchronized String[] matchNames(List given, String[] defaultNames) {
		if (isEmpty() || given == null || given.isEmpty()) return defaultNames;
		Set result = new HashSet(defaultNames.length);
		Collections.addAll(result, defaultNames);
		for (int j = 0; j < numbers.length; j++)
			for (Object n : given)
				if (numbers[j] != null && numbers[j].startsWith((String) n)) result.add(names[j]);
		return (String[]) result.toArray(defaultNames);
	}

	public synchronized String[] mergeNames(String[] defaultNames) {
		Set result = new HashSet(defaultNames.length);
		Collections.addAll(result, defaultNames);
		if (names != null) Collections.addAll(result, names);
		return (String[]) result.toArray(defaultNames);
	}
}
