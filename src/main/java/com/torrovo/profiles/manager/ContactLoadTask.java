/*
 * Looks up a picked contact off the UI thread and sets its primary phone number as
 * NotifyActionActivity's SMS receiver. If the contact has no numbers, it shows a toast instead.
 */
package com.torrovo.profiles.manager;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.ContactInfo;

final class ContactLoadTask extends AsyncTask{
    private NotifyActionActivity activity;
    
    ContactLoadTask(NotifyActionActivity activity){
        super();
        this.activity = activity;
    }
    
    protected final Object doInBackground(Object... params) {
        // The task must be executed with the contact's Uri as its first parameter.
        Uri contactUri = (Uri) params[0];
        return activity.contactAccessor.lookupContact(activity.getContentResolver(), contactUri);        
    }

    protected final void onPostExecute(Object result) {
        // doInBackground returns the ContactInfo as a plain Object, so it is cast back here on the
        // UI thread.
        ContactInfo info = (ContactInfo)result;
        
        if( info.hasNumbers() ){
            activity.setSmsReceiver( info.getPrimaryNumber() );
        }
        else{
            Toast.makeText(this.activity, this.activity.getText(R.string.contact_without_phone), Toast.LENGTH_LONG).show();
        }
    }
    
}
