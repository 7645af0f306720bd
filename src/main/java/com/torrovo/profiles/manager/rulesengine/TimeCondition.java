package com.torrovo.profiles.manager.rulesengine;

import android.text.format.DateUtils;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.TimeConditionActivity;

import java.util.Calendar;

/**
 * Holds on the checked weekdays from the start time until the end time; an end before the start
 * runs past midnight. Days are indexed by Calendar.DAY_OF_WEEK - 1 (Sunday first, slot 7 unused).
 * Stored as "HH:mm~HH:mm~<0/1 per day>".
 */
public final class TimeCondition extends OperatorCondition implements ConditionMarker, Timed {

	private TimeOfDay startTime = new TimeOfDay(9);
	private TimeOfDay endTime = new TimeOfDay(17);
	public boolean[] days = {true, true, true, true, true, true, true, false};

	public TimeCondition() {
	}

	public TimeCondition(String params) {
		parseParams(params);
	}

	@Override
	protected String parseParams(String params) {
		String[] parts = super.parseParams(params).split("~");
		startTime = new TimeOfDay(parts[0]);
		endTime = new TimeOfDay(parts[1]);
		for (int i = 0; i < days.length; i++) {
			days[i] = i < parts[2].length() && parts[2].charAt(i) == '1';
		}
		return null;
	}

	@Override
	public void appendParams(StringBuilder buffer) {
		super.appendParams(buffer);
		buffer.append(startTime).append('~').append(endTime).append('~');
		for (boolean day : days) buffer.append(day ? '1' : '0');
	}

	@Override
	public String getType() {
		return "time";
	}

	public TimeOfDay getStartTime() {
		return startTime;
	}

	public TimeOfDay getEndTime() {
		return endTime;
	}

	public void copyDaysTo(boolean[] target) {
		System.arraycopy(days, 0, target, 0, Math.min(days.length, target.length));
	}

	public void setDays(boolean[] source) {
		System.arraycopy(source, 0, days, 0, Math.min(days.length, source.length));
	}

	/** The short names of the checked days, e.g. "Mon, Tue". */
	public static String describeDays(boolean[] days) {
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (int i = 0; i < 7 && i < days.length; i++) {
			if (!days[i]) continue;
			if (count++ > 0) sb.append(", ");
			sb.append(DateUtils.getDayOfWeekString(i + 1, DateUtils.LENGTH_SHORT));
		}
		if (count == 7) return AppInitializer.getString(R.string.time_every_day);
		return count == 0 ? AppInitializer.getString(R.string.time_no_day) : sb.toString();
	}

	/** Whether now lies in a window that began on a checked day. */
	public boolean isActiveNow() {
		Calendar now = Calendar.getInstance();
		int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int today = now.get(Calendar.DAY_OF_WEEK) - 1;
		int start = startTime.toMinutes(), end = endTime.toMinutes();
		if (start <= end) {
			return days[today] && minutes >= start && minutes < end;
		}
		return (days[today] && minutes >= start) || (days[(today + 6) % 7] && minutes < end);
	}

	@Override
	protected boolean evaluate(Environment2 env) {
		return isActiveNow();
	}

	/** The absolute time of the next start or end. */
	@Override
	public long getDurationMillis() {
		long now = System.currentTimeMillis();
		long next = Long.MAX_VALUE;
		for (TimeOfDay time : new TimeOfDay[] {startTime, endTime}) {
			Calendar cal = TimeOfDay.toCalendar(time);
			if (cal.getTimeInMillis() <= now) cal.add(Calendar.DAY_OF_MONTH, 1);
			next = Math.min(next, cal.getTimeInMillis());
		}
		return next;
	}

	@Override
	public long getFlags() {
		return 64L;
	}

	@Override
	public String getSummary() {
		return describeDays(days);
	}

	@Override
	public String getDetails() {
		return String.format(AppInitializer.getString(inverted ? R.string.time_not_between : R.string.time_between), startTime, endTime);
	}

	@Override
	public Class getActivityClass() {
		return TimeConditionActivity.class;
	}

	@Override
	public String toString() {
		return getDetails();
	}
}
