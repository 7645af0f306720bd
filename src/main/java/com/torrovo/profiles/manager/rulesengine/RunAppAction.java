/*
 * Rule action that, depending on whether the rule matched, starts an app component, kills a
 * package or fires an integration intent built by RuleIntents. Params read "package~class~label",
 * optionally followed by the match and mismatch modes, and serialize writes all five fields in
 * that order. Modes are plain strings: "Start App", "Kill App" and "Nothing", with any other value
 * used as an integration action name. A failed start replaces the label with
 * AppInitializer.ERROR_PREFIX, and after that execute does nothing until setComponent sets a new
 * label.
 */
package com.torrovo.profiles.manager.rulesengine;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.RunAppActionActivity;
import com.torrovo.profiles.profile.ProfileStorage;

/**
 * Action that starts or kills an application, or fires an integration intent.
 */
public final class RunAppAction extends Action {

  private String appLabel;
  private String packageName;
  private String className;
  /**
   * Mode defaults, kept when the params carry fewer than four or five fields.
   */
  private String onMatchAction = "Start App";
  private String onMismatchAction = "Nothing";
  private String logTag = "SP: ActivateAppAction";

  public RunAppAction() {
    this.resetDefaults();
  }

  public RunAppAction(final String params) {
    // Example: "com.a~com.a.Main~Mail" splits into three parts, with the label at index 2. Fewer
    // than three parts resets to defaults, and in that case the mode fields are not read either.
    final String[] details = params.split("~");

    if (details.length < 3) {
      resetDefaults();
    }
    else {
      // package name ~ class name ~ app label
      this.appLabel = details[2];
      this.packageName = details[0];
      this.className = details[1];
    }

    if (details.length > 3) {
      this.onMatchAction = details[3];
    }
    if (details.length > 4) {
      this.onMismatchAction = details[4];
    }
  }

