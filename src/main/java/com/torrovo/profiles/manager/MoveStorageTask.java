/*
 * Moves the wallpaper files between card and phone on a background thread while the ToolsActivity
 * shows dialog 0. The direction comes from Environment2.wallpapersOnCard, which must already hold
 * the target before the task runs. Any Throwable from the move becomes the task's result instead
 * of being thrown, and onPostExecute reports it.
 */
package com.torrovo.profiles.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.util.FileUtils;
import com.torrovo.profiles.manager.rulesengine.Environment2;

final class MoveStorageTask extends AsyncTask
{
	private ToolsActivity activity;
	private final Context context;
	private final Preference preference;

	MoveStorageTask(ToolsActivity activity, Context context, Preference preference)
	{
		this.activity = activity;
		this.context = context;
		this.preference = preference;
	}

	private Throwable moveData()
	{
		Throwable exception;
		try
		{
			if(Environment2.wallpapersOnCard)
				FileUtils.moveWallpapersToCard(activity);
			else
				FileUtils.moveWallpapersToPhone(activity);
			exception = null;
		}
		catch(Throwable ex)
		{
			exception = ex;
		}
		return exception;
	}

	protected final Object doInBackground(Object params[])
	{
		return moveData();
	}

	protected final void onPostExecute(Object result)
	{
		Throwable e = (Throwable)result;
		activity.dismissDialog(0);
		String message;
		if(e != null)
		{
			message = context.getString(R.string.wallpapers_moved_error, new Object[] {
					FileUtils.getWallpapersLocation(context), e.getMessage()
			});
			// the move failed, so flip the flag back
			Environment2.wallpapersOnCard = !Environment2.wallpapersOnCard;
			com.torrovo.profiles.manager.rulesengine.RulesManager.saveSettings(context);

			activity.updatePreference(preference);
		}
		else
		{
			message = context.getString(R.string.wallpapers_moved_success, new Object[] {
					FileUtils.getWallpapersLocation(context)
			});
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		// Re-enabled whatever the outcome.
		preference.setEnabled(true);
	}

	protected final void onPreExecute()
	{
		activity.showDialog(0);
	}
}
