package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torrovo.profiles.manager.calendar.CalendarEvent;
import com.torrovo.profiles.manager.calendar.CalendarManager;
import com.torrovo.profiles.manager.calendar.TimeSpan;
import com.torrovo.profiles.manager.rulesengine.contacts.ContactPhoneLookup;
import com.torrovo.profiles.plugin.PluginAction;
import com.torrovo.profiles.plugin.PluginCondition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the rules, the named locations, the calendar events and the phone numbers of contact
 * groups, stores them in the SharedPreferences "profiles_settings" (the file backups copy) and tells
 * its listeners of every change.
 *
 * Keys: "active_rules"/"inactive_rules" hold comma-separated rule ids, "rule_<id>" the string
 * Rule.serialize writes, "loc_<name>" a location's toString.
 */
public final class RulesManager {

	private static final String PREFS_NAME = "profiles_settings";
	private static RulesManager instance;

	private final RuleManager rules = new RuleManager();
	private final Map locations = new LinkedHashMap();
	private final List ruleListeners = new ArrayList();
	private final List locationListeners = new ArrayList();
	private final List calendarListeners = new ArrayList();
	/** mode -> weak references of the ContactConditions using that contacts group. */
	private final Map eventListeners = new HashMap();
	/** mode -> normalized phone numbers of that group. */
	private final Map eventCache = new HashMap();
	private List calendarEvents = new ArrayList();

	private RulesManager() {
	}

