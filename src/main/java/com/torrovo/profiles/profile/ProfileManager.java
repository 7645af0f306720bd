package com.torrovo.profiles.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Window;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Singleton that keeps every loaded profile in three indexes: a name-ordered set, a map by key and
 * a map by title. It also keeps a hand-maintained active count. Only activateProfile,
 * deactivateProfile and reload change activeCount, so it matches the profile.active flags only
 * while those flags are flipped through them.
 */
public final class ProfileManager {
	/**
	 * Singleton instance
	 */
	private static ProfileManager instance;
	
	/**
	 * Used to generate new keys under which profiles are stored
	 */
	private int keyCounter;
	/**
	 * All profiles
	 */
	private Set profiles;
	/**
	 * Profiles keyed by name (number as string)
	 */
	private Map profilesByKey;
	/**
	 * Profiles by title
	 */
	private Map profilesByTitle;
	/**
	 * List of all currently active sorted by priority
	 */
	private List activeSorted;
	/**
	 * Comparator used to sort active profiles
	 */
	private Comparator activeComparator;
	/**
	 * Comparator used to order candidates when choosing a single profile
	 */
	private Comparator choiceComparator;
	/**
	 * Current selected profile. Profile applied in forced manner.
	 */
	private Profile selectedProfile;
	
	/**
	 * Number of profiles whose active flag is set. hasActiveProfiles and the last-active check in
	 * deactivateProfile depend on it being exact.
	 */
	private int activeCount;
	/**
	 * When true sorted list contains newest active profiles sorted
	 * by priority. When false this list should be rebuilt by <code>sortActiveProfiles</code>
	 */
	private boolean sortValid;
	/**
	 * Weakly referenced listeners notified about profile changes
	 */
	private LinkedList listeners;
	
