/*
 * Reads the phone numbers of a named group's members from the legacy contacts provider and
 * normalises each one. It always returns a list, which is empty when the provider gives no cursor
 * or no rows.
 */
package com.torrovo.profiles.manager.rulesengine.contacts;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torrovo.profiles.util.ListJoiner;

import java.util.ArrayList;
import java.util.List;

public final class GroupMembersPhoneLookup extends ContactPhoneLookup {
   private static final String[] NUMBER_PROJECTION = {
      "number"
   };

   @Override
   public final List queryPhones(final Context ctx, final String group) {
      final List phones = new ArrayList();
      final Uri phonesUri = Uri.parse("content://contacts/groups/name/" + group + "/members");
      final Cursor cr = ctx.getContentResolver().query(phonesUri, NUMBER_PROJECTION, null, null, null);
      if(cr != null) {
         try {
            while(cr.moveToNext()) {
               String ph = cr.getString(0);
               ph = ListJoiner.normalizeNumber(ph);
               phones.add(ph);
            }
         }
         finally {
            // Closed in finally so the cursor is released even if reading or normalising a row
            // throws.
            cr.close();
         }
      }
      return phones;
   }
}
