// Stand-in for android.app.wallpaper.WallpaperDescription: android-all 15 lacks it, while Robolectric's
// WallpaperManager shadow names it, so wallpaper calls under Robolectric would die with NoClassDefFoundError.
package android.app.wallpaper;

/**
 * Empty: the platform class's members are absent.
 */
public final class WallpaperDescription {
}
