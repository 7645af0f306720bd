/*
 * A rule action that notifies the user by LED colour, sound or vibration, notification-bar text,
 * and an SMS to a recipient chosen by textSource. execute runs on a rule transition and then calls
 * onBeforeRun. onBeforeRun replays alerts every repeatInterval ms and sends a new SMS when the
 * recipient changes. nextFireTime holds the next moment work is due and is reported through
 * getDurationMillis. Settings persist as a Java object stream encoded by StringCodec, and
 * serialize and the string constructor share one field order.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.app.PendingIntent;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.util.ListJoiner;
import com.torrovo.profiles.util.StringCodec;
import com.torrovo.profiles.manager.NotifyActionActivity;
import com.torrovo.profiles.profile.ProfileStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class NotifyRuleAction extends Action implements Timed {
	/**
	 * Indexed by ledColor in step with colorNames; both arrays have ten entries, so ledColor must
	 * stay within 0 to 9.
	 */
	private static final int[] colorValues=new int[]{
		Color.BLUE,
		Color.WHITE,
		Color.WHITE,
		Color.GREEN,
		Color.WHITE,
		Color.WHITE,
		Color.WHITE,
		Color.RED,
		Color.WHITE,
		Color.YELLOW
	};
	
	/**
	 * Used only for the summary text; the LED itself gets colorValues at the same index.
	 */
	private static final String[] colorNames=new String[]{
		"Blue",
		"Light Blue",
		"Light Red",
		"Green",
		"Orange",
		"Pink",
		"Purple",
		"Red",
		"White",
		"Yellow"
	};
	
	/**
	 * Built lazily by getSummary and cleared by serialize.
	 */
	private transient String summaryCache;
	/**
	 * Index 3 is the Green entry of both arrays.
	 */
	private int ledColor=3;
	private long repeatInterval;		//0 means "once"
	private boolean ledEnabled, soundEnabled, vibrate, notifyBar;
	private String soundUri;
	
	/**
	 * SMS text message content to be sent when rule goes ON.
	 */
	private String textOn;
	
	/**
	 * SMS text message content to be sent when rule goes OFF.
	 */
	private String textOff;
	
	/**
	 * "..." means no SMS. "calling number" and "missed number" are resolved at run time, and any
	 * other value is used as the number itself.
	 */
	private String textSource="...";
	/**
	 * Not part of the serialised form; only the summary shows it.
	 */
	private String extraText="";	
	/**
	 * Recipient of the last SMS sent. onBeforeRun compares against it so the same number is not
	 * messaged twice, and turning off clears it.
	 */
	private String lastText;
	/**
	 * Absolute time in ms when the action next needs attention; 0 means nothing is pending.
	 */
	private transient long nextFireTime;
	
	public NotifyRuleAction(){}
	
	public NotifyRuleAction(String stored){
		try {
			// Read order must match serialize exactly. On an IO or class error, the fields read so
			// far keep their values and the rest keep their defaults.
			final byte[] bytes=StringCodec.decode(stored);
			ObjectInputStream in=new ObjectInputStream(
					new ByteArrayInputStream(bytes));
			ledEnabled=in.readBoolean();
			ledColor=in.readInt();
			soundEnabled=in.readBoolean();
			soundUri=(String)in.readObject();
			repeatInterval=in.readLong();		//in milliseconds!
			vibrate=in.readBoolean();
			notifyBar=in.readBoolean();
			textOn=(String)in.readObject();
			textOff=(String)in.readObject();
			textSource=(String)in.readObject();
			in.close();
		} catch (IOException ex) {
			Log.e("NotifyAction", "Could not read notify preferences", ex);
		} catch (ClassNotFoundException ex) {
			Log.e("NotifyAction", "Could not read notify preferences", ex);
		}
    }
	
	// resolves the SMS recipient; null if none is available
	private String resolveRecipient(Environment2 env, String recipient){
		// Example: with call number "" the recipient becomes the unknown-number string; with no
		// call number at all it is null and no SMS goes out.
		if("calling number".equals(recipient)){
			if(env.hasCallNumber()){
			    recipient=env.getCallNumber();
	            if(recipient.length()==0)
	                recipient=env.getContext().getString(R.string.unknown_number);
			}else{
	            recipient=null;
            }
        }else{
        	if("missed number".equals(recipient)){
				// "n/a" means no missed number is known, so it maps to null.
				recipient=RulesManager.getInstance().getRules().getMissedNumber(this);
			    if("n/a".equals(recipient))
			        recipient=null;
			}
        }
		return recipient;
	}
	
	private static void sendSms(String number, String text){
		if(!TextUtils.isEmpty(text)){
			// Below SDK 4 the gsm SmsManager is called directly. Otherwise
			// android.telephony.SmsManager is reached by reflection, and any failure is swallowed
			// and logged only when debug logging is on.
			if(Environment2.sdkVersion<4){
				SmsManager.getDefault().sendTextMessage(
						number, null, text, null, null);
			}else{
                try {
	 				Class c=Class.forName("android.telephony.SmsManager");
					Object o=c.getMethod("getDefault").invoke(null);
					c.getMethod("sendTextMessage", String.class, String.class, String.class, PendingIntent.class, PendingIntent.class)
						.invoke(o, number, null, text, null, null);
				} catch(Throwable t) {
	                if(Environment2.debugLogging)
	             	  ProfileStorage.logException("Cannot send SMS to:"+number+",text"+text, t);
				}
            }
		}
	}
	
	private static String trimToNull(String s){
		// Example: "  hi " becomes "hi", while "   " or null becomes null.
		s=s==null ?null :s.trim();
		if(s!=null && s.length()==0)
			s=null;
		return s;
	}
	
	private boolean hasTextPattern(){
		return !"...".equals(textSource);
	}
	
	private boolean hasExtraText(){
		return !TextUtils.isEmpty(extraText);
	}
	
	public final String getExtraText(){
		return extraText;
	}
	
	public final void setExtraText(String extraText){
		this.extraText=extraText;
	}
	
	public final String getTextSource(){
		return textSource;
	}
	
	public final void setTextSource(String textSource){
		this.textSource=textSource;
	}
	
	public final boolean isLedEnabled() {
		return ledEnabled;
	}

	public final void setLedEnabled(boolean ledEnabled) {
		this.ledEnabled = ledEnabled;
	}

	public final int getLedColor() {
		return ledColor;
	}

	public final void setLedColor(int ledColor) {
		this.ledColor = ledColor;
	}

	public final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public final void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public final Uri getSoundUri() {
		return soundUri==null ?null :Uri.parse(soundUri);
	}

	public final void setSoundUri(String soundUri) {
		this.soundUri = soundUri;
	}

	public final long getRepeatInterval() {
		return repeatInterval;
	}

	public final void setRepeatInterval(Long repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public final boolean isVibrate() {
		return vibrate;
	}

	public final void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	public final boolean isNotifyBar() {
		return notifyBar;
	}

	public final void setNotifyBar(boolean notifyBar) {
		this.notifyBar = notifyBar;
	}
	
	public final void setTextOn(String textOn) {
		this.textOn = trimToNull(textOn);
	}
	
	public final String getTextOn(){
		return textOn;
	}
	
	public final String getTextOff(){
		return textOff;
	}
	
	public final void setTextOff(String textOff) {
		this.textOff = trimToNull(textOff);
	}

	@Override
    public final void execute(
            Environment2 env, 
            boolean turningOn, 
            Long transId) 
    {
        if(ledEnabled){
			// Turning off passes colour 0 instead of the configured colour.
			env.flashLed(turningOn ?colorValues[ledColor] :0);
		}
		if(notifyBar){
			// The text may be null if that message was never set.
			env.notifyUser(turningOn?textOn:textOff);			
		}
		if(hasTextPattern()){
			// lastText holds the recipient, not the message.
			lastText=resolveRecipient(env, textSource);
			if(lastText!=null) {
				sendSms(lastText, turningOn?textOn:textOff);
				// After an SMS the action fires again one rule check period later.
				nextFireTime=System.currentTimeMillis()+Environment2.ruleCheckPeriodMillis;
			}
		}
		// A one-shot alert plays now and schedules a check 150 ms later, keeping an earlier SMS
		// time if that is sooner. onBeforeRun cancels the alert once that time has passed.
		if((soundEnabled||vibrate) && repeatInterval==0){
			env.playAlert(soundEnabled?soundUri:null, vibrate);
			final long nextTime=System.currentTimeMillis()+150;
			nextFireTime=nextFireTime>0?Math.min(nextFireTime,nextTime):nextTime;
		}
        // Runs the repeat logic at once. For a repeating alert whose nextFireTime is 0 or already
        // past, this plays the first alert and sets nextFireTime to now plus repeatInterval.
        onBeforeRun(env);
		// Cleared after onBeforeRun, so an off transition leaves nothing pending and the next on
		// sends an SMS again, even to the same number.
		if(!turningOn) {
			nextFireTime=0;
			lastText=null;
		}
		if(Environment2.debugLogging)
			ProfileStorage.logDebug("Notify executed by RULE: "+RulesManager.getInstance().getRuleName(transId));
    }
    
    @Override
    public final void onBeforeRun(Environment2 env){
    	if(soundEnabled||vibrate){
    		final long time=System.currentTimeMillis();
    		// Example with repeatInterval 60000: once now passes nextFireTime, the alert replays
    		// and nextFireTime moves to now + 60000.
    		if(time>nextFireTime){
	    		if(repeatInterval==0){
	    			env.cancelAlerts(soundEnabled, vibrate);
	    			nextFireTime=0;
	    		}else{
	        		env.playAlert(soundEnabled?soundUri:null, vibrate);
	    			nextFireTime=time+repeatInterval;
	    		}
    		}
    	}
    	if(ledEnabled){
    		env.flashLed(colorValues[ledColor]);
    	}
		if(hasTextPattern()){
			final String newText=resolveRecipient(env, textSource);
			// Sends textOn only when the resolved recipient differs from the last one; textOff is
			// never sent from here.
			if(newText!=null && !newText.equals(lastText)){
				lastText=newText;
				sendSms(lastText, textOn);
			}
		}
    }

    @Override
    public final boolean isAsync(){
        // Any output that needs later work makes the action async; notifyBar alone does not.
        return soundEnabled || vibrate || ledEnabled || hasTextPattern();
    }
    
	@Override
    public final String getIdentifier() {
	    return AppInitializer.getString(R.string.notify_title);
    }

    @Override
    protected final String getTypeName() {
	    return "notify";
    }

    @Override
    public final long getDurationMillis() {
	    // Long.MAX_VALUE means nothing is scheduled.
	    return isAsync() && nextFireTime>0 ?nextFireTime :Long.MAX_VALUE;
    }

    @Override
    public final void serialize(StringBuilder sb){
        summaryCache=null;
        try {
	        ByteArrayOutputStream bytes=new ByteArrayOutputStream(128);
	        ObjectOutputStream out=new ObjectOutputStream(bytes);
			/* order is important: client must read in the same order */
			out.writeBoolean(ledEnabled);
			out.writeInt(ledColor);
			out.writeBoolean(soundEnabled);
			out.writeObject(soundUri);
			out.writeLong(repeatInterval);	//in milliseconds!
			out.writeBoolean(vibrate);
			out.writeBoolean(notifyBar);
			out.writeObject(textOn);
			out.writeObject(textOff);
			out.writeObject(textSource);
			out.close();
			// If an IOException occurs, nothing is appended to sb.
			sb.append(StringCodec.encode(bytes.toByteArray()));
		} catch (IOException ex) {
			Log.e("NotifyAction", "Could not write notify preferences", ex);
		}
    }
    
    @Override
    public final Class getActivityClass(){
    	return NotifyActionActivity.class;
    }

	@Override
	public final synchronized String getSummary() {
		// Built once and then reused; synchronized so concurrent callers share a single build.
		if(summaryCache==null){
			final StringBuffer sb=new StringBuffer(64);
			if(ledEnabled)
				sb.append(String.format(AppInitializer.getString(R.string.notify_summary_led), colorNames[ledColor])).append(" ");
			
			if(soundEnabled||vibrate){
				if(soundEnabled && vibrate){
					sb.append(AppInitializer.getString(R.string.notify_summary_sound_vibrate));
				}else if(soundEnabled){
					sb.append(AppInitializer.getString(R.string.notify_summary_sound));
				}else{
					sb.append(AppInitializer.getString(R.string.notify_summary_vibrate));
				}
				sb.append(" ");
				if(repeatInterval>0){
					sb.append(AppInitializer.getString(R.string.notify_summary_every)).append(" ")
						.append(ListJoiner.formatDuration(repeatInterval))
						.append(", ");
				}else{
					sb.append(AppInitializer.getString(R.string.notify_summary_once)).append(", ");
				}
			}
			if(notifyBar||hasTextPattern()||hasExtraText()){
				sb.append(AppInitializer.getString(R.string.notify_summary_text_to));
				if(notifyBar)
					sb.append(AppInitializer.getString(R.string.notify_summary_notify_bar)).append(", ");
				if(hasTextPattern())
					sb.append(textSource).append(", ");
				if(hasExtraText())
					sb.append(extraText).append(", ");
				if(textOn!=null)
					sb.append(AppInitializer.getString(R.string.notify_summary_text_on)).append(textOn).append(", ");
				if(textOff!=null)
					sb.append(AppInitializer.getString(R.string.notify_summary_text_off)).append(textOff).append(", ");
			}
			// Example: sound only, played once, builds "<sound> <once>, ", and the trim leaves
			// "<sound> <once>".
			int len=sb.length();
			// Drops the last ", ", or the single space after a lone LED part.
			if(len>0)
				sb.setLength(sb.charAt(len-2)==',' ? len-2 : len-1);
			summaryCache=sb.toString();
		}
		return summaryCache;
	}

	@Override
	public final String getDetails() {
		return AppInitializer.getString(R.string.notify_title);
	}
	
	@Override
	public final String toString(){
		return getSummary();
	}
	
}