	protected ProfileManager() {
		super();
		// A TreeSet orders and deduplicates by ProfileTitleComparator, not by equals. A profile
		// that compares equal to one already held is not added to the set, while the two maps
		// still take it.
		profiles = new TreeSet(new ProfileTitleComparator(this));
		profilesByKey = new HashMap();
		profilesByTitle = new HashMap();
		
		activeComparator = new ProfilePriorityComparator(this);
		choiceComparator = new RuleOrderComparator(this);
	}
	/**
	 * Returns singleton instance of profile manager. Will have all profiles loaded
	 * after returning if first call is made.
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized ProfileManager getInstance(Context context) {
		if (instance == null) {
			// The first call loads from storage without reapplying anything, using the context of
			// that first caller.
			instance = new ProfileManager();
			instance.reload(context, false);
		}
		return instance;
	}
	/**
	 * Notifies all listeners. Removes collected weak refs where no referents exist.
	 * 
	 * @param reason why notification request made
	 */
	private synchronized void notifyListeners(int reason) {
		if (listeners != null) {
			Iterator iterator = listeners.iterator();
			while (iterator.hasNext()) {
				WeakReference ref = (WeakReference) iterator.next();
				ProfileSelectionListener listener = (ProfileSelectionListener) ref.get();
				if (listener == null) {
					// listener gone
					iterator.remove();
				} else {					
					listener.onProfileSelected(this, reason);
				}
			}
		}
	}
	/**
	 * Deactivates an active profile. When it was the last active one and bit 1 of
	 * <code>modifier</code> is set the selected profile gets activated again.
	 * 
	 * @param context
	 * @param window
	 * @param profile
	 * @param rule the rule id that caused the event or null if not caused.
	 * @param modifier bit flags: 1 reactivate selected profile, 2 update widgets and listeners
	 */
	private void deactivateProfile(Context context, Window window, Profile profile, Long rule, int modifier) {
		// A null rule means a user action. Deactivations with a null rule from activateProfile bit
		// 4, activateExclusively and removeProfile also drop the profile's rules.
		if (rule == null && profile != null && profile.active) {
			// profile was removed by user, we need to remove it's rules from
			// active set of rules, so it won't be reactivated. If it is a rule
			// action that is being applied then it is already done
			RulesManager.getInstance().getRules().removeProfile(context, profile);
		}
		if (profile != null && profile.active) {
			// Settings of the default profile are left in place when it is deactivated.
			if (! profile.defaultProfile) {
				profile.unapply(context, window, this);
			}
			activeCount--;
			profile.setActive(false);
			profile.save(context);
			sortValid = false;
			if (Environment2.debugLogging) {
				logActivation(false, profile, rule, activeCount);
			}
			// Falls back to the selected profile only when this was the last active one. The
			// modifier is passed on as flags, so with 7 the activation does the widget update and
			// notification itself, and the else branch is not needed.
			if ((modifier & 1) > 0 && selectedProfile != null && ! profile.defaultProfile && activeCount == 0) {
				// make sure default profile re-applied after removal of last active
				activateProfile(context, window, selectedProfile, rule, modifier, 3);
			} else if ((modifier & 2) > 0) {
				ProfileAppWidgetProvider.updateWidgets(context);
				notifyListeners(1);
			}
		}
	}
	/**
	 * Applies profile to context if it is not active yet.
	 * 
	 * @param context
	 * @param window
	 * @param profile
	 * @param rule
	 * @param flags bit flags: 1 deactivate selected profile, 2 update widgets and listeners, 4 deactivate all others
	 * @param priority
	 */
	private void activateProfile(Context context, Window window, Profile profile, Long rule, int flags, int priority) {
		if (profile != null && ! profile.active) {
			// Others are cleared with modifier 0: no fallback to the selected profile and no
			// per-profile notifications.
			if (Environment2.oneProfileMode && (flags & 4) > 0 && ! profile.defaultProfile) {
				// deactivate all currently active profiles first
				Iterator iterator = profiles.iterator();
				while (iterator.hasNext()) {
					Profile pro = (Profile) iterator.next();
					if (pro.active) {
						deactivateProfile(context, window, pro, null, 0);
					}
				}
			}
			// The selected profile's deactivation gets the same flags, so with bit 2 it also
			// notifies on its own.
			if ((flags & 1) > 0 && selectedProfile != null && selectedProfile.active && ! profile.defaultProfile) {
				deactivateProfile(context, window, selectedProfile, rule, flags);
			}
			profile.priority = priority;
			
			profile.apply(context, window, this);
			profile.setActive(true);
			profile.save(context);
			activeCount++;
			sortValid = false;
			if (Environment2.debugLogging) {
				logActivation(true, profile, rule, activeCount);
			}
			if ((flags & 2) > 0) {
				ProfileAppWidgetProvider.updateWidgets(context);
				notifyListeners(1);
			}
		}
	}
	/**
	 * Adds profile to all live indexes
	 * 
	 * @param profile
	 */
	private void addProfile(Profile profile) {
		profiles.add(profile);
		
		// A second profile with the same title replaces the first in the title index.
		profilesByKey.put(profile.name, profile);
		profilesByTitle.put(profile.title, profile);
		if (profile.active) {
			sortValid = false;
		}
	}
	/**
	 * Logs appropriate debug message to profile log
	 * 
	 * @param activate true indicates whether activation or deactivation
	 * @param p
	 * @param rule
	 */
	private static void logActivation(boolean activate, Profile p, Long rule, int count) {
		// Runs after setActive, e.g. "Activating active profile 'Home' by USER (1)".
		ProfileStorage.logDebug(String.format(
			"%sctivating %s profile '%s' by %s (%d)", 
				activate? "A": "Dea", p.active? "active": "inactive",
					p.title, rule == null? "USER": "RULE " + RulesManager.getInstance().getRuleName(rule), count));
	}
	/**
	 * Re applies all active profiles in current context.
	 * 
	 * @param context
	 */
	private synchronized void reactivateActive(Context context) {
		if (hasActiveProfiles()) {
			Iterator iterator = profiles.iterator();
			while (iterator.hasNext()) {
				Profile pro = (Profile) iterator.next();				
				if (pro.active) {
					if (pro.active) {
						pro.reapply(context);
						if (Environment2.debugLogging) {
							ProfileStorage.logDebug("Profile " + pro.title + " reactivated");
						}
					}
				}
			}
		}
	}
	/**
	 * Deactivates profile with all notifications.
	 * 
	 * @param context
	 * @param profile
	 */
	private synchronized void deactivateWithNotifications(Context context, Profile profile) {
		// Modifier 7 with a null rule: rules removed, fallback to the selected profile allowed,
		// widgets and listeners updated.
		deactivateProfile(context, null, profile, null, 7);
	}
	/**
	 * Assigns a free key to a new profile, saves and indexes it
	 */
	private synchronized boolean addNewProfile(Context context, Profile forAdd) {
		boolean success = false;
		String key = null;
		// Keys are "0" to "31". The size check guarantees the loop below finds a free key.
		if (profilesByKey.size() >= 32) {
			Log.e("ProfilesManager", "No new keys available, total:32");
		} else {
			// take the next free key, wrapping around
			do {
				// Starts one past the last key and wraps, e.g. keyCounter 31 gives "0", and a
				// fresh counter gives "1" first.
				keyCounter = (keyCounter + 1) % 32;
				key = String.valueOf(keyCounter);
			} while (profilesByKey.containsKey(key));
		}
		if (key != null) {
			forAdd.name = key;
			// Version 2 marks the profile as current, so refreshProfiles and hasUnloadedProfiles
			// skip it.
			forAdd.version = 2;
			if (forAdd.save(context)) {
				forAdd.clearAll(context);
				addProfile(forAdd);
				notifyListeners(10);
				success = true;
			}
		}
		return success;
	}
	/**
	 * Updates profiles after external changes to profile (save), update caches and sort list
	 * 
	 * @param context
	 * @param profile
	 */
	private synchronized boolean updateProfile(Context context, Profile profile) {
		boolean success = false;
		if (profile.save(context)) {
			profilesByKey.put(profile.name, profile);
			// drop the old title entry of this profile
			Iterator iterator = profilesByTitle.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (entry.getValue().equals(profile)) {
					profilesByTitle.remove(entry.getKey());
					break;
				}
			}
			profilesByTitle.put(profile.title, profile);
			// re-place it in the title-ordered set, whose order a new title breaks
			for (Iterator i = profiles.iterator(); i.hasNext();) if (i.next() == profile) { i.remove(); break; }
			profiles.add(profile);
			sortValid = false;
			success = true;
			
		}
		return success;
	}
	/**
	 * Returns profile by profile number or null if key is null.
	 * 
	 * @param key
	 * @return
	 */
	public final Profile getProfileByKey(String key) {
		return key != null? (Profile) profilesByKey.get(key): null;
	}
	/**
	 * Returns set of all available profiles (sorted by name)
	 * 
	 * @return
	 */
	public final Set getProfiles() {
		return Collections.unmodifiableSet(profiles);
	}
	
	public final synchronized void toggleProfile(Context context, Window window, Profile profile) {
		if (profile.active) {
			deactivateProfile(context, window, profile, null, 7);
		} else {
			activateProfile(context, window, profile, null, 7, 3);
		}
	}
	/**
	 * Deactivates profile on behalf of a rule
	 * 
	 * @param context
	 * @param profile
	 * @param rule the rule ID that caused the event
	 */
	public final synchronized void deactivateForRule(Context context, Profile profile, long rule) {
		deactivateProfile(context, null, profile, rule, 2);
	}
	public final synchronized void activateForRuleWithPriority(Context context, Profile profile, long rule, int priority) {
		activateProfile(context, null, profile, rule, 2, priority);
	}
	/**
	 * Activates the highest ordered candidate profile and deactivates all other
	 * active candidates.
	 * 
	 * @param context
	 * @param active
	 */
	public final synchronized void chooseSingleProfile(Context context, List active) {
		// An empty list changes nothing, not even profiles that are already active.
		if (! active.isEmpty()) {
			// add all other active non default profiles as candidates
			List current = new ArrayList(profiles.size());
			// Candidates are the passed entries plus every active non-default profile not listed
			// yet. contains relies on ActiveProfile.equals.
			current.addAll(active);
			Iterator iterator = profiles.iterator();
			while (iterator.hasNext()) {
				Profile pro = (Profile) iterator.next();
				if (pro.active && ! pro.defaultProfile) {
					ActiveProfile act = ActiveProfile.fromProfile(pro);
					if (! current.contains(act)) {
						current.add(act);
					}
				}
			}
			Collections.sort(current, choiceComparator);
			if (Environment2.debugLogging) {
				ProfileStorage.logDebug("Got ops to choose single profile:" + current);
			}
			// After sorting, the last entry wins. It is activated with its own rule and priority
			// before the others are deactivated. Each call uses flag 2, so every change notifies
			// separately.
			int count = current.size() - 1;
			ActiveProfile last = (ActiveProfile)current.get(count);
			Profile winner = getProfileByKey(last.profileKey);
			if (winner != null && ! winner.active) {
				if (Environment2.debugLogging) {
					ProfileStorage.logDebug("Single profile to activate:" + last.describe(context, this));
				}
				activateProfile(context, null, winner, last.ruleId, 2, last.priority);
			}
			for (count--; count>=0; count--) {
				last = (ActiveProfile)current.get(count);
				winner = getProfileByKey(last.profileKey);
				if (winner != null && winner.active) {
					deactivateProfile(context, null, winner, last.ruleId, 2);
				}
			}
		}
	}
	/**
	 * Reloads profiles from shared preferences files in the settings dir.
	 * 
	 * @param context
	 * @param reactivate true if all active profiles must be reapplied
	 * to UI
	 */
	public final synchronized void reload(Context context, boolean reactivate) {
		// All indexes, counts and the selection are rebuilt from the files.
		profiles.clear();
		profilesByKey.clear();
		profilesByTitle.clear();
		sortValid = false;
		activeCount = 0;
		selectedProfile = null;
		
		File sharedPrefDir = ProfileStorage.getSettingsDir(context);
		if (Environment2.debugLogging) {
			ProfileStorage.logDebug("Settings dir:[" + sharedPrefDir.getAbsolutePath() + "]");
		}
		String[] shared = ProfileStorage.listSettingsFiles(sharedPrefDir);
		// This early return leaves keyCounter untouched and sends no notification.
		if (shared == null || shared.length == 0) {
			// no profile files, nothing to load
			return;
		}
		// keyCounter ends at the highest key read, so new keys start after it. A non-numeric key
		// makes Integer.valueOf throw.
		keyCounter = 0;
		for (String file: shared) {
			String[] pair = ProfileStorage.splitFileName(file);
			String prefsName = pair[0];
			String key = pair[1];
			// For "settings5.xml", prefsName is "settings5" and key is "5".
			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_WORLD_READABLE);
			Map state = prefs.getAll();
			if (state == null || state.isEmpty()) {
				// nothing in the file, skip to next
				continue;
			}
			Profile profile = Profile.fromPreferences(key, prefs);
			if (profile != null) {
				addProfile(profile);
				int number = Integer.valueOf(key);
				if (keyCounter < number) {
					keyCounter = number;
				}
				// If several files carry the default flag, the last one read wins. File.list gives
				// no defined order.
				if (profile.defaultProfile) {
					selectedProfile = profile;
				}
				if (profile.active) {
					activeCount++;
				}					
			}
		}
		if (reactivate) {
			reactivateActive(context);
		}
		notifyListeners(9);
	}
	
	/**
	 * There is no duplicate check, so a listener added twice is notified twice.
	 */
	public final synchronized void addListener(ProfileSelectionListener listener) {
		if (listeners == null) {
			listeners = new LinkedList();
		}
		listeners.add(new WeakReference(listener));
	}
	public final synchronized boolean removeProfile(Context context, Profile profile) {
		boolean removed;
		// Deactivates with rule removal and notifications before the profile leaves the indexes.
		if (profile.active) {
			deactivateWithNotifications(context, profile);
		}
		String key = profile.getName();
		Profile got = (Profile) profilesByKey.remove(key);
		if (got != null) {
			profilesByTitle.remove(got.title);
			profiles.remove(got);
			sortValid = false;
			// A removed default profile is no fallback any more.
			if (got == selectedProfile) {
				selectedProfile = null;
			}
		}
		// The file is deleted even if the key was not indexed. A missing file counts as removed.
		removed = ProfileStorage.deleteProfile(context, key);
		
		notifyListeners(4);
		return removed;
	}
	public final Profile findProfileByTitle(String title) {
		return (Profile) profilesByTitle.get(title);
	}
	/**
	 * Activates profile if it is not active yet
	 * 
	 * @param context
	 * @param window
	 * @param profile
	 */
	public final synchronized void activateForced(Context context, Window window, Profile profile) {
		activateProfile(context, window, profile, null, 7, 3);
	}
	
	public final synchronized void removeListener(ProfileSelectionListener listener) {
		LinkedList listeners = this.listeners;
		if (listeners != null) {
			// Compares by identity and removes only the most recently added matching reference.
			for(int i=listeners.size()-1;i>=0;i--) {
				WeakReference ref = (WeakReference)listeners.get(i);
				if (listener == ref.get()) {
					listeners.remove(i);
					break;
				}
			}
		} 
	}
	/**
	 * @return <code>true</code> if has at least one active profile
	 */
	public final synchronized boolean hasActiveProfiles() {
		return activeCount > 0;
	}
	/**
	 * Copies settings files from the lite package. Then reloads profiles
	 * with active ones reapplied.
	 * 
	 * @param context
	 */
	public final synchronized boolean restoreBackup(Context context) {
		boolean result;
		if (! ProfileStorage.importSettingsFromLite(context)) {
			result = false;
		} else {
			
			reload(context, true);
			result = true;
		}
		return result;
	}
	/**
	 * Saves profile. Adds if new
	 * 
	 * @param context
	 * @param profile
	 * @return
	 */
	public final synchronized boolean saveProfile(Context context, Profile profile) {
		return profile.name == null? addNewProfile(context, profile): updateProfile(context, profile);
	}
	/**
	 * Deactivates selected profile when other profiles are active too, activates it
	 * when no profile is active
	 * @param context
	 */
	public final synchronized void reactivateSelected(Context context) {
		if (selectedProfile != null) {
			// Only deactivates when some other profile is active as well.
			if (activeCount > 1 && selectedProfile.active) {
				// we have other profiles as active and selected one is also active, so deactivate
				deactivateProfile(context, null, selectedProfile, Rule.NO_ID, 2);
				ProfileAppWidgetProvider.updateWidgets(context);
				notifyListeners(1);						
			} else if (activeCount == 0) {
				// we have no active profiles lets activate selected
				activateProfile(context, null, selectedProfile, Rule.NO_ID, 2, 3);
				ProfileAppWidgetProvider.updateWidgets(context);
				notifyListeners(1);						
						
			}
		}
	}
	/**
	 * Activates passed profile deactivating all other active ones.
	 * Triggers notifications
	 * @param context
	 * @param window
	 */
	public final synchronized void activateExclusively(Context context, Window window, Profile profile) {
		Iterator iterator = profiles.iterator();
		while (iterator.hasNext()) {
			Profile pro = (Profile) iterator.next();
			// Others are deactivated with modifier 0 and a null rule, so their rules are removed,
			// there is no fallback, and one update is sent at the end.
			if (! pro.equals(profile) && pro.active) {
				deactivateProfile(context, window, pro, null, 0);
			}
		}
		if (! profile.active) {
			activateProfile(context, window, profile, null, 0, 3);
		}
		ProfileAppWidgetProvider.updateWidgets(context);
		notifyListeners(1);		
	}
	/**
	 * Toggles profile without a window.
	 * 
	 * @param context
	 * @param profile
	 */
	public final synchronized void selectProfile(Context context, Profile profile) {
		toggleProfile(context, null, profile);
	}
	public final synchronized boolean hasNoProfiles() {
		return profiles.isEmpty();
	}
	/**
	 * Constructs list with only active profiles sorted by priority and stores
	 * each profile's position in it.
	 */
	public final synchronized void sortActiveProfiles() {
		if (! sortValid) {
			activeSorted = null;
			sortValid = true;
			List active = new ArrayList(profiles.size());
			Iterator iterator = profiles.iterator();
			while (iterator.hasNext()) {
				Profile pro = (Profile) iterator.next();				
				if (pro.active) {
					active.add(pro);
				}
			}
			int size = active.size();
			if (size != 0) {
				// temporary save position there
				Collections.sort(active, activeComparator);
				// Positions are 1-based, e.g. the first of three gets activeRank 1. updateIndicator
				// shows no number for 0. Only active profiles are written.
				for (int i=size-1;i>=0;i--) {
					((Profile)active.get(i)).activeRank = i + 1;
				}
			}
			// Callers of getSortedActive get this same list object.
			activeSorted = active;
		}
	}
	public final synchronized void refreshProfiles(Context context) {
		Iterator all = profiles.iterator();
		while (all.hasNext()) {
			Profile profile = (Profile) all.next();
			// A version below 2 marks a profile that has not been migrated.
			if (profile.version < 2) {
				profile.migrate(context);
			}
		}
	}
	/**
	 * Sets specified profile as selected. Passing the currently selected profile
	 * clears the selection.
	 * 
	 * @param context
	 * @param selected
	 */
	public final synchronized void setSelectedProfile(Context context, Profile selected) {
		// selected must not be null. Any default-flagged profile clears the selection, not only
		// the current one.
		if (selected.defaultProfile) {
			selected = null;
		}
		if (selected != selectedProfile) {			
			if (selectedProfile != null) {
				Profile current = selectedProfile;
				// The old default flag is cleared and the new selection stored before
				// deactivating. That way deactivateProfile unapplies the old profile's settings
				// and, if it was the last active one, falls back to the new selection.
				current.setDefault(false);
				current.save(context);
				if (selected != null) {
					selectedProfile = selected.setDefault(true);
					selectedProfile.save(context);
				} else {
					selectedProfile = null;
				}
				if (current.active) {
					// remove all settings applied
					deactivateWithNotifications(context, current);
				}
			} else {
				// we don't have selected - just select
				selectedProfile = selected.setDefault(true);
				selectedProfile.save(context);
				// The new selection is applied at once only when no profile is active.
				if (! hasActiveProfiles()) {
					activateForced(context, null, selectedProfile);
				}
			}
		}
	}
	/**
	 * Returns available list of only active profiles sorted by priority
	 * @return
	 */
	public final synchronized List<Profile> getSortedActive() {
		if (! sortValid) {
			sortActiveProfiles();
		}
		return activeSorted;
	}
	
	public final synchronized int getActiveCount() {
		return activeCount;
	}
	
	public final synchronized boolean hasUnloadedProfiles() {
		boolean hasUnloaded = false;
		Iterator all = profiles.iterator();
		while (all.hasNext()) {
			Profile profile = (Profile) all.next();
			if (profile.version < 2) {
				hasUnloaded = true;
				break;
			}
		}
		return hasUnloaded;
	}
}
