package com.torrovo.profiles.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference2.BasePreference;

import com.torrovo.profiles.R;
import com.torrovo.profiles.util.FileUtils;

/**
 * Stores either a saved wallpaper file path or a wallpaper component. apply() prefers the path
 * when both are set.
 */
public class WallpaperPreference$ValueHolder extends BasePreference {
    public String wallpaperComponent;
    public String wallpaperPath;
    private boolean fromPreferences;
    private FileUtils wallpaperHelper = FileUtils.getInstance();

    public WallpaperPreference$ValueHolder(Context context) {
        super("wallpaper", context);
        // Only the holder built with preferences captures the device wallpaper in setValue.
        fromPreferences = false;
    }

    public WallpaperPreference$ValueHolder(Context context, SharedPreferences preferences) {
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
        // Under SharedPreferences rules a null value removes the key, so restore() then finds no
        // path.
        editor.putString((suffix != null) ? "wallpaper." + suffix : "wallpaper", wallpaperPath);
        editor.putString((suffix != null) ? "wallpaper_comp." + suffix : "wallpaper_comp", wallpaperComponent);
    }

    @Override
    public final void setValue(Object val) {
        // Captures the current wallpaper: a component if one is set, otherwise a newly saved image
        // file.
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
    public final boolean checkPermission(Context context, int permResId) {
        // Succeeds only for permResId 0 with a stored path that updateWallpaperPath rewrites; the
        // new path replaces the old one.
        if (permResId == 0 && wallpaperPath != null) {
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
        wallpaperPath = preferences.getString(key, null);
        String componentKey = (suffix != null) ? "wallpaper_comp." + suffix : "wallpaper_comp";
        wallpaperComponent = preferences.getString(componentKey, null);

        // Reports success only if the path key is present; a stored component alone does not
        // count.
        return ret && preferences.contains(key);
    }


    @Override
    protected final void apply() {
        if (wallpaperPath != null) {
            FileUtils.setWallpaper(context, wallpaperPath);
        } else if (wallpaperComponent != null) {
            wallpaperHelper.setWallpaperComponent(context, wallpaperComponent);
        }
    }
}
