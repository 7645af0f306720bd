package com.torrovo.profiles.manager;

import java.util.Comparator;

/**
 * Sorts strings in descending natural order, so "b" comes before "a".
 */
final class ReverseStringComparator implements Comparator
{
	private ToolsActivity activity;
	ReverseStringComparator(ToolsActivity activity)
	{
		this.activity = activity;
	}

	public final int compare(Object obj, Object obj1)
	{
		String s = (String)obj;
		return ((String)obj1).compareTo(s);
	}
}
