/*
 * Receives the result of an asynchronous contacts query and fills a CallLogRuleCache with the
 * numbers it returns. The raw values from the "number" column go into target.names and their
 * ListJoiner.normalize forms into target.numbers at the same indexes. target.onNumbersLoaded is
 * then called while the lock on target is still held.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import com.torrovo.profiles.util.ListJoiner;

final class ContactNumberQueryHandler extends AsyncQueryHandler {
	
	private CallLogRuleCache target;

	public ContactNumberQueryHandler(final CallLogRuleCache target, final ContentResolver resolver) {
		super(resolver);
		this.target = target;
	}

	private static String[] readNumbers(final Cursor cursor) {
		String [] numbers = null;
		try {
			// Returns null for a missing or empty cursor; the finally closes the cursor either
			// way.
			if (cursor != null) {
				final int index = cursor.getColumnIndex("number");
				final int count = cursor.getCount();
				if (count != 0) {
					numbers = new String[count];
					int i = 0;
					while (cursor.moveToNext()) {
						final String number = cursor.getString(index);
						numbers[i] = number;
						i++;
					}
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return numbers;
	}
	
	@Override
	protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
		synchronized (target) {
			// Cleared first so that with no rows both arrays end up null.
			target.numbers = null;
			target.names = readNumbers(cursor);
			if (target.names != null) {
				target.numbers = new String[target.names.length];
				for (int i = 0; i < target.names.length; i++) {
					final String name = target.names[i];
					final String number = ListJoiner.normalize(name);
					target.numbers[i] = number;
				}
			}
			target.onNumbersLoaded();
		}
	}
	
}
