/*
 * A sound-equipment condition that is true whenever the environment reports a plugged headset;
 * inverted switches the summary to the detached wording. The route string is whatever the
 * superclass parse leaves over, "wired" by default, and it is written back after the superclass
 * part.
 */
package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.HeadsetConditionActivity;

public final class HeadsetCondition extends OperatorCondition implements ConditionMarker {

    /**
     * The platform broadcast action for a wired headset being plugged in or removed.
     */
    public static final String[] headsetActions = new String[]{
            "android.intent.action.HEADSET_PLUG"
    };

    private static String[] routes = {
            "wired",
            "bluetooth",
            "speaker"
    };

    private String route;

	public HeadsetCondition(){
	    this(routes[0]);
	}
	
	public HeadsetCondition(String pref){
		parseParams(pref);
	}

	@Override
	protected final boolean evaluate(Environment2 env){
	    return env.isHeadsetPlugged();
    }
	
	@Override
	protected final String parseParams(String pref){
		// The leftover parameter text becomes the route, and null is returned because nothing
		// remains to parse.
		route=super.parseParams(pref);
		return null;
	}
	
	@Override
	public final void appendParams(StringBuilder pref){
        super.appendParams(pref);
	    pref.append(route);
	}

	@Override
    public final long getFlags(){
        return 256L;
    }

	@Override
	public final String getType(){
		return "sound_routing";
	}
	
	@Override
    public final Class getActivityClass(){
    	return HeadsetConditionActivity.class;
    }

	@Override
	public final String getSummary() {
		return inverted?AppInitializer.getString(R.string.wired_headset_dettached):AppInitializer.getString(R.string.wired_headset_attached);
	}

	@Override
	public final String getDetails() {
		return AppInitializer.getString(R.string.equipment);
	}

	@Override
	public final int getViewId() {
		return R.id.sound_condition;
	}

	@Override
	public final String toString(){
		return getSummary();
	}
	
}
