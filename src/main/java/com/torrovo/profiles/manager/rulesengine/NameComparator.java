/*
 * Both arguments are cast to Rule, so any other element type throws ClassCastException, and a null
 * description throws NullPointerException.
 */
package com.torrovo.profiles.manager.rulesengine;

import java.util.Comparator;

/**
 * Orders rules by description, ignoring case.
 */
final class NameComparator implements Comparator {
	
	private RuleManager owner;
	
	NameComparator(RuleManager owner){
		this.owner=owner;
	}

	@Override
	public final int compare(Object a, Object b) {
		Rule ra=(Rule)a;
		Rule rb=(Rule)b;
		return ra.getDescription().compareToIgnoreCase(rb.getDescription());
    }
	
}
