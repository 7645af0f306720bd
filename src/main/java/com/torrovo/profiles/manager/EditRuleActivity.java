/*
 * Shows one rule as a preference screen with a conditions category, an actions category and a
 * tweaks category, and lets the user add, edit, delete and drag items. A new item comes from
 * onOptionsItemSelected (or a plugin chooser dialog), and startEditing opens its editor through
 * startActivityForResult, using the item's sort order as the request code. onActivityResult stores
 * plugin state, adds the item to the rule if it is not there yet, re-enables a completed rule and
 * saves it through RulesManager. The screen is rebuilt from the rule by refreshPreferences on
 * resume and whenever the rules list calls reload, since the activity is registered as its
 * listener only between onResume and onPause.
 */
package com.torrovo.profiles.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.plugin.Configurable;
import com.torrovo.profiles.plugin.PluginCondition;
import com.torrovo.profiles.plugin.PluginInfo;
import com.torrovo.profiles.plugin.PluginManager;
import com.torrovo.profiles.profile.ProfileStorage;
import com.torrovo.profiles.manager.rulesengine.Action;
import com.torrovo.profiles.manager.rulesengine.ActivateProfileAction;
import com.torrovo.profiles.manager.rulesengine.ActiveCallCondition;
import com.torrovo.profiles.manager.rulesengine.BatteryCondition;
import com.torrovo.profiles.manager.rulesengine.CalendarCondition;
import com.torrovo.profiles.manager.rulesengine.Condition;
import com.torrovo.profiles.manager.rulesengine.OperatorCondition;
import com.torrovo.profiles.manager.rulesengine.CronCondition;
import com.torrovo.profiles.manager.rulesengine.DockCondition;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.HeadsetCondition;
import com.torrovo.profiles.manager.rulesengine.InCallCondition;
import com.torrovo.profiles.manager.rulesengine.LocationCondition;
import com.torrovo.profiles.manager.rulesengine.MissedEventCondition;
import com.torrovo.profiles.manager.rulesengine.MissedSmsCondition;
import com.torrovo.profiles.manager.rulesengine.NotifyRuleAction;
import com.torrovo.profiles.manager.rulesengine.PairedBTCondition;
import com.torrovo.profiles.manager.rulesengine.PauseAction;
import com.torrovo.profiles.manager.rulesengine.ProfileCondition;
import com.torrovo.profiles.manager.rulesengine.Reloadable;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.RunAppAction;
import com.torrovo.profiles.manager.rulesengine.RunningAppCondition;
import com.torrovo.profiles.manager.rulesengine.ScreenCondition;
import com.torrovo.profiles.manager.rulesengine.TimeCondition;
import com.torrovo.profiles.manager.rulesengine.WifiCondition;
import com.torrovo.profiles.widget.DragListener;
import com.torrovo.profiles.widget.DragNDropListView;
import com.torrovo.profiles.widget.DropListener;

import java.util.List;

