/*
 * Supplies the headset condition layout to the shared condition editor base.
 */
package com.torrovo.profiles.manager;

import com.torrovo.profiles.R;

public class HeadsetConditionActivity extends BaseConditionActivity {
  @Override
  protected final int getLayoutResId() { return R.layout.headset_condition; }
}
