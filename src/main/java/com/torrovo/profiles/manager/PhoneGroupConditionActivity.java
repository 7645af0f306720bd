package com.torrovo.profiles.manager;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.ContactCondition;
import com.torrovo.profiles.manager.rulesengine.ContactInfo;
import com.torrovo.profiles.manager.rulesengine.NamedEntry;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits a ContactCondition: one group picked in a spinner plus a list of contacts. selectedContacts holds
 * the ContactInfo entries and is what onConfirm stores.
 */
public abstract class PhoneGroupConditionActivity extends BaseConditionActivity {
    private ContactCondition condition;
    private Spinner groupSpinner;
    private LayoutInflater inflater;
    private LinearLayout entryContainer;
    final ContactAccessor contactAccessor = ContactAccessor.getInstance();
    ArrayList selectedContacts = new ArrayList();
    
    
    private int indexOfSelectedGroup(NamedEntry[] groups) {
        for (int i=0; i<groups.length; i++) {
            NamedEntry entry = groups[i];
            if (condition.getMode().equals(entry.getName())) {
                return i;
            }
        }
        return 0;
    }

    // Clears and hides the entry that owns the given delete button.
    static void removeContactEntry(PhoneGroupConditionActivity activity, View deleteButton) {
        // The delete button's parent is the inflated entry row.
        View entry = (View) deleteButton.getParent();
        TextView dataView = (TextView) entry.findViewById(R.id.data);
        dataView.setText("");
        // The tag is the ContactInfo set in addContactEntry, so removing it keeps selectedContacts in step
        // with the visible rows.
        activity.selectedContacts.remove(dataView.getTag());
        // The row is hidden, not removed from the container.
        entry.setVisibility(View.GONE);
    }
    
    void addContactEntry(ContactInfo ci) {
        // Inflated with attachToRoot false and added explicitly below, so the container's layout
        // params still apply.
        View ruleEntry = inflater.inflate(R.layout.contact_condition_entry, entryContainer, false);
        View btnView = ruleEntry.findViewById(R.id.delete);
        btnView.setOnClickListener(new PhoneGroupClickListener(this));
        TextView dataView = (TextView) ruleEntry.findViewById(R.id.data);
        dataView.setText(ci.toString());
        // The tag is the key removeContactEntry later uses to drop this entry from selectedContacts.
        dataView.setTag(ci);
        entryContainer.addView(ruleEntry);
        dataView.requestFocus();
    }
    
    private void addContactEntries(List data) {
        for (int i=0; i<data.size(); i++) {
            addContactEntry((ContactInfo) data.get(i));
        }
    }

    private NamedEntry[] queryGroups(Uri qUri) {
        String[] columns = new String[] { Contacts.Groups._ID, Contacts.Groups.NAME };
        Cursor groupsCursor = getContentResolver().query(qUri, columns, null, null, null);
        List list = new ArrayList();
        list.add(new NamedEntry(-1, "<none>"));
        if (showAnyNumberOption()) {
            list.add(new NamedEntry(-2, "<any number>"));
        }
        // A null cursor leaves only the fixed entries.
        if (groupsCursor != null) {
            try {
                while (groupsCursor.moveToNext()) {
                    list.add(new NamedEntry(groupsCursor.getLong(0), groupsCursor.getString(1)));
                }
            } finally {
                groupsCursor.close();
            }
        }
        return (NamedEntry[]) list.toArray(new NamedEntry[list.size()]);
    }
    
    @Override
    protected void onRuleReady(Bundle inState) {
        inflater = getLayoutInflater();
        condition = (ContactCondition) ruleItem;
        entryContainer = (LinearLayout) findViewById(R.id.list);
        groupSpinner = (Spinner) findViewById(R.id.select_group);
        // On restore the rows come from the saved list; selectedContacts itself is reassigned in
        // onRestoreInstanceState.
        if (inState != null) {
            List contacts = inState.getParcelableArrayList("keywords");
            addContactEntries(contacts);
        } else {
            List contacts = condition.getContacts();
            // selectedContacts is a separate list, so adding or deleting rows leaves the condition's list
            // alone until onConfirm.
            selectedContacts.addAll(contacts);
            addContactEntries(selectedContacts);
        }

        NamedEntry[] groupNames = queryGroups(Contacts.Groups.CONTENT_URI);
        ArrayAdapter groupAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, groupNames);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        groupSpinner.setAdapter(groupAdapter);            
        int groupPos = indexOfSelectedGroup(groupNames);            
        groupSpinner.setSelection(groupPos);

        View addNewView = findViewById(R.id.add_new);
        addNewView.setOnClickListener(new PickContactClickListener(this));
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // selectedContacts is replaced with the saved list before super restores view state.
        selectedContacts = inState.getParcelableArrayList("keywords");
        super.onRestoreInstanceState(inState);
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Stored under "keywords", the key that onRuleReady and onRestoreInstanceState read back.
        outState.putParcelableArrayList("keywords", this.selectedContacts);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onSaved() {
        RulesManager.getInstance().refreshEventCache(this);
    }
    
    /**
     * Subclasses return true to add the "<any number>" entry to the group list.
     */
    protected boolean showAnyNumberOption() {
        return false;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.contact_and_group_condition;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled; the picked contact is loaded from its Uri
        // by PhoneGroupContactLoadTask.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                final Uri contactUri = data.getData();
                new PhoneGroupContactLoadTask(this).execute(new Uri[] { contactUri });
            }
        }
    }

    @Override
    public void onConfirm() {
        NamedEntry group = (NamedEntry) groupSpinner.getSelectedItem();
        // The group is kept by name, matching how indexOfSelectedGroup looks it up.
        condition.setMode(group.getName());
        condition.setContacts(selectedContacts);
    }

}
