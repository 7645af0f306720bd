/*
 * Edits a RunAppAction: the app component to launch and what to do in the start and exit cases.
 * onRuleLoaded shows the stored component when the action has one and builds the spinners in any
 * case. A picker result under request code 1 replaces package, class and label from the returned
 * shortcut intent and rebuilds the spinners for that app. onConfirm writes the component and both
 * spinner choices back into the action.
 */
package com.torrovo.profiles.manager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.util.PackageInfoHelper;
import com.torrovo.profiles.manager.rulesengine.RunAppAction;
import com.torrovo.profiles.manager.rulesengine.RuleIntents;

public class RunAppActionActivity extends BaseRuleItemActivity {
    RunAppAction action;
    /**
     * Fallback choices used when no app label is set or RuleIntents returns no action names for
     * the app.
     */
    private static final String[] nothingOptions = new String[] { "Nothing", "Start App", "Kill App" };
    private ImageView appIcon;
    private TextView appNameText;
    private TextView activityText;
    private Button tryRunButton;
    private String packageName;
    private String className;
    private String appName;
    private PackageManager packageManager;
    private Spinner startSpinner;
    private Spinner exitSpinner;

    /**
     * One listener instance serves both the start and the exit spinner.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new RunAppItemSelectedListener(this);

    private void loadAppIcon(String packageName, ImageView imageView) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // Takes the icon of the first activity listed for the package, and an unknown package
            // shows a toast instead.
            Drawable icon = packageInfo.activities[0].loadIcon(packageManager);
            imageView.setImageDrawable(icon);
        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(RunAppActionActivity.this, getText(R.string.cant_load_icon_for_selected_app), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Returns the position of the first option equal to selection, or 0 when none matches: "Kill
     * App" in nothingOptions gives 2, an unknown name gives 0.
     */
    private static int indexOfOption(String selection, Object[] options) {
        int pos = 0;
        for (Object o : options) {
            // A null selection equals no option, so it falls through to position 0.
            if (o.equals(selection)) return pos;
            pos++;
        }

        return 0;
    }

    private void setupSpinners(String appName) {
        Object[] data = nothingOptions;
        if (!TextUtils.isEmpty(appName)) {
            // Action names depend on the app label and on the installed version code of the
            // current package, and a null result falls back to nothingOptions.
            data = RuleIntents.getActionNames(appName, PackageInfoHelper.getVersionCode(getPackageManager(), this.packageName));
            if (data == null) {
                data = nothingOptions;
            }
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, data);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Both spinners share one adapter, so start and exit always offer the same choices.
        startSpinner.setAdapter(spinnerAdapter);
        startSpinner.setSelection(indexOfOption(action.getOnMatchAction(), data));
        exitSpinner.setAdapter(spinnerAdapter);
        exitSpinner.setSelection(indexOfOption(action.getOnMismatchAction(), data));
        // Listeners are attached only after both selections are set.
        startSpinner.setOnItemSelectedListener(itemSelectedListener);
        exitSpinner.setOnItemSelectedListener(itemSelectedListener);
    }
    
    private void updateLabels() {
        appNameText.setText(appName);
        activityText.setText(className);
    }

    @Override
    public final void onConfirm() {
        action.setComponent(packageName, className, appName);
        action.setActions((String) startSpinner.getSelectedItem(), (String) exitSpinner.getSelectedItem());
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.run_app_action;
    }

    @Override
    protected final void onRuleLoaded() {
        packageManager = getPackageManager();
        startSpinner = (Spinner) findViewById(R.id.action_on_start);
        exitSpinner = (Spinner) findViewById(R.id.action_on_exit);
        this.action = (RunAppAction) ruleItem;
        // OK starts disabled here, and a successful pick in onActivityResult enables it.
        okButton.setEnabled(false);
        appNameText = (TextView) findViewById(R.id.runapp_appname);
        activityText = (TextView) findViewById(R.id.runapp_activity);
        appIcon = (ImageView) findViewById(R.id.select_app);
        appIcon.setOnClickListener(new OpenActivityPickerListener(this));
        tryRunButton = (Button) findViewById(R.id.runapp_trytorun_btn);
        tryRunButton.setOnClickListener(new RunAppClickListener(this));
        // Stored package, class and label are loaded only when isCustomLabel is true; otherwise
        // these fields stay null until a pick.
        if (action.isCustomLabel()) {
            packageName = action.getAppPackageName();
            className = action.getClassNameSuffix();
            appName = action.getAppLabel();
            tryRunButton.setEnabled(true);
            updateLabels();
            loadAppIcon(action.getAppPackageName(), appIcon);
        }

        // Spinners are built from the action's stored label, not from the local appName.
        setupSpinners(action.getAppLabel());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                // The picked app comes back as a shortcut intent whose component supplies the
                // package and short class name, while the label comes from the shortcut-name
                // extra.
                Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                ComponentName component = intent.getComponent();
                this.packageName = component.getPackageName();
                this.className = component.getShortClassName();
                this.appName = extras.getString(Intent.EXTRA_SHORTCUT_NAME);
                loadAppIcon(component.getPackageName(), appIcon);
                updateLabels();
                tryRunButton.setEnabled(true);
                okButton.setEnabled(true);
                // Rebuilding with the new label swaps the spinner options and reselects the
                // action's saved choices, or position 0 where they are absent.
                setupSpinners(this.appName);
            }
        }
    }

}
