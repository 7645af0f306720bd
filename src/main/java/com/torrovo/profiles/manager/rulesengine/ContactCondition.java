/*
 * Base for conditions that match the phone numbers of chosen contacts against a mode-specific
 * event source in RulesManager. The parameter string holds the mode, then name/number pairs
 * separated by "&&", then "##" and the superclass part. Parsing fills contacts and the normalised
 * numbers list. setContacts and onContextChanged rebuild that list from
 * RulesManager.getCachedEvents(mode) plus each contact's numbers. The object registers as an event
 * listener for its mode and moves that registration when setMode changes it.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.text.TextUtils;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.util.ListJoiner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ContactCondition extends OperatorCondition 
		implements ContextListener {

	private List contacts=new ArrayList();
	/**
	 * Normalised number strings, duplicates allowed; the constructor fills it only from contacts,
	 * while later rebuilds also take in the mode's cached events.
	 */
	List numbers=new ArrayList();
	
	String mode; 
	
	public ContactCondition(String pref){
		mode="<none>";
		parseParams(pref);
		RulesManager.getInstance().addEventListener(this, mode);
	}
	
	@Override
	public void appendParams(StringBuilder pref){
		// Order must match parseParams: mode, then "&&name&&numbers" for each contact, then "##",
		// then the superclass part.
		pref.append(mode);
		for(Iterator i=contacts.iterator(); i.hasNext();){
			ContactInfo ci=(ContactInfo)i.next();
			pref.append("&&").append(ci.getName()).append("&&").append(ci.joinNumbers());
		}
		pref.append("##");
		super.appendParams(pref);
	}
	
	@Override
	protected String parseParams(String pref){
		if(!TextUtils.isEmpty(pref)){
			String[] c;
			final int headLen="##".length();
			// If "##" is absent or at index 0, the whole string is the contact part and the
			// superclass receives null.
			int i=pref.indexOf("##");
			if(i>0){
				c=pref.substring(0, i).split("&&");
				pref=pref.substring(i+headLen);
			}else{
				c=pref.split("&&");
				pref=null;
			}
			// The first token is the mode; the rest pair up as name and joined numbers. Example:
			// "Work&&A&&123" gives mode Work and one contact built from "A" and "123".
			mode=c[0];
			int len=c.length;
			if(len>1){
				for(int t=1; t<len; t+=2)
					contacts.add(new ContactInfo(c[t], c[t+1]));
			}
			loadNumbers();
		}
		return super.parseParams(pref);
	}
	
	public final List getContacts(){
		return contacts;
	}
	
	public final String getMode(){
		return mode;
	}
	
	public final void setContacts(List l){
		contacts.clear();
		contacts.addAll(l);
		numbers.clear();
		// Starts again from the mode's cached events, so numbers of removed contacts are dropped.
		numbers.addAll(RulesManager.getInstance().getCachedEvents(mode));
		loadNumbers();
	}

	private void loadNumbers(){
		for(Iterator i=contacts.iterator(); i.hasNext(); ){
			ContactInfo co=(ContactInfo)i.next();
			List curr=co.getNumberList();
			for(Iterator n=curr.iterator(); n.hasNext();){
				String num=(String)n.next();
				// Empty numbers are skipped; the others are stored in ListJoiner's normalised
				// form.
				if(!TextUtils.isEmpty(num))
					numbers.add(ListJoiner.normalizeNumber(num));
			}
		}
	}
	
	@Override
	public void onContextChanged(Context context) {
		RulesManager rm=RulesManager.getInstance();
		numbers.clear();
		numbers.addAll(rm.getCachedEvents(mode));
		loadNumbers();
	}
	
	public final void setMode(String mode){
		// Compares case-insensitively, so a change only in case keeps the old mode string and
		// registration.
		if(!this.mode.equalsIgnoreCase(mode)){
			RulesManager rm=RulesManager.getInstance();
			rm.removeEventListener(this, this.mode);
			rm.addEventListener(this, mode);
			this.mode=mode;
		}
	}

	protected final String buildLabel(int normal, int not, int any){
		String details=inverted?AppInitializer.getString(not):AppInitializer.getString(normal);
		if("<none>".equals(mode))
			details=String.format(details, AppInitializer.getString(R.string.contact));
		else if("<any number>".equals(mode))
			details=(inverted?AppInitializer.getString(R.string.no):"")+AppInitializer.getString(any);
		else details=String.format(details, mode);
		return details;
	}
	
	@Override
	public String getSummary(){
		if("<any number>".equals(mode)){
			return AppInitializer.getString(R.string.any_phone_number);
		}
		// Counts every entry in numbers, including the mode's cached events.
		int len=numbers==null?0:numbers.size();
		return String.format(AppInitializer.getString(R.string.phone_numbers_in_group), len);
	}

	@Override
	public abstract String getDetails();
	
	@Override
	public String toString(){
		return getDetails();
	}
	
}
