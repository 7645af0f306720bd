/*
 * Holds one automation rule: an ordered list of conditions joined by per-condition operators, an
 * ordered list of actions, an enabled flag, a current state and optional activation and
 * deactivation delays. Each evaluation combines the condition results into one boolean. When that
 * boolean differs from the stored state and any delay has passed, the actions run forward to
 * activate or backward to deactivate, either inline or through a RuleTask that holds a wake lock.
 * State, delays and timer are written by serialize, and evaluate hands the rule to the manager's
 * saveRule whenever its result differs from the stored state.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.os.PowerManager;
import android.text.TextUtils;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.profile.ProfileStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Stack;

public class Rule implements Timed {
    public static final Long NO_ID = -1L;

    private boolean enabled = true;

    private long id;

    /**
     * State whose actions last ran; evaluate compares each fresh result against it, and
     * setEnabled(false) clears it without running any action.
     */
    private boolean currentState = false;

    /**
     * Each condition's operator field joins it to the next condition; the last condition's
     * operator is not read by evaluate or toExpression.
     */
    private List<OperatorCondition> conditions;

    private List<Action> actions;

    /**
     * Delays are in milliseconds and compared with System.currentTimeMillis; delayTimer is 0 when
     * no delay is pending, otherwise the time the pending change was first seen.
     */
    public long activateDelay, deactivateDelay, delayTimer;

    private String name;

    private RuleManager listener;

    /**
     * Cache of the last computeFlags result.
     */
    private long flags = 0;

    public Rule(long id) {
        this.id = id;
        conditions = new ArrayList<>();
        actions = new ArrayList<>();
    }

    public Rule() {
        conditions = new ArrayList<>();
        actions = new ArrayList<>();
        id = new Random().nextLong();
    }

    /**
     * Computes whether the conditions hold now and applies the delay rules. It then runs the
     * actions inline, returns a RuleTask after acquiring wakeLock when async, or returns null when
     * nothing is to run. The wake lock is touched only when async, so synchronous callers may pass
     * null.
     */
    private Runnable evaluate(Environment2 context, PowerManager.WakeLock wakeLock, boolean async) {
        Runnable result = null;
        RulesManager manager = RulesManager.getInstance();
        boolean prev = currentState;
        boolean delayed = false;
        int count = conditions.size();
        boolean fire;
        // Collects the names of conditions that checked false, only while debug logging is on, so
        // the log can say why an active rule exited.
        List<String> list = Environment2.debugLogging ? new ArrayList<String>() : null;

        switch (count) {
            case 0: {
                // A rule with no conditions never fires, so it can never activate.
                fire = false;
                break;
            }
            case 1: {
                OperatorCondition cond = conditions.get(0);

                fire = cond.check(context);
                if (!fire && Environment2.debugLogging) {
                    list.add(cond.getClass().getSimpleName());
                }
                break;
            }
            case 2: {
                // An optimized version for rules having a single operator.

                OperatorCondition cond1 = conditions.get(0);
                OperatorCondition cond2 = conditions.get(1);

                boolean first = cond1.check(context),
                        second = cond2.check(context);

                // The first condition's operator joins the two results; both conditions are
                // checked every time, with no short-circuit.
                fire = OperatorCondition.combineOperator(first, second, cond1.operator);

                if (Environment2.debugLogging) {
                    if (!first) {
                        list.add(cond1.getClass().getSimpleName());
                    }
                    if (!second) {
                        list.add(cond2.getClass().getSimpleName());
                    }
                }
                break;
            }
            default: {
                /*
                 * Evaluates the infix expression formed by the conditions and
                 * the operators between them. Condition results go onto a
                 * value stack and operators onto an operator stack. Before an
                 * operator is pushed, pending operators of equal or higher
                 * precedence are applied to the top two values. The last
                 * value left on the stack is the result.
                */

                Stack<Boolean> values = new Stack<>();
                Stack<Short> operators = new Stack<>();

                OperatorCondition cond1 = conditions.get(0);
                boolean first = cond1.check(context);
                values.push(first);
                if (Environment2.debugLogging && !first) {
                    list.add(cond1.getClass().getSimpleName());
                }

                // Example with A (operator 1), B (operator 2), C: at B nothing is pending, so B
                // and 1 are pushed; at C the pending 1 is lower than 2, so C and 2 are pushed; the
                // final loop applies 2 to C and B, then 1 to that result and A, so the higher
                // operator value binds tighter.
                for (int i = 1; i < count; i++) {
                    OperatorCondition cond2 = conditions.get(i);

                    while (!operators.isEmpty() &&
                           operators.peek().shortValue() >= cond1.operator) {
                        applyTopOperator(values, operators);
                    }

                    boolean second = cond2.check(context);

                    values.push(second);
                    operators.push(cond1.operator);

                    if (Environment2.debugLogging && !second) {
                        list.add(cond2.getClass().getSimpleName());
                    }
                    cond1 = cond2;
                }

                while (!operators.isEmpty()) {
                    applyTopOperator(values, operators);
                }

                // Each applied operator consumed two values and pushed one, so exactly one value
                // remains.
                fire = values.pop().booleanValue();
                break;
            }
        }

        // Logged on an active-to-inactive result as evaluated, before any delay is considered.
        if (Environment2.debugLogging && prev && !fire) {
            ProfileStorage.logDebug(String.format("Exiting rule '%s' due to %s",
                    name == null ? id : name, list.toString()));
        }

        long now = System.currentTimeMillis();
        // Example with deactivateDelay 60000: a false result first seen at t=1000 sets delayTimer
        // to 1000 and stays delayed; at t=30000, 61000 is still ahead, so it is still delayed; at
        // t=62000 the delay has passed, so the timer is cleared and deactivation runs.
        if (fire != prev) {
            // Only the delay for the direction of the change applies; when that delay is 0 the
            // change is not delayed.
            if (prev && deactivateDelay > 0) {
                delayed = delayTimer == 0 || delayTimer + deactivateDelay > now;
            } else if (fire && activateDelay > 0) {
                delayed = delayTimer == 0 || delayTimer + activateDelay > now;
            }

            if (!delayed) {
                if (Environment2.debugLogging) {
                    ProfileStorage.logDebug("Executing actions for rule:" + name);
                }
                delayTimer = 0;
                // The state is updated before the actions run, including the async case, where
                // they run later in the RuleTask.
                currentState = fire;
                if (async) {
                    // RuleTask.run releases this lock, so the caller must run the returned task.
                    wakeLock.acquire();
                    result = new RuleTask(this, wakeLock, context, fire);
                } else {
                    runActions(context, fire);
                }
            } else {
                // Starts the timer only on the first delayed evaluation, so the delay counts from
                // the first time the change was seen.
                if (delayTimer == 0 && (deactivateDelay > 0 || activateDelay > 0)) {
                    delayTimer = now;
                    if (Environment2.debugLogging) {
                        ProfileStorage.logDebug("Rule:" + name + " sets delay timer:"
                                + new Date(now));
                    }
                }
            }

            // Saved on every differing result: when actions ran, when the timer started, and while
            // the rule is still waiting.
            manager.saveRule(context.getContext(), this);
        } else {
            // The result matches the stored state again, but a timer from an earlier change is
            // still set. Once that delay has passed, the timer is cleared without running actions.
            // Until then it stays, so a change seen again soon is measured from the earlier start.
            if (delayTimer != 0 &&
                (prev && deactivateDelay > 0 && delayTimer + deactivateDelay <= now ||
                 !prev && activateDelay > 0 && delayTimer + activateDelay <= now)) {
                if (Environment2.debugLogging) {
                    ProfileStorage.logDebug("Rule:" + name + " resets delay timer:"
                            + new Date(now) + ". No actions performed");
                }
                delayTimer = 0;
                manager.saveRule(context.getContext(), this);
            }

            if (fire) {
                // Let actions that ask for it run while the rule stays active.
                runTriggeredActions(context);
            }
        }

        return result;
    }

    /**
     * Activation runs actions first to last; deactivation runs them last to first, undoing the
     * most recently applied action first. Each action receives the rule id. RuleTask calls this
     * package-private method.
     */
    void runActions(Environment2 context, boolean fire) {
        if (fire) {
            for (int i = 0, count = actions.size(); i < count; i++) {
                Action action = actions.get(i);
                action.execute(context, true, id);
            }
        } else {
            // Change order to last to first.

            for (int i = actions.size() - 1; i >= 0; i--) {
                Action action = actions.get(i);
                action.execute(context, false, id);
            }
        }
    }

    /**
     * Adds "; " only between sections, never before the first.
     */
    private static void appendSeparator(StringBuilder sb) {
        if (sb.length() > 0) {
            sb.append("; ");
        }
    }

    /**
     * Appends the first length entries of names as one more section, joined by "; ".
     */
    private static void appendNames(StringBuilder sb, int length, String[] names) {
        if (length > 0) {
            appendSeparator(sb);
            for (int i = 0; i < length; i++) {
                if (i > 0) {
                    sb.append("; ");
                }
                sb.append(names[i]);
            }
        }
    }

    /**
     * Appends title and the comma list in sb2 as one section. sb2 has ", " after every entry, so
     * its last two characters are cut in place: "Home, Work, " becomes "Home, Work".
     */
    private static void appendSection(StringBuilder sb, StringBuilder sb2, String title) {
        int length = sb2.length();
        if (length > 0) {
            appendSeparator(sb);

            sb2.setLength(length - 2);

            sb.append(title).append(" ").append(sb2);
        }
    }

    /**
     * Pops the operator and the top two values; arg1 is the later condition's result and arg2 the
     * earlier one's, and the combined value is pushed back.
     */
    private static void applyTopOperator(Stack<Boolean> values, Stack<Short> operators) {
        short op = operators.pop().shortValue();
        boolean arg1 = values.pop().booleanValue();
        boolean arg2 = values.pop().booleanValue();

        values.push(OperatorCondition.combineOperator(arg1, arg2, op));
    }

    /**
     * Called only when the result equals the stored state and is true; on each such evaluation,
     * every action whose isAsync is true gets its onBeforeRun hook.
     */
    private void runTriggeredActions(Environment2 context) {
        for (Action action : actions) {
            if (action.isAsync()) {
                action.onBeforeRun(context);
            }
        }
    }

    /**
     * Linear search; null when no action has this id.
     */
    public final Action findActionById(long id) {
        for (Action action : actions) {
            if (action.getId() == id) {
                return action;
            }
        }

        return null;
    }

    /**
     * Returns null when nothing is to run; otherwise the wake lock is already held and the
     * returned task must run to release it.
     */
    public final Runnable evaluateAsync(Environment2 env, PowerManager.WakeLock wakeLock) {
        return evaluate(env, wakeLock, true);
    }

    /**
     * Renders the conditions as infix text using each condition's toString. Operator 1 adds the
     * localized or word, 2 adds '&', and 3 adds an or inside brackets. A non-final condition with
     * any other operator value adds no text at all.
     */
    public final String toExpression(String separator) {
        StringBuilder sb = new StringBuilder(128);

        int length = conditions.size() - 1;
        String orText = AppInitializer.getString(R.string.or);

        OperatorCondition last = null;

        for (int i = 0; i <= length; i++) {
            OperatorCondition cond = conditions.get(i);

            // Example: A(3), B(3), C(2), D gives "(A or B or C) & D"; the bracket opens at the
            // first 3 and closes after the first condition that follows a 3 but is not one itself.
            if (i != length) {
                short operator = cond.operator;
                switch (operator) {
                    default: break;

                    case 1: {
                        sb.append(cond);

                        // Append a right-bracket if during parsing there was
                        // a left-bracket.

                        if (last != null &&
                            last.operator == 3) {
                            sb.append(')');
                        }

                        sb.append(' ').append(orText).append(' ');
                        break;
                    }
                    case 2: {
                        sb.append(cond);

                        // Append a right-bracket if during parsing there was
                        // a left-bracket.

                        if (last != null &&
                            last.operator == 3) {
                            sb.append(')');
                        }

                        sb.append(' ').append('&').append(' ');
                        break;
                    }
                    case 3: {
                        // Append a left-bracket unless the previous condition
                        // already opened one.
                        if (last == null ||
                            last.operator != 3) {
                            sb.append('(');
                        }

                        sb.append(cond);

                        sb.append(' ').append(orText).append(' ');
                        break;
                    }
                }
            } else {
                sb.append(cond);

                // Append a right-bracket if during parsing there was
                // a left-bracket.

                if (last != null &&
                    last.operator == 3) {
                    sb.append(')');
                }
            }
            last = cond;
        }

        // Actions are listed only for named rules, except NotifyRuleAction, which is always
        // listed; separator precedes each one.
        for (Action action : actions) {
            if (!TextUtils.isEmpty(name) ||
                action instanceof NotifyRuleAction) {
                sb.append(separator);
                sb.append(action);
            }
        }

        // Falls back to the localized no-conditions text only when nothing at all was appended.
        return sb.length() > 0 ? sb.toString() :
               AppInitializer.getString(R.string.rule_no_conditions_defined);
    }

    /**
     * Positions at or beyond the size are ignored, and a null entry leaves both positions
     * unchanged.
     */
    public final void swapConditions(int pos1, int pos2) {
        int count = conditions.size();
        if (count <= pos1 || count <= pos2) {
            return;
        }

        OperatorCondition cond1 = conditions.get(pos1),
                   cond2 = conditions.get(pos2);

        if (cond1 != null && cond2 != null) {
            conditions.set(pos1, cond2);
            conditions.set(pos2, cond1);
        }
    }

    /**
     * Links the action back to this rule after adding it.
     */
    public final void addAction(Action action) {
        actions.add(action);
        action.setRule(this);
    }

    /**
     * Type id 1 removes an action and 2 removes a condition, by the item's id; other types are
     * ignored. onAdded uses the same ids.
     */
    public final void onRemoved(Condition item) {
        switch (item.getTypeId()) {
                case 1: removeAction(item.getId()); break;
                case 2: removeCondition(item.getId()); break;
                default: break;
        }
    }

    public final void setListener(RuleManager listener) {
        this.listener = listener;
    }

    /**
     * Evaluates synchronously: any actions run on the calling thread and no wake lock is used.
     */
    public final void evaluateNow(Environment2 env) {
        evaluate(env, null, false);
    }

    /**
     * The rule is set on the condition before it joins the list.
     */
    public final void addCondition(OperatorCondition cond) {
        cond.setRule(this);
        conditions.add(cond);
    }

    /**
     * Disabling clears the state without running deactivation actions; enabling leaves the state
     * alone.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            currentState = false;
        }
    }

    public final long getId() {
        return id;
    }

    public final OperatorCondition findConditionById(long id) {
        for (OperatorCondition cond : conditions) {
            if (cond.getId() == id) {
                return cond;
            }
        }

        return null;
    }

    /**
     * Runs check on every condition, last to first, and discards the results, so only check's own
     * effects remain.
     */
    public final void updateConditions(Environment2 context) {
        for (int i = conditions.size(); --i >= 0; ) {
            conditions.get(i).check(context);
        }
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void onAdded(Condition item) {
        switch (item.getTypeId()) {
                case 1: addAction((Action) item); break;
                case 2: addCondition((OperatorCondition) item); break;
                default: break;
        }
    }

    public final void swapActions(int pos1, int pos2) {
        int count = actions.size();
        // A negative position is the conditions' info row, a plain row like the actions' own.
        if (count <= pos1 || count <= pos2 || pos1 < 0 || pos2 < 0) {
            return;
        }

        Action action1 = actions.get(pos1),
               action2 = actions.get(pos2);

        if (action1 != null && action2 != null) {
            actions.set(pos1, action2);
            actions.set(pos2, action1);
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean hasPlugin(String packageName) {
        for (OperatorCondition condition : conditions) {
            if (condition instanceof PluginCondition) {
                if (((PluginCondition) condition).
                    getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns right after removing, so the loop never continues over the changed list; false when
     * no condition has this id.
     */
    public final boolean removeCondition(long id) {
        for (Condition condition : conditions) {
            if (condition.getId() == id) {
                return conditions.remove(condition);
            }
        }

        return false;
    }

    public final List<OperatorCondition> getConditions() {
        return conditions;
    }

    /**
     * Same pattern as removeCondition, for actions.
     */
    public final boolean removeAction(long id) {
        for (Action action : actions) {
            if (action.getId() == id) {
                return actions.remove(action);
            }
        }

        return false;
    }

    /**
     * Conditions are searched first, so a condition wins if an action shares its id.
     */
    public final Condition findItemById(long id) {
        Condition item = findConditionById(id);
        if (item == null) {
            item = findActionById(id);
        }
        return item; 
    }

    public final List<Action> getActions() {
        return actions;
    }

    /**
     * Returns the name when set; otherwise builds a summary from the actions. Example: profile
     * keys Home and Work, app label Maps and another action with identifier X give "<activate>
     * Home, Work; <run> Maps; X", where the titles are localized strings.
     */
    public final String getDescription() {
        String normalized;

        if (TextUtils.isEmpty(name)) {
            if (actions == null || actions.size() == 0) {
                normalized = AppInitializer.getString(R.string.rule_no_actions_defined);
            } else {
                // Try to summarize the rule as a command.

                String[] otherActions = new String[actions.size()];
                int otherCount = 0;

                StringBuilder sb1 = new StringBuilder(64),
                              sb2 = new StringBuilder(64);

                for (Action action : actions) {
                    if (action instanceof ActivateProfileAction) {
                        sb1.append(((ActivateProfileAction) action).
                                   getProfileKey());
                        sb1.append(", ");
                    } else
                    if (action instanceof RunAppAction) {
                        sb2.append(((RunAppAction) action).getAppLabel());
                        sb2.append(", ");
                    } else {
                        String str = action.getIdentifier();
                        if (str != null) {
                            otherActions[otherCount++] = str;
                        }
                    }
                }

                StringBuilder sb = new StringBuilder(128);

                appendSection(sb, sb1, AppInitializer.getString(R.string.rule_activate));
                appendSection(sb, sb2, AppInitializer.getString(R.string.rule_run));
                appendNames(sb, otherCount, otherActions);

                normalized = sb.toString();
            }
        } else {
            normalized = name;
        }

        return normalized;
    }

    /**
     * Collects profile names, not keys, of activate-profile actions in list order; returns null
     * instead of an empty list.
     */
    public final List<String> getActivityIds() {
        List<String> profileActions = new ArrayList<>();

        for (Action action : actions) {
            if (action instanceof ActivateProfileAction) {
                profileActions.add(((ActivateProfileAction) action).
                        getProfileName());
            }
        }

        return profileActions.isEmpty() ? null : profileActions;
    }

    /**
     * Key of the first activate-profile action in list order, or null when there is none.
     */
    public final String getFirstActionKey() {
        for (Action action : actions) {
            if (action instanceof ActivateProfileAction) {
                return ((ActivateProfileAction) action).getProfileKey();
            }
        }

        return null;
    }

    /**
     * Writes ';'-terminated fields in this order: enabled or disabled; each condition as an
     * optional '!' when inverted, its type and its params; each action's type name and data; the
     * name if set; cstate only while active; then both delays and the timer. An empty disabled
     * rule gives "disabled;act_delay 0;deact_delay 0;delay_timer 0;".
     */
    public final String serialize() {
        StringBuilder sb = new StringBuilder(256);

        sb.append(enabled ? "enabled" : "disabled").append(';');

        for (OperatorCondition condition : conditions) {
            if (condition.isInverted()) {
                sb.append('!');
            }

            sb.append(condition.getType()).append(' ');
            condition.appendParams(sb);
            sb.append(';');
        }

        for (Action action : actions) {
            sb.append(action.getTypeName()).append(' ');
            action.serialize(sb);
            sb.append(';');
        }

        if (!TextUtils.isEmpty(name)) {
            sb.append("name").append(' ').append(name).append(';');
        }

        if (currentState) {
            sb.append("cstate").append(';');
        }

        sb.append("act_delay").append(' ').append(activateDelay).append(';');
        sb.append("deact_delay").append(' ').append(deactivateDelay).append(';');
        sb.append("delay_timer").append(' ').append(delayTimer).append(';');

        return sb.toString();
    }

    /**
     * ORs all condition flags and caches the result in the flags field. The last condition whose
     * flags are exactly 64 is cast to TimeCondition. If it is not active now, a disabled rule's
     * flags become just 64, while an enabled rule keeps its full set, which already includes 64.
     */
    public final long computeFlags() {
        long flags = 0;

        OperatorCondition dateTimeCond = null;

        for (OperatorCondition condition : conditions) {
            long flag = condition.getFlags();
            flags |= flag;

            // Only an exact 64 counts; a condition whose flags combine 64 with other bits is not
            // picked.
            if (flag == 64L) {
                dateTimeCond = condition; 
            }
        }

        if (dateTimeCond != null &&
              !((TimeCondition) dateTimeCond).isActiveNow()) {
            if (enabled) {
                flags |= 64L;
            } else {
                flags = 64L;
            }
        }

        return this.flags = flags;
    }

    @Override
    public final long getDurationMillis() {
        long result = Long.MAX_VALUE;

        if (isTimerActive()) {
            result = delayTimer + (currentState ? deactivateDelay : activateDelay);
        }

        for (OperatorCondition cond : conditions) {
            if ((cond instanceof Timed)) {
                long duration = ((Timed) cond).getDurationMillis();
                if (duration < result) {
                    result = duration;
                }
            }
        }

        if (currentState) {
            for (Action action : actions) {
                if ((action instanceof Timed)) {
                    long _result = ((Timed) action).getDurationMillis();
                    if (_result < result) {
                        result = _result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * @return true if the rule has no conditions or no actions.
     */

    public final boolean isIncomplete() {
        return conditions.size() == 0 || actions.size() == 0;
    }

    /**
     * Returns true if the rule's only condition is an epoch condition that
     * ended more than five minutes ago.
     */

    public final boolean isStale() {
        if (conditions != null && conditions.size() == 1) {
            OperatorCondition condition = conditions.get(0);
            // The cast relies on flags of exactly 4096 identifying an EpochCondition.
            if (condition.getFlags() == 4096L) {
                EpochCondition epochCond = (EpochCondition) condition;
                return epochCond.getEndTime() + (5 * 60 * 1000) < System.currentTimeMillis();
            }
        }

        return false;
    }

    public final CharSequence getName() {
        return name;
    }

    /**
     * Sets the state to active without running any action.
     */
    public final void markActive() {
        currentState = true;
    }

    public final boolean isActive() {
        return currentState;
    }

    /**
     * Re-enables every condition and action; the rule's own enabled flag is unchanged.
     */
    public final void resetAll() {
        for (OperatorCondition condition : conditions) {
            condition.setEnabled(true);
        }

        for (Action action : actions) {
            action.setEnabled(true);
        }
    }

    public final boolean hasAnyPluginCondition() {
        for (OperatorCondition condition : conditions) {
            if (condition instanceof PluginCondition) {
                return true;
            }
        }

        return false;
    }

    /**
     * A set, so a plugin package used by several conditions appears once.
     */
    public final Collection<String> getPluginNames() {
        Set<String> names = new HashSet<>();

        for (OperatorCondition condition : conditions) {
            if (condition instanceof PluginCondition) {
                names.add(((PluginCondition) condition).getPackageName());
            }
        }

        return names;
    }

    /**
     * True only while a delay has been started and at least one delay is configured.
     */
    public final boolean isTimerActive() {
        return delayTimer > 0 && (activateDelay > 0 || deactivateDelay > 0);
    }
}
