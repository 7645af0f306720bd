/*
 * Base for group phone lookups. Callers take the shared instance from getInstance and call
 * lookupPhones, which runs the subclass query and turns any failure into a null result.
 */
package com.torrovo.profiles.manager.rulesengine.contacts;

import android.content.Context;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;

import java.util.List;

public abstract class ContactPhoneLookup {
   public static ContactPhoneLookup getInstance() {
      return ContactLookupFactory.DEFAULT;
   }

   public abstract List queryPhones(Context ctx, final String group);

   /**
    * Any Throwable from queryPhones is swallowed and gives null, logged only with debug logging
    * on. Null can also come straight from queryPhones itself, so null does not always mean
    * failure.
    */
   public final List lookupPhones(final Context ctx, final String group) {
      List result = null;
      try {
         result = queryPhones(ctx, group);
      }
      catch(Throwable t) {
         if(Environment2.debugLogging) ProfileStorage.logException("Cannot load contact phones", t);
      }
      return result;
   }
}
