package com.torrovo.profiles.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;

import com.torrovo.profiles.manager.LicenseGate;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers for profile files and the debug log. The log state is static and touched only
 * under writeLog's class lock.
 */
public final class ProfileStorage {
	/**
	 * The lengths are 8 and 4, used by splitFileName.
	 */
	private static final int settingsPrefixLength = "settings".length();
	private static final int xmlSuffixLength = ".xml".length();
	
	private static List pendingLog;
	private static long skippedLines; 
	private static SimpleDateFormat dateFormat;
	
	/**
	 * colors must be non-empty and no longer than the icon width, otherwise step is 0 and the
	 * modulo throws. Example: width 50 with 4 colors gives step 12; column 30 takes color 2, and
	 * columns 48 and 49 give 4, which is clamped to color 3.
	 */
	public static Bitmap applyColorStripes(Bitmap icon, int[] colors) {
		int width = icon.getWidth();
		int colorCount = colors.length;
		int lastColor = colorCount - 1;
		int step = width/colorCount;
		int lastColumn = width - 1;
		int iconHeight = icon.getHeight();
		int[] pixels = new int[width*iconHeight];
		icon.getPixels(pixels, 0, width, 0, 0, width, iconHeight);
		int size = pixels.length;
		for (int i=size-1;i>=0;i--) {
			int col = pixels[i];
			int pos = i % width;
			// Columns 12, 24 and 36 in that example keep their pixels. Columns 0 and 49 are always
			// recolored.
			if (pos == 0 || pos == lastColumn || pos % step != 0) {
				// recolor all but every step-th column, edges always recolored
				pos /= step; 
				// trailing columns take the last color
				if (pos >= colorCount) {
					pos = lastColor;
				}
				// Takes the stripe RGB and the inverted alpha of the source pixel.
				pixels[i] = (colors[pos] & 0xffffff) | (~col & 0xff000000);
			}
		}
		icon = Bitmap.createBitmap(width, iconHeight, Bitmap.Config.ARGB_8888);
		icon.setPixels(pixels, 0, width, 0, 0, width, iconHeight);
		return icon;
	}
	/**
	 * Returns the profiles folder on external storage
	 *  
	 * @return
	 */
	public static String getExternalSettingsDir() {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (dir == null) {
			return "/setting_profiles";
		}
		// "/mnt/sdcard" becomes "/sdcard" when that path exists.
		if (dir.startsWith("/mnt")) {
			// use the path without leading /mnt when it exists
			String fixMounts = dir.substring(4);
			if (new File(fixMounts).exists()) {
				dir = fixMounts;
			}
		}
		return dir + "/setting_profiles";
	}
	/**
	 * Builds external storage path the same as {@link #getExternalSettingsDir()} does
	 * but for specified sibling directory of external storage
	 * 
	 * @param packageSubDir inner package directory
	 * @return
	 */
	public static String getExternalSettingsDirFor(String packageSubDir) {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Keeps the parent with its trailing slash, e.g. "/mnt/sdcard" gives "/mnt/" +
		// packageSubDir + "/setting_profiles".
		dir = dir.substring(0, dir.lastIndexOf('/') + 1);
		dir += packageSubDir + "/setting_profiles";
		return dir;
	}
	public static void updateIndicator(TextView indicator, Profile profile) {
		if (indicator != null) {
			// The background must be a GradientDrawable, otherwise the cast throws.
			GradientDrawable drawable = (GradientDrawable)indicator.getBackground();
			if (profile != null && profile.active) {
				drawable.setAlpha(200);
				drawable.setColor(profile.color);
				// An activeRank of 0 shows no number.
				indicator.setText(profile.activeRank != 0? String.valueOf(profile.activeRank): null);
			} else {
				drawable.setAlpha(0);
				indicator.setText(null);
			}
			indicator.postInvalidate();
		}
		
	}
	/**
	 * Only called once a log file exists. Emptying the buffer also resets the skipped-line count.
	 */
	private static void flushPendingLog(Writer block) throws IOException {
		if (pendingLog != null && pendingLog.size() > 0) {
			Iterator iterator = pendingLog.iterator();
			while (iterator.hasNext()) {
				String line = (String) iterator.next();
				block.write(line);
			}
			pendingLog.clear();
			skippedLines = 0;
		}
	}
	public static void logWithTimestamp(String prefix, long timestamp) {
		SimpleDateFormat tstamp = new SimpleDateFormat("[yyyy/MM/dd HH:mm]");
		logDebug(prefix + tstamp.format(new Date(timestamp)));
	}
	public static void logMessage(String tag, String message) {
		if (Log.isLoggable("SPF", Log.DEBUG)) {					
			Log.d(tag, message);
		}
		writeLog(message);
	}
	public static void logException(String message, Throwable cause) {
		if (Log.isLoggable("SPF", Log.DEBUG)) {					
			Log.d("SPF", message, cause);
		}
		writeLog(message + cause);
	}
	/**
	 * Performs copy with overwrite of existing profiles from lite version folder
	 * to shared preferences folder.
	 * 
	 * @param context
	 */
	public static boolean importFromLite(Context context) {
		return copyProfileDir(getSiblingDir(context, "com.torrovo.liteprofiles"), getSharedPrefsDir(context));
	}
	/**
	 * Attempts to export profile identified by name. Names of profiles starting with "." not allowed.
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	public static boolean exportProfile(Context context, String name) {
		boolean exported;
		if (name.startsWith(".")) {
			exported = false;
		} else {
			File src = getSiblingDir(context, LicenseGate.getBasePackage());
			File dst = new File(Environment2.backupDir, name);
			exported = copyProfileDir(src, dst);
			// |= runs both copies. The export succeeds if either one copied anything.
			exported |= copySettingsFiles(src, dst);
			if (exported) {
				// copy package data folder
				File dataDir = new File(FileUtils.getDataDirPath(context));
				FileUtils.copy(dataDir, dst, false);
			}
		}
		return exported;
	}
	/**
	 * Copies top settings file from one dir to another. Creates <code>dst</code> if needed and clears it
	 * from settings files when the source file exists.
	 * 
	 * @param src
	 * @param dst
	 */
	private static boolean copyProfileDir(File src, File dst) {
		boolean copied = true;
		// Returns false when the source is missing, has no profiles_settings.xml, or the
		// destination cannot be prepared.
		if (src == null || ! src.exists()) {
			if (Environment2.debugLogging) {
				logDebug("Src dir does not exist: " + (src == null? "null": src.getAbsolutePath()));
			}
			copied = false;
		} else {
			File topfile = new File(settingsFilePath(src));
			if (! topfile.exists()) {
				if (Environment2.debugLogging) {
					logDebug("Can't find src file: " + topfile.getAbsolutePath());
				}
				copied = false;
			} else if (! clearDirectory(dst)) {
				if (Environment2.debugLogging) {
					logDebug("Can't recreate: " + dst.getAbsolutePath());
				}
				copied = false;
			} else {
				// remove old top settings file in destination
				File dstFile = new File(settingsFilePath(dst));
				if (dstFile.exists()) {
					dstFile.delete();
				}
				// The buffer is the file size clamped to 1..2048 bytes, e.g. 500 bytes gives 500,
				// and an empty file gives 1.
				byte[] buffer = new byte[Math.max(1, Math.min((int)topfile.length(), 2048))];
				copied = copyFile(topfile, new File(dst.getAbsolutePath(), topfile.getName()), buffer);
			}
		}
		return copied;
	}
	/**
	 * Copies a file. Returns false on failure.
	 * @param src
	 * @param dst
	 * @param buffer
	 * @return
	 */
	public static boolean copyFile(File src, File dst, byte[] buffer) {
		boolean copied;
		try {
			InputStream ins = new FileInputStream(src);
			try {
				copied = copyStream(ins, dst, buffer);
			} finally {
				ins.close();
			}
		} catch (IOException e) {
			if (Environment2.debugLogging) {
				logDebug("Excetption: " + e.getMessage());
			}
			copied = false;
		}
		return copied;
	}
	/**
	 * Copies stream contents to file.
	 * 
	 * @param in
	 * @param dst
	 * @param buffer
	 * @return
	 */
	private static boolean copyStream(InputStream in, File dst, byte[] buffer) {
		boolean copied = true;
		try {
			OutputStream outs = new FileOutputStream(dst);
			int read;
			try {
				// read returns -1 at end of stream. An IOException leaves a partial destination
				// file and returns false.
				while ((read = in.read(buffer)) >= 0) {
					outs.write(buffer, 0, read);
				}
			} finally {
				outs.close();
			}
		} catch (IOException e) {
			copied = false;
		}
		return copied;
	}
	/**
	 * Returns array of last four profiles (or less) colors. If profiles array
	 * size is smaller then four just returns all colors)
	 * 
	 * @param profiles
	 * @return
	 */
	public static int[] lastColors(List profiles) {
		int count = profiles != null? profiles.size(): 0;
		// Example: 6 profiles give first 2 and len 4, taking indices 2 to 5. A null list gives an
		// empty array.
		int first = Math.max(count - 4, 0);
		int len = count - first;
		int[] colors = new int[len];
		for (int i=first, pos=0; i<count; i++, pos++) {
			colors[pos] = ((Profile)profiles.get(i)).color;
		}
		return colors;
	}
	static String[] listSettingsFiles(File sharedPrefDir) {
		return sharedPrefDir.list(new SettingsNameFilter());
	}
	public static String todayDate() {
		SimpleDateFormat fmt = new SimpleDateFormat();
		fmt.applyPattern("yyyy-MM-dd");
		return fmt.format(new Date());
	}
	/**
	 * Builds path to the profiles_settings.xml file in given folder
	 * @param dstdir prefs folder
	 * @return
	 */
	private static String settingsFilePath(File dstdir) {
		String dstpath = dstdir.getAbsolutePath();
		StringBuffer buff = new StringBuffer(256);
		// e.g. "/a/b" gives "/a/b/profiles_settings.xml".
		buff.append(dstpath).append(File.separator).append("profiles_settings").append(".xml");
		return buff.toString();
	}
	/**
	 * Parses profile name from root path
	 * 
	 * @param path
	 * @return
	 */
	public static String getProfileSdcardName(String path) {
		// /sdcard/setting_profiles
		String root = path.substring(0, path.lastIndexOf("/setting_profiles"));
		// The path must contain "/setting_profiles", e.g. "/sdcard/Work/setting_profiles" gives
		// "Work".
		return root.substring(root.lastIndexOf('/') + 1);
	}
	/**
	 * Copies settings files from the lite package folder to shared preferences folder
	 * 
	 * @param context
	 */
	public static boolean importSettingsFromLite(Context context) {
		return copySettingsFiles(getSiblingDir(context, "com.torrovo.liteprofiles"), getSharedPrefsDir(context));
	}
	/**
	 * Imports profile to current profile. Overwrites current profile files.
	 * 
	 * @param context
	 * @param name the profile name (folder in root)
	 */
	public static boolean importProfile(Context context, String name) {
		File src = new File(Environment2.backupDir, name);
		File dst = getSiblingDir(context, LicenseGate.getBasePackage());
		boolean imported = copyProfileDir(src, dst);
		imported |= copySettingsFiles(src, dst);
		if (imported) {
			// copy package data
			File dataDir = new File(FileUtils.getDataDirPath(context));
			FileUtils.copy(src, dataDir, false);
		}
		return imported;
	}
	/**
	 * Copies numbered settings files from one dir to another, creating the destination if needed
	 * 
	 * @param src
	 * @param dst
	 */
	private static boolean copySettingsFiles(File src, File dst) {
		boolean copied = false;
		if (src != null && src.exists()) {
			String srcpath = src.getAbsolutePath();
			StringBuffer buff = new StringBuffer(256);
			buff.append(srcpath).append(File.separator);
			int trunc = buff.length();
			if (dst.exists() || dst.mkdirs()) {
				String dstpath = dst.getAbsolutePath();
				byte[] buffer = new byte[2048];
				// Keys 0 to 31 are copied, reusing one buffer. The result reports whether any
				// source file existed.
				for (int i=0;i<32;i++) {
					buff.append("settings").append(i).append(".xml");
					String name = buff.toString();
					File file = new File(name);
					if (file.exists()) {
						file = new File(dstpath, file.getName());
						copyFile(new File(name), file, buffer);
						copied = true;
					}
					buff.setLength(trunc);
				}
			}
		}
		return copied;
	}
	/**
	 * Obtains settings dir for specific context.
	 * 
	 * @param context
	 * @return
	 */
	public static File getSettingsDir(Context context) {
		return getSharedPrefsDir(context);
	}
	/**
	 * Retrieves same as {@link #getSettingsDir(Context)} but for other package names
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static File getSiblingDir(Context context, String packageName) {
		File localDir = getSharedPrefsDir(context);
		// "/data/data/p/shared_prefs" resolves to "/data/data/" + packageName + "/shared_prefs".
		return new File(localDir, "../../" + packageName + "/" + localDir.getName());
	}
	/**
	 * Returns settings file name for profile key
	 * 
	 * @param key
	 * @return
	 */
	static String settingsFileName(String key) {
		String name = null;
		if (key != null) {
			name = "settings" + key;
		}
		return name;
	}
	/**
	 * Deletes settings files in the folder or creates the folder if missing
	 * 
	 * @param dstDir
	 */	
	private static boolean clearDirectory(File dstDir) {
		boolean cleared;
		if (dstDir.exists()) {
			File[] oldfiles = dstDir.listFiles(new SettingsFileFilter());
			if (oldfiles != null) {
				for (File f: oldfiles) {
					f.delete();
				}
			}
			cleared = true;
		} else {
			cleared = dstDir.mkdirs();
		}
		return cleared;
	}
	/**
	 * Returns list of all profile names
	 * 
	 * @return
	 */
	public static String[] listProfileNames() {
		// Returns null when the folder is missing. Otherwise the names are sorted.
		String[] files = new File(Environment2.backupDir).list(new VisibleDirectoryFilter());
		if (files != null && files.length > 0) {
			Arrays.sort(files);
		}
		return files;
	}
	private static File getLogFile() {
		File file = null;
		if (Environment2.backupDir != null) {
			File dir = new File(Environment2.backupDir);
			// mkdir creates only the last level, so the parent must already exist.
			if (dir.exists() || dir.mkdir()) {
				file = new File(Environment2.backupDir, "debug.log");
				if (! file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						// maybe storage not available
					}
				}
			}
		}
		return file;
	}	
	/**
	 * Returns full filesystem path to the shared preferences folder
	 * containing settings.xml files and some others.
	 * 
	 * @param ctx
	 * @return
	 */
	private static File getSharedPrefsDir(Context ctx) {
		// The lookup is by reflection. Any failure, including a null result, falls back to the
		// path next to the files dir.
		if (Build.VERSION_CODES.FROYO <= Environment2.sdkVersion) {
			try {
				// hidden Context method gives the location of a preferences file
				Method getSharedPrefsFile = ctx.getClass().getMethod("getSharedPrefsFile", String.class);
				return ((File) getSharedPrefsFile.invoke(ctx, "1")).getParentFile();
			} catch (Throwable th) {
				Log.e("SPF", "Could not get setting dir", th);
			}
		}
		return new File(ctx.getFilesDir(), "../shared_prefs");
	}
	/**
	 * Permanently deletes settings file of profile with given key
	 * 
	 * @param ctx
	 * @param key key of profile to remove
	 */
	static boolean deleteProfile(Context ctx, String key) {
		File dir = getSharedPrefsDir(ctx);
		File remove = new File(dir, settingsFileName(key) + ".xml");
		// A missing file counts as deleted.
		return remove.exists()? remove.delete(): true;
	}
	/**
	 * Splits file name string into name without extension and suffix. EG returns String[] {"settings56", "56"}
	 * for "settings56.xml"
	 * 
	 * @param file file name with extension
	 * @return
	 */
	static String[] splitFileName(String file) {
		int off = file.length() - xmlSuffixLength;
		// The name needs the 8-character prefix and the 4-character suffix. One shorter than 12
		// characters makes substring throw.
		return new String[] { file.substring(0, off), file.substring(settingsPrefixLength, off) };
	}	
	public static void logDebug(String message) {
		if (Log.isLoggable("SPF", Log.DEBUG)) {					
			Log.d("SPF", message);
		}
		writeLog(message);
	}	
	private static synchronized void writeLog(String line) {
		File log = getLogFile(); 
		if (log == null) {
			// no log file available, keep a bounded number of lines until it is
			if (pendingLog == null) {
				pendingLog = new ArrayList();
			}
			// Holds at most 100 lines while no log file is available.
			if (pendingLog.size() < 100) {
				pendingLog.add(formatLogLine(line));
			} else {
				// Once full, slot 99 is overwritten with a running count, e.g. "3 lines skipped
				// due SD card unavailability".
				pendingLog.set(99, formatLogLine((++skippedLines) + " lines skipped due SD card unavailability"));
			}
		} else {
			try {
				// Appends to the file and writes buffered lines first. An IOException drops both
				// the buffered lines and the new one.
				FileWriter writer = new FileWriter(log, true);
				Writer block = new BufferedWriter(writer, 512);
				try {
					flushPendingLog(block);
					block.write(formatLogLine(line));
				} finally {
					block.close();
				}
			} catch (IOException e) {
				// write failures are ignored
			}
		}
	}
	private static String formatLogLine(String line) {
		// The shared format is used only under writeLog's lock. kk gives hours 01 to 24.
		if (dateFormat == null) {			
			dateFormat = new SimpleDateFormat("yy/MM/dd kk:mm:ss");
		}
		return String.format("%s %s\n", dateFormat.format(new Date()), line);
	}	
}
