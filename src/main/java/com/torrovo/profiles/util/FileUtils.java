/*
 * Keeps the profiles' still wallpapers as PNG files named by prefix, timestamp and suffix in one
 * folder chosen by Environment2.wallpapersOnCard, and moves them between phone and card.
 * saveWallpaper returns only a file name. setWallpaper, deleteWallpaper and runDailyMaintenance
 * resolve that name against getWallpapersLocation at call time, so names stay valid after the
 * files move. Live wallpapers are kept instead as flattened component strings. Failures in most
 * methods are swallowed and logged only when debug logging is on.
 */
package com.torrovo.profiles.util;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.profile.Profile;
import com.torrovo.profiles.profile.ProfileManager;
import com.torrovo.profiles.profile.ProfileStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The profiles' wallpaper store and the copy of the app's data folder. A stored wallpaper is a file name ("wp*.png")
 * inside getWallpapersLocation: the app's data folder, or a ".wallpapers" folder beside the backups on the card.
 */
public final class FileUtils {
    private static final String PREFIX = "wp";
    private static final String SUFFIX = ".png";
    /**
     * Created lazily under the class lock; the instance itself holds no fields.
     */
    private static FileUtils instance;

    private FileUtils() {
    }

    public static synchronized FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    /** The live wallpaper's component, null for a still image. */
    public String getWallpaperComponent(Context context) {
        WallpaperInfo info = WallpaperManager.getInstance(context).getWallpaperInfo();
        // Flattened to text so that it can be stored and rebuilt later by setWallpaperComponent
        // through unflattenFromString.
        return info == null ? null : info.getComponent().flattenToString();
    }

    /** Sets a live wallpaper; null does nothing. */
    public void setWallpaperComponent(Context context, String component) {
        if (component == null) {
            return;
        }
        try {
            // Runtime failures here are logged when debug logging is on and then swallowed, so the
            // caller continues without the live wallpaper.
            WallpaperManager.getInstance(context).setWallpaperComponent(ComponentName.unflattenFromString(component));
        } catch (RuntimeException e) {
            if (Environment2.debugLogging) ProfileStorage.logException("Cannot set live wallpaper " + component, e);
        }
    }

