/*
 * Backs a list with the profiles marked showOnWidget, ordered by FrequencyComparator. Each row's
 * title, radio toggler and timer button share this adapter as their click listener. Views carry
 * tags so onClick can recover the profile: the toggler and the timer hold the profile, and the
 * title holds the toggler. Clicks hand the profile to ActivateProfileActivity.activateInBackground
 * or open a duration menu.
 */
package com.torrovo.profiles.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrovo.profiles.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

final class ProfileListAdapter extends BaseAdapter implements View.OnClickListener
{
  private ProfileManager manager;
  /**
   * Filled once in the constructor, so later changes in the manager show up only in a new adapter.
   */
  private List profiles;
  private int defaultTextColor;
  private int otherTextColor;
  private LayoutInflater inflater;
  final ActivateProfileActivity activity;

  public ProfileListAdapter(ActivateProfileActivity activity)
  {
    super();
    this.activity = activity;
    this.manager = ProfileManager.getInstance(activity);
    this.profiles = loadProfiles();
    this.inflater = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    Resources resources = activity.getResources();
    this.defaultTextColor = resources.getColor(R.color.default_profile_text);
    this.otherTextColor = resources.getColor(android.R.color.primary_text_dark);
  }

  // Profiles shown on the widget, sorted by the comparator
  private List loadProfiles()
  {
    ArrayList result = new ArrayList();
    Iterator iterator = this.manager.getProfiles().iterator();
    while (true)
    {
      if (!iterator.hasNext())
      {
        Collections.sort(result, new FrequencyComparator(this));
        return result;
      }
      Profile profile = (Profile)iterator.next();
      // Profiles hidden from the widget are skipped; if none remain, the result is an empty list.
      if (!profile.showOnWidget)
        continue;
      result.add(profile);
    }
  }

  @Override
  public int getCount()
  {
    return this.profiles.size();
  }

  @Override
  public Object getItem(int position)
  {
        return this.profiles.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // Ids are list positions, not profile identifiers.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // Rows are recycled, so every listener, tag, colour and visibility below is set on each call,
    // which clears the previous profile's state.
    View view = convertView;
    if (view == null)
      view = this.inflater.inflate(R.layout.widget_profile, parent, false);
    Profile profile = (Profile)this.profiles.get(position);
    ProfileStorage.updateIndicator((TextView)view.findViewById(R.id.badge), profile);
    TextView titleText = (TextView)view.findViewById(R.id.text);
    titleText.setText(profile.title);
    View titleView = view.findViewById(R.id.title);
    boolean isDefault = profile.defaultProfile;
    // The default profile's title gets no click listener and its timer button is hidden, but its
    // toggler still works.
    if (isDefault)
    {
      titleText.setTextColor(this.defaultTextColor);
      titleView.setOnClickListener(null);
    }
    else
    {
      titleText.setTextColor(this.otherTextColor);
      titleView.setOnClickListener(this);
    }
    RadioButton toggler = (RadioButton)view.findViewById(R.id.toggler);
    toggler.setOnClickListener(this);
    toggler.setTag(profile);
    // A row shows as selected only when its profile is the single active one; with several
    // profiles active, no row is checked.
    toggler.setChecked(profile.active && this.manager.getActiveCount() == 1);
    titleView.setTag(toggler);
    ImageButton timedButton = (ImageButton)view.findViewById(R.id.timed);
    timedButton.setVisibility(isDefault ? View.INVISIBLE : View.VISIBLE);
    timedButton.setOnClickListener(this);
    timedButton.setTag(profile);
    return view;
  }

  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    Profile profile = null;
    // Ids other than the three below fall through and do nothing.
    switch (id)
    {
    case R.id.toggler:
      profile = (Profile)view.getTag();
      // Dialog 2 stays up until RefreshWidgetListRunnable removes it after the refresh.
      this.activity.showDialog(2);
      // Passes action code 1; a title click passes 0.
      ActivateProfileActivity.activateInBackground(this.activity, 1, profile);
      return;
    case R.id.timed:
      Profile timedProfile = (Profile)view.getTag();
      DialogInterface.OnClickListener durationListener = new DurationClickListener(this, timedProfile, this.activity);
      // DurationClickListener receives the chosen item together with the timed profile.
      AlertDialog dialog = new AlertDialog.Builder(this.activity).setTitle(R.string.select_duration_for_profile_actviation).setItems(R.array.select_duration_items, durationListener).create();
      dialog.show();
      return;
    case R.id.title:
      // the title view carries the toggler, which carries the profile
      Profile titleProfile = (Profile)((RadioButton)view.getTag()).getTag();
      ActivateProfileActivity.activateInBackground(this.activity, 0, titleProfile);
      return;
    }
  }
}
