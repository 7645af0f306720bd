package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

/**
 * new Handler() binds to the constructing thread's Looper. Construct it on a Looper thread, where
 * onChange will run.
 */
public class CallObserver extends ContentObserver {
        
	protected CallObserver(RuleSourceBase engine, Context context, Uri uri) {
		super(new Handler());
		this.engine = engine;
		this.context = context;
		this.uri = uri;
	}

	public final void register() {
		// true also delivers changes to descendant URIs.
		context.getContentResolver().registerContentObserver(uri, true, this);
	}
        
	public final void unregister() {
		context.getContentResolver().unregisterContentObserver(this);
	}
        
	@Override
	public void onChange(boolean selfChange) {
		engine.reload(context);
	}

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}
        
	private Uri uri;
	protected Context context;
	private RuleSourceBase engine;
}
