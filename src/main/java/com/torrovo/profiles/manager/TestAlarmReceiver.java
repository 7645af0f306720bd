/*
 * Handles a test-alarm broadcast by posting an insistent notification under id 1002. The
 * notification uses the "ringtoneUri" extra as its sound when present, default vibration when
 * "vibration" is true, and default lights always. It then shows a toast saying whether the event
 * was entering or exiting.
 */
package com.torrovo.profiles.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class TestAlarmReceiver extends BroadcastReceiver {
    private boolean alarmRinging = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.alarmRinging = false;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened.
        notification.flags = Notification.FLAG_INSISTENT;

        Log.v("*SPF", "vibrate " + intent.getBooleanExtra("vibration", false));
        Log.v("*SPF", "ringtone " + intent.getParcelableExtra("ringtoneUri"));

        Uri uri = intent.getParcelableExtra("ringtoneUri");
        if (uri != null) {
            notification.sound = uri;
        }
        if (intent.getBooleanExtra("vibration", false)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        // mode stays empty when the intent has no "entering" extra, so the toast then has no
        // suffix.
        String mode = "";
        if (intent.hasExtra("entering")) {
            boolean entering = intent.getBooleanExtra("entering", false);
            mode = entering ? "Entering" : "Exitting";
        }
        // Because the id is fixed at 1002, a later broadcast replaces this notification rather
        // than adding another.
        nm.notify(1002, notification);
        Log.v("*SPF", "Alarm is ringing now!");

        Toast.makeText(context, "Hey Wake up! " + mode, Toast.LENGTH_LONG).show();
        this.alarmRinging = true;
    }
}
