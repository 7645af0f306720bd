package com.torrovo.profiles.manager;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.torrovo.profiles.R;

/**
 * Base for rule rows that show a chip whose visibility follows isActive().
 */
abstract class EditRuleActivity$RuleItemStatePreference extends Preference {
  public EditRuleActivity$RuleItemStatePreference(final Context context) {
    super(context);
  }

  public EditRuleActivity$RuleItemStatePreference(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
  }

  protected abstract boolean isActive();

  @Override protected void onBindView(final View view) {
    super.onBindView(view);

    // The chip background is opaque while the item is active, hidden otherwise.
    final View icon = view.findViewById(R.id.chip);
    // Layouts without a chip view are left unchanged.
    if (icon != null) {
      final int alpha = isActive() ? 0xff : 0x00;
      icon.getBackground().setAlpha(alpha);
    }
  }
}