  /**
   * Adds FLAG_ACTIVITY_NEW_TASK because the context may not be an activity. Returns true only when
   * a start call returned without an exception; ActivityNotFoundException yields false.
   */
  private static boolean launchIntent(final Context context, final Intent intent) {
    boolean success = false;
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    try {
      context.startActivity(intent);
      success = true;
    }
    catch (final ActivityNotFoundException e) {
      // Nothing to launch.
    }
    catch (final SecurityException e) {
      // Fall back to the package's launcher activity.
      final Intent launcherIntent = context.getPackageManager().getLaunchIntentForPackage(intent.getComponent().getPackageName());

      if (launcherIntent != null) {
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launcherIntent);
        success = true;
      }
    }
    return success;
  }

  private void resetDefaults() {
    this.packageName = "";
    this.className = "";
    this.appLabel = AppInitializer.DEFAULT_LABEL;
  }

  @Override
  public final void execute(final Environment2 env, final boolean isMatched, final Long eventId) {
    // A null label, or one starting with the error prefix, turns the whole action off.
    if (this.appLabel != null && !this.appLabel.startsWith(AppInitializer.ERROR_PREFIX)) {
      // isMatched picks which of the two configured modes runs.
      final String mode = isMatched ? this.onMatchAction : this.onMismatchAction;
      final Context context = env.getContext();

      if (mode.equals("Start App")) {
        startApp(context);
      }
      else
      if (mode.equals("Kill App")) {
        try {
          final ActivityManager actMan = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
          // Kill mode: restartPackage is called first. On SDK 8 and later, if a process whose name
          // equals the package is still listed, the home screen is launched, the thread sleeps 500
          // ms and the call is repeated.
          actMan.restartPackage(this.packageName);

          if (Environment2.sdkVersion >= 8) {
            boolean isRunning = false;
    
            for (final ActivityManager.RunningAppProcessInfo runningProcess: actMan.getRunningAppProcesses()) {
              if (this.packageName.equals(runningProcess.processName)) {
                isRunning = true;
                break;
              }
            }
            if (isRunning) {
              // Bring the home screen to front, then kill the package once more.
              final Intent homeIntent = new Intent();
              homeIntent.setAction(Intent.ACTION_MAIN);
              homeIntent.addCategory(Intent.CATEGORY_HOME);
              launchIntent(context, homeIntent);
    
              Thread.sleep(500);
              actMan.restartPackage(this.packageName);
            }
          }
        }
        catch (final Exception e) {
          // Any failure, including an interrupted sleep, is only logged, and only when debug
          // logging is on.
          if (Environment2.debugLogging) ProfileStorage.logDebug(e.toString());
        }
      }
      else
      if (!mode.equals("Nothing")) {
        // Any other mode except "Nothing" builds an intent from the label and the mode name; an
        // intent with an explicit component is started as an activity and any other is broadcast.
        final Intent intent = RuleIntents.createIntent(this.appLabel, mode);
        if (Environment2.debugLogging) ProfileStorage.logDebug(String.format("Integration intent fired: %s", intent.getAction()));
  
        if (intent.getComponent() != null) {
          context.startActivity(intent);
        }
        else {
          // No explicit component: broadcast it.
          context.sendBroadcast(intent);
        }
      }
    }
  }

  public final void setActions(final String onMatchAction, final String onMismatchAction) {
    this.onMatchAction = onMatchAction;
    this.onMismatchAction = onMismatchAction;
  }

  /**
   * Only this setter expands relative class names, for example ("com.a", ".Main") is stored as
   * "com.a.Main"; the string constructor keeps class names as given.
   */
  public final void setComponent(final String packageName, final String className, final String appLabel) {
    this.packageName = packageName;
    // A class name starting with '.' is relative to the package.
    this.className = className != null && className.startsWith(".") ? packageName + className : className;
    this.appLabel = appLabel;
  }

  @Override
  public final void serialize(final StringBuilder data) {
    // Output looks like "pkg~cls~label~onMatch~onMismatch", which the string constructor parses
    // back; a "~" inside any field would shift the fields when read.
    super.serialize(data);
    data.append(this.packageName).append("~");
    data.append(this.className).append("~");
    data.append(this.appLabel).append("~");
    data.append(this.onMatchAction).append("~");
    data.append(this.onMismatchAction);
  }

  @Override
  public final String getSummary() {
    return String.format(AppInitializer.getString(R.string.runapp_summary), this.onMatchAction, this.onMismatchAction); 
  }
  
  /**
   * Targets the explicit package and class; if the launch fails, the error label turns off later
   * executes.
   */
  public final void startApp(final Context context) {
    final Intent intent = new Intent();

    intent.setClassName(this.packageName, this.className);
    if (!launchIntent(context, intent)) // Launch failed: mark the label as an error.
      this.appLabel = AppInitializer.ERROR_PREFIX;
  }

  @Override
  public final String getDetails() {
    return String.format(AppInitializer.getString(R.string.runapp_title), this.appLabel);
  }

  @Override
  public final Class getActivityClass() {
    return RunAppActionActivity.class;
  }

  @Override
  protected final String getTypeName() {
    return "activateApp";
  }

  public final String getAppLabel() {
    return this.appLabel;
  }

  public final String getOnMatchAction() {
    return this.onMatchAction;
  }

  public final String getOnMismatchAction() {
    return this.onMismatchAction;
  }

  public final boolean isCustomLabel() {
    // Also true for the error label, since only the default label counts as not custom.
    return !AppInitializer.DEFAULT_LABEL.equals(this.appLabel);
  }

  public final String getAppPackageName() {
    return this.packageName;
  }

  /**
   * Returns the suffix including its dot, for example "com.a.Main" gives ".Main"; an empty class
   * name or one without a dot gives "".
   */
  public final String getClassNameSuffix() {
    if (TextUtils.isEmpty(this.className))
      return "";

    final int lastIndexOf = this.className.lastIndexOf(".");
    if (lastIndexOf == -1)
      return "";

    return this.className.substring(lastIndexOf);
  }

  @Override
  public final String toString() {
    return getDetails();
  }
}
