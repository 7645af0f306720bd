/*
 * Builds the tools screen from R.xml.tools, then fills each preference from the static
 * Environment2 fields through updatePreference and drops the ones it rejects. Edits come back
 * through onPreferenceChange, which writes the value into Environment2 and runs any side effects,
 * such as service refreshes, backup export or profile import. It then saves settings through
 * RulesManager.saveSettings. onCreate, onResume and some change handlers rerun the same
 * fill-and-prune pass, so the screen shows state that changed elsewhere. Backup and restore return
 * before the save step.
 */
package com.torrovo.profiles.manager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.util.ListJoiner;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.profile.ProfileManager;
import com.torrovo.profiles.profile.ProfileStorage;

import java.util.Arrays;

/**
 * Settings screen that mirrors Environment2 fields into preferences and writes changes back. Each
 * key pairs with one field, e.g. "store_wallpaper_to_card" with wallpapersOnCard. updatePreference
 * and onPreferenceChange must keep the same pairing.
 */
public class ToolsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Key of the backup directory list. It is held as an Object, but equals still compares it as a
     * String against the preference keys.
     */
    private static final Object backupDirKey = "backup_dir";

    /**
     * Parses a trimmed decimal integer, e.g. " 12 " gives 12. On any failure, including a null
     * string, it shows the invalid-number toast and returns def, e.g. "abc" gives def.
     */
    private int parseIntOrDefault(String s, int def) {
        int res;
        try {
            String trimmed = s.trim();
            res = Integer.valueOf(trimmed).intValue();
        } catch (Exception e) {
            res = def;
            Toast.makeText(this, getText(R.string.invalid_number), Toast.LENGTH_LONG).show();
        }
        return res;
    }

    /**
     * Walks the children from last to first so that removing one does not shift the indexes still
     * to be visited. Each child is refreshed by updatePreference and removed when that returns
     * false, and groups are descended into recursively.
     */
    private void removeUnwantedPreferences(PreferenceGroup parent) {
        //remove all preferences that are not further needed
        int c = parent.getPreferenceCount();
        for (int i = c - 1; i >= 0; i--) {
            Preference p = parent.getPreference(i);
            if (!updatePreference(p)) {
                parent.removePreference(p);
            }
            if (p instanceof PreferenceGroup) {
                removeUnwantedPreferences((PreferenceGroup)p);
            }
        }
    }

    /**
     * The one-profile-mode key comes from a string resource rather than a literal, so it is
     * compared through getText.
     */
    private boolean isOneProfileMode(String id) {
        return getText(R.string.one_profile_mode_key).equals(id);
    }


    /**
     * Refreshes one preference from Environment2 and registers this activity as its change
     * listener. It returns false only for preferences that do not apply on this device, and
     * removeUnwantedPreferences then removes those. Keys without a branch fall through and return
     * true.
     */
    boolean updatePreference(Preference p) {
        boolean ok;
        //update the preference with fresh data and set the backup filename
        final String id = p.getKey();
        // Keyless preferences, such as categories, are kept but get no listener.
        if (id == null) {
            //that is fine
            return true;
        } else if ("backup_settings".equals(id)) {
            EditTextPreference e = (EditTextPreference) p;
            // The backup name field is prefilled with ProfileStorage.todayDate on every refresh,
            // so each pass replaces whatever was typed before.
            final String fileName = ProfileStorage.todayDate();
            e.setText(fileName);
            ok = true;
        } else if ("restore_settings".equals(id)) {
            ListPreference r = (ListPreference) p;
            final String[] profiles = ProfileStorage.listProfileNames();
            // With no stored profiles, the restore list is disabled instead of being left empty.
            // Entries and values share one array, so the selected value is the profile name
            // itself.
            if (profiles != null && profiles.length > 0) {
                Arrays.sort(profiles, new ReverseStringComparator(this));
                r.setEntries(profiles);
                r.setEntryValues(profiles);
                r.setEnabled(true);
            } else {
                r.setEnabled(false);
            }
            ok = true;
        } else if (backupDirKey.equals(id)) {
            // The backup directory choice exists only when Environment2.internalSdCard is set;
            // otherwise returning false drops it from the screen.
            if (!Environment2.internalSdCard) {
                return false;
            } else {
                ListPreference r = (ListPreference) p;
                final String name = ProfileStorage.getProfileSdcardName(Environment2.backupDir);
                r.setValue(name);
                ok = true;
            }
        } else if ("store_wallpaper_to_card".equals(id)) {
            CheckBoxPreference c = (CheckBoxPreference) p;
            c.setChecked(Environment2.wallpapersOnCard);
            ok = true;
        }  else if ("log_settings".equals(id)) {
            CheckBoxPreference c = (CheckBoxPreference) p;
            c.setChecked(Environment2.debugLogging);
            ok = true;
        } else if ("widget_autoclose".equals(id)) {
            CheckBoxPreference c = (CheckBoxPreference) p;
            c.setChecked(Environment2.widgetAutoClose);
            ok = true;
        } else if ("status_msg_settings".equals(id)) {
            CheckBoxPreference c = (CheckBoxPreference) p;
            c.setChecked(Environment2.statusNotificationEnabled);
            ok = true;
        } else if ("status_counter_settings".equals(id)) {
            CheckBoxPreference c = (CheckBoxPreference) p;
            c.setChecked(Environment2.statusCounterEnabled);
            ok = true;
        } else if ("cells_threshold_settings".equals(id)) {
            EditTextPreference c = (EditTextPreference) p;
            c.setText(Integer.toString(Environment2.cellCountThreshold));
            ok = true;
        } else if ("watchdog_settings".equals(id)) {
            EditTextPreference c = (EditTextPreference) p;
            // Stored in milliseconds but shown in whole minutes using integer division, e.g. 90000
            // ms shows as 1. The location period below is shown the same way.
            c.setText(Integer.toString(Environment2.watchdogMillis / 60000));
            ok = true;
        } else if ("rulescheck_period_settings".equals(id)) {
            EditTextPreference c = (EditTextPreference) p;
            // Shown in seconds, e.g. 30000 ms shows as 30.
            c.setText(Integer.toString(Environment2.ruleCheckPeriodMillis / 1000));
            ok = true;
        } else if ("location_updates_period_settings".equals(id)) {
            EditTextPreference c = (EditTextPreference) p;
            c.setText(Integer.toString(Environment2.locationUpdatePeriodMillis / 60000));
            ok = true;
        } else if ("about".equals(id)) {
            // The summary is the license status text, plus the translator credit when that string
            // is non-empty, plus the next rule check time when debug logging is on.
            final CharSequence status = LicenseGate.getStatusText(this);
            String text = status.toString();
            String translatedBy = getText(R.string.translated_by).toString();
            if (!TextUtils.isEmpty(translatedBy)) {
                text += translatedBy;
            }
            if (Environment2.debugLogging) {
                StringBuilder b = new StringBuilder(text);
                CharSequence r;
                // Long.MAX_VALUE marks that no check is scheduled. A time already past reads as
                // "now"; otherwise the remaining milliseconds are formatted by
                // ListJoiner.formatDuration.
                if (Environment2.nextRuleCheckTime == Long.MAX_VALUE) {
                    r = getText(R.string.next_rule_check_not_scheduled);
                } else {
                    final long time = Environment2.nextRuleCheckTime - System.currentTimeMillis();
                    if (time <= 0) { 
                        r = getText(R.string.next_rule_check_now);
                    } else {
                        r = getText(R.string.next_rule_check) + ListJoiner.formatDuration(time);
                    }
                }
                b.append(r);
                text = b.toString();
            }
            p.setSummary(text);
            ok = true;
        } else if (isOneProfileMode(id)) {
            CheckBoxPreference c = (CheckBoxPreference) p;
            c.setChecked(Environment2.oneProfileMode);
            ok = true;
        } else if ("cm_based_firmware".equals(id)) {
            CheckBoxPreference c = (CheckBoxPreference) p;
            c.setChecked(Environment2.cmBasedFirmware);
            ok = true;
        } else if ("status_msg_color".equals(id)) {
            // The status color needs SDK 8 or later and the GPS option needs SDK 10 or later.
            // Below those levels the preference is dropped and gets no listener.
            if (Environment2.sdkVersion < 8) {
                return false;
            } else {
                ListPreference c = (ListPreference) p;
                c.setValue(Environment2.statusNotificationColor);
                ok = true;
            }
        } else if ("gps_hack".equals(id)) {
            if (Environment2.sdkVersion < 10) {
                return false;
            } else {
                CheckBoxPreference c = (CheckBoxPreference) p;
                c.setChecked(Environment2.gpsHack);
                ok = true;
            }
        } else {
            ok = true;
        }
        // Every kept preference with a key reaches this line, so its edits route to
        // onPreferenceChange.
        p.setOnPreferenceChangeListener(this);
        return ok;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the screen, then prunes it and fills in values before it is first shown.
        addPreferencesFromResource(R.xml.tools);
        removeUnwantedPreferences(getPreferenceScreen());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 0 is the indeterminate, non-cancelable progress shown while wallpapers are
        // moved; any other id goes to the superclass.
        switch (id) {
            case 0: {
                //progress shown while wallpapers are being moved
                ProgressDialog dialog = new ProgressDialog(ToolsActivity.this);
                dialog.setMessage(getString(R.string.wait_wallpaper_moving));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                return dialog;
            }
            default: 
                return super.onCreateDialog(id);
        }
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean ok;
        //copy the new setting where it belongs to and do whatever else needed
        final String id = preference.getKey();
        // A preference without a key rejects the change and skips the save.
        if (id == null) {
            //that is bad
            return false;
        } else if ("backup_settings".equals(id)) {
            final String fileName = (String)newValue;
            final Toast toast;
            // Exports the settings under the chosen name. The screen is then refreshed so that a
            // new backup name is filled in and the restore list is rebuilt. This branch returns
            // before saveSettings.
            if (ProfileStorage.exportProfile(this, fileName)) {
                toast = Toast.makeText(this, getText(R.string.tools_backup_ok), Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(this, getText(R.string.tools_backup_failed), Toast.LENGTH_LONG);
            }
            removeUnwantedPreferences(getPreferenceScreen());
            toast.show();
            return true;
        } else if ("restore_settings".equals(id)) {
            final String fileName = (String)newValue;
            boolean success = ProfileStorage.importProfile(this, fileName);
            final Toast toast;
            if (success) {
                toast = Toast.makeText(this, getText(R.string.tools_restore_ok), Toast.LENGTH_LONG);
            } else {
                toast = Toast.makeText(this, getText(R.string.tools_restore_failed), Toast.LENGTH_LONG);
            }
            toast.show();

            // After a successful import, the profiles, locations, rules and event cache are
            // reloaded. A failed import only shows its toast. This branch also returns before
            // saveSettings.
            if (success) {
                ProfileManager manager = ProfileManager.getInstance(this);
                //reload all migh be affected data
                manager.reload(this, true);
                RulesManager rm = RulesManager.getInstance();
                rm.loadLocations(this);
                rm.reloadRules(this);
                rm.refreshEventCache(this);
            }
            return true;
        } else if (backupDirKey.equals(id)) {
            final String externalStorageDirName = (String)newValue;
            Environment2.backupDir = ProfileStorage.getExternalSettingsDirFor(externalStorageDirName);
            // Refresh makes the list show the name derived from the new backupDir.
            removeUnwantedPreferences(getPreferenceScreen());
            ok = true;
        } else if ("store_wallpaper_to_card".equals(id)) {
            Environment2.wallpapersOnCard = ((Boolean) newValue).booleanValue();
            if (Environment2.debugLogging) {
            ProfileStorage.logDebug(LicenseGate.getStatusText(this)
                                    + " wallpaper-to-card turned "
                                    + (Environment2.wallpapersOnCard ? "on" : "off"));
            }
            // The new flag is stored before the preference is disabled and handed to
            // MoveStorageTask, which also receives this activity.
            preference.setEnabled(false);
            new MoveStorageTask(this, this, preference).execute();
            ok = true;
        }  else if ("log_settings".equals(id)) {
            Environment2.debugLogging = ((Boolean) newValue).booleanValue();
            ProfileStorage.logDebug(LicenseGate.getStatusText(this) + " debug turned "
                                    + (Environment2.debugLogging ? "on" : "off"));
            ok = true;
        }  else if ("widget_autoclose".equals(id)) {
            Environment2.widgetAutoClose = ((Boolean) newValue).booleanValue();
            ok = true;
        } else if ("status_msg_settings".equals(id)) {
            Environment2.statusNotificationEnabled = ((Boolean) newValue).booleanValue();
            // A change to the status notification is passed to the running service through
            // AutoProfileService.sendRefresh.
            AutoProfileService.sendRefresh(this, false);
            ok = true;
        } else if ("status_counter_settings".equals(id)) {
            Environment2.statusCounterEnabled = ((Boolean) newValue).booleanValue();
            // A refresh is sent only while statusNotificationEnabled (status_msg_settings) is on.
            if (Environment2.statusNotificationEnabled) {
                AutoProfileService.sendRefresh(this, true);
            }
            ok = true;
        } else if ("cells_threshold_settings".equals(id)) {
            // On bad input the current threshold is kept unchanged.
            Environment2.cellCountThreshold = parseIntOrDefault((String) newValue, Environment2.cellCountThreshold);
            ok = true;
        } else if ("rulescheck_period_settings".equals(id)) {
            // Seconds, defaulting to 30 on bad input, with a floor of 30 for positive values. For
            // example, "10" becomes 30 and then 30000 ms, and "45" gives 45000 ms; 0 and negative
            // values pass through unchanged.
            int t = parseIntOrDefault((String) newValue, 30);
            if (t > 0 && t < 30) {
                t = 30;
            }
            Environment2.ruleCheckPeriodMillis = t * 1000;
            ok = true;
        } else if ("watchdog_settings".equals(id)) {
            // Minutes are converted to milliseconds, defaulting to 4 on bad input, e.g. "4" gives
            // 240000. AutoProfileService is then started with the action "watchdog" and the
            // watchdog_tickle extra.
            Environment2.watchdogMillis = parseIntOrDefault((String) newValue, 4) * 60 * 1000;
            
            Intent intent = new Intent(this, AutoProfileService.class);
            intent.setAction("watchdog");
            intent.putExtra("watchdog_tickle", true);
            startService(intent);
            ok = true;
        } else if ("location_updates_period_settings".equals(id)) {
            // Minutes are converted to milliseconds, defaulting to 5 on bad input, e.g. "2" gives
            // 120000.
            Environment2.locationUpdatePeriodMillis = parseIntOrDefault((String) newValue, 5) * 60 * 1000;
            ok = true;
        } else if (isOneProfileMode(id)) {
            Environment2.oneProfileMode = ((Boolean) newValue).booleanValue();
            ok = true;
        } else if ("cm_based_firmware".equals(id)) {
            Environment2.cmBasedFirmware = ((Boolean) newValue).booleanValue();
            ok = true;
        } else if ("status_msg_color".equals(id)) {
            Environment2.statusNotificationColor = (String)newValue;
            AutoProfileService.sendRefresh(this, false);
            ok = true;
        } else if ("gps_hack".equals(id)) {
            Environment2.gpsHack = ((Boolean) newValue).booleanValue();
            ok = true;
        } else {
            ok = true;
        }

        // Every branch except backup, restore and a null key reaches this point, so those changes
        // are saved through RulesManager.
        RulesManager rm = RulesManager.getInstance();
        rm.saveSettings(this);

        return ok;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reruns the fill-and-prune pass on every resume, so values that changed while the screen
        // was away are shown.
        removeUnwantedPreferences(getPreferenceScreen());
    }
}