    /** The current still wallpaper, null when there is none. */
    public static Bitmap getWallpaper(Context context) {
        Drawable drawable = WallpaperManager.getInstance(context).getDrawable();
        if (drawable == null) {
            return null;
        }
        // A bitmap drawable already holds the image, so its bitmap is returned directly.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size. Math.max
        // keeps each side at least 1, because drawables without an intrinsic size report -1 and
        // createBitmap rejects sizes below 1. Example: a drawable reporting -1 by -1 becomes a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Stores the current still wallpaper; returns its stored name, null when there is none or it cannot be written. */
    public static String saveWallpaper(Context context) {
        Bitmap bitmap = getWallpaper(context);
        if (bitmap == null) {
            return null;
        }
        // The file is named before writing. If writing fails, the catch deletes the partial file
        // so it never stands as a stored wallpaper.
        File file = newWallpaperFile(context);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // The quality argument of 100 is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closing in finally releases the file even if compress throws, and an IOException
                // from close still reaches the catch below.
                out.close();
            }
            return file.getName();
        } catch (IOException e) {
            if (Environment2.debugLogging) ProfileStorage.logException("Cannot save wallpaper", e);
            file.delete();
            return null;
        }
    }

    /** Sets the stored wallpaper as the device's wallpaper. */
    public static void setWallpaper(Context context, String name) {
        try {
            // A name whose file is absent at the current location fails here with an IOException,
            // which is logged and ignored, leaving the wallpaper unchanged.
            InputStream in = new FileInputStream(new File(getWallpapersLocation(context), name));
            try {
                WallpaperManager.getInstance(context).setStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            if (Environment2.debugLogging) ProfileStorage.logException("Cannot set wallpaper " + name, e);
        }
    }

    public static void deleteWallpaper(Context context, String name) {
        if (name != null) {
            // A missing file is not an error, since File.delete only returns false.
            new File(getWallpapersLocation(context), name).delete();
        }
    }

    /**
     * Turns a wallpaper stored under an absolute path (old profiles) into a stored name, copying the file into the store.
     * Returns null when there is nothing to rewrite or the file is gone.
     */
    public static String updateWallpaperPath(Context context, String path) {
        File old = new File(path);
        // A relative path, such as a name this class already returned, gives null. So does a path
        // that is not an existing regular file.
        if (!old.isAbsolute() || !old.isFile()) {
            return null;
        }
        File file = newWallpaperFile(context);
        // The old file is left in place; only the copy's name is returned.
        return ProfileStorage.copyFile(old, file, new byte[8192]) ? file.getName() : null;
    }

    public static void moveWallpapersToCard(Context context) throws IOException {
        // In move mode, each phone file is deleted after its copy succeeds. Only names starting
        // with the prefix move, so other files in the data folder stay. Neither move method
        // changes Environment2.wallpapersOnCard, which getWallpapersLocation reads, so that flag
        // must match where the files end up.
        transfer(phoneDir(context), cardDir(), true, PREFIX);
    }

    public static void moveWallpapersToPhone(Context context) throws IOException {
        // A failure throws to the caller after earlier files may already have moved.
        transfer(cardDir(), phoneDir(context), true, PREFIX);
    }

    /** The folder the wallpapers are stored in now. */
    public static String getWallpapersLocation(Context context) {
        // The flag is read on every call, so changing it redirects every later lookup by name.
        return (Environment2.wallpapersOnCard ? cardDir() : phoneDir(context)).getAbsolutePath();
    }

    /** Deletes the stored wallpapers that no profile uses any more. */
    public static void runDailyMaintenance(Context context) {
        Set<String> used = new HashSet<String>();
        // Each profile adds the wallpaper names it still refers to into used.
        for (Object profile : ProfileManager.getInstance(context).getProfiles()) {
            ((Profile) profile).collectWallpaperPaths(context, used);
        }
        File[] files = new File(getWallpapersLocation(context)).listFiles();
        // listFiles gives null when the folder is missing or cannot be read, leaving nothing to
        // clean.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Only files with both the prefix and the suffix are candidates, and any name a
            // profile still uses is kept. Example: wp12345.png that is absent from used is
            // deleted.
            if (name.startsWith(PREFIX) && name.endsWith(SUFFIX) && !used.contains(name)) {
                if (Environment2.debugLogging) ProfileStorage.logDebug("deleting unused wallpaper " + name);
                file.delete();
            }
        }
    }

    /** The app's private data folder, which travels with a backup. */
    public static String getDataDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** Copies the regular files of src into dst (made when missing); move deletes each copied source. */
    public static void copy(File src, File dst, boolean move) {
        try {
            // An empty prefix matches every regular file. An IOException, including a destination
            // that cannot be created, is only logged, and the copy stops partway.
            transfer(src, dst, move, "");
        } catch (IOException e) {
            if (Environment2.debugLogging) ProfileStorage.logException("Cannot copy " + src + " to " + dst, e);
        }
    }

    private static void transfer(File src, File dst, boolean move, String prefix) throws IOException {
        File[] files = src.listFiles();
        // A missing source, or one that is not a directory, copies nothing and leaves dst
        // uncreated.
        if (files == null) {
            return;
        }
        // dst is created only when it is missing. If mkdirs fails, the method aborts before any
        // file is copied.
        if (!dst.isDirectory() && !dst.mkdirs()) {
            throw new IOException("Cannot create " + dst);
        }
        // One buffer is shared by every copy in the loop.
        byte[] buffer = new byte[8192];
        for (File file : files) {
            // Subfolders are skipped, so only the first level is carried over.
            if (file.isFile() && file.getName().startsWith(prefix)) {
                // The first failed copy throws. Earlier files stay copied and, when moving, their
                // sources are already deleted.
                if (!ProfileStorage.copyFile(file, new File(dst, file.getName()), buffer)) {
                    throw new IOException("Cannot copy " + file + " to " + dst);
                }
                if (move) {
                    // The source is deleted only after its copy has succeeded; a failed delete is
                    // ignored.
                    file.delete();
                }
            }
        }
    }

    private static File phoneDir(Context context) {
        return new File(getDataDirPath(context));
    }

    private static File cardDir() {
        // A hidden folder inside Environment2.backupDir.
        return new File(Environment2.backupDir, ".wallpapers");
    }

    private static File newWallpaperFile(Context context) {
        File dir = new File(getWallpapersLocation(context));
        dir.mkdirs();
        // Example: a save at time 12345 ms gives the name wp12345.png.
        return new File(dir, PREFIX + System.currentTimeMillis() + SUFFIX);
    }
}
