/*
 * Lets the user pick an app for a RunningAppCondition. onRuleLoaded shows the label and icon of an
 * app the condition already holds. The picker opened from the icon returns package and label as
 * extras under request code 1, and onConfirm stores the current package and label in the
 * condition.
 */
package com.torrovo.profiles.manager;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.RunningAppCondition;
import com.torrovo.profiles.profile.ProfileStorage;

public class RunningAppConditionActivity extends BaseConditionActivity {

    private PackageManager packageManager;
    private RunningAppCondition condition;
    private TextView appNameText;
    private ImageView appIcon;
    private String appName;
    private String packageName;
    private AdapterView.OnItemSelectedListener itemSelectedListener = new RunningAppSelectionListener(this);

    private void loadAppIcon(String packageName, ImageView imageView) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Drawable icon = packageInfo.activities[0].loadIcon(packageManager);
            imageView.setImageDrawable(icon);
        } catch (Throwable e) {
            // With debug logging on, the package name is recorded before the toast.
            if (Environment2.debugLogging) {
                ProfileStorage.logDebug("Couldn't load app icon for:" + packageName);
            }
            Toast.makeText(RunningAppConditionActivity.this, getText(R.string.cant_load_icon_for_selected_app), Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected final void onRuleLoaded() {
        packageManager = getPackageManager();
        condition = (RunningAppCondition) ruleItem;
        // OK starts disabled even when an app is already loaded, and only a successful pick
        // enables it.
        okButton.setEnabled(false);
        appNameText = (TextView) findViewById(R.id.runapp_appname);
        appIcon = (ImageView) findViewById(R.id.select_app);
        appIcon.setOnClickListener(new RunningAppPickListener(this));
        if (condition.isAppSelected()) {
            // The condition's app name serves as the package name here and for the icon lookup.
            this.packageName = condition.getAppName();
            this.appName = condition.getLabel();
            appNameText.setText(this.appName);
            loadAppIcon(condition.getAppName(), appIcon);
        }
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.running_app_condition;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                // The result extras "package_name" and "app_name" replace both fields that
                // onConfirm later stores.
                this.packageName = extras.getString("package_name");
                this.appName = extras.getString("app_name");
                loadAppIcon(packageName, appIcon);
                appNameText.setText(this.appName);
                okButton.setEnabled(true);
            }
        }
    }

    @Override
    public final void onConfirm() {
        condition.setAppAndLabel(this.packageName, this.appName);
    }

}
