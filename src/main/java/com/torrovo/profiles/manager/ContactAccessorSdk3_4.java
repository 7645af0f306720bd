/*
 * Reads a picked contact's display name and phone numbers through the old Contacts provider. The
 * name comes from the contact URI itself, and the numbers from its "phones" subpath, ordered with
 * the primary number first. getPickIntent opens the people list for picking.
 */
package com.torrovo.profiles.manager;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.torrovo.profiles.manager.rulesengine.ContactInfo;

@SuppressWarnings("deprecation")
public class ContactAccessorSdk3_4 extends ContactAccessor
{
  public final ContactInfo lookupContact(ContentResolver resolver, Uri contactUri)
  {
    
    ContactInfo info = new ContactInfo();
    Cursor cursor = resolver.query(contactUri, new String[] { "display_name" }, null, null, null);
    try
    {
      // A contact with no row leaves the name unset; the info is still returned with any numbers
      // found.
      if (cursor.moveToFirst())
        info.setName(cursor.getString(0));
    }
    finally
    {
      cursor.close();
    }
    Uri uri = Uri.withAppendedPath(contactUri, "phones");
    cursor = resolver.query(uri,new String[] { 
    		"number"}, 
    		null, 
    		null, 
    		"isprimary DESC");
    try {
    	if (cursor.moveToFirst())
    		do info.addNumbers(cursor.getString(0)); 
    		while (cursor.moveToNext());
    }
    finally {
    	cursor.close();
    }
    return info;
  }

  public final Intent getPickIntent()
  {
    return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
  }
}
