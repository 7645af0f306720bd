/*
 * Picks, once when the interface is initialised, the single group phone lookup every caller
 * shares, choosing by the platform SDK version.
 */
package com.torrovo.profiles.manager.rulesengine.contacts;

import com.torrovo.profiles.manager.rulesengine.Environment2;

interface ContactLookupFactory {
   // Before SDK version 5 only the legacy contacts provider is available
   public static ContactPhoneLookup DEFAULT = Environment2.sdkVersion < 5 ? new GroupMembersPhoneLookup() :
      new GroupPhoneLookup();
}
