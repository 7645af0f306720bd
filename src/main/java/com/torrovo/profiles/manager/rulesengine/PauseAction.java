/*
 * Rule action that blocks the calling thread for a set delay, which is stored and serialized in
 * milliseconds but edited in whole seconds.
 */
package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.PauseActionActivity;
import com.torrovo.profiles.util.ListJoiner;

public final class PauseAction extends Action {
	private long delayMillis = 1000L;

	public PauseAction() {
	}
	
	public PauseAction(final String serializedValue) {
		// Parses the milliseconds that serialize writes.
		this.delayMillis = Long.parseLong(serializedValue);
	}
	
	@Override
	public final void execute(Environment2 environment, boolean undo, Long durationMillis) {
		try {
			// undo and durationMillis do not change the delay. An interrupt ends the sleep early
			// and is swallowed here.
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			// ignored
		}
	}
	
	public final void setDelaySeconds(String delaySeconds) {
		// Example: "30" gives 30000 ms, and text that is not an integer throws
		// NumberFormatException.
		this.delayMillis = Integer.valueOf(delaySeconds) * 1000L;
	}

	@Override
	public final void serialize(StringBuilder buffer) {
		super.serialize(buffer);
		buffer.append(delayMillis);
	}
	
	@Override
	public final synchronized String getSummary() {
		return String.format(AppInitializer.getString(R.string.pause_summary), ListJoiner.formatDuration(this.delayMillis));
	}
	
	@Override
	public final String getDetails() {
		return AppInitializer.getString(R.string.pause_title);
	}
	
	@Override
	public final Class getActivityClass() {
		return PauseActionActivity.class;
	}

	@Override
	protected final String getTypeName() {
		return "Pause";
	}

	public final String getDelaySeconds() {
		// Integer division truncates, so 1500 ms reads back as "1".
		return String.valueOf(delayMillis / 1000);
	}
	
	@Override
	public final String toString() {
		return this.getSummary();
	}
	
	@Override
	public final String getIdentifier() {
		return "Pause";
	}
}
