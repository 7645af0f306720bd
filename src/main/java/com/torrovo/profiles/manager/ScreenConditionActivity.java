/*
 * Condition editor that only supplies its layout and relies on BaseConditionActivity for
 * everything else.
 */
package com.torrovo.profiles.manager;

import com.torrovo.profiles.R;

public class ScreenConditionActivity extends BaseConditionActivity {

    @Override
    protected final int getLayoutResId() {
        return R.layout.screen_condition;
    }

}
