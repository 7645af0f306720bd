/*
 * Reads a picked contact's display name and phone numbers from the contacts provider through its
 * content URIs. A first query on the picked contact yields its _id and name. A second query on
 * phone data filters by that id, with the super-primary number first. getPickIntent opens the
 * contacts list for picking.
 */
package com.torrovo.profiles.manager;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.torrovo.profiles.manager.rulesengine.ContactInfo;

public class ContactAccessorSdk5 extends ContactAccessor {
    private static final Uri contactsUri = Uri.parse("content://com.android.contacts/contacts");
    private static final Uri phonesUri = Uri.parse("content://com.android.contacts/data/phones");
    
    @Override
    public final ContactInfo lookupContact(ContentResolver resolver, Uri contactUri) {
        ContactInfo info = new ContactInfo();
        Cursor cursor = resolver.query(contactUri, new String[]{"_id", "display_name"}, null, null, null);
        // Stays -1 when the contact query returns no row, and the phone query then filters on
        // contact_id=-1.
        long id=-1;
        try {
            if (cursor.moveToFirst()){
                id = cursor.getLong(0);
                info.setName(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }

        cursor = resolver.query(phonesUri, 
                new String[]{"data1"},
                "contact_id=" + id,
                null, 
                "is_super_primary DESC");
        try {
            if (cursor.moveToFirst())
                do
                    info.addNumbers(cursor.getString(0));
                while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return info;
    }
    
    public final Intent getPickIntent() {
        return new Intent(Intent.ACTION_PICK, contactsUri);
    }

}
