/*
 * Lets a profile capture a wallpaper, either a live wallpaper component or a saved copy of a
 * static image, and set it again when the profile is applied. A click opens the system
 * set-wallpaper picker; for a profile other than the current one it first remembers the device's
 * current component, or its bitmap if there is none. When the picker returns, a chosen component
 * is stored directly and the remembered component or bitmap is put back, while a static image is
 * copied by WallpaperSaveTask, which puts back only the bitmap. ValueHolder stores the path and
 * component under suffixed keys and applies whichever is set.
 */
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
import android.content.SharedPreferences;
import com.torrovo.profiles.R;

import java.io.IOException;

public class WallpaperPreference extends Preference implements ActivityResultListener {
    /**
     * Device bitmap remembered by onClick when no component is set; package-visible because
     * WallpaperSaveTask restores and clears it.
     */
    Bitmap wallpaper;
    /**
     * Component that was active before the picker opened, or null when a bitmap was remembered
     * instead.
     */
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
        // A fresh id on each attach separates this preference's picker result from other results
        // the manager delivers.
        requestCode = manager.nextId();
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code are left alone and reported as not handled.
        if (requestCode == this.requestCode) {
            if (Environment2.debugLogging) ProfileStorage.logDebug("SET_WALLPAPER returned result:" + resultCode);
            Context context = getContext();

            // A non-null component after the picker means a live wallpaper was chosen; null means
            // a static image, which must be copied.
            String wallpaperComponent = wallpaperHelper.getWallpaperComponent(context);
            if (wallpaperComponent != null) {
                ((ValueHolder) valueHolder).wallpaperComponent = wallpaperComponent;
                // apply() prefers a stored image, so an earlier one is dropped
                ((ValueHolder) valueHolder).wallpaperPath = null;
                // Put back the previous wallpaper unless this is the current profile
                if (!isCurrentProfile()) {
                    try {
                        // Cleared in finally so a stale component or image is never reused on a
                        // later result.
                        wallpaperHelper.setWallpaperComponent(context, savedWallpaperPath);
                        if (wallpaper != null) {
                            context.setWallpaper(wallpaper);
                        }
                    } catch (IOException e) {
                        if (Environment2.debugLogging) ProfileStorage.logException("Failed to restore wallpaper", e);
                    } finally {
                        savedWallpaperPath = null;
                        wallpaper = null;
                    }
                }
            } else {
                // Saving the wallpaper can take a while, so it runs in the background
                new WallpaperSaveTask(this, context).execute(new Void[0]);
            }

            // Activates the preference in both branches, even while the save task may still be
            // running.
            setActive(true);
            return true;
        }
        return false;
    }

    @Override
    protected final BasePreference createValueHolder() {
        return new ValueHolder(getContext());
    }

    @Override
    public final void setActive(boolean active) {
        // Turning off an active holder deletes its saved image file.
        if (!active && ((ValueHolder) valueHolder).active) {
            FileUtils.deleteWallpaper(getContext(), ((ValueHolder) valueHolder).wallpaperPath);
        }
        super.setActive(active);
    }

    @Override
    protected final void onClick() {
        // For the current profile nothing is remembered, so the picked wallpaper stays on the
        // device.
        if (!isCurrentProfile()) {
            Context context = getContext();
            // Remember the current wallpaper so it can be put back
            savedWallpaperPath = wallpaperHelper.getWallpaperComponent(context);
            // A bitmap is read only when no component is active.
            if (savedWallpaperPath == null) {
                wallpaper = FileUtils.getWallpaper(context);
            }
        }

        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        // The result comes back through onActivityResult()
        getPreferenceManager().getActivity().startActivityForResult(intent, requestCode);
    }


/**
 * Holds either an image path or a component name for the profile; apply() uses the path when both
 * are set.
 */
public static class ValueHolder extends BasePreference {
    public String wallpaperComponent;
    public String wallpaperPath;
    /**
     * True only for the constructor given SharedPreferences; setValue captures the live wallpaper
     * only then.
     */
    private boolean fromPreferences;
    private FileUtils wallpaperHelper = FileUtils.getInstance();

    public ValueHolder(Context context) {
        super("wallpaper", context);
        fromPreferences = false;
    }

    public ValueHolder(Context context, SharedPreferences preferences) {
        super("wallpaper", context, preferences);
        fromPreferences = true;
    }

    @Override
    public final StringBuffer appendSummary(StringBuffer buf) {
        return buf.append(context.getText(R.string.wallpaper_title));
    }

    @Override
    public final void save(SharedPreferences.Editor editor, String suffix) {
        super.save(editor, suffix);
        // Keys carry the suffix, e.g. suffix "2" gives "wallpaper.2" and "wallpaper_comp.2";
        // restore reads the same keys.
        editor.putString((suffix != null) ? "wallpaper." + suffix : "wallpaper", wallpaperPath);
        editor.putString((suffix != null) ? "wallpaper_comp." + suffix : "wallpaper_comp", wallpaperComponent);
    }

    @Override
    public final void setValue(Object val) {
        // Captures the device's current wallpaper: a component if one is active, otherwise a
        // freshly saved image copy, clearing the other field.
        if (fromPreferences) {
            String component = wallpaperHelper.getWallpaperComponent(context);
            if (component != null) {
                wallpaperPath = null;
                wallpaperComponent = component;
            } else {
                wallpaperPath = FileUtils.saveWallpaper(context);
                wallpaperComponent = null;
            }
        }
    }

    @Override
    public final boolean migrate(Context context, int version) {
        // Succeeds only for version 0 with a stored path that updateWallpaperPath rewrites; the
        // new path replaces the old one.
        if (version == 0 && wallpaperPath != null) {
            String uri = FileUtils.updateWallpaperPath(context, wallpaperPath);
            if (uri != null) {
                wallpaperPath = uri;
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean restore(String suffix) {
        boolean ret = super.restore(suffix);

        String key;
        key = (suffix != null) ? "wallpaper." + suffix : "wallpaper";
        // Missing keys read as null, so an absent entry clears any earlier field value.
        wallpaperPath = preferences.getString(key, null);
        String componentKey = (suffix != null) ? "wallpaper_comp." + suffix : "wallpaper_comp";
        wallpaperComponent = preferences.getString(componentKey, null);

        // Reports success if the path or the component key is present.
        return ret && (preferences.contains(key) || preferences.contains(componentKey));
    }


    @Override
    protected final void apply() {
        // The image path wins over the component; with both null nothing is applied.
        if (wallpaperPath != null) {
            FileUtils.setWallpaper(context, wallpaperPath);
        } else if (wallpaperComponent != null) {
            wallpaperHelper.setWallpaperComponent(context, wallpaperComponent);
        }
    }
}
}
