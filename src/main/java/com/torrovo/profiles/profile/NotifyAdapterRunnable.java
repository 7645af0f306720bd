/*
 * Tells the activity's list adapter, which must be a BaseAdapter, that its data changed. It does
 * nothing while no adapter is set.
 */
package com.torrovo.profiles.profile;

import android.widget.BaseAdapter;

final class NotifyAdapterRunnable implements Runnable {
    private ProfilesActivity activity;

    NotifyAdapterRunnable(ProfilesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
