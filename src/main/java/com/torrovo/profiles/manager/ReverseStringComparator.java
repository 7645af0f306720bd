/*
 * Sorts strings in descending natural order by comparing the second argument to the first, e.g.
 * "b" before "a"; both arguments must be Strings.
 */
package com.torrovo.profiles.manager;

import java.util.Comparator;

final class ReverseStringComparator implements Comparator
{
	private ToolsActivity activity;
	ReverseStringComparator(ToolsActivity activity)
	{
		this.activity = activity;
	}

	public final int compare(Object first, Object second)
	{
		String s = (String)first;
		return ((String)second).compareTo(s);
	}
}
