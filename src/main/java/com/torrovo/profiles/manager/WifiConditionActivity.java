/*
 * Condition screen that only tells BaseConditionActivity which layout to inflate.
 */
package com.torrovo.profiles.manager;

import com.torrovo.profiles.R;

public class WifiConditionActivity extends BaseConditionActivity {

    @Override
    protected final int getLayoutResId() {
        return R.layout.wifi_condition;
    }
}
