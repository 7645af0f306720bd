/*
 * Singleton state store for the rules engine: getInstance builds one Environment2 from the first
 * Context passed and keeps it. The constructor scans Wi-Fi results and then restores saved state.
 * Most setters change a field and call save, which writes the versioned encodeState blob to
 * preferences. Static fields hold engine settings and firmware facts, which the static initializer
 * reads from system properties through reflection. Helpers vibrate, play sounds, flash the LED or
 * post a status notification.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.CellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.MainTabActivity;
import com.torrovo.profiles.profile.ProfileStorage;
import com.torrovo.profiles.util.ListJoiner;
import com.torrovo.profiles.util.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide holder of the device state that rules read: charge flag, plug type, levels,
 * current cell, location and Wi-Fi lists. encodeState persists most instance fields under the
 * "env" preference key.
 */
public final class Environment2 {
	
	public static boolean debugLogging = false;
	public static int cellCountThreshold = 1; // how many cycles we wait to enter/exit a cell
	public static int watchdogMillis = 180000;
	public static int locationUpdatePeriodMillis = 60000;
	public static boolean statusNotificationEnabled = false;
	public static boolean statusCounterEnabled = false;
	public static boolean widgetAutoClose = false;
	public static int ruleCheckPeriodMillis = 60000;
	public static boolean wallpapersOnCard = false;
	public static int maxHistorySize = 12;
	public static boolean oneProfileMode = false;
	public static boolean cmBasedFirmware = false;
	public static boolean gpsHack = false;
	public static String statusNotificationColor = "0";
	/**
	 * Evaluated once, when the class loads.
	 */
	public static String backupDir = ProfileStorage.getExternalSettingsDir();
	/**
	 * Parses the SDK version string when the class loads.
	 */
	public static final int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
	
	public static String firmwareBrand = "unknown";
	/**
	 * One shared default cell that resetCell installs, so an endTime written while it is current
	 * lands on this shared object.
	 */
	private static final CellInfo defaultCellState = new CellInfo();

	public static boolean internalSdCard;

	public static final String firmwareMod;
	private static String deviceName;
	public static final boolean isCyanogenMod;
	
	public static long nextRuleCheckTime;
	public static long lastSyncTime;
	
	private AudioManager audioManager;
	private Context context;
	private ActionHandler listener;
	
	/**
	 * Raw number as given; only normalizedCallNumber goes into the saved state.
	 */
	private String callNumber;	
	private int dockState;
	private int batteryLevel;
	private boolean headsetPlugged;
	
	private WifiManager wifiManager;
	private NotificationManager notificationManager;
	private Location location;
	
	private boolean plugged = false;
	private int plugType;
	private boolean screenOn = true;
	/**
	 * Keyed by boxed Long ids. encodeState does not write this map, so it lives only in memory.
	 */
	private HashMap pluginConditionStates;
	private String foregroundApp = "";

	private CellInfo cellState = new CellInfo();
	private List btDevices = new ArrayList();
	private List wifiSsids = new ArrayList();
	private String normalizedCallNumber = "";
	private static Environment2 instance;

	static {
		// Defaults used when reflection fails. Each value is assigned as soon as it is read, so
		// values read before a failure are kept.
		String mod = "stock";
		String device = "unknown";
		String buildId = "unknown";
		try {
			Class clsSystemProps = Class.forName("android.os.SystemProperties");
			final Method get = clsSystemProps.getMethod("get", new Class[] { String.class, String.class });
			// SystemProperties.get is static, so invoke ignores the Class passed as receiver.
			mod = (String)get.invoke(clsSystemProps, new Object [] { "ro.modversion", "stock" }); 
			mod = mod.toLowerCase();
			
			device = (String)get.invoke(clsSystemProps, new Object [] { "ro.product.device", "unknown" }); 
			device = device.toUpperCase();

			firmwareBrand = (String)get.invoke(clsSystemProps, new Object [] { "ro.product.brand", "unknown" }); 
			firmwareBrand = firmwareBrand.toUpperCase();

			buildId = (String)get.invoke(clsSystemProps, new Object [] { "ro.build.id", "unknown" }); 
			buildId = buildId.toLowerCase();
			
			final Method getInt = clsSystemProps.getMethod("getInt", new Class[] { String.class, int.class });
			int intInternalSdCard = (Integer)getInt.invoke(clsSystemProps, new Object [] { "ro.mot.internalsdcard", 0 }); 
			internalSdCard = intInternalSdCard == 1;
		} catch (Exception e) {
			Log.d("SP:Environment", "can't detect firmware mod");
		}
		
		firmwareMod = mod;
		deviceName = device;
		// Matches by prefix of the lowercased mod version, or of the build id.
		isCyanogenMod = firmwareMod.startsWith("cyanogenmod") || 
			firmwareMod.startsWith("froydvillain") ||
			firmwareMod.startsWith("elelinux") || 
			buildId.startsWith("gingervillain"); 
	}

	
	/**
	 * The Context from the first call is kept; contexts passed by later callers are ignored.
	 */
	public static synchronized Environment2 getInstance(Context context) {
		if (instance == null)
			instance = new Environment2(context);
		return instance;
	}

