/*
 * Rule condition on charging state: either one of four charger states or a "battery below N
 * percent" threshold. parseParams turns the serialized text into chargerState and
 * batteryThreshold, and appendParams writes the same text back. chargerState is 0 to 3 as an index
 * into CHARGER_NAMES, or -1 for threshold mode. evaluate reads plug state and level from
 * Environment2, and getSummary builds localized text that also depends on the inherited inverted
 * flag.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Intent;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.BatteryConditionActivity;

public final class BatteryCondition extends OperatorCondition implements ConditionMarker {

	/**
	 * Serialized tokens whose array index is the chargerState value, so evaluate, getChargerName
	 * and getSummary all depend on this order.
	 */
	public static final String[] CHARGER_NAMES = new String[] { 
		"plugged to any charger", "plugged to AC", "plugged to USB", "discharging"
	};
	public static final String [] BATTERY_ACTIONS = new String [] { Intent.ACTION_BATTERY_CHANGED };
	private int chargerState;
	/**
	 * Used only when chargerState is -1; the comparison in evaluate is strict, so a threshold of 0
	 * is met only by a level below 0.
	 */
	private int batteryThreshold = 0;

	/**
	 * Returns an empty string for any index outside 0 to 3, including -1.
	 */
	public static String getChargerName(int chargerIdx) {
		String name = "";
		switch (chargerIdx) {
			case 0: name = AppInitializer.getString(R.string.plugged); break;
			case 1: name = AppInitializer.getString(R.string.plugged_ac); break;
			case 2: name = AppInitializer.getString(R.string.plugged_usb); break;
			case 3: name = AppInitializer.getString(R.string.discharging); break;
		}
		return name;
	}

	public BatteryCondition() {
		this(CHARGER_NAMES[0]);
	}

	public BatteryCondition(String serializedValue) {
		parseParams(serializedValue);
	}

	@Override
	public final String getType() {
		return "battery";
	}
	
	@Override
	public final String parseParams(String serializedValue) {
		int idx = -1;
		serializedValue = super.parseParams(serializedValue);
		
		// Exact match against the tokens; a hit leaves idx as the state and skips threshold
		// parsing.
		for (int i = 0; i < CHARGER_NAMES.length; i++) {
			if (CHARGER_NAMES[i].equals(serializedValue)) {
				idx = i;
				break;
			}
		}
		
		chargerState = idx;
		if (chargerState == -1) { 
			// Threshold text is read by walking left from the '%' over digits. For "less 15%" the
			// '%' is at 7 and the walk stops at the space at 4, so the substring from 5 to 7 gives
			// 15. With no digit before '%' the substring is empty and Integer.valueOf throws
			// NumberFormatException.
			idx = serializedValue.indexOf('%');
			if (idx != -1) {
				--idx;
				while (idx > 0 && Character.isDigit(serializedValue.charAt(idx)))
					idx--;
				idx++;
				batteryThreshold = Integer.valueOf(serializedValue.substring(idx, serializedValue.indexOf('%')));
			} else {
				// Text with neither a token nor a '%' falls back to state 0, "plugged to any
				// charger".
				chargerState = 0;
			}
		}
		
		// Always null; the parsed values live only in the fields.
		return null;
	}
	
	@Override
	public final void appendParams(StringBuilder buffer) {
		super.appendParams(buffer);
		// Output matches what parseParams accepts, e.g. threshold 15 is written as "less 15%".
		if (chargerState != -1)
			buffer.append(CHARGER_NAMES[chargerState]);
		else {
			buffer.append("less ");
			buffer.append(batteryThreshold);
			buffer.append('%');
		}
	}

	/**
	 * States 1 and 2 compare the environment's plug type with 1 and 2. Threshold mode needs
	 * unplugged and getBatteryLevel below the threshold.
	 */
	@Override
	protected final boolean evaluate(Environment2 environment) {
		boolean applies = true;
		if (chargerState == 0) {
			applies = environment.isPlugged();
		} else if (chargerState == 1) {
			applies = environment.getPlugType() == 1;
		} else if (chargerState == 2) {
			applies = environment.getPlugType() == 2;
		} else if (chargerState == 3) {
			applies = !environment.isPlugged();
		} else {
			// Example: with threshold 20, unplugged at level 19 gives true, level 20 gives false,
			// and being plugged gives false at any level.
			applies = !environment.isPlugged() && (environment.getBatteryLevel() < batteryThreshold); 
		}
		
		return applies;
	}

	@Override
	public final long getFlags() {
		return 32L;
	}

	/**
	 * Leaves batteryThreshold untouched, so passing -1 switches to threshold mode with whatever
	 * threshold is stored.
	 */
	public final void setChargerState(int chargerState) {
		this.chargerState = chargerState;
	}

	@Override
	public final String getSummary() {
		String description = "";

		if (this.chargerState != -1) {
			int chargerState = this.chargerState;
			if (!this.inverted) {
				description = getChargerName(chargerState);
			} else {
				// Inverted states use their own strings; state 3 inverted reads as charging.
				switch (chargerState) {
					case 0: description = AppInitializer.getString(R.string.not_plugged_to_any_charger); break;
					case 1: description = AppInitializer.getString(R.string.not_plugget_to_ac_charger); break;
					case 2: description = AppInitializer.getString(R.string.not_plugged_to_usb_charger); break;
					case 3: description = AppInitializer.getString(R.string.charging); break;
				}
			}
		} else {
			// In threshold mode, inverted picks the greater-than text and otherwise the less-than
			// text, each formatted with the percentage.
			description = this.inverted ? 
				String.format(AppInitializer.getString(R.string.battery_greater_perc), batteryThreshold) :
			    String.format(AppInitializer.getString(R.string.battery_less_perc), batteryThreshold);
		}		
		return description; 
	}

	public final void setBatteryThreshold(int batteryThreshold) {
		this.batteryThreshold = batteryThreshold;
		// Setting a threshold always switches to threshold mode, so appendParams then writes "less
		// N%".
		this.chargerState = -1;
	}

	@Override
	public final String getDetails() {
		return AppInitializer.getString(R.string.battery);
	}

	@Override
	public final Class getActivityClass() {
		return BatteryConditionActivity.class;
	}

	@Override
	public final int getViewId() {
		return R.id.battery_condition;
	}

	public final int getChargerState() {
		return chargerState;
	}
	
	public final int getBatteryThreshold() {
		return batteryThreshold;
	}
	
	@Override
	public final String toString() {
		return this.getDetails() + " " + this.getSummary();
	}
	
}