public class EditRuleActivity extends PreferenceActivity implements
        Preference.OnPreferenceClickListener, Reloadable {
    /**
     * The rule being edited.
     */
    Rule rule;

    /**
     * Singleton set in onCreate; it looks the rule up by id, creates a new rule when none is
     * found, and saves every change.
     */
    RulesManager rulesManager;

    /**
     * True only when a complete rule was already disabled on opening; it stops onActivityResult
     * from re-enabling it. For an incomplete rule it stays false, so completing the rule turns it
     * on.
     */
    private boolean wasDisabled;

    private PreferenceScreen screen;

    private PreferenceCategory conditionsCategory;

    private PreferenceCategory actionsCategory;

    private PreferenceCategory tweaksCategory;

    /**
     * Options menu captured in onCreateOptionsMenu; it is null until then, so code that disables
     * or re-enables menu entries checks it first.
     */
    private Menu menu;

    /**
     * Item whose editor was last launched; onActivityResult reads it when the result comes back,
     * so it must be set before startActivityForResult.
     */
    private Condition currentItem;

    private PluginManager pluginRegistry;

    /**
     * Filled by loadPlugins just before the chooser dialog is shown and cleared by cancelEditing;
     * package-private so the dialog listener classes can reach it.
     */
    PluginInfo[] plugins;

    /**
     * Drives periodic refresh of the delay rows while the rule's timer runs; message 0 is cleared
     * when no delay rows are left.
     */
    private EditRuleRefreshHandler refreshHandler = new EditRuleRefreshHandler(this);

    /**
     * Adds a placeholder row with no key; onPreferenceClick treats a null key as this row and
     * opens the options menu.
     */
    private void addInfoPreference(PreferenceCategory category,
            int titleResId, int summaryResId) {
        Preference p = new Preference(this, null,
                android.R.attr.preferenceInformationStyle);
        p.setPersistent(false);
        p.setTitle(titleResId);
        p.setSummary(summaryResId);
        p.setEnabled(true);
        p.setOnPreferenceClickListener(this);

        category.addPreference(p);
    }

    /**
     * The key is the item id as a string, which onPreferenceClick and onContextItemSelected turn
     * back into an id with Long.parseLong to find the item again.
     */
    private void addRulePreference(PreferenceCategory category,
            Preference p, Condition item) {
        p.setPersistent(false);
        p.setTitle(item.getDetails());
        p.setSummary(item.getSummary());
        // Type 2 marks a condition, everything else is an action.
        if (item.getTypeId() == 2)
            p.setLayoutResource(R.layout.rule_condition_item);
        else
            p.setLayoutResource(R.layout.rule_action_item);

        p.setKey(String.valueOf(item.getId()));
        p.setOnPreferenceClickListener(this);

        category.addPreference(p);
    }

    /**
     * Handlers for dragging rows in the DragNDropListView; both get this activity and are attached
     * in onCreate.
     */
    private final DropListener dropListener = new RuleReorderListener(this);
    private final DragListener dragListener = new RuleDragCallback(this);

    /**
     * Static bridge that gives other classes in the package access to the private startEditing.
     */
    static void startEditing(EditRuleActivity activity, Condition item) {
        activity.startEditing(item);
    }

    private void startEditing(Condition item) {
        // The item starts disabled while its editor is open.
        item.setEnabled(false);

        // Items with request code 3 are added to the rule right away.
        if (item.getSortOrder() == 3) {
            rule.onAdded(item);
        }

        currentItem = item;
        // When the item has no editor the screen is just redrawn; such an item is in the rule only
        // if the sort-order-3 branch above added it.
        Intent intent = createEditIntent(item);
        if (intent != null) {
            startActivityForResult(intent, item.getSortOrder());
        } else {
            // No editor for this item, just show it.
            refreshPreferences();
        }
    }

    /**
     * Kind 2 loads condition plugins and any other value loads action plugins; returns false for a
     * null or empty list so the caller shows the not-found toast instead of the dialog.
     */
    private boolean loadPlugins(int kind) {
        if (kind == 2)
            plugins = PluginManager.getConditionPlugins(this);
        else
            plugins = PluginManager.getActionPlugins(this);

        return plugins != null && plugins.length != 0;
    }

    private Dialog createPluginDialog(int kind) {
        // No plugins gives no dialog; onCreateDialog passes this null on unchanged.
        if (plugins == null || plugins.length == 0)
            return null;

        // The first plugin is preselected, and the kind is handed to the choice listener so it
        // knows whether to build a condition or an action.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.choose_plugin_title)
                .setSingleChoiceItems(new ArrayAdapter<PluginInfo>(this,
                        android.R.layout.select_dialog_singlechoice, plugins),
                        0, new PluginChoiceListener(this, kind))
                .setOnCancelListener(new EditRuleCancelListener(this))
                .create();
    }

    /** Creates the intent that edits the given item. */
    private Intent createEditIntent(Condition item) {
        // The rule and item ids are added so the editor can find the item it edits; a null intent
        // from the item is returned unchanged.
        Intent intent = item.createIntent(this);
        if (intent != null) {
            intent.putExtra("rule_uid", rule.getId());
            intent.putExtra("item_uid", item.getId());
        }
        return intent;
    }

    /**
     * Rebuilds all three categories from the rule; used on resume, on reload and after an item
     * without an editor is added.
     */
    final void refreshPreferences() {
        refreshConditions();
        refreshActions();
        refreshTweaks();
    }

    /**
     * Conditions with view id -1 are not tied to a menu entry and may be added more than once.
     */
    private void updateMenuItems() {
        // Disable menu items with ids = item.viewId, so that user cannot re-add
        // a condition that must be unique.
        if (menu != null) {
            for (Condition item : rule.getConditions()) {
                if (item.getViewId() != -1) {
                    MenuItem menuItem = menu.findItem(item.getViewId());
                    menuItem.setEnabled(false);
                }
            }
        }
    }

    /** Update tweak preferences. */
    private void refreshTweaks() {
        // The category is re-added each time because an earlier call may have removed it from the
        // screen when it was empty.
        screen.addPreference(tweaksCategory);
        tweaksCategory.removeAll();

        // A delay row exists only for a positive delay, so setting a delay to 0 removes its row on
        // the next refresh.
        if (rule.activateDelay > 0) {
            Preference p = new DelayPreference(this, rule,
                    DelayType.ACTIVATION);
            p.setOnPreferenceClickListener(this);
            tweaksCategory.addPreference(p);
        }
        if (rule.deactivateDelay > 0) {
            Preference p = new DelayPreference(this, rule,
                    DelayType.DEACTIVATION);
            p.setOnPreferenceClickListener(this);
            tweaksCategory.addPreference(p);
        }

        // With no delay rows the whole category is hidden and pending refreshes are cancelled;
        // otherwise refreshes are scheduled only while the rule's timer is running.
        if (tweaksCategory.getPreferenceCount() == 0) {
            screen.removePreference(tweaksCategory);
            refreshHandler.removeMessages(0);
        } else if (rule.isTimerActive()) {
            // Schedule refresh of delays if current rule has an active alarm.
            refreshHandler.scheduleRefresh();
        }
    }

    /**
     * The delay is shown in whole seconds, for example 30000 ms becomes "30". allowDelete true
     * selects the add icon and title used from the options menu, false the edit ones used when a
     * delay row is clicked.
     */
    private void showDelayDialog(final DelayType delayType, long millis, boolean allowDelete) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.alert_dialog_text_entry, null);

        TextView label = (TextView)view.findViewById(R.id.text_label);
        label.setText(delayType == DelayType.ACTIVATION
                ? "Activation delay, sec"
                : "Deactivation delay, sec");

        EditText edit = (EditText)view.findViewById(R.id.text_edit);
        edit.setText(String.valueOf(millis / 1000));

        // Cancel does nothing; only OK hands the entered value to DelayDialogListener for the
        // given delay type.
        new AlertDialog.Builder(this)
                .setIcon(allowDelete ? R.drawable.ic_dialog_add : R.drawable.ic_dialog_edit)
                .setTitle(allowDelete ? R.string.add_tweak : R.string.edit_tweak)
                .setView(view)
                .setPositiveButton(R.string.alert_dialog_ok, new DelayDialogListener(this, delayType))
                .setNegativeButton(R.string.alert_dialog_cancel, null)
                .show();
    }

    /** Update conditions preferences. */
    final void refreshConditions() {
        // The category is cleared and rebuilt, so rows always match the rule's current conditions;
        // a null or empty list gives the placeholder row.
        conditionsCategory.removeAll();
        List<OperatorCondition> conditions = rule.getConditions();

        if (conditions == null || conditions.isEmpty()) {
            addInfoPreference(conditionsCategory, R.string.no_conditions_title,
                    R.string.no_conditions_summary);
        } else {
            for (OperatorCondition item : conditions) {
                RuleOperatorPreference p = new RuleOperatorPreference(this, this, item);
                addRulePreference(conditionsCategory, p, item);
            }
        }
    }

    /** Update actions preferences. */
    final void refreshActions() {
        actionsCategory.removeAll();
        // Counts the actions so an empty action list shows the placeholder row instead of an empty
        // category.
        int actionCount = 0;

        for (Action item : rule.getActions()) {
            Preference p = new Preference(this);
            addRulePreference(actionsCategory, p, item);
            actionCount++;
        }

        if (actionCount == 0) {
            addInfoPreference(actionsCategory, R.string.no_actions_title,
                    R.string.no_actions_summary);
        }
    }

    /**
     * Drops the loaded plugin list, for when the plugin chooser is cancelled.
     */
    static void cancelEditing(EditRuleActivity activity) {
        activity.plugins = null;
    }

    @Override
    public final void reload() {
        refreshPreferences();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // needSave collects every change below so the rule is saved once at the end.
        boolean needSave = false;
        if (resultCode == RESULT_OK) {
            // Request code 4 returns the configuration of a plugin item.
            if (requestCode == 4
                    && currentItem != null
                    && currentItem instanceof Configurable) {
                Configurable pluginRuleItem = (Configurable)currentItem;
                pluginRuleItem.setDescription(data.getStringExtra("summary"));
                pluginRuleItem.setState(data.getBundleExtra("state"));
                needSave = true;
            }
            // A new item joins the rule only on RESULT_OK; if the editor is cancelled, a new item
            // stays out of the rule unless startEditing already added it.
            if (null != currentItem &&
                    null == rule.findItemById(currentItem.getId()))  {
                rule.onAdded(currentItem);
                needSave = true;
            }
        }

        // A condition without an operator gets operator 2.
        if (currentItem != null &&
                currentItem instanceof OperatorCondition &&
                ((OperatorCondition)currentItem).operator == 0)  {
            ((OperatorCondition)currentItem).operator = 2;
            needSave = true;
        }

        // Runs after a possible add, so a unique condition just added greys out its menu entry.
        updateMenuItems();
        // Once the rule is complete its state is reset and it is saved even when nothing else
        // changed.
        if (!rule.isIncomplete()) {
            rule.resetAll();
            // Re-enable the rule unless it was disabled before editing.
            if (!wasDisabled) {
                rule.setEnabled(true);
                pluginRegistry.syncPlugins(this, rule);
            }
            needSave = true;
        }

        if (needSave) {
            rulesManager.saveRule(this, rule);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 0:
                // The row is taken from the list at the long-pressed position, so its key tells
                // which kind of row it is.
                Preference preference = (Preference) getListView().
                        getItemAtPosition(info.position);
                String key = preference.getKey();
                if (!TextUtils.isEmpty(key)) {
                    if ("deact_delay".equals(key)) {
                        rule.deactivateDelay = 0;
                        refreshTweaks();
                    } else if ("act_delay".equals(key)) {
                        rule.activateDelay = 0;
                        refreshTweaks();
                    } else {
                        long itemId = Long.parseLong(key);
                        Condition ruleItem = rule.findItemById(itemId);
                        if (ruleItem != null) {
                            if (ruleItem.getTypeId() == 2) {
                                rule.removeCondition(itemId);

                                int viewId = ruleItem.getViewId();
                                if (menu != null && viewId != -1) {
                                    MenuItem menuItem = menu.findItem(viewId);
                                    if (menuItem != null)
                                        menuItem.setEnabled(true);
                                }
                                refreshConditions();
                            } else {
                                rule.removeAction(itemId);
                                refreshActions();
                            }

                            if (ruleItem instanceof PluginCondition) {
                                String packageName = ((PluginCondition) ruleItem).getPackageName();
                                pluginRegistry.stopPlugin(this, packageName);
                            }
                        }
                    }

                    // Saved whenever the key is non-empty, even if no item matched the id.
                    rulesManager.saveRule(getApplicationContext(), rule);
                }
                break;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_rule_list_content);

        rulesManager = RulesManager.getInstance();
        pluginRegistry = PluginManager.getInstance();

        // Without extras, or with an id no rule has, a new rule is created below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            long uid = extras.getLong("rule_uid");
            rule = rulesManager.getRules().findRuleById(uid);
        }

        if (rule == null) {
            rule = rulesManager.createRule();
        }

        // An incomplete rule stays disabled while it is being edited.
        boolean isIncomplete = rule.isIncomplete();
        boolean wasEnabled = rule.isEnabled();
        if (isIncomplete) {
            rule.setEnabled(false);
        } else {
            // Only a complete rule records whether it was disabled; an incomplete one was just
            // disabled above.
            wasDisabled = !wasEnabled;
        }

        // A rule that was not enabled has its condition states brought up to date from the current
        // environment before the rows are drawn.
        if (!wasEnabled) {
            rule.updateConditions(Environment2.getInstance(this));
        }

        setTitle(R.string.edit_rule_title);

        screen = getPreferenceManager().createPreferenceScreen(this);

        conditionsCategory = new PreferenceCategory(this);
        conditionsCategory.setTitle(getString(R.string.conditions));
        screen.addPreference(conditionsCategory);
        refreshConditions();

        actionsCategory = new PreferenceCategory(this);
        actionsCategory.setTitle(getString(R.string.actions));
        screen.addPreference(actionsCategory);
        refreshActions();

        // The tweaks category is not added here; refreshTweaks adds it only when there are delay
        // rows.
        tweaksCategory = new PreferenceCategory(this);
        tweaksCategory.setTitle(getString(R.string.tweaks));
        refreshTweaks();

        setPreferenceScreen(screen);

        // The content layout must supply a DragNDropListView as the list, or this cast fails.
        DragNDropListView lv = (DragNDropListView) getListView();
        lv.setDropListener(dropListener);
        lv.setDragListener(dragListener);
        registerForContextMenu(lv);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(R.string.dialog_edit_rule_item_context_menu_title);
        // Single entry with id 0, the one onContextItemSelected handles.
        menu.add(0, 0, 0, R.string.dialog_delete);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = createPluginDialog(2);
                break;
            case 1:
                dialog = createPluginDialog(1);
                break;
            case 2:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.rule_choose_op)
                        .setSingleChoiceItems(R.array.rule_condition_op,
                                0, new EditRuleDialogNoOpListener(this))
                        .setPositiveButton(R.string.alert_dialog_ok,
                                new EditRuleDismissListener(this))
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new EditRuleDialogIgnoreListener(this))
                        .create();
                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rules_items, menu);
        // Kept so updateMenuItems and deletion can enable or disable entries later.
        this.menu = menu;
        // Dock condition requires Android SDK version 5
        if(Environment2.sdkVersion < 5) {
            this.menu.findItem(R.id.dock_condition).setVisible(false);
        }
        updateMenuItems();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Condition newItem = null;

        switch (item.getItemId()) {
            case R.id.time_condition:
                newItem = new TimeCondition();
                break;

            case R.id.cron_condition:
                newItem = new CronCondition();
                break;

            case R.id.calendar_condition:
                newItem = new CalendarCondition();
                break;

            case R.id.location_condition:
                newItem = new LocationCondition();
                break;

            case R.id.call_condition:
                newItem = new InCallCondition(getString(R.string.none));
                break;

            case R.id.active_call_condition:
                newItem = new ActiveCallCondition();
                break;

            case R.id.missed_event_condition:
                newItem = new MissedEventCondition(getString(R.string.none));
                break;

            case R.id.missed_sms_condition:
                newItem = new MissedSmsCondition(getString(R.string.none));
                break;

            case R.id.battery_condition:
                newItem = new BatteryCondition();
                break;

            case R.id.sound_condition:
                newItem = new HeadsetCondition();
                break;

            case R.id.pairedbt_condition:
                newItem = new PairedBTCondition();
                break;

            case R.id.wifi_condition:
                newItem = new WifiCondition();
                break;

            case R.id.dock_condition:
                newItem = new DockCondition();
                break;

            case R.id.profile_condition:
                newItem = new ProfileCondition();
                break;

            case R.id.screen_condition:
                newItem = new ScreenCondition();
                break;

            case R.id.running_app_condition:
                newItem = new RunningAppCondition();
                break;

            case R.id.plugin_condition:
                if (loadPlugins(2)) {
                    showDialog(0);
                    return true;
                }
                Toast.makeText(this, getString(R.string.plugins_not_found), Toast.LENGTH_SHORT)
                        .show();
                return false;

            case R.id.activate_profile_action:
                newItem = new ActivateProfileAction();
                break;

            case R.id.activate_app_action:
                newItem = new RunAppAction();
                break;

            case R.id.notify_action:
                newItem = new NotifyRuleAction();
                break;

            case R.id.pause_action:
                newItem = new PauseAction();
                break;

            case R.id.plugin_action:
                if (loadPlugins(1)) {
                    showDialog(1);
                    return true;
                }
                Toast.makeText(this, getString(R.string.plugins_not_found), Toast.LENGTH_SHORT)
                        .show();
                return false;

            case R.id.activation_delay_tweak:
                showDelayDialog(DelayType.ACTIVATION, 30L * 1000, true);
                return true;

            case R.id.deactivation_delay_tweak:
                showDelayDialog(DelayType.DEACTIVATION, 30L * 1000, true);
                return true;
        }

        if (newItem != null)  {
            startEditing(newItem);
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registration in onResume so a paused screen gets no reload calls.
        rulesManager.getRules().unregisterListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if (key == null) {
            getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
                    new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        } else {
            if ("act_delay".equals(key))
                showDelayDialog(DelayType.ACTIVATION, rule.activateDelay, false);
            else if ("deact_delay".equals(key))
                showDelayDialog(DelayType.DEACTIVATION, rule.deactivateDelay, false);
            else {
                long itemId = Long.parseLong(key);
                currentItem = rule.findItemById(itemId);
                Intent intent = createEditIntent(currentItem);
                if (intent != null) {
                    try {
                        // The request code is the item's sort order, which onActivityResult uses
                        // to recognise plugin results (4).
                        startActivityForResult(intent, currentItem.getSortOrder());
                    } catch (ActivityNotFoundException e) {
                        // Only a missing plugin editor is reported to the user.
                        if (currentItem.getSortOrder() != 4)
                            throw e;

                        if (Environment2.debugLogging)
                            ProfileStorage.logException("Error editing rule item", e);

                        PluginCondition plugin = (PluginCondition) currentItem;
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.error_title))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(getString(R.string.error_edit_plugin, plugin.getPackageName()))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            }
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        rulesManager.getRules().registerListener(this);
        // The screen is rebuilt on every resume because editors may have changed the rule
        // meanwhile.
        refreshPreferences();
    }

/**
 * Base row whose chip view shows whether the item is active; subclasses decide through isActive.
 */
abstract static class RuleItemStatePreference extends Preference {
  public RuleItemStatePreference(final Context context) {
    super(context);
  }

  public RuleItemStatePreference(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  protected abstract boolean isActive();

  @Override protected void onBindView(final View view) {
    super.onBindView(view);

    // The chip background is opaque while the item is active, hidden otherwise.
    final View chip = view.findViewById(R.id.chip);
    // Layouts without a chip view are left unchanged.
    if (chip != null) {
      final int alpha = isActive() ? 0xff : 0x00;
      chip.getBackground().setAlpha(alpha);
    }
  }
}
}
