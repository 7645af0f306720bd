package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Cached data used by the rules engine to run its checks.
 * Listeners are held through weak references and dropped once collected.
 */
public abstract class RuleSourceBase {
	
	private List listeners=new LinkedList();
	
	public final synchronized void addListener(Refreshable r){
		listeners.add(new WeakReference(r));
	}

	/**
	 * Collected listeners are removed through the iterator while walking. Cached data is cleared
	 * after every listener has been refreshed.
	 */
	protected final synchronized void onNumbersLoaded(){
		for(Iterator it=listeners.iterator(); it.hasNext(); ){
			WeakReference wr=(WeakReference)it.next();
			Refreshable r=(Refreshable)wr.get();
			if(r==null){
				it.remove();
			}else{
				r.refresh();
			}
		}
		clear();
	}
	
	protected abstract void stop();

	public abstract void reload(Context context);
	
	protected abstract void start(Context context);
	
	public abstract void clear();
	
	public final synchronized void reset(){
		stop();
		clear();
	}
	
	/**
	 * Order matters: stop and clear, register again, then load fresh data.
	 */
	public final synchronized void register(Context context){
		reset();
		start(context);
		reload(context);
	}

}
