/*
 * Lets the user choose one profile for a ProfileCondition. onRuleReady looks up the stored profile
 * by the condition's profile name. onResume reloads the profile list and, while the list view is
 * not yet shown, builds a single-choice adapter with that profile checked. A tap updates
 * selectedProfile and the OK state, and onConfirm copies the chosen profile's name and title into
 * the condition.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.util.ListJoiner;
import com.torrovo.profiles.manager.rulesengine.ProfileCondition;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;

public class ProfileConditionActivity extends BaseConditionActivity implements AdapterView.OnItemClickListener {

    private Object[] profiles;
    private ProfileCondition condition;
    private Profile selectedProfile;

    @Override
    protected void onResume() {
        super.onResume();
        ProfileManager profileManager = ProfileManager.getInstance(this);
        // The array is refilled from the profile manager on every resume.
        profiles = profileManager.getProfiles().toArray();

        // The adapter is only built while the list is not shown, so a resume with the list already
        // visible keeps the existing adapter and its checked row.
        if (profiles.length > 0 && !findViewById(R.id.list).isShown()) {
            TextView noProfilesNote = (TextView) findViewById(R.id.no_profiles_note);
            final ListView lv = (ListView) findViewById(R.id.list);
            if (profiles.length > 0) {
                lv.setVisibility(View.VISIBLE);
                noProfilesNote.setVisibility(View.GONE);
                lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, profiles));
                lv.setItemsCanFocus(false);
                lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                lv.setItemChecked(ListJoiner.indexOf(profiles, selectedProfile), true);
                lv.setOnItemClickListener(this);
            } else {
                lv.setVisibility(View.GONE);
                noProfilesNote.setVisibility(View.VISIBLE);
            }

            updateOkButton(lv);
        }
    }
    
    @Override
    protected final void onRuleReady(Bundle inState) {
        this.condition = (ProfileCondition) ruleItem;
        ProfileManager profileManager = ProfileManager.getInstance(this);
        // Resolved by key from the condition's stored profile name, and used by onResume to pick
        // the checked row.
        selectedProfile = profileManager.getProfileByKey(condition.getProfileName());
        profiles = profileManager.getProfiles().toArray();
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.profiles_condition;
    }

    @Override
    public void onItemClick(AdapterView av, View v, int pos, long id) {
        // pos indexes the adapter's items, which a resume with the list shown keeps.
        selectedProfile = (Profile) av.getItemAtPosition(pos);
        // OK is enabled only when the tapped row yields a profile.
        okButton.setEnabled(selectedProfile != null);
    }

    @Override
    public final void onConfirm() {
        // Without a selected profile nothing is written, and the condition keeps its earlier
        // names.
        if (selectedProfile != null && condition != null) {
            condition.setNames(selectedProfile.getName(), selectedProfile.title);
       }
    }

}
