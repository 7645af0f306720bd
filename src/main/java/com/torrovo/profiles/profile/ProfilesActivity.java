/*
 * Lists all profiles as preferences whose tap opens SettingsActivity for that profile, with a
 * context menu to toggle activation, rename, delete or set as default and an options menu to add
 * one. Adding and editing share one dialog layout with a title field, a widget checkbox and a
 * color chip; the dialog on screen is kept in dialog and the profile being edited in
 * selectedProfile, both cleared on dismiss and carried across instance state. onResume loads or
 * rebuilds the list and registers this activity as a ProfileManager listener, which onPause
 * removes. Managed dialog ids are 1 add, 2 edit, 3 color picker and 4 progress.
 */
package com.torrovo.profiles.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference2.Preference;
import android.preference2.PreferenceActivity;
import android.preference2.PreferenceManager;
import android.preference2.PreferenceScreen;
import android.text.Editable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torrovo.profiles.R;
import com.torrovo.profiles.preference.ProfilePreference;
import com.torrovo.profiles.settings.SettingsActivity;

import java.util.Iterator;
import java.util.Set;

public class ProfilesActivity extends PreferenceActivity implements DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener, ProfileSelectionListener {

	/**
	 * The add or edit dialog last prepared; the color picker and saved state read it, and it is
	 * null when no such dialog is up.
	 */
	transient Dialog dialog;
	/**
	 * Profile chosen for rename; null means the profile dialog works in add mode.
	 */
	transient Profile selectedProfile;

	/**
	 * The chip's color lives in its view tag; without a dialog or a tag the default color is
	 * returned.
	 */
	private static int getChipColor(Dialog dialog) {
		int color = Profile.DEFAULT_COLOR;
		if (dialog != null) {
			Integer colorTag = (Integer) ((ImageView) dialog.findViewById(R.id.chip)).getTag();
			if (colorTag != null) {
				color = colorTag.intValue();
			}
		}
		return color;
	}

	private Dialog createProfileDialog(final Profile profile, final DialogInterface.OnClickListener clickListener) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View profileDialog = factory.inflate(R.layout.profile_dialog, null);
		profileDialog.findViewById(R.id.chip).setOnClickListener(new ShowColorDialogListener(this));

		// Edit mode only changes icon and title; the field values are filled in onPrepareDialog.
		boolean edit = profile != null;
		int titleResId = edit ? R.string.profile_dialog_edit_title : R.string.profile_dialog_add_title;
		String title = getString(titleResId);

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(edit ? R.drawable.ic_dialog_edit : R.drawable.ic_dialog_add).setTitle(title).setView(profileDialog)
				.setPositiveButton(R.string.dialog_ok, clickListener).setNegativeButton(R.string.dialog_cancel, this).create();

		// The negative button uses this activity, whose onClick does nothing, so cancel only
		// dismisses; dismissal then clears dialog and selectedProfile.
		dialog.setOnDismissListener(this);

