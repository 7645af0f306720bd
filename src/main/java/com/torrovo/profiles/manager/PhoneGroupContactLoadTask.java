package com.torrovo.profiles.manager;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.ContactInfo;

final class PhoneGroupContactLoadTask extends AsyncTask
{
	private PhoneGroupConditionActivity activity;

	PhoneGroupContactLoadTask(PhoneGroupConditionActivity activity)
	{
		this.activity = activity;
	}

	/**
	 * Runs off the main thread. Only the first Uri is loaded and any others are ignored.
	 */
	protected final Object doInBackground(Object params[])
	{
		Uri uris[] = (Uri[])params;
		return activity.contactAccessor.lookupContact(activity.getContentResolver(), uris[0]);
	}

	protected final void onPostExecute(Object result)
	{
		ContactInfo info = (ContactInfo)result;
		// A contact with no phone number is not added. The user sees a long toast instead.
		if(info.hasNumbers())
		{
			activity.selectedContacts.add(info);
			activity.addContactEntry(info);
		}
		else
		{
			Toast.makeText(activity, activity.getText(R.string.contact_without_phone), Toast.LENGTH_LONG).show();
		}
	}
}
