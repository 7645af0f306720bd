/*
 * Edits a PauseAction's delay as text: onRuleLoaded fills the field from the action, and onConfirm
 * passes the field's text back as a string.
 */
package com.torrovo.profiles.manager;

import android.widget.EditText;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.PauseAction;

public class PauseActionActivity extends BaseRuleItemActivity {
    private PauseAction action;
    private EditText pauseEdit;

    @Override
    protected final void onRuleLoaded() {
        pauseEdit = (EditText) findViewById(R.id.pause_edit);
        action = (PauseAction) ruleItem;
        pauseEdit.setText(action.getDelaySeconds());
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.pause_action;
    }

    @Override
    public final void onConfirm() {
        action.setDelaySeconds(pauseEdit.getText().toString());
    }

}
