package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Base for conditions joined by an operator. The stored form is "pm=<operator>&##<params>".
 */
public abstract class OperatorCondition extends Condition {
	
	public short operator = 0;
	protected boolean inverted;
	protected boolean lastResult;
	
	protected OperatorCondition() {
	}
	
	protected OperatorCondition(String serializedValue) {
		parseParams(serializedValue);
	}
	
	// Strips the "pm=<operator>&##" prefix and returns the rest, or null if the operator can't be parsed
	protected String parseParams(String serializedValue) {
		String result = null;
		if (serializedValue != null && serializedValue.startsWith("pm=")) {
			int startIndex = serializedValue.indexOf("##");
			// "pm=2&##15%" gives operator 2 and returns "15%". "pm=##x" has an empty operator, so
			// it returns null.
			if (startIndex > 0) {
				String paramsString = serializedValue.substring(3, startIndex);
				String [] params = paramsString.split("&");
								
				startIndex += 2;
				if (startIndex < serializedValue.length()) {
					result = serializedValue.substring(startIndex);
				} 
				
				try {
					operator = Short.parseShort(params[0]);
				} catch (Throwable t) {
					if (Environment2.debugLogging) {
						ProfileStorage.logException("Cannot parse condition", t);
					}
					result = null;
				}
			} else {
				result = serializedValue;
			}
		} else {
			result = serializedValue;
		}
		return result;
	}

	public abstract String getType();
	
	public void appendParams(StringBuilder buffer) {
		buffer.append("pm=");
		buffer.append(operator).append('&');
		buffer.append("##");
	}
	
	public final void setInverted(boolean inverted) {
		this.inverted = inverted;
	}
	
	protected abstract boolean evaluate(Environment2 env);

	/**
	 * lastResult always keeps the raw value. Inversion is applied here only for ConditionMarker
	 * types other than ContactCondition, while isSatisfied always applies it.
	 */
	public final boolean check(Environment2 env) {
		lastResult = evaluate(env);
		if (!(this instanceof ContactCondition) && this instanceof ConditionMarker) {
			return inverted ? !lastResult : lastResult;
		} else {
			return lastResult;
		}
	}

	public boolean isSatisfied() {
		return inverted ? !lastResult : lastResult;
	}

	/**
	 * 1 and 3 mean OR, and 2 means AND. Any other value, including the default 0, throws.
	 */
	public static boolean combineOperator(boolean currentLastResult, boolean newLastResult, short operator) {
		boolean result;
		switch(operator) {
			case 1:
			case 3: result = currentLastResult || newLastResult; break;
			case 2: result = currentLastResult && newLastResult; break;
			default: throw new RuntimeException("Invalid op:" + operator);
		}		
		return result;
	}

	@Override
	public final int getTypeId() {
		return 2;
	}
	
	public final boolean isInverted() {
		return inverted;
	}
	
	public long getFlagLong() {
		return getFlags();
	}
	
}