		return dialog;
	}

	private Intent createSettingsIntent(final Profile profile) {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra("com.torrovo.profiles.profileKey", profile.getName());
		return intent;
	}

	/**
	 * Stores the title, widget flag and color from the profile dialog in the profile and saves it.
	 */
	static boolean saveProfile(final ProfilesActivity activity, final Dialog dialog, final Profile profile) {
		boolean saved = false;
		Editable title = ((EditText) dialog.findViewById(R.id.profile_dialog_title_edit)).getText();
		// An empty or blank title or a null profile saves nothing and returns false.
		if (title.toString().trim().length() != 0 && profile != null) {
			CheckBox showOnWidget = (CheckBox) dialog.findViewById(R.id.profile_dialog_show_on_widget);
			// A profile without a name has not been saved yet.
			boolean isNew = profile.getName() == null;
			// The title is stored trimmed, so "  Work " is saved as "Work".
			profile.title = title.toString().trim();
			profile.showOnWidget = showOnWidget.isChecked();
			int newColor = getChipColor(dialog);
			// The old color is kept to decide below whether widgets need redrawing.
			int oldColor = profile.color;
			profile.color = newColor;
			// If the manager does not save, nothing changes on screen and false is returned,
			// though the profile object already holds the new values.
			if (ProfileManager.getInstance(activity).saveProfile(activity, profile)) {
				// The preference is looked up by name, the key populateProfiles gives it; only the
				// edit branch uses it.
				Preference preference = activity.getPreferenceScreen().findPreference(profile.getName());
				int titleResId;
				if (isNew) {
					// A new profile has no list entry yet; reloadProfiles adds it when this
					// activity resumes after the settings screen.
					titleResId = R.string.profile_created;
					// Launch the settings activity for this new profile.
					activity.startActivity(activity.createSettingsIntent(profile));
				} else {
					// Refresh list
					preference.setTitle(profile.title);
					preference.setSummary(profile.getSummary(activity));
					titleResId = R.string.profile_updated;
					activity.refreshList();
				}
				// Update widgets if the color of an active profile has changed.
				if (newColor != oldColor && profile.active) {
					ProfileAppWidgetProvider.updateWidgets(activity);
				}
				// The toast message is formatted with the profile title.
				Toast.makeText(activity, activity.getString(titleResId, profile.title), Toast.LENGTH_SHORT).show();
				saved = true;
			}
		}
		return saved;
	}

	/**
	 * Tags the chip with the color so getChipColor can read it back and tints its
	 * GradientDrawable; with no dialog it does nothing.
	 */
	static void setChipColor(Dialog dialog, int color) {
		if (dialog != null) {
			ImageView chip = (ImageView) dialog.findViewById(R.id.chip);
			chip.setTag(Integer.valueOf(color));
			((GradientDrawable) chip.getDrawable()).setColor(color);
		}
	}

	static void clearSelectedProfile(final ProfilesActivity activity) {
		activity.selectedProfile = null;
	}

	/**
	 * Builds a fresh root screen each call and replaces the current one, so deleted or renamed
	 * profiles never linger; each entry's key is the profile name, which save and delete use with
	 * findPreference, and entries follow the set's iteration order.
	 */
	final void populateProfiles() {
		PreferenceManager preferenceManager = getPreferenceManager();
		PreferenceScreen root = new PreferenceScreen(this, null);
		root.attachToManager(preferenceManager);

		ProfileManager profileManager = ProfileManager.getInstance(this);
		Set<Profile> profiles = (Set<Profile>) profileManager.getProfiles();

		for (Iterator<Profile> iterator = profiles.iterator(); iterator.hasNext();) {

			Profile profile = iterator.next();

			ProfilePreference profilePreference = new ProfilePreference(this);
			profilePreference.setKey(profile.getName());
			profilePreference.setTitle(profile.title);
			profilePreference.setSummary(profile.getSummary(this));
			profilePreference.setIntent(createSettingsIntent(profile));
			profilePreference.notifyChanged();
			profilePreference.setProfile(profile);
			root.addPreference(profilePreference);
		}

		setPreferenceScreen(root);
	}

	/**
	 * Posts NotifyAdapterRunnable to the UI thread, so it may be called from listener callbacks on
	 * any thread.
	 */
	final void refreshList() {
		runOnUiThread(new NotifyAdapterRunnable(this));
	}

	/**
	 * Refresh the profile list every time we get a profile-changed event
	 */
	@Override
	public final void onProfileSelected(ProfileManager profileManager, int event) {
		// Re-sort the profiles on every change.
		profileManager.sortActiveProfiles();
		// Bit 8 rebuilds the whole screen, else bit 1 only refreshes it; event 9 takes just the
		// rebuild, and event 2 only re-sorts.
		if ((event & 8) == 8) {
			runOnUiThread(new RefreshProfilesRunnable(this));
		} else if ((event & 1) == 1) {
			refreshList();
		}
	}

	/**
	 * Rebuilds the list, sorts, then registers for events; onPause removes the listener again.
	 */
	protected final void reloadProfiles() {
		populateProfiles();
		ProfileManager profileManager = ProfileManager.getInstance(this);
		profileManager.sortActiveProfiles();
		profileManager.addListener(this);
	}

	@Override
	public ListAdapter getListAdapter() {
		PreferenceScreen screen = getPreferenceScreen();
		// Null until a preference screen has been set.
		return screen != null ? screen.getRootAdapter() : null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.content.DialogInterface.OnClickListener#onClick(android.content
	 * .DialogInterface, int)
	 */
	public void onClick(DialogInterface source, int id) {
		// Used as the listener of the dialogs' cancel button.
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed row maps through the adapter to its ProfilePreference; menu ids match
		// those added in onCreateContextMenu.
		Profile profile = ((ProfilePreference) getListAdapter().getItem(info.position)).getProfile();

		ProfileManager profileManager = ProfileManager.getInstance(this);
		boolean result = true;

		switch (item.getItemId()) {
			case 3: // delete
				boolean removed = profileManager.removeProfile(this, profile);
				// The list entry is removed only when the manager removed the profile; the toast
				// reports either outcome.
				if (removed) {
					PreferenceScreen preferenceScreen = getPreferenceScreen();
					Preference preference = preferenceScreen.findPreference(profile.getName());
					// Remove from List view
					if (preference != null) {
						preferenceScreen.removePreference(preference);
					}
				}
				Toast.makeText(this,
						getString(removed ? R.string.profile_deleted : R.string.profile_delete_failed, profile.title),
						Toast.LENGTH_SHORT).show();
				break;
			case 1: // toggle activation
				profileManager.selectProfile(this, profile);
				break;
			case 4: // toggle default
				profileManager.setSelectedProfile(this, profile);
				refreshList();
				break;
			case 2: // rename
				// The profile is stored before showDialog(2) so onCreateDialog and onPrepareDialog
				// can read it.
				selectedProfile = profile;
				showDialog(2);
				break;
			default:
				result = false;
				break;
		}

		return result;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the profile list
		ListView list = getListView();
		list.setEmptyView(findViewById(R.id.empty));
		registerForContextMenu(list);

		// Open the create profile dialog if requested
		Intent intent = getIntent();
		// A "create" extra of true opens the add dialog as soon as the screen starts.
		if (intent != null && intent.getBooleanExtra("create", false)) {
			showDialog(1);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ProfilePreference preference = (ProfilePreference) getListAdapter().getItem(info.position);
		Profile profile = preference.getProfile();

		menu.setHeaderTitle(getString(R.string.profile_context_menu_title, preference.getTitle()));

		boolean isDefault = profile.defaultProfile;
		// The default profile gets no activate or deactivate item; the other items always appear,
		// the last one labelled by default state.
		if (!isDefault) {
			int toggleText = profile.active ? R.string.profile_context_menu_deactivate : R.string.profile_context_menu_activate;
			menu.add(0, 1, 0, toggleText);
		}
		menu.add(0, 2, 1, R.string.profile_context_menu_rename);
		menu.add(0, 3, 2, R.string.profile_context_menu_delete);
		menu.add(0, 4, 3, isDefault ? R.string.profile_context_menu_remove_as_default
				: R.string.profile_context_menu_set_as_default);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The superclass result is discarded here; unknown ids call it again in the default
		// branch.
		super.onCreateDialog(id);

		Dialog dialog = null;
		switch (id) {
			case 1: // add profile
				dialog = createProfileDialog(null, new SaveProfileListener(this));
				break;
			case 2: // edit profile
				// Android builds a managed dialog once per id and reuses it, so the edit dialog
				// shows the current selectedProfile only because onPrepareDialog refills it.
				dialog = createProfileDialog(selectedProfile, new ProfileDialogClickListener(this));
				break;
			case 3: // color picker
				// The picker opens at the chip color of the profile dialog that launched it.
				dialog = new ColorPickerDialog(this, new ProfileColorListener(this), getChipColor(this.dialog));
				break;
			case 4: // progress
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.wait_profile_upgrading));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Options item id 2 opens dialog id 1, the add dialog; the two kinds of id are separate.
		menu.add(1, 2, 0, R.string.profile_add).setIcon(R.drawable.ic_menu_profile_add).setAlphabeticShortcut('A');
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	public void onDismiss(DialogInterface dialog) {
		// Clearing both means a closed dialog is neither saved in instance state nor reopened in
		// edit mode.
		this.dialog = null;
		this.selectedProfile = null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case 2: // add profile
				showDialog(1);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		ProfileManager.getInstance(this).removeListener(this);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// The add dialog is reset each time: empty title, widget box ticked, default color.
			case 1:
				((EditText) dialog.findViewById(R.id.profile_dialog_title_edit)).setText(null);
				((CheckBox) dialog.findViewById(R.id.profile_dialog_show_on_widget)).setChecked(true);
				setChipColor(dialog, Profile.DEFAULT_COLOR);
				this.dialog = dialog;
				break;
			case 2:
				Profile profile = selectedProfile;
				// Without a selected profile the edit dialog keeps its previous field values, but
				// is still recorded as current.
				if (profile != null) {
					((EditText) dialog.findViewById(R.id.profile_dialog_title_edit)).setText(profile.title);
					((CheckBox) dialog.findViewById(R.id.profile_dialog_show_on_widget)).setChecked(profile.showOnWidget);
					setChipColor(dialog, profile.color);
				}
				this.dialog = dialog;
				break;
			// Each time the picker opens it shows the chip color again, since the dialog itself is
			// reused.
			case 3:
				((ColorPickerDialog) dialog).setColor(getChipColor(this.dialog));
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);

		// A saved profile key restores the rename target, which makes the dialog reopen in edit
		// mode.
		String profileKey = state.getString("profile_key");
		if (profileKey != null) {
			selectedProfile = ProfileManager.getInstance(this).getProfileByKey(profileKey);
		}

		// showDialog runs onCreateDialog and onPrepareDialog right away, which sets this.dialog,
		// so the saved title, checkbox and color can then overwrite the prepared values; the null
		// check avoids reopening a dialog already present.
		if (this.dialog == null && state.getBoolean("profile_dialog")) {
			showDialog(selectedProfile == null ? 1 : 2);

			setChipColor(this.dialog, state.getInt("profile_color", Profile.DEFAULT_COLOR));

			String title = state.getString("profile_title");
			((EditText) this.dialog.findViewById(R.id.profile_dialog_title_edit)).setText(title);

			boolean showOnWidget = state.getBoolean("profile_show_on_widget");
			((CheckBox) this.dialog.findViewById(R.id.profile_dialog_show_on_widget)).setChecked(showOnWidget);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Load the profile states in the background if needed
		ProfileManager profileManager = ProfileManager.getInstance(this);
		// Profiles with unloaded state go through ApplyProfileTask; otherwise the list is rebuilt
		// right away.
		if (profileManager.hasUnloadedProfiles()) {
			new ApplyProfileTask(this, profileManager).execute();
		} else {
			reloadProfiles();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Fields are saved only while a profile dialog is showing, and the profile key only in
		// edit mode.
		boolean dialogShowing = dialog != null && dialog.isShowing();
		outState.putBoolean("profile_dialog", dialogShowing);
		if (dialogShowing) {
			outState.putInt("profile_color", getChipColor(this.dialog));
			EditText titleText = (EditText) this.dialog.findViewById(R.id.profile_dialog_title_edit);
			outState.putString("profile_title", titleText.getText().toString());
			CheckBox showCheckbox = (CheckBox) this.dialog.findViewById(R.id.profile_dialog_show_on_widget);
			outState.putBoolean("profile_show_on_widget", showCheckbox.isChecked());
			if (selectedProfile != null) {
				outState.putString("profile_key", selectedProfile.name);
			}
		}
	}

}
