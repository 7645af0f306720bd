/*
 * Copies the newly chosen static wallpaper for WallpaperPreference off the main thread behind a
 * non-cancelable progress dialog. The background step stores the copy's path in the preference's
 * holder and, for a profile other than the current one, puts back the bitmap remembered by
 * onClick. onPostExecute then activates the preference and closes the dialog.
 */
package com.torrovo.profiles.preference;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;
import com.torrovo.profiles.util.FileUtils;

import java.io.IOException;

final class WallpaperSaveTask extends AsyncTask {
    private final Context context;
    private ProgressDialog progressDialog;
    private WallpaperPreference preference;

    WallpaperSaveTask(WallpaperPreference preference, Context context) {
        super();
        this.preference = preference;
        this.context = context;
    }

    @Override
    protected final Object doInBackground(Object... objects) {
        // Store a copy of the new wallpaper for this profile
        ((WallpaperPreference.ValueHolder) preference.valueHolder).wallpaperPath = FileUtils.saveWallpaper(context);
        preference.notifyChanged();
        // Only a remembered bitmap is restored here; it is cleared in finally whether or not
        // setting it fails.
        if (!preference.isCurrentProfile()) {
            if (preference.wallpaper != null) {
                try {
                    context.setWallpaper(preference.wallpaper);
                } catch (IOException throwable) {
                    if (Environment2.debugLogging) {
                        ProfileStorage.logException("Failed to restore wallpaper", throwable);
                    }
                } finally {
                    preference.wallpaper = null;
                }
            }
        }
        return null;
    }

    @Override
    protected final void onPreExecute() {
        // Shown on the calling thread before the background work starts; with cancelable set to
        // false it stays up until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.wait_wallpaper_saving));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Stores the holder again, now with the saved wallpaper's path.
        preference.setActive(true);
        progressDialog.dismiss();
    }
}
