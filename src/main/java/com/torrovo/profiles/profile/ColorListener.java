/*
 * Callback that receives a newly chosen color as an int.
 */
package com.torrovo.profiles.profile;

public interface ColorListener {
	void onColorChanged(final int color);
}
