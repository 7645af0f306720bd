/*
 * Finds the phone numbers of a named contact group in two queries. The first gets the ids of group
 * members that have a phone number, and the second gets the phone data rows of those contacts.
 * Each number is normalised. Null is returned when either query gives no cursor or no rows;
 * otherwise the result is a list of every number found.
 */
package com.torrovo.profiles.manager.rulesengine.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.torrovo.profiles.util.ListJoiner;

import java.util.ArrayList;
import java.util.List;

final class GroupPhoneLookup extends ContactPhoneLookup {
   private static final String[] ID_PROJECTION = {
      BaseColumns._ID
   };
   
   private static final String[] DATA_PROJECTION = {
      Phone.NUMBER
   };
   @Override
   public final List queryPhones(final Context ctx, final String group) {
      List result = null;
      ContentResolver cr = ctx.getContentResolver();
      // Uri.encode keeps characters such as spaces or slashes in the group name from breaking the
      // path segment.
      final Cursor contacts = cr.query(Uri.withAppendedPath(Contacts.CONTENT_GROUP_URI, Uri.encode(group)),
         ID_PROJECTION, Contacts.HAS_PHONE_NUMBER + "=1", null, null);
      if(contacts == null) return result;
      String contactIds;
      try {
         if(!contacts.moveToFirst()) return result;
         // Comma separated ids of the group's contacts for the IN clause below
         StringBuilder buf = new StringBuilder(128);
         do {
            String contact = contacts.getString(0);
            buf.append(contact).append(',');
         }
         while(contacts.moveToNext());         
         // Drops the trailing comma. At least one id was appended because moveToFirst succeeded,
         // so for ids 12 and 15 the buffer goes from "12,15," to "12,15".
         buf.setLength(buf.length() - 1);
         contactIds = buf.toString();
      }
      finally {
         // The first cursor is closed before the second query runs, so only one cursor is open at
         // a time.
         contacts.close();
      }
      final Cursor phones = cr.query(Data.CONTENT_URI,
         DATA_PROJECTION, Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'" + " AND " + Data.CONTACT_ID + " IN (" +
         contactIds + ")",
         null, null);
      if(phones == null) return result;
      try {
         if(!phones.moveToFirst()) return result;
         // Sized from the row count so the list holds every phone row without growing.
         result = new ArrayList(phones.getCount());
         do {
            String ph = phones.getString(0);
            ph = ListJoiner.normalizeNumber(ph);
            result.add(ph);
         }
         while(phones.moveToNext());
         return result;
      }
      finally {
         phones.close();
      }
   }
}
