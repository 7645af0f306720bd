/*
 * A condition true while the current wall-clock time lies in a start to end range of epoch
 * milliseconds, stored as "start~end" after whatever the superclass writes and reads first.
 */
package com.torrovo.profiles.manager.rulesengine;

public final class EpochCondition extends OperatorCondition implements Timed {

	public EpochCondition() {
		super();
	}
        
	public EpochCondition(long start, long end) {
		startTime = start;
		endTime = end;
	}

	public EpochCondition(String paramsStr) {
		parseParams(paramsStr);
	}
        
	@Override
	public final String getType() {
		return "epoch";
	}

	@Override
	protected final String parseParams(String params) {
		params = super.parseParams(params);
		// Expects at least two '~'-separated numbers in what the superclass leaves; fewer parts or
		// non-numeric text throw.
		String[] vals = params.split("~");
		startTime = Long.parseLong(vals[0]);
		endTime = Long.parseLong(vals[1]);
		return null;
	}
        
	@Override
	public final void appendParams(StringBuilder buf) {
		super.appendParams(buf);
		buf.append(startTime);
		buf.append("~");
		buf.append(endTime);
	}
        
	public final void setRange(long min, long max) {
		startTime = min;
		endTime = max;
	}

	@Override
	protected final boolean evaluate(Environment2 env) {
		final long now = System.currentTimeMillis();
		// The range is half-open: with start 1000 and end 2000, now 1000 matches and now 2000 does
		// not.
		return (now >= startTime && now < endTime);
	}
        
	@Override
	public final long getFlags() {
		// 4096 is bit 12, named EPOCH_TIME in RuleManager's flag names.
		return 4096L;
	}
	
	public final long getEndTime() {
		return endTime;
	}

	public final boolean isExpired() {
		final long now = System.currentTimeMillis();
		// True only once the end has passed; a range not yet started is not expired.
		return endTime < now;
	}

	@Override
	public final long getDurationMillis() {
		final long now = System.currentTimeMillis();
		// Returns the next boundary as an absolute time rather than a length: the start before the
		// range, the end inside it, and Long.MAX_VALUE once it is over.
		if (now < startTime) {
			return startTime;
		}
		if (now < endTime) {
			return endTime;
		}
		return Long.MAX_VALUE;
	}

	private long startTime = 0, endTime = 0;
}
