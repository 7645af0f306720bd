/*
 * Keeps loaded rules in two lists, active rules re-sorted with NameComparator after each add and
 * inactive rules held one per first action key, and evaluates them against an Environment2. Only
 * one evaluation runs at a time: acquireHandler takes a single semaphore permit, optionally a wake
 * lock, and starts a HandlerThread whose ActionHandler receives each rule's async runnable, and
 * releaseHandler frees them. A bit mask of condition flags from enabled active rules, rebuilt by
 * refreshFlags, lets callers check which conditions are in use, and rules carrying bit 8 are also
 * kept for immediate evaluation by fireRules. Weakly held listeners are reloaded after evaluation.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;

import com.torrovo.profiles.manager.LicenseGate;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.profile.Profile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

public final class RuleManager implements Timed {
	/** all the rules with conditions matching the element flag. */
	private List flaggedRules = new ArrayList();
	/** flags that indicate which conditions are set. */
	private int flags;
	/** rules that keep state; kept sorted. */
	List activeRules = new ArrayList();
	/** rules that are not in the active list; only one per first action key. */
	List inactiveRules = new ArrayList();
	/**
	 * Weak references to listeners reloaded after every evaluate; null until the first
	 * registration.
	 */
	private LinkedList actionListeners;
	/**
	 * Reloaded only when an evaluate pass posts a runnable for at least one active rule.
	 */
	private LinkedList stateListeners;
	/**
	 * One fair permit; because acquireHandler uses tryAcquire, an evaluation arriving while
	 * another runs is dropped, not queued.
	 */
	final Semaphore handlerPermit = new Semaphore(1, true);
              
	public static final String flagsToString(long flags) {
		final StringBuffer flagsStr = new StringBuffer();
		// Bit i maps to flagNames[i]; e.g. 4097 (bits 0 and 12) gives "LOC_GEO|EPOCH_TIME", and
		// bits beyond the name table are ignored.
		long flag = 1;
		for (int i = 0; i < flagNames.length; i++) {
			if ((flags & flag) > 0) {
				flagsStr.append(flagNames[i]).append('|');
			}
			flag <<= 1;
		}
		int len = flagsStr.length();
		// Drops the trailing '|'; with no known bits set the result is empty.
		if (len > 0) {
			flagsStr.setLength(len - 1);
		}
		return flagsStr.toString();
	}
                
	public static String firstFlagName(long flags) {
		// The lowest set bit wins: 2048|8 gives "INCOMING_CALL"; no known bit gives "not found".
		long flag = 1;
		for (int i = 0; i < flagNames.length; i++) {
			if ((flag & flags) > 0) {
				return flagNames[i];
			}
			flag <<= 1;
		}
		return "not found";
	}
                
	private static Collection toIds(List rules) {
		final Collection ids = new ArrayList(rules.size());
		for (Iterator i = rules.iterator(); i.hasNext(); ) {
			final Rule rule = (Rule) i.next();
			ids.add(Long.valueOf(rule.getId()));
		}
		return ids;
	}

	public final synchronized void removeProfile(Context context,
			Profile profile) {
		RulesManager am = RulesManager.getInstance();
		// Only inactive rules whose first action key equals the profile title are deleted; walking
		// from the end keeps unvisited indexes stable if entries are removed meanwhile.
		int len = inactiveRules.size();
		for (int i = len - 1; i >= 0; i--) {
			Rule rule = (Rule) inactiveRules.get(i);
			String pId = rule.getFirstActionKey();
			if (profile.title.equals(pId)) {
				am.deleteRule(context, rule);
			}
		}
	}

	public final synchronized Rule findRuleById(long id) {
		// Active rules are searched first, so an id present in both lists resolves to the active
		// rule.
		Rule rule = findById(activeRules, id);
		return (rule == null ? findById(inactiveRules, id) : rule);
	}

	public final synchronized String getMissedNumber(NotifyRuleAction a) {
		for (Iterator it = activeRules.iterator(); it.hasNext();) {
			Rule rule = (Rule) it.next();
			if (rule.findActionById(a.getId()) != null) {
				for (Iterator it2 = rule.getConditions().iterator(); it2
						.hasNext();) {
					OperatorCondition cond = (OperatorCondition) it2.next();
					// 512 is bit 9, MISSED_CALL; any condition reporting exactly that flag is cast
					// to MissedEventCondition, and the first one in the first active rule holding
					// the action supplies the result, else "n/a".
					if (cond.getFlags() == 512L) {
						MissedEventCondition mec = (MissedEventCondition) cond;
						return mec.loadNumbers();
					}
				}
			}
		}
		return "n/a";
	}
	/**
	 * Find all plugin conditions of enabled rules for the given package.
	 */
	public final synchronized Collection getConditions(String packageName) {
		Collection conditions = new ArrayList();
		for (Iterator i = activeRules.iterator(); i.hasNext();) {
			Rule rule = (Rule) i.next();
			// Only enabled active rules are searched; packageName must be non-null.
			if (!rule.isEnabled()) continue;
			for (Iterator i2 = rule.getConditions().iterator(); i2.hasNext();) {
				OperatorCondition cond = (OperatorCondition) i2.next();
				if (!(cond instanceof PluginCondition)) continue;
				if (packageName.equals(((PluginCondition) cond)
						.getPackageName())) {
					conditions.add((PluginCondition) cond);
				}
			}
		}
		// Returns null rather than an empty collection when nothing matches.
		return (conditions.isEmpty() ? null : conditions);
	}

	public final synchronized void addRule(Rule rule) {
		activeRules.add(rule);
		// The rule reports back to this manager, and the flags are rebuilt so its conditions count
		// before the list is re-sorted.
		rule.setListener(this);
		refreshFlags();
		Collections.sort(activeRules, new NameComparator(this));
	}
	/**
	 * Evaluates the flagged rules right away.
	 */
	public final void fireRules(Environment2 env) {
		// Returns before taking the permit when no flagged rule exists, and does nothing while
		// another evaluation holds the permit.
		if (flaggedRules.isEmpty()) return;
		final ActionHandler handler = acquireHandler(env, null);
		if (handler == null) return;
		synchronized (this) {
			try {
				for (int i = 0, len = flaggedRules.size(); i < len; i++) {
					final Rule rule = (Rule) flaggedRules.get(i);
					rule.evaluateNow(env);
				}
			} finally {
				// finish is reached even when a rule throws.
				handler.finish();
			}
		}
	}
                
	public final void evaluate(Environment2 env, PowerManager.WakeLock wakeLock) {
		final ActionHandler handler = acquireHandler(env, wakeLock);
		if (handler == null) return;
		synchronized (this) {
			try {
				// Active rules go first; state listeners reload only if some active rule posted
				// work, action listeners every time, then inactive rules are processed and stale
				// inactive rules deleted.
				if (sendActions(env, handler, wakeLock, activeRules)) {
					notifyListeners(stateListeners);
				}
				notifyListeners(actionListeners);
				sendActions(env, handler, wakeLock, inactiveRules);
				removeScheduled(env.getContext());
			} finally {
				handler.finish();
			}
		}
	}

	private ActionHandler acquireHandler(Environment2 env, PowerManager.WakeLock wakeLock) {
		final ActionHandler handler;
		// Non-blocking: returns null before touching the wake lock or starting a thread when the
		// permit is taken.
		if (!handlerPermit.tryAcquire()) return null;
                        
		if (wakeLock != null) wakeLock.acquire();

		final HandlerThread thread = new HandlerThread(
				"SPFRuleActionHandler");
		thread.start();
		handler = new ActionHandler(this, thread.getLooper(), env, wakeLock);
		// The environment gets the handler as its listener; releaseHandler sets it back to null.
		env.setListener(handler);
		return handler;
	}

	/** Detaches the handler, stops its thread and frees the wake lock and the permit. */
	static void releaseHandler(RuleManager manager, ActionHandler handler) {
		handler.env.setListener((ActionHandler) null);
		// Quitting the looper ends the HandlerThread from acquireHandler; the permit is released
		// last, so a new evaluation cannot start before this cleanup is done.
		handler.getLooper().quit();
		if (handler.wakeLock != null) {
			handler.wakeLock.release();
		}
		manager.handlerPermit.release();
	}

	private static boolean sendActions(Environment2 env, ActionHandler handler, PowerManager.WakeLock wakeLock, Collection rules) {
		boolean
				pausedByActive = false;
		for (Iterator i = rules.iterator(); i
				.hasNext();) {
			final Rule rule = (Rule) i.next();
			// Disabled rules are skipped; each non-null runnable is posted to the handler thread
			// and makes the result true.
			if (!rule.isEnabled()) continue;
			final Runnable runnable = rule
					.evaluateAsync(env, wakeLock);
			if (runnable != null) {
				Message.obtain(handler, runnable)
						.sendToTarget();
				pausedByActive = true;
			}
			// When the license is limited, processing stops after the first enabled rule of the
			// list.
			if (LicenseGate.isLimited()) break;
		}
		return pausedByActive;
	}

	private synchronized void removeScheduled(Context context) {
		RulesManager am = RulesManager.getInstance();
		int len = inactiveRules.size();
		for (int i = len - 1; i >= 0; i--) {
			Rule rule = (Rule) inactiveRules
					.get(i);
			// Stale inactive rules are deleted, walking from the end as in removeProfile.
			if (rule.isStale()) {
				am.deleteRule(context, rule);
			}
		}
	}

	public final synchronized void removeRules(long id) {
		// Removes at most one match per list, the last one found, then rebuilds the flags.
		removeById(activeRules, id);
		removeById(inactiveRules, id);
		refreshFlags();
	}

	final synchronized void clearRules() {
		activeRules.clear();
		inactiveRules.clear();
		refreshFlags();
	}

	public final synchronized void addInactiveRule(Rule rule) {
		final String pid = rule.getFirstActionKey();
		// An inactive rule with the same non-null first action key is dropped first; a rule whose
		// key is null replaces nothing. Inactive rules never add to the flags.
		for (Iterator i = inactiveRules.iterator(); i.hasNext();) {
			Rule r = (Rule) i.next();
			String otherPid = r.getFirstActionKey();
			if ((otherPid != null) && otherPid.equals(pid)) {
				i.remove();
			}
		}
		inactiveRules.add(rule);
		rule.setListener(this);
	}
	/**
	 * Whether any enabled rule uses the given condition flag.
	 */
	public final boolean hasRule(long flag) {
		// Reads the mask without locking, so it reflects the last refreshFlags; only enabled
		// active rules contribute.
		return ((flags & flag) > 0);
	}
	/**
	 * Refresh flags for quick lookup.
	 */
	public final synchronized void refreshFlags() {
		resetFlags();
		for (Iterator i = activeRules.iterator(); i.hasNext();) {
			final Rule rule = (Rule) i.next();
			if (!rule.isEnabled()) continue;
			final long ruleFlags = rule.computeFlags();
			// Rules whose flags include 8 (INCOMING_CALL) are collected into flaggedRules for
			// fireRules.
			if ((ruleFlags & 8L) > 0) {
				flaggedRules.add(rule);
			}
			flags |= ruleFlags;
		}
		// Bit 2 (LOC_CELL) also sets bit 1 (LOC_GEO); e.g. a mask of 2 becomes 3.
		if ((flags & 2L) > 0) {
			flags |= 1L;
		}
	}

	public final synchronized void registerListener(Reloadable listener) {
		actionListeners = addWeakListener(actionListeners, listener);
	}

	public final synchronized void addStateListener(Reloadable listener) {
		stateListeners = addWeakListener(stateListeners, listener);
	}

	public final synchronized void unregisterListener(Reloadable listener) {
		removeWeakListener(actionListeners, listener);
	}

	public final synchronized void removeStateListener(Reloadable listener) {
		removeWeakListener(stateListeners, listener);
	}
                
	private static LinkedList addWeakListener(LinkedList listeners,
			Reloadable listener) {
		// Creates the list on first use and returns it, so callers must store the result.
		if (listeners == null)
			listeners = new LinkedList();
		listeners.add(new WeakReference(listener));
		return listeners;
	}
                
	private static void removeWeakListener(LinkedList listeners,
			Reloadable listener) {
		if (listeners != null) {
			// Removes only the last entry referring to that same object; cleared references are
			// left for notifyListeners to prune.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				Reloadable reloadable = (Reloadable) ((WeakReference) listeners
						.get(i)).get();
				if (listener == reloadable) {
					listeners.remove(i);
					return;
				}
			}
		}
	}

	private static Rule findById(Collection col, long id) {
		for (Iterator i = col.iterator(); i.hasNext();) {
			Rule rule = (Rule) i.next();
			if (rule.getId() == id) return rule;
		}
		return null;
	}

	private synchronized void removeById(List col, long id) {
		for (int i = col.size() - 1; i >= 0; i--) {
			Rule rule = (Rule) col.get(i);
			if (rule.getId() == id) {
				col.remove(i);
				return;
			}
		}
	}

	private synchronized void notifyListeners(LinkedList listeners) {
		if (listeners != null) {
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				WeakReference wr = (WeakReference) i.next();
				Reloadable reloadable = (Reloadable) wr.get();
				// Entries whose listener has been garbage-collected are removed through the
				// iterator while looping.
				if (reloadable == null) {
					i.remove();
					continue;
				}
				reloadable.reload();
			}
		}
	}

	public final Collection getActiveRules() {
		// Hands out the live list itself without locking, so changes through it alter this
		// manager's state.
		return activeRules;
	}

	public final synchronized Collection getActiveRuleIds() {
		return toIds(activeRules);
	}

	public final synchronized Collection getInactiveRuleIds() {
		return toIds(inactiveRules);
	}

	public final synchronized int getActiveCount() {
		return activeRules.size();
	}

	  public final boolean hasActiveRules() {
		return getActiveCount() > 0;
	}

	/** reset the flags and the flagged rules. */
	public final void resetFlags() {
		// Not synchronized itself; refreshFlags calls it under its lock before rebuilding.
		flags = 0;
		flaggedRules.clear();
	}

	@Override
	public final synchronized long getDurationMillis() {
		// The smallest value reported by any enabled rule in either list, or Long.MAX_VALUE when
		// there is none.
		long aa = earliestTime(activeRules);
		long ii = earliestTime(inactiveRules);
		return Math.min(aa, ii);
	}

	private static long earliestTime(List rules) {
		long earliest = Long.MAX_VALUE;
		for (Iterator i = rules.iterator(); i.hasNext();) {
			Rule rule = (Rule) i.next();
			if (rule.isEnabled()) {
				long when = rule.getDurationMillis();
				if (when < earliest) {
					earliest = when;
				}
			}
		}
		return earliest;
	}

	public final synchronized boolean hasRuleWith(String pkgName) {
		// Only enabled active rules are checked; the first with the plugin answers true.
		for (Iterator i = activeRules.iterator(); i.hasNext();) {
			Rule rule = (Rule) i.next();
			if (!rule.isEnabled()) continue;
			if (rule.hasPlugin(pkgName)) return true;
		}
		return false;
	}

	/**
	 * Index i names the flag bit 1<<i, so the 19 names cover bits 0 to 18; e.g. 512 is index 9,
	 * MISSED_CALL.
	 */
	private static String[] flagNames = {"LOC_GEO", "LOC_CELL", "LOC_WIFI",
			"INCOMING_CALL", "CALENDAR", "BATTERY", "TIME", "LOC_MAGNET",
			"HEADSET", "MISSED_CALL", "DOCK", "CONNECTED_BT", "EPOCH_TIME",
			"MISSED_SMS", "CRON_TIME", "ACTIVE_PROFILE", "SCREEN", "PLUGIN",
			"RUNNING_APP"};
}
