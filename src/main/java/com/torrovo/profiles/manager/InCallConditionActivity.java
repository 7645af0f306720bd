/*
 * Phone group condition editor that turns on the any-number option.
 */
package com.torrovo.profiles.manager;

public class InCallConditionActivity extends PhoneGroupConditionActivity {
  @Override
  protected final boolean showAnyNumberOption() { return true; }
}
