package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.torrovo.profiles.profile.ActiveProfile;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Handler that applies the profile activations queued by rules and
 * notifies its owner when done.
 */
final class ActionHandler extends Handler {

  private RuleManager owner;
  private List pendingActions;
  /**
   * Maps each profile key to the number of active rules that refer to it. It is built once, in the
   * constructor.
   */
  private HashMap activeCounts = new HashMap();
  private Context context;
  private ProfileManager profileManager;
  private boolean mustReload;
  PowerManager.WakeLock wakeLock;
  private long threadId;
  Environment2 env;

  ActionHandler(final RuleManager owner, final Looper looper, final Environment2 env, final PowerManager.WakeLock wakeLock) {
    super(looper);
    this.owner = owner;
    this.env = env;
    this.context = env.getContext();
    this.profileManager = ProfileManager.getInstance(this.context);
    this.wakeLock = wakeLock;
    this.threadId = getLooper().getThread().getId();
    // Assumes that all local variables have been initialized.
    countActions(owner.activeRules);
    // Both lists are scanned, but only rules reporting isActive are counted.
    countActions(owner.inactiveRules);
  }

  // Counts, per profile key, how many active rules refer to it.
  private void countActions(final List rules) {
    for (final Rule aRule: (List<Rule>)rules) {
      if (aRule.isActive()) {
        final List actionIds = aRule.getActivityIds();
        if (actionIds != null) {
          for (final String profileKey: (List<String>)actionIds) {
            final Integer stored = (Integer)this.activeCounts.get(profileKey);
            // For example, two active rules that both list key "A" give "A" a count of 2.
            final int count = stored == null ? 1 : 1 + stored;
            this.activeCounts.put(profileKey, count);
          }
        }
      }
    }
  }

  public final void finish() {
    Message.obtain(this, 1).sendToTarget();
  }

  public final void enqueue(final String profileKey, final int action, final Long ruleId, final int activationFlag) {
    // Posting to the front puts the action ahead of an already queued finish message. Later
    // enqueues run before earlier ones.
    sendMessageAtFrontOfQueue(Message.obtain(this, 0, new ActiveProfile(profileKey, action, ruleId, activationFlag)));
  }

  @Override
  public final void handleMessage(final Message msg) {
    switch (msg.what) {
      case 0 : { // Action
        final ActiveProfile params = (ActiveProfile)msg.obj;
        final int action = params.action;
        // Any action other than 4 makes finish reload. Once set, the flag stays set.
        if (!this.mustReload)
          this.mustReload = action != 4;

        // With oneProfileMode, actions 0 and 4 are collected newest first for one choice at finish,
        // and action 1 deactivates immediately.
        if (Environment2.oneProfileMode) {
          if (action == 0 || action == 4) {

            if (this.pendingActions == null) {
              this.pendingActions = new LinkedList();
            }
            this.pendingActions.add(0, params);
          }
          else
          if (action == 1) {
            final Profile profile = this.profileManager.getProfileByKey(params.profileKey);
            this.profileManager.deactivateForRule(this.env.getContext(), profile, params.ruleId);
          }
        }
        else {
          if (action == 0) {
            final Profile profile = this.profileManager.getProfileByKey(params.profileKey);
            this.profileManager.activateForRuleWithPriority(this.env.getContext(), profile, params.ruleId, params.priority);
          }
          else
          if (action == 1) {
            // Action 1 deactivates only when no other active rule still refers to the profile. A
            // count of 2 drops to 1 and nothing happens; a count of 1 drops to 0 and deactivation
            // runs. Unknown keys count as 0 and deactivate at once.
            final Integer stored = (Integer)this.activeCounts.get(params.profileKey);
            int count = stored == null ? 0 : stored;

            if (count > 0)
              count--;

            if (count == 0) {
              final Profile profile = this.profileManager.getProfileByKey(params.profileKey);
              this.profileManager.deactivateForRule(this.env.getContext(), profile, params.ruleId);
            }
            this.activeCounts.put(params.profileKey, count);
          }
        }
      break; }

      case 1 : {
        // Profiles are chosen and reactivated only if a reloading action arrived. The handler
        // always unregisters from its owner.
        if (this.mustReload) {
          if (Environment2.oneProfileMode && this.pendingActions != null) {
            this.profileManager.chooseSingleProfile(this.context, this.pendingActions);
          }

          this.profileManager.reactivateSelected(this.context);
        }

        RuleManager.releaseHandler(this.owner, this);
      break; }

      default :
      break;
    }
  }
}
