package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference2.ActivityResultListener;
import android.preference2.BasePreference;
import android.preference2.Preference;
import android.preference2.PreferenceManager;
import android.util.AttributeSet;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.ProfileStorage;
import com.torrovo.profiles.util.FileUtils;

/**
 * Lets the user pick a wallpaper through the system picker and stores it for the profile. When
 * another profile is being edited, the device's previous wallpaper is put back afterwards.
 */
public class WallpaperPreference extends Preference implements ActivityResultListener {
    Bitmap wallpaper;
    private String savedWallpaperPath;
    private FileUtils wallpaperHelper;
    private int requestCode;

    public WallpaperPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        wallpaperHelper = FileUtils.getInstance();
    }

    @Override
    public final void onAttachedToHierarchy(PreferenceManager manager) {
        super.onAttachedToHierarchy(manager);
        manager.addActivityResultListener(this);
        // Taken once per attach; onActivityResult uses it to recognise its own result.
        requestCode = manager.nextId();
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left alone and return false.
        if (requestCode == this.requestCode) {
            if (Environment2.debugLogging) ProfileStorage.logDebug("SET_WALLPAPER returned result:" + resultCode);
            Context context = getContext();

            String wallpaperComponent = wallpaperHelper.getWallpaperComponent(context);
            // A wallpaper component was chosen, so the component is stored instead of an image
            // file.
            if (wallpaperComponent != null) {
                ((WallpaperPreference$ValueHolder) valueHolder).wallpaperComponent = wallpaperComponent;
                // Put back the previous wallpaper unless this is the current profile
                if (!isCurrentProfile()) {
                    try {
                        // Cleared in finally so a stale component is never reused on a later
                        // result.
                        wallpaperHelper.setWallpaperComponent(context, savedWallpaperPath);
                    } finally {
                        savedWallpaperPath = null;
                    }
                }
            } else {
                // Saving the wallpaper can take a while, so it runs in the background
                new WallpaperSaveTask(this, context).execute(new Void[0]);
            }

            // The result code is only logged; the preference becomes active either way.
            setActive(true);
            return true;
        }
        return false;
    }

    @Override
    protected final BasePreference createValueHolder() {
        return new WallpaperPreference$ValueHolder(getContext());
    }

    @Override
    public final void setActive(boolean active) {
        // The stored wallpaper file is deleted only on a switch from active to inactive.
        if (!active && ((WallpaperPreference$ValueHolder) valueHolder).active) {
            FileUtils.deleteWallpaper(getContext(), ((WallpaperPreference$ValueHolder) valueHolder).wallpaperPath);
        }
        super.setActive(active);
    }

    @Override
    protected final void onClick() {
        if (!isCurrentProfile()) {
            Context context = getContext();
            // Remember the current wallpaper so it can be put back
            savedWallpaperPath = wallpaperHelper.getWallpaperComponent(context);
            if (savedWallpaperPath == null) {
                wallpaper = FileUtils.getWallpaper(context);
            }
        }

        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        // The result comes back through onActivityResult()
        getPreferenceManager().getActivity().startActivityForResult(intent, requestCode);
    }

}
