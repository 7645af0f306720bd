/*
 * Pairs a normalized key for a name with its trimmed, upper-cased full name; upperValue stays null
 * when fullName is null or blank.
 */
package com.torrovo.profiles.manager.rulesengine;

import com.torrovo.profiles.util.ListJoiner;

final class NormalizedName {

  String key;
  String upperValue;

  NormalizedName(final String name, final String fullName) {
    this.key = ListJoiner.normalize(name);

    if (fullName != null) { // If it is unavailable, just skip it.
      final String trimmedName = fullName.trim();
      if (trimmedName.length() > 0)
        this.upperValue = trimmedName.toUpperCase();
    }
  }
}
