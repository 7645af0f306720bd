/*
 * The adapter wraps the rule collection from RulesManager.getRules, the same object this screen
 * listens to between onResume and onPause, so reload arrives only while the screen is in front. A
 * long press stores the rule in selectedRule, and every context action and the rename dialog then
 * work on it. Toggle and delete first go through RulesManager and then call
 * PluginManager.syncPlugins, so the plugins follow the rule's new enabled state. Any dismissal of
 * the rename dialog redraws the list.
 */
package com.torrovo.profiles.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Reloadable;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.plugin.PluginManager;

/**
 * Lists the rules. A tap opens the rule in EditRuleActivity ("rule_uid"); the options menu creates
 * a new rule; the context menu edits, renames, enables or disables, or deletes one. The list is
 * redrawn after every rule check while the screen is shown.
 */
public class ListRulesActivity extends ListActivity implements Reloadable, DialogInterface.OnDismissListener {
    private static final int MENU_NEW = 1, MENU_EDIT = 2, MENU_RENAME = 3, MENU_TOGGLE = 4, MENU_DELETE = 5;
    private static final int DIALOG_RENAME = 1;
    /** The rename dialog's name field; the OK listener finds it by its id. */
    private EditText nameEdit;

    /**
     * Set when the context menu opens, read by the context actions and the rename dialog, and
     * cleared after a delete.
     */
    Rule selectedRule;
    RulesManager rulesEngine;
    private RuleListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rulesEngine = RulesManager.getInstance();
        // The adapter keeps the live collection, so notifyDataSetChanged is enough to show rules
        // that were changed elsewhere.
        adapter = new RuleListAdapter(this, rulesEngine.getRules());
        setListAdapter(adapter);
        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so that rule checks never redraw a screen that is
        // not shown.
        rulesEngine.getRules().addStateListener(this);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        rulesEngine.getRules().removeStateListener(this);
        super.onPause();
    }

    /** Called after a rule check, on the thread that ran it. */
    public void reload() {
        // reload may come from the thread that ran the check, and adapter changes must happen on
        // the UI thread, so the redraw is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void editRule(long id) {
        Intent intent = new Intent(this, EditRuleActivity.class);
        intent.putExtra("rule_uid", id);
        startActivity(intent);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row id is passed on unchanged as the rule uid, so the adapter's item ids must be
        // rule ids.
        editRule(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_NEW, 0, R.string.new_rule).setIcon(android.R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW) {
            // Without "rule_uid" the editor creates the rule.
            startActivity(new Intent(this, EditRuleActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // getItem may return null for a position past the end. The menu then stays empty.
        selectedRule = (Rule) adapter.getItem(position);
        if (selectedRule == null)
            return;
        menu.setHeaderTitle(selectedRule.getDescription());
        menu.add(0, MENU_EDIT, 0, R.string.edit_rule);
        menu.add(0, MENU_RENAME, 0, R.string.rename_rule);
        menu.add(0, MENU_TOGGLE, 0, selectedRule.isEnabled() ? R.string.disable_rule : R.string.enable_rule);
        menu.add(0, MENU_DELETE, 0, R.string.delete_rule);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Copied to a local because the delete case clears the field while the rule is still
        // needed.
        Rule rule = selectedRule;
        switch (item.getItemId()) {
        case MENU_EDIT:
            editRule(rule.getId());
            return true;
        case MENU_RENAME:
            showDialog(DIALOG_RENAME);
            return true;
        case MENU_TOGGLE:
            // The state is flipped before saving and syncing, so both see the new state. For
            // example, disabling a rule lets syncPlugins stop the plugins that only this rule
            // used.
            rule.setEnabled(!rule.isEnabled());
            rulesEngine.saveRule(this, rule);
            PluginManager.getInstance().syncPlugins(this, rule);
            adapter.notifyDataSetChanged();
            return true;
        case MENU_DELETE:
            rulesEngine.deleteRule(this, rule);
            // A deleted rule counts as disabled: its plugins stop unless another rule uses them.
            rule.setEnabled(false);
            PluginManager.getInstance().syncPlugins(this, rule);
            selectedRule = null;
            adapter.notifyDataSetChanged();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != DIALOG_RENAME)
            return null;
        nameEdit = new EditText(this);
        nameEdit.setId(R.id.rule_name_edit);
        nameEdit.setSingleLine(true);
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rename_rule)
                .setView(nameEdit)
                .setPositiveButton(android.R.string.ok, new RuleNameConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, new RuleDialogCancelListener(this))
                .create();
        // Dismissal happens on OK, on cancel and on back alike, so the list redraws after every
        // rename attempt.
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // After a delete selectedRule is null, and the field then keeps the text it showed last
        // time.
        if (id == DIALOG_RENAME && selectedRule != null) {
            CharSequence name = selectedRule.getName();
            // A rule without a name shows an empty field instead of the previous rule's name.
            nameEdit.setText(name == null ? "" : name);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        adapter.notifyDataSetChanged();
    }
}
