/*
 * Declares a single refresh callback for objects that can update themselves on request.
 */
package com.torrovo.profiles.manager.rulesengine;

public interface Refreshable {
        
	public void refresh();

}