	public static synchronized RulesManager getInstance() {
		if (instance == null) instance = new RulesManager();
		return instance;
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Reads the settings ToolsActivity edits into the statics of Environment2. */
	public static void loadSettings(Context context) {
		SharedPreferences p = getPreferences(context);
		Environment2.debugLogging = p.getBoolean("log_settings", Environment2.debugLogging);
		Environment2.widgetAutoClose = p.getBoolean("widget_autoclose", Environment2.widgetAutoClose);
		Environment2.statusNotificationEnabled = p.getBoolean("status_msg_settings", Environment2.statusNotificationEnabled);
		Environment2.statusCounterEnabled = p.getBoolean("status_counter_settings", Environment2.statusCounterEnabled);
		Environment2.cellCountThreshold = p.getInt("cells_threshold_settings", Environment2.cellCountThreshold);
		Environment2.watchdogMillis = p.getInt("watchdog_settings", Environment2.watchdogMillis);
		Environment2.ruleCheckPeriodMillis = p.getInt("rulescheck_period_settings", Environment2.ruleCheckPeriodMillis);
		Environment2.locationUpdatePeriodMillis = p.getInt("location_updates_period_settings", Environment2.locationUpdatePeriodMillis);
		Environment2.oneProfileMode = p.getBoolean("one_profile_mode", Environment2.oneProfileMode);
		Environment2.cmBasedFirmware = p.getBoolean("cm_based_firmware", Environment2.cmBasedFirmware);
		Environment2.statusNotificationColor = p.getString("status_msg_color", Environment2.statusNotificationColor);
		Environment2.gpsHack = p.getBoolean("gps_hack", Environment2.gpsHack);
		Environment2.wallpapersOnCard = p.getBoolean("store_wallpaper_to_card", Environment2.wallpapersOnCard);
		Environment2.backupDir = p.getString("backup_dir", Environment2.backupDir);
		Environment2.lastSyncTime = p.getLong("last_sync", Environment2.lastSyncTime);
	}

	public static void saveSettings(Context context) {
		getPreferences(context).edit()
				.putBoolean("log_settings", Environment2.debugLogging)
				.putBoolean("widget_autoclose", Environment2.widgetAutoClose)
				.putBoolean("status_msg_settings", Environment2.statusNotificationEnabled)
				.putBoolean("status_counter_settings", Environment2.statusCounterEnabled)
				.putInt("cells_threshold_settings", Environment2.cellCountThreshold)
				.putInt("watchdog_settings", Environment2.watchdogMillis)
				.putInt("rulescheck_period_settings", Environment2.ruleCheckPeriodMillis)
				.putInt("location_updates_period_settings", Environment2.locationUpdatePeriodMillis)
				.putBoolean("one_profile_mode", Environment2.oneProfileMode)
				.putBoolean("cm_based_firmware", Environment2.cmBasedFirmware)
				.putString("status_msg_color", Environment2.statusNotificationColor)
				.putBoolean("gps_hack", Environment2.gpsHack)
				.putBoolean("store_wallpaper_to_card", Environment2.wallpapersOnCard)
				.putString("backup_dir", Environment2.backupDir)
				.putLong("last_sync", Environment2.lastSyncTime)
				.commit();
	}

	public RuleManager getRules() {
		return rules;
	}

	/** A new rule, already in the list so that the item editors find it by id. */
	public Rule createRule() {
		Rule rule = new Rule();
		rules.addRule(rule);
		return rule;
	}

	/** Stores the rule; a rule not yet known is added, a known one is never re-sorted. */
	public void saveRule(Context context, Rule rule) {
		if (rules.findRuleById(rule.getId()) == null) rules.addRule(rule);
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString("rule_" + rule.getId(), rule.serialize());
		putIds(editor);
		editor.commit();
		notify(ruleListeners, context);
	}

	public void deleteRule(Context context, Rule rule) {
		rules.removeRules(rule.getId());
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.remove("rule_" + rule.getId());
		putIds(editor);
		editor.commit();
		notify(ruleListeners, context);
	}

	private void putIds(SharedPreferences.Editor editor) {
		editor.putString("active_rules", TextUtils.join(",", rules.getActiveRuleIds()));
		editor.putString("inactive_rules", TextUtils.join(",", rules.getInactiveRuleIds()));
	}

	/** The rule's description, or the id itself when no such rule exists (e.g. Rule.NO_ID). */
	public String getRuleName(Long id) {
		Rule rule = rules.findRuleById(id.longValue());
		return rule == null ? String.valueOf(id) : rule.getDescription();
	}

	/** Rebuilds the rule lists from storage. Locations must be loaded first. */
	public void reloadRules(Context context) {
		rules.clearRules();
		SharedPreferences prefs = getPreferences(context);
		for (int list = 0; list < 2; list++) {
			String ids = prefs.getString(list == 0 ? "active_rules" : "inactive_rules", "");
			if (TextUtils.isEmpty(ids)) continue;
			for (String id : ids.split(",")) {
				String data = prefs.getString("rule_" + id, null);
				if (data == null) continue;
				Rule rule = loadRule(context, Long.parseLong(id), data);
				if (list == 0) rules.addRule(rule); else rules.addInactiveRule(rule);
			}
		}
		notify(ruleListeners, context);
	}

	/** Reads the string Rule.serialize writes; item ids are new. */
	static Rule loadRule(Context context, long id, String data) {
		Rule rule = new Rule(id);
		boolean enabled = true, active = false;
		for (String token : data.split(";")) {
			if (token.length() == 0) continue;
			boolean inverted = token.charAt(0) == '!';
			if (inverted) token = token.substring(1);
			int space = token.indexOf(' ');
			String type = space < 0 ? token : token.substring(0, space);
			String params = space < 0 ? "" : token.substring(space + 1);
			if ("enabled".equals(type) || "disabled".equals(type)) {
				enabled = "enabled".equals(type);
			} else if ("name".equals(type)) {
				rule.setName(params);
			} else if ("cstate".equals(type)) {
				active = true;
			} else if ("act_delay".equals(type)) {
				rule.activateDelay = Long.parseLong(params.trim());
			} else if ("deact_delay".equals(type)) {
				rule.deactivateDelay = Long.parseLong(params.trim());
			} else if ("delay_timer".equals(type)) {
				rule.delayTimer = Long.parseLong(params.trim());
			} else {
				OperatorCondition cond = createCondition(context, type, params);
				if (cond != null) {
					cond.setInverted(inverted);
					rule.addCondition(cond);
				} else {
					Action action = createAction(context, type, params);
					if (action != null) rule.addAction(action);
				}
			}
		}
		rule.setEnabled(enabled);
		if (active) rule.markActive();
		return rule;
	}

	private static OperatorCondition createCondition(Context context, String type, String params) {
		if ("activeCall".equals(type)) return new ActiveCallCondition(params);
		if ("battery".equals(type)) return new BatteryCondition(params);
		if ("matchingCalendar".equals(type)) return new CalendarCondition(params);
		if ("cron".equals(type)) return new CronCondition(params);
		if ("dock".equals(type)) return new DockCondition(params);
		if ("epoch".equals(type)) return new EpochCondition(params);
		if ("sound_routing".equals(type)) return new HeadsetCondition(params);
		if ("at".equals(type)) return new LocationCondition(params);
		if ("missedEvent".equals(type)) return new MissedEventCondition(params);
		if ("pairedWith".equals(type)) return new PairedBTCondition(params);
		if ("profileActive".equals(type)) return new ProfileCondition(params, context);
		if ("onScreen".equals(type)) return new ScreenCondition(params);
		if ("pluginC".equals(type)) return new PluginCondition(params);
		if ("time".equals(type)) return new TimeCondition(params);
		if ("runningApp".equals(type)) return new RunningAppCondition(params);
		if ("inCall".equals(type)) return new InCallCondition(params);
		if ("missedSms".equals(type)) return new MissedSmsCondition(params);
		if ("wifi".equals(type)) return new WifiCondition(params);
		return null;
	}

	private static Action createAction(Context context, String type, String params) {
		if ("notify".equals(type)) return new NotifyRuleAction(params);
		if ("Pause".equals(type)) return new PauseAction(params);
		if ("activateApp".equals(type)) return new RunAppAction(params);
		if ("pluginA".equals(type)) return new PluginAction(params);
		if ("activateProfile".equals(type)) return new ActivateProfileAction(params, context);
		return null;
	}

	public void addRuleChangeListener(ContextListener listener) {
		addWeak(ruleListeners, listener);
	}

	public void removeRuleChangeListener(ContextListener listener) {
		removeWeak(ruleListeners, listener);
	}

	// ---- locations

	/** Rebuilds the named locations from storage. */
	public void loadLocations(Context context) {
		synchronized (locations) {
			locations.clear();
			for (Iterator i = getPreferences(context).getAll().entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				String key = (String) e.getKey();
				if (!key.startsWith("loc_") || !(e.getValue() instanceof String)) continue;
				String name = key.substring(4), data = (String) e.getValue();
				RuleItem item = createLocation(name, data);
				if (item != null) locations.put(name, item);
			}
		}
		notify(locationListeners, context);
	}

	private static RuleItem createLocation(String name, String data) {
		String rest = data.substring(1);
		switch (data.charAt(0)) {
			case 'c': return new CellCondition(name, rest);
			case 'w': return new WifiLocation(name, rest);
			case 'g': return new NamedGeoLocation(name, rest);
			default: return null;
		}
	}

	public RuleItem getLocation(String name) {
		synchronized (locations) {
			return name == null ? null : (RuleItem) locations.get(name);
		}
	}

	public Collection getLocations() {
		synchronized (locations) {
			return new ArrayList(locations.values());
		}
	}

	public void saveLocation(Context context, RuleItem item) {
		synchronized (locations) {
			locations.put(item.getValue(), item);
		}
		getPreferences(context).edit().putString("loc_" + item.getValue(), item.toString()).commit();
		notify(locationListeners, context);
	}

	public void removeLocation(Context context, String name) {
		synchronized (locations) {
			locations.remove(name);
		}
		getPreferences(context).edit().remove("loc_" + name).commit();
		notify(locationListeners, context);
	}

	/** Renames the location, and the rules' conditions that use it. */
	public void renameLocation(Context context, String oldName, String newName) {
		RuleItem item;
		synchronized (locations) {
			item = (RuleItem) locations.remove(oldName);
			if (item == null) return;
			item.setValue(newName);
			locations.put(newName, item);
		}
		getPreferences(context).edit().remove("loc_" + oldName).putString("loc_" + newName, item.toString()).commit();
		for (Iterator i = new ArrayList(rules.getActiveRules()).iterator(); i.hasNext();) {
			Rule rule = (Rule) i.next();
			boolean changed = false;
			for (OperatorCondition cond : rule.getConditions()) {
				if (cond instanceof LocationCondition && oldName.equals(((LocationCondition) cond).getLocationName())) {
					((LocationCondition) cond).setLocationName(newName);
					changed = true;
				}
			}
			if (changed) saveRule(context, rule);
		}
		notify(locationListeners, context);
	}

	public void addLocationListener(ContextListener listener) {
		addWeak(locationListeners, listener);
	}

	public void removeLocationListener(ContextListener listener) {
		removeWeak(locationListeners, listener);
	}

	// ---- calendar

	/** Reads the coming calendar events, sorted by end time. */
	public void reloadCalendar(Context context) {
		List events = new ArrayList(CalendarManager.getInstance(context).getEvents());
		Collections.sort(events, new Comparator() {
			public int compare(Object a, Object b) {
				long x = ((TimeSpan) a).endTime, y = ((TimeSpan) b).endTime;
				return x < y ? -1 : (x == y ? 0 : 1);
			}
		});
		synchronized (this) {
			calendarEvents = events;
		}
		notify(calendarListeners, context);
	}

	public void addCalendarListener(ContextListener listener) {
		addWeak(calendarListeners, listener);
	}

	/** Copies of the cached events that match any of the names. */
	public synchronized List findEvents(List names, String calendarName, boolean busy, boolean nonAllDay) {
		List result = new ArrayList();
		for (Iterator i = calendarEvents.iterator(); i.hasNext();) {
			CalendarEvent event = (CalendarEvent) i.next();
			for (Iterator n = names.iterator(); n.hasNext();) {
				if (event.matchesFilter((String) n.next(), calendarName, busy, nonAllDay)) {
					result.add(new TimeSpan(event));
					break;
				}
			}
		}
		return result;
	}

	// ---- contact groups

	/** Reloads the phone numbers of every contacts group in use, then tells its conditions. */
	public void refreshEventCache(Context context) {
		List modes;
		synchronized (eventListeners) {
			modes = new ArrayList(eventListeners.keySet());
		}
		for (Iterator i = modes.iterator(); i.hasNext();) {
			String mode = (String) i.next();
			if ("<none>".equals(mode) || "<any number>".equals(mode)) continue;
			List phones = ContactPhoneLookup.getInstance().lookupPhones(context, mode);
			synchronized (eventCache) {
				eventCache.put(mode, phones == null ? new ArrayList() : phones);
			}
		}
		List all = new ArrayList();
		synchronized (eventListeners) {
			for (Iterator i = eventListeners.values().iterator(); i.hasNext();) {
				all.addAll((List) i.next());
			}
		}
		notify(all, context);
	}

	public Collection getCachedEvents(String mode) {
		synchronized (eventCache) {
			Collection c = (Collection) eventCache.get(mode);
			return c == null ? new ArrayList() : c;
		}
	}

	public void addEventListener(ContactCondition listener, String mode) {
		synchronized (eventListeners) {
			List list = (List) eventListeners.get(mode);
			if (list == null) eventListeners.put(mode, list = new ArrayList());
			addWeak(list, listener);
		}
	}

	public void removeEventListener(ContactCondition listener, String mode) {
		synchronized (eventListeners) {
			List list = (List) eventListeners.get(mode);
			if (list == null) return;
			synchronized (list) {
				for (Iterator i = list.iterator(); i.hasNext();) {
					Object o = ((WeakReference) i.next()).get();
					if (o == null || o == listener) i.remove();
				}
			}
			if (list.isEmpty()) eventListeners.remove(mode);
		}
	}

	// ---- listeners, held weakly because conditions are re-created on every reload

	private static void addWeak(List list, ContextListener listener) {
		synchronized (list) {
			list.add(new WeakReference(listener));
		}
	}

	private static void removeWeak(List list, ContextListener listener) {
		synchronized (list) {
			for (Iterator i = list.iterator(); i.hasNext();) {
				Object o = ((WeakReference) i.next()).get();
				if (o == null || o == listener) i.remove();
			}
		}
	}

	private static void notify(List list, Context context) {
		List live = new ArrayList();
		synchronized (list) {
			for (Iterator i = list.iterator(); i.hasNext();) {
				Object o = ((WeakReference) i.next()).get();
				if (o == null) i.remove(); else live.add(o);
			}
		}
		for (Iterator i = live.iterator(); i.hasNext();) {
			((ContextListener) i.next()).onContextChanged(context);
		}
	}
}