	private Environment2(Context context) {
		// Created before restoreState because parseLocation writes into this object.
		this.location = new Location(LocationManager.NETWORK_PROVIDER);
		this.pluginConditionStates = new HashMap();
		
		this.context = context;
		this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		refreshWifiNetworks();
		
		SharedPreferences preferences = RulesManager.getPreferences(context);
		// An empty or absent entry leaves all fields at their defaults.
		String state = preferences.getString("env", "");
		if (!TextUtils.isEmpty(state))
			restoreState(state);
	}
	
	/**
	 * Reads fields in exactly the order encodeState writes them, with the version number gating
	 * the later ones. In a version 3 record the skipped long is the last value, so plugType stays
	 * 0, screenOn stays true and maxHistorySize keeps its current value. IO and class-lookup
	 * errors are logged and leave the fields read so far in place.
	 */
	private void restoreState(String state) {
		try {
			byte[] encoded = StringCodec.decode(state);

			ByteArrayInputStream is = new ByteArrayInputStream(encoded);
			ObjectInputStream ois = new ObjectInputStream(is);
			
			int version = ois.readInt();
			plugged = ois.readBoolean();
			
			normalizedCallNumber = (String) ois.readObject();
			batteryLevel = ois.readInt();
			headsetPlugged = ois.readBoolean();
			dockState = ois.readInt();
			cellState.parse((String) ois.readObject());
			
			String devices = (String) ois.readObject();
			// A stored empty string means no device; split would still give one empty element.
			String [] deviceIds = devices.length() > 0 ? devices.split(",") : new String[0];
			for (String device : deviceIds)
				btDevices.add(new BtDeviceInfo(device));
			
			// added in v.2
			if (version >= 2) {
				String locationData = (String) ois.readObject();
				ListJoiner.parseLocation(locationData, location);
			}

			// v.3 stored a value that is skipped now
			if (version >= 3) {
				ois.readLong();
			}
			
			// added in v.4
			if (version >= 4) {
				plugType = ois.readInt();
			} 
			
			if (version >= 5) {
				screenOn = ois.readBoolean();
			}
			
			if (version >= 6) {
				// Overwrites the process-wide static setting with the saved value.
				maxHistorySize = ois.readInt();
			}
			ois.close();
		} catch (IOException e) {
			Log.e("SP:Environment", "Could not read environment preferences", e);
		} catch (ClassNotFoundException e) {
			Log.e("SP:Environment", "Could not read environment preferences", e);
		}
	}

	/**
	 * Writes version 6 and then each field in the order restoreState reads them. Returns null on
	 * an IOException, and save then stores that null.
	 */
	private String encodeState() {
		String result = null;
		
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(128);
			ObjectOutputStream oos = new ObjectOutputStream(os);
			
			oos.writeInt(6);
			oos.writeBoolean(plugged);
			
			oos.writeObject(normalizedCallNumber);
			oos.writeInt(batteryLevel);
			oos.writeBoolean(headsetPlugged);
			oos.writeInt(dockState);
			oos.writeObject(cellState.toString());
			
			String nets = ListJoiner.join(btDevices, ",");
			oos.writeObject(nets);
			oos.writeObject(ListJoiner.formatLocation(location, 0)); // v.2
			
			// v.3
			oos.writeLong(-1);
			
			// v.4
			oos.writeInt(plugType);
			
			// v.5
			oos.writeBoolean(screenOn);
			
			// v.6
			oos.writeInt(maxHistorySize);
			
			oos.close();
			result = StringCodec.encode(os.toByteArray());
		} catch (IOException e) {
			Log.e("SP:Environment", "Could not write environment preferences", e);
		}
		
