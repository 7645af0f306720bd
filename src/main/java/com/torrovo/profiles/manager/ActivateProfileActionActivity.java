/*
 * Screen for choosing the profile an ActivateProfileAction should activate. onRuleLoaded takes the
 * action from the loaded rule item and finds its current profile by key; each onResume rebuilds
 * the single-choice list and re-checks that profile. A tap records the chosen profile and enables
 * OK, and onConfirm writes its name and title into the action.
 */
package com.torrovo.profiles.manager;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.ActivateProfileAction;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;
import com.torrovo.profiles.util.ListJoiner;

/**
 * Lets the user pick the profile an ActivateProfileAction activates, or create one. The profiles
 * are refetched on every resume, so a profile created meanwhile is offered.
 */
public class ActivateProfileActionActivity extends BaseRuleItemActivity implements AdapterView.OnItemClickListener {

    private Object[] profiles;
    private ActivateProfileAction action;
    private Profile selectedProfile;

    @Override
    protected final void onRuleLoaded() {
        action = (ActivateProfileAction) ruleItem;
        // Without a rule item no action is kept, so onConfirm changes nothing.
        if (action == null)
            return;
        selectedProfile = ProfileManager.getInstance(this).getProfileByKey(action.getProfileName());
        findViewById(R.id.create_profile).setOnClickListener(new CreateProfileClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        profiles = ProfileManager.getInstance(this).getProfiles().toArray();
        ListView lv = (ListView) findViewById(R.id.list);
        // With no profiles the list is hidden and a note is shown instead.
        boolean none = profiles.length == 0;
        lv.setVisibility(none ? View.GONE : View.VISIBLE);
        findViewById(R.id.no_profiles_note).setVisibility(none ? View.VISIBLE : View.GONE);
        lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, profiles));
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf finds the selected profile in the fresh array; -1, when it is no longer among
        // the profiles, leaves nothing checked.
        int index = ListJoiner.indexOf(profiles, selectedProfile);
        if (index >= 0)
            lv.setItemChecked(index, true);
        lv.setOnItemClickListener(this);
        updateOkButton(lv);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activate_profile_action;
    }

    public void onItemClick(AdapterView av, View v, int pos, long id) {
        // pos indexes the array built in the last onResume, which also backs the adapter.
        selectedProfile = (Profile) profiles[pos];
        okButton.setEnabled(true);
    }

    @Override
    public final void onConfirm() {
        if (selectedProfile != null && action != null)
            action.setNames(selectedProfile.getName(), selectedProfile.title);
    }
}
