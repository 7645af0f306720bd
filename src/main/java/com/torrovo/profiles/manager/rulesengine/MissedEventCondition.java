/*
 * Rule condition driven by the shared CallLogRuleCache of missed calls. The constructor registers
 * the instance as a listener and computes the match once, and both refresh and onContextChanged
 * compute it again. evaluate only returns the stored flag, so the result changes only after such a
 * recompute. The names of matching entries are kept for loadNumbers, which returns the last one.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.content.Context;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.InCallConditionActivity;

/**
 * Condition that gets fulfilled when a call is missed from certain number(s).
 */
public final class MissedEventCondition extends ContactCondition implements ConditionMarker, Refreshable {

  private static final String[] EMPTY_STRINGS = new String[0];
  /**
   * Starts as the shared empty array; loadNumbers checks identity with it to tell that nothing has
   * been recorded yet.
   */
  private String[] matchedNames = EMPTY_STRINGS;
  private CallLogRuleCache numberLookup;
  private boolean matched;

  public MissedEventCondition(final String params) {
    super(params);
    this.numberLookup = CallLogRuleCache.getInstance();
    this.numberLookup.addListener(this);
    this.refreshMatch();
  }

  private void refreshMatch() {
    boolean matches;
    // Empty cache: the condition holds only when inverted, and the stored names are reset.
    if (this.numberLookup.isEmpty()) {
      matches = this.inverted ? true : false;
      this.matchedNames = EMPTY_STRINGS;
    }
    else
    if ("<any number>".equals(this.mode)) {
      // In "<any number>" mode any cached entry counts, which gives false when inverted, and the
      // cache names are merged into the current list.
      matches = this.inverted ? false : true;
      this.matchedNames = this.numberLookup.mergeNames(this.matchedNames);
    }
    else {
      // Otherwise the configured numbers are checked and inversion is applied afterwards. Names
      // are updated whenever the final result is true, including the inverted case, and are kept
      // as before when it is false.
      matches = this.numberLookup.matchesAny(this.numbers);
      if (this.inverted)
        matches = !matches;
      if (matches)
        this.matchedNames = this.numberLookup.matchNames(this.numbers, this.matchedNames);
    }
    this.matched = matches;
  }

  @Override
  public final String getType() {
    return "missedEvent";
  }

  @Override
  protected final boolean evaluate(final Environment2 env) {
    return this.matched;
  }
  
  @Override
  public final void onContextChanged(final Context context) {
    // Lets the base class handle the context change first, then recomputes the match.
    super.onContextChanged(context);
    this.refreshMatch();
  }

  @Override
  public final long getFlags() {
    return 1 << 9;
  }

  @Override
  public final String getDetails() {
    return buildLabel(R.string.missed_call_from, R.string.missed_call_not_from, R.string.missed_call);
  }

  @Override
  public final Class getActivityClass() {
    return InCallConditionActivity.class;
  }

  @Override
  public final int getViewId() {
    return R.id.missed_event_condition;
  }

  @Override
  public final void refresh() {
    refreshMatch();
  }

  @Override
  public final boolean isSatisfied() {
    // Returns lastResult from the base class rather than the matched field computed here.
    return this.lastResult;
  }

  public final String loadNumbers() {
    // Returns the most recent entry, or null while matchedNames is still the shared empty array.
    return this.matchedNames == EMPTY_STRINGS ? null : this.matchedNames[this.matchedNames.length - 1];
  }
}
