/*
 * Matches a rule while a calendar event, widened by lead and trail times, is active. The
 * constructor parses a comma-separated parameter string into name filters, a calendar name and
 * busy/all-day flags. It then registers the object as a calendar listener with RulesManager and
 * fetches the matching events once. onContextChanged fetches them again with the same filters.
 * evaluate, getDurationMillis and getSummary all read that cached event list, so the filter
 * setters change the list only at the next context change. appendParams writes the fields back in
 * the token format parseParams reads.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.text.TextUtils;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.util.ListJoiner;
import com.torrovo.profiles.manager.CalendarConditionActivity;
import com.torrovo.profiles.manager.calendar.TimeSpan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CalendarCondition extends OperatorCondition 
		implements ConditionMarker, ContextListener, Timed {
    
    /**
     * Event name filters, held as a raw List of String; it becomes the single wildcard "*" when
     * the parsed parameter part is empty.
     */
    private List names=new ArrayList();
    /**
     * TimeSpan objects returned by RulesManager.findEvents; reassigned on each context change.
     */
    private List events;
    private boolean busy=false, allDay=false;
    private String calendarName;
    /**
     * Milliseconds taken off an event's start and added to its end; 0 means no widening and is
     * left out when the parameters are written.
     */
    private long earlier=0, later=0;		//earlier, later

	public CalendarCondition(){
		this("*");
	}
	
	public CalendarCondition(String pref){
		// Parsing must come first because findEvents queries with the names, calendarName, busy
		// and allDay that parseParams fills in.
		parseParams(pref);
		RulesManager rules=RulesManager.getInstance();
		rules.addCalendarListener(this);
		events=rules.findEvents(names, calendarName, busy, allDay);
	}

	@Override
	protected final boolean evaluate(Environment2 env){
		if(events.size()!=0){
			for(Iterator it=events.iterator(); it.hasNext(); ){
				// Returns true as soon as any event is active once widened by earlier and later;
				// an empty list gives false.
				if(((TimeSpan)it.next()).isActiveWithin(earlier, later))
					return true;
			}
		}
	    return false;
    }
	
	@Override
	protected final String parseParams(String pref){
		// The remainder returned by the superclass parse holds this class's comma-separated
		// tokens.
		String names=super.parseParams(pref);
		if(TextUtils.isEmpty(names)){
			this.names.add("*");
		}else{
			// ~EARLIER~, ~LATER~ and ~CAL~ take the next token as their value, ~bUsY~ and
			// ~exAlLdaY~ are flags, and any other token is an event name. Example:
			// "~CAL~,Work,Meeting" sets calendarName to Work and adds Meeting to names.
			String[] c=names.split(",");
			for(int i=0; i<c.length; i++){
				String curr=c[i];
				if("~EARLIER~".equals(curr)){
					// Skips past the value token; if the marker is the last token the field keeps
					// its value, and a non-numeric value makes Long.parseLong throw
					// NumberFormatException.
					i++;
					if(i<c.length)
						earlier=Long.parseLong(c[i]);
				}else if("~LATER~".equals(curr)){
					i++;
					if(i<c.length)
						later=Long.parseLong(c[i]);
				}else if("~bUsY~".equals(curr)){
					busy=true;
				}else if("~exAlLdaY~".equals(curr)){
					allDay=true;
				}else if("~CAL~".equals(curr)){
					i++;
					if(i<c.length)
						calendarName=c[i];
				}else this.names.add(curr);
			}
		}
		// Returns null: no parameter text is left over for a caller to parse.
		return null;
	}
	
	@Override
	public final void appendParams(StringBuilder pref){
		// The superclass part is written first, as parseParams expects. Each marker and value is
		// followed by a comma, so the names come last.
		super.appendParams(pref);
		if(busy)
			pref.append("~bUsY~").append(",");
		if(allDay)
			pref.append("~exAlLdaY~").append(",");
		if(calendarName!=null)
			pref.append("~CAL~").append(",").append(calendarName).append(",");
		if(earlier!=0)
			pref.append("~EARLIER~").append(",").append(earlier).append(",");
		if(later!=0)
			pref.append("~LATER~").append(",").append(later).append(",");
		pref.append(ListJoiner.join(names, ",", null));
	}

	@Override
    public final long getFlags(){
        return 16L;
    }

	@Override
	public final String getType(){
		return "matchingCalendar";
	}

    @Override
    public final void onContextChanged(Context env) {
    	// Queries again with the current filter fields, so changes made through the setters take
    	// effect here.
    	events=RulesManager.getInstance().findEvents(names, calendarName, busy, allDay);
    }
	
	@Override
    public final Class getActivityClass(){
    	return CalendarConditionActivity.class;
    }
	
	public final long getEarlier(){
		return earlier;
	}
	
	public final void setEarlier(long earlier){
		this.earlier=earlier;
	}
	
	public final long getLater(){
		return later;
	}
	
	public final void setLater(long later){
		this.later=later;
	}

	@Override
	public final long getDurationMillis() {
		// Returns an absolute time in ms, not a length. It is the smallest widened end of any
		// active event, or the widened start of any event for which isBeforeEnd(now) holds.
		// Example: an inactive event starting at 10:00 with earlier of 15 minutes gives 9:45. With
		// no such event it returns Long.MAX_VALUE.
		final long time=System.currentTimeMillis();
	    long min=Long.MAX_VALUE;
		for(Iterator it=events.iterator(); it.hasNext(); ){
			TimeSpan ts=(TimeSpan)it.next();
			//we are currently within an event...
			if(ts.isActiveWithin(earlier, later)){
				//...expires when it ends
				min=Math.min(min, ts.endTime+later);
			}else if(ts.isBeforeEnd(time)){				//we are before event start...
				min=Math.min(min, ts.startTime-earlier);
			}
		}
		return min;
	}

	@Override
	public final String getSummary() {
		final String format=AppInitializer.getString(R.string.calendar_summary);
		final long time=System.currentTimeMillis();
		final long limit=time+43200000L;	//12 hours ahead
		int count=0;
		for(Iterator it=events.iterator(); it.hasNext(); ){
			TimeSpan ts=(TimeSpan)it.next();
			// Iteration stops at the first event for which isBeforeEnd(limit) is true, so events
			// after it in the list are not counted.
			if(ts.isBeforeEnd(limit))
				break;
			if(ts.isBeforeEnd(time))
				count++;
		}
		// The literal 12 matches the hours in limit; change both together.
		return String.format(format, 12L, count);
	}

	@Override
	public final String getDetails() {
		// inverted, from the superclass, picks the title; the names are quoted with ' and joined
		// by ", ".
		return String.format(
				inverted?AppInitializer.getString(R.string.not_calendar_title):AppInitializer.getString(R.string.calendar_title), 
				ListJoiner.join(names, ", ", "'"));
	}
    
	public final List getNames(){
		return names;
	}
	
	/**
	 * Copies into the existing list; evaluation keeps using the old events until onContextChanged
	 * runs.
	 */
	public final void setNames(List l){
        names.clear();
        names.addAll(l);
	}

	public final boolean isAllDay() {
		return allDay;
	}

	public final void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public final boolean isBusy() {
		return busy;
	}
	
	public final void setBusy(boolean busy) {
		this.busy = busy;
	}
	
	public final String getCalendarName(){
		return calendarName;
	}
	
	public final void setCalendarName(String name){
		calendarName=name;
	}
	
	public final boolean isAnyCalendar(){
		// Both null and "*" mean no calendar restriction.
		return calendarName==null || "*".equals(calendarName);
	}

	@Override
	public final String toString(){
		return getDetails();
	}
	
}
