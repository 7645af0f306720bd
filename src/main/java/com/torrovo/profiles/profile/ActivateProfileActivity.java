/*
 * Profile picker window that runs in one of two modes, chosen by the intent action. With the
 * APPLY_BRIGHTNESS action it shows a small layout and hands the "brightness" extra to
 * ActivateProfileHandler; otherwise it lists profiles through ProfileListAdapter. In list mode
 * onResume registers this activity as a ProfileManager listener and onPause removes it, and each
 * profile event reposts a list refresh to the UI thread. The static helpers start an activation on
 * a worker thread, or activate a profile for a set time with a notification and a saved
 * deactivation rule.
 */
package com.torrovo.profiles.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.torrovo.profiles.AppInitializer;
import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.MainTabActivity;
import com.torrovo.profiles.manager.rulesengine.TimeOfDay;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.TemporaryDeactivation;

public class ActivateProfileActivity extends Activity implements View.OnClickListener, ProfileSelectionListener {

	/**
	 * Created only in list mode; stays null when the activity handles a brightness intent.
	 */
	ProfileListAdapter adapter;

	/**
	 * Runs the activation off the UI thread. The runnable takes the action after the profile, the
	 * reverse of this method's argument order.
	 */
	static void activateInBackground(final ActivateProfileActivity activity, final int action, final Profile profile) {
		new Thread(new ApplyProfileRunnable(activity, profile, action)).start();
	}

	/**
	 * Activates the profile for the given number of minutes and shows a notification.
	 */
	static void activateTemporarily(final ActivateProfileActivity activity, final Profile profile, final int minutes) {
		TemporaryDeactivation rule = new TemporaryDeactivation(activity, profile.title, minutes);
		// Minutes become milliseconds added to now, e.g. 15 minutes adds 900,000 ms; the resulting
		// time appears in the notification text.
		TimeOfDay until = new TimeOfDay(System.currentTimeMillis() + minutes * 1000 * 60);
		String text = String.format("Activating '%s' till %s", profile.title, until);

		NotificationManager notificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon_small_bw, text, System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, MainTabActivity.class), 0);
		notification.setLatestEventInfo(activity, activity.getText(R.string.iconized), text, contentIntent);
		// Tapping the notification opens MainTabActivity and, with FLAG_AUTO_CANCEL, removes it;
		// posting under R.string.iconized replaces any earlier notification with that id.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(R.string.iconized, notification);

		ProfileManager profileManager = ProfileManager.getInstance(activity);
		// The manager's own instance is found by title and activated, not the instance passed in.
		profileManager.activateForced(activity, activity.getWindow(), profileManager.findProfileByTitle(profile.title));

		RulesManager rulesEngine = RulesManager.getInstance();
		// The deactivation rule is added to the inactive rules and then persisted.
		rulesEngine.getRules().addInactiveRule(rule);
		rulesEngine.saveRule(activity, rule);
	}

	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		AppInitializer.init(this);

		// Make sure we start without a title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		if ("com.torrovo.profiles.profile.APPLY_BRIGHTNESS".equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			// A brightness intent without the extra closes the window at once.
			if (bundle != null && bundle.containsKey("brightness")) {
				setContentView(R.layout.toggle_profile);
			} else {
				finish();
			}
		} else {
			setContentView(R.layout.widget_window);

			findViewById(R.id.app).setOnClickListener(this);
			findViewById(R.id.close).setOnClickListener(this);

			ListView list = (ListView) findViewById(R.id.listview);
			list.setItemsCanFocus(true);

			adapter = new ProfileListAdapter(this);
			list.setAdapter(adapter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with addListener in onResume so no events reach a paused activity.
		ProfileManager.getInstance(this).removeListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			// Only id 2, the non-cancelable progress dialog, is built; any other id returns null.
			case 2:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.toggling_profile));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = getIntent();
		if ("com.torrovo.profiles.profile.APPLY_BRIGHTNESS".equals(intent.getAction())) {
			// The value is copied into message 0 and sent with a 64 ms delay instead of being
			// applied here.
			ActivateProfileHandler handler = new ActivateProfileHandler(this);
			// get brightness
			int newBrightness = intent.getExtras().getInt("brightness");
			// set bundle
			Bundle bundle = new Bundle();
			bundle.putInt("brightness", newBrightness);
			// set message
			Message message = new Message();
			message.what = 0;
			message.setData(bundle);
			// send message
			handler.sendMessageDelayed(message, 64);
		} else {
			ProfileManager profileManager = ProfileManager.getInstance(this);
			profileManager.sortActiveProfiles();
			profileManager.addListener(this);
		}
	}

	protected final void refresh() {
		// Posted with runOnUiThread so listener callbacks from any thread can refresh the list.
		runOnUiThread(new RefreshWidgetListRunnable(this));
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.app:
				startActivity(new Intent(this, MainTabActivity.class));
				break;
			case R.id.close:
				finish();
				break;
		}
	}

	/**
	 * Refresh the profile list every time we get a profile-changed event
	 */
	@Override
	public final void onProfileSelected(ProfileManager profileManager, int event) {
		refresh();
	}

}
