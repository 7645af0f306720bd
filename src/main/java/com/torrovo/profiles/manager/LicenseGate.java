/*
 * Gates full use of the app on the market licence result, reached from two sides. A gate built on
 * the service owns a LicenseChecker and its LicenseCheckCallback and reruns the check whenever the
 * service passes an alarm intent to onLicenseIntent, and scheduleAlarm lets the callback set that
 * alarm. A gate built on an Activity never checks. It only reads the shared state and, when
 * limited, offers buy, later or quit through listeners that each receive the gate. The static
 * licenseMode is shared by every instance and changed only through setLicenseMode, and isLimited
 * combines it with the refusal count Environment2 keeps.
 */
package com.torrovo.profiles.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.vending.licensing.LicenseChecker;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.util.PackageInfoHelper;

/**
 * The market licence check. Built on the service, it runs the check, and again on each CHECK_LICENSE alarm that
 * LicenseCheckCallback sets; the callback's counting decides when the app turns limited. Built on an Activity, it shows
 * the licence dialog there while the app is limited.
 */
public final class LicenseGate {
    /**
     * Action of the recheck alarm. onLicenseIntent reacts to no other action, so a recheck happens
     * only when scheduleAlarm is given this value.
     */
    static final String CHECK_LICENSE = "com.torrovo.profiles.manager.CHECK_LICENSE";
    private static final String PACKAGE = "com.torrovo.profiles";

    /** 0 = not decided (beta builds), 1 = full use allowed, 2 = full use not allowed. */
    private static int licenseMode = isBetaVersion() ? 0 : 1;

    final Context context;
    final Activity activity;
    private LicenseChecker checker;
    private LicenseCheckCallback callback;

    /**
     * Environment2 is touched first so that isLimited, used in the Activity branch, already sees
     * the stored count.
     */
    public LicenseGate(Context ctx) {
        // Reads the stored count of refused checks.
        Environment2.getInstance(ctx.getApplicationContext());
        context = ctx;
        // Any context that is not an Activity, such as the service, takes the checking branch. An
        // Activity gate keeps checker and callback null.
        activity = ctx instanceof Activity ? (Activity) ctx : null;
        if (activity == null) {
            checker = new LicenseChecker(ctx, null);
            callback = new LicenseCheckCallback(this);
            // The result arrives asynchronously in the callback, which holds this gate and so can
            // reach scheduleAlarm and context.
            checker.checkAccess(callback);
        } else if (isLimited()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.dont_allow_full_use)
                    .setPositiveButton(R.string.license_buy, new OpenSettingsClickListener(this))
                    .setNeutralButton(R.string.license_later, new DialogDismissListener(this))
                    .setNegativeButton(R.string.license_quit, new FinishActivityClickListener(this))
                    .show();
        }
    }

    /** Runs the check again when the intent is the licence alarm. */
    void onLicenseIntent(Intent intent) {
        // On an Activity gate checker is null, so the call does nothing there. Null intents and
        // other actions are ignored as well.
        if (intent != null && CHECK_LICENSE.equals(intent.getAction()) && checker != null) {
            checker.checkAccess(callback);
        }
    }

    /** Sends the action to the service at the given wall-clock time. */
    void scheduleAlarm(String action, long triggerAtMillis) {
        // Request code 0 and the same action give an equal PendingIntent each time, so setting the
        // alarm again replaces the pending one instead of adding a second. RTC_WAKEUP measures the
        // time on the wall clock and wakes the device for it.
        Intent intent = new Intent(context, AutoProfileService.class).setAction(action);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, triggerAtMillis,
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    static boolean isBetaVersion() {
        return false;
    }

    static boolean isFullVersion() {
        return true;
    }

    static void setLicenseMode(int mode) {
        licenseMode = mode;
    }

    /**
     * True once full use is no longer allowed: then only the first enabled rule is evaluated. The refusals counted
     * below zero are stored, so a new start is limited at once.
     */
    public static boolean isLimited() {
        // With mode 1 and a stored count of 0 the app is not limited. With mode 1 and a count of
        // -1, or with mode 0 or 2, it is.
        return licenseMode != 1 || Environment2.maxHistorySize < 0;
    }

    public static String getAppPackageName() {
        return PACKAGE;
    }

    /** The package whose settings folder a backup copies. */
    public static String getBasePackage() {
        return PACKAGE;
    }

    /** App name and version, marked when the app is limited. */
    public static CharSequence getStatusText(Context context) {
        String text = context.getString(R.string.app_name) + " "
                + PackageInfoHelper.getVersionName(context.getPackageManager(), context.getPackageName());
        return isLimited() ? text + " " + context.getString(R.string.license_limited) : text;
    }

    static Intent getMarketIntent() {
        // The market scheme opens the package's store listing in whichever app handles it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
    }

    boolean hasActivityFor(Intent intent) {
        // Lets a caller test the market intent first, because startActivity with no matching
        // activity throws ActivityNotFoundException.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    void showNoMarketToast() {
        Toast.makeText(context, R.string.no_market, Toast.LENGTH_LONG).show();
    }
}
