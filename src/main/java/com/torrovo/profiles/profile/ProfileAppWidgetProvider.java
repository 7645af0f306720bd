/*
 * Builds and pushes the home-screen widget view: a button that opens ActivateProfileActivity and
 * an LED image showing the active profiles. The same views come from buildViews both for system
 * update requests and for updateWidgets, which ProfilesActivity calls when an active profile's
 * color changes.
 */
package com.torrovo.profiles.profile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.RemoteViews;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Environment2;

public class ProfileAppWidgetProvider extends AppWidgetProvider {

	public static void updateWidgets(final Context context) {
		// Any failure is swallowed and only logged when debug logging is on.
		try {
			RemoteViews views = buildViews(context);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			ComponentName provider = new ComponentName(context, ProfileAppWidgetProvider.class);
			manager.updateAppWidget(provider, views);
		} catch (Throwable t) {
			if (Environment2.debugLogging) {
				ProfileStorage.logException("Cannot update widget", t);
			}
		}
	}

	private static RemoteViews buildViews(final Context context) {
		// Intent to launch an activity
		Intent launchIntent = new Intent(context, ActivateProfileActivity.class);
		launchIntent.setAction("com.torrovo.profiles.profile.SELECT");
		// FLAG_ACTIVITY_NEW_TASK is needed because the intent starts an activity from a
		// non-activity context.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		views.setOnClickPendingIntent(R.id.button, launchPendingIntent);

		ProfileManager profileManager = ProfileManager.getInstance(context);
		// With no active profiles the LED shows the off image; otherwise the on image is striped
		// with the active profiles' colors, and an empty color array leaves the image unset.
		if (!profileManager.hasActiveProfiles()) {
			views.setImageViewResource(R.id.led, R.drawable.widget_off);
		} else {
			int[] colors = ProfileStorage.lastColors(profileManager.getSortedActive());
			if (colors.length > 0) {
				Bitmap bitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.widget_on)).getBitmap();
				views.setImageViewBitmap(R.id.led, ProfileStorage.applyColorStripes(bitmap, colors));
			}
		}

		return views;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Updates only the ids the system asks for, while updateWidgets targets every instance of
		// this provider.
		appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
	}

}