		return result;
	}
 
	public final void save() {
		SharedPreferences preferences = RulesManager.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("env", encodeState());
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	/**
	 * Posts under the fixed id 456, so each call replaces the previous LED notification; the light
	 * blinks 500 ms on and 500 ms off.
	 */
	public final void flashLed(int colorARGB8888) {
		Notification notification = new Notification();
		notification.ledARGB = colorARGB8888;
		notification.ledOffMS = 500;
		notification.ledOnMS = 500;
		notification.flags = Notification.FLAG_SHOW_LIGHTS;
		notificationManager.notify(456, notification);
	}
	
	public final void setPluginConditionMet(final long id, final boolean value) {
		// save writes the other fields; the map itself is not part of encodeState.
		pluginConditionStates.put(id, value);
		this.save();
	}
	
	public final void setLocation(Location loc) {
		if (loc != null) {
			location.set(loc);
		} else {
			// A null location only zeroes latitude and longitude; the other fields of the held
			// Location stay as they were.
			location.setLatitude(0);
			location.setLongitude(0);
		}
		save();
	}
	
	public final void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}
	
	public final void setListener(ActionHandler listener) {
		this.listener = listener;
	}
	
	public final void addBtDevice(final BtDeviceInfo id) {
		// Duplicates are judged by BtDeviceInfo equality, and save runs even when nothing was
		// added.
		if (!containsBtDevice(id))
			btDevices.add(id);
		save();
	}
	
	public final void removeBtDevice(final BtDeviceInfo id) {
		btDevices.remove(id);
		save();
	}
	
	/**
	 * Nothing is saved here. The new normalizedCallNumber is stored only on the next save.
	 */
	public final void setCallNumber(String callNumber) {
		this.callNumber = callNumber;
		normalizedCallNumber = ListJoiner.normalize(callNumber);
	}
	
	/**
	 * Saves and returns true only when plug type or level changed. plugged becomes true for every
	 * plug type except 0, which means running on battery.
	 */
	public final boolean updateBatteryState(int newPlugType, int newLevel) {
		boolean updated = false;
		// Example: going from plug type 0 and level 50 to 0 and 49 saves and returns true, with
		// plugged false. Passing the same values again returns false without saving.
		if (plugType != newPlugType || newLevel != batteryLevel) {
			plugged = newPlugType != 0;
			plugType = newPlugType;
			batteryLevel = newLevel;
			save();
			updated = true;
		}
		return updated;
	}
	
	public final boolean isPluginConditionMet(long id) {
		// The long id boxes to Long, matching the keys put by setPluginConditionMet; an unknown id
		// gives false.
		final Boolean flag = (Boolean)pluginConditionStates.get(id);
		return flag == null ? false : flag.booleanValue();
	}
	
	public final boolean updateCell(CellLocation cellLocation) {
		boolean updateSent = false;
		// CellInfo.equals decides whether the new location is the same cell. Invalid cells are
		// ignored and the method returns false.
		if (!cellState.equals(cellLocation)) {
			final CellInfo cell = CellInfo.create(context, cellLocation);
			if (cell.isValid()) {
				// One timestamp closes the old cell and opens the new one, so the two periods meet
				// without a gap.
				final long currentTime = System.currentTimeMillis();
				cellState.endTime = currentTime;
				cellState = cell;
				cellState.startTime = currentTime;
				save();
				updateSent = true;
			}
		}
		return updateSent;
	}
	
	public final CellInfo getCell() {
		return cellState;
	}

	public final void setDockState(int state) {
		dockState = state;
		save();
	}
	
	public final void resetCell() {
		cellState.endTime = System.currentTimeMillis();
		cellState = defaultCellState;
		save();
	}

	public final void setForegroundApp(String name) {
		// Not part of the saved state.
		foregroundApp = name;
	}
	
	public final boolean containsBtDevice(final BtDeviceInfo id) {
		return btDevices.indexOf(id) != -1;
	}
	
	public final boolean isPlugged() {
		return plugged;
	}
	
	public final int getPlugType() {
		return plugType;
	}

	/**
	 * False when Wi-Fi is off, no connection info exists, or the SSID is null, empty or unknown.
	 */
	public final boolean isConnectedToWifi() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo != null &&
			wifiManager.isWifiEnabled() && 
			!TextUtils.isEmpty(wifiInfo.getSSID()) &&
			!WifiManager.UNKNOWN_SSID.equals(wifiInfo.getSSID());
	}
	
	public final Location getLocation() {
		return location;
	}
	
	public final String getNormalizedCallNumber() {
		return normalizedCallNumber;
	}
	
	public final String getCallNumber() {
		return callNumber;
	}
	
	public final boolean hasCallNumber() {
		return callNumber != null;
	}
	
	public final int getBatteryLevel() {
		return batteryLevel;
	}
	
	public final void refreshWifiNetworks() {
		// Cleared before scanning, so a failure leaves the list empty. SSIDs are added as
		// reported, duplicates included, and errors are logged only when debugLogging is set.
		wifiSsids.clear();
		try {
			List<ScanResult> networks = wifiManager.getScanResults();
			if (networks != null) {			
				for (final ScanResult sr : networks)
					wifiSsids.add(sr.SSID);
			}
		} catch(Throwable t) {
			if (debugLogging)
				ProfileStorage.logException("Unable to update Wifi AP list", t);
		}
	}
	
	public final List getWifiSsids() {
		// Returns the live list.
		return wifiSsids;
	}
	
	public final void clearWifiSsids() {
		wifiSsids.clear();
	}

	public final boolean isHeadsetPlugged() {
		return headsetPlugged;
	}
	
	public final Context getContext() {
		return context;
	}
	
	public final int getDockState() {
		return dockState;
	}

	public final void clearBtDevices() {
		btDevices.clear();
		save();
	}
	
	public final boolean isScreenOn() {
		return screenOn;
	}
	
	public final ActionHandler getListener() {
		return listener;
	}
	
	public final String getForegroundApp() {
		return foregroundApp;
	}
	
	public final void setHeadsetPlugged(boolean headsetPlugged) {
		this.headsetPlugged = headsetPlugged;
		save();
	}
	
	public final void playAlert(final String sound, boolean vibrate) {
		if (vibrate) {
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrates for 150 ms.
			vibrator.vibrate(150);
		}
		
		if (!TextUtils.isEmpty(sound)) {
			// Plays the sound through a notification with the fixed id 123, which cancelAlerts
			// removes.
			Notification notification = new Notification();
			notification.sound = Uri.parse(sound);
			notificationManager.notify(123, notification);
		}
	}
	
	public final void cancelAlerts(boolean stopVibrator, boolean stopMedia) {
		// stopMedia cancels the vibrator, and stopVibrator cancels the sound notification with id
		// 123.
		if (stopMedia) {
			Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.cancel();
		}

		if (stopVibrator) {
			notificationManager.cancel(123);
		}
	}
	
	public final void setScreenOn(boolean enabled) {
		screenOn = enabled;
		save();
	}
	
	public final void notifyUser(final String message) {
		// An empty or null message posts nothing.
		if (!TextUtils.isEmpty(message)) {
			CharSequence contentTitle = context.getText(R.string.iconized);
			CharSequence contentText = message;

			Notification notification = new Notification(R.drawable.icon_small_bw, message,
					System.currentTimeMillis());
			Intent notificationIntent = new Intent(context, MainTabActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// The string resource id doubles as the notification id, so a new message replaces the
			// previous one. FLAG_AUTO_CANCEL removes it when tapped, and the PendingIntent opens
			// MainTabActivity.
			notificationManager.notify(R.string.iconized, notification);
		}
	}
	
}
