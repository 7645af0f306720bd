package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.provider.CallLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton cache of unseen missed calls. names and numbers are index-aligned: matchNames reads
 * names[j] for a hit on numbers[j], so names must be at least as long as numbers.
 */
public final class CallLogRuleCache extends RuleSourceBase {
	
	String[] names;
	String[] numbers;
	private CallObserver observer;
	private static CallLogRuleCache instance;
	
	private static final String[] projection=new String[]{
			CallLog.Calls.NUMBER
	};

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public synchronized static CallLogRuleCache getInstance(){
		if(instance==null)
			instance=new CallLogRuleCache();
		return instance;
	}
	
	final void queryCallLog(Context context) {
		/*
		 * Only missed calls the user has not seen yet: "new" is non-zero
		 * until the call has been read.
		 */
        StringBuilder where = new StringBuilder(64);
        where.append(CallLog.Calls.TYPE + "=")
             .append(CallLog.Calls.MISSED_TYPE)
             .append(" AND " + CallLog.Calls.NEW + "=1");
	     // The result is handed to ContactNumberQueryHandler with this cache as owner; only the
	     // number column is requested.
	     new ContactNumberQueryHandler(this, context.getContentResolver()).startQuery(
	            		0, null, CallLog.Calls.CONTENT_URI,
	            		projection, where.toString(), null, CallLog.Calls.DEFAULT_SORT_ORDER);
	}
	
	@Override
	protected final void start(Context context){
		// watch the call log for changes
		observer=new CallObserver(
		        this, 
		        context, 
		        CallLog.Calls.CONTENT_URI);
		observer.register();
	}
	
	@Override
	protected final void stop(){
		if(observer!=null){
			observer.unregister();
			observer=null;
		}
	}
	
	/**
	 * Prefix match: cached "5551234" matches given "555". Returns false when either list is null
	 * or empty.
	 */
	public final synchronized boolean matchesAny(List numbers){
		if(this.numbers==null || this.numbers.length==0 || 
				numbers==null || numbers.size()==0)
			return false;
		for(int j=this.numbers.length-1; j>=0; j--){
			for(int i=numbers.size()-1; i>=0; i--){
				//cached number starts with the given one
				if(this.numbers[j].startsWith((String)numbers.get(i)))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Given the list of numbers adds the names of matching missed callers to the given names.
	 * @param numbers
	 * @param defaultNames
	 * @return array of given and matching names, or defaultNames if there is nothing to match
	 */
	public final synchronized String[] matchNames(List numbers, String[] defaultNames){
		if(this.numbers==null || this.numbers.length==0 || 
				numbers==null || numbers.size()==0)
			return defaultNames;
		// The set drops duplicate names. toArray fills defaultNames itself when the set fits, so
		// with no new names the caller's array is overwritten, possibly reordered.
		Set names=new HashSet(defaultNames.length);
		Collections.addAll(names, defaultNames);
		for(int j=this.numbers.length-1; j>=0; j--)
			for(int i=numbers.size()-1; i>=0; i--)
				//cached number starts with the given one
				if(this.numbers[j].startsWith((String)numbers.get(i)))
					names.add(this.names[j]);
		return (String[])names.toArray(defaultNames);
	}
	
	/**
	 * Adds missed call names to given array of names and returns a new one.
	 * @param defaultNames names to start with.
	 * @return Now contains the given names and the names of missed contacts.
	 */
	public final synchronized String[] mergeNames(String[] defaultNames){
		// this.names is iterated without a null check, so call this only after names has been
		// loaded.
		Set names=new HashSet(defaultNames.length);
		Collections.addAll(names, defaultNames);
		for(String name: this.names)
			names.add(name);
		return (String[])names.toArray(defaultNames);
	}
	
	@Override
	public final void reload(Context context) {
		queryCallLog(context);
	}
	
	public final boolean isEmpty(){
		return numbers==null || numbers.length==0;
	}

	@Override
	public final void clear() {
		// isEmpty and the match methods look only at numbers, so clearing it is enough for them to
		// report no data.
		numbers=null;
	}
	
}
