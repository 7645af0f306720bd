/*
 * Flattens a preference tree into a list adapter: rebuild walks the root depth-first, descends
 * only into expanded groups, and registers itself as change notifier on each node it lists. View
 * types are indexes into a sorted list of class names gathered until the list first asks for
 * types, so convert views are only passed to classes that were recorded. scheduleChange collapses
 * repeated requests into one runnable posted to the handler's thread.
 */
package android.preference2;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PreferenceAdapter extends BaseAdapter implements ChangeNotifier {

	/**
	 * Set by the first getViewTypeCount or getItemViewType call; from then on no class names are
	 * added, so the type count stays constant.
	 */
	private boolean initialized = false;
	/**
	 * A rebuild started while another is running returns at once without doing anything.
	 */
	private volatile boolean updating = false;
	private Handler handler;
	private Runnable updateRunnable;
	private PreferenceGroup root;
	private List items;
	private List typeNames;

	public PreferenceAdapter(PreferenceGroup root) {

		// Created on the constructing thread, so that thread must have a Looper and scheduled
		// updates run there.
		handler = new Handler();
		updateRunnable = new UpdateRunnable(this);
		this.root = root;
		root.setChangeNotifier(this);
		items = new ArrayList();
		typeNames = new ArrayList();
		rebuild();
	}

	private Preference getPreferenceAt(int position) {
		// Out-of-range positions give null rather than throwing.
		return position < 0 || position >= getCount() ? null : (Preference) items.get(position);
	}

	@SuppressWarnings({"unchecked"})
	private void addPreferences(List items, PreferenceGroup parent) {

		parent.prepareForAdd();
		final int count = parent.getPreferenceCount();
		for (int n = 0; n < count; n++) {
			final Preference preference = parent.getPreference(n);
			items.add(preference);

			if (!initialized) {
				String typeName = preference.getClass().getName();
				// typeNames stays sorted: a miss returns -(insertion point) - 1, so index * -1 - 1
				// recovers the insertion point; e.g. -3 inserts at 2.
				int index = Collections.binarySearch(typeNames, typeName);
				if (index < 0)
					typeNames.add(index * -1 - 1, typeName);
			}

			if (preference instanceof PreferenceGroup) {
				final PreferenceGroup group = (PreferenceGroup) preference;
				if (group.isExpanded())
					addPreferences(items, group);
			}
			// Every listed preference, children of expanded groups included, now reports changes
			// to this adapter.
			preference.setChangeNotifier(this);
		}
	}

	/**
	 * Create the preference list. Only expanded preference groups contribute their children.
	 */
	final void rebuild() {

		synchronized (this) {
			if (updating)
				return;
			updating = true;
		}

		// Filled separately and swapped in afterwards, so the old list stays in use until the new
		// one is complete.
		final List newItems = new ArrayList(items.size());

		// make the items for the preference tree
		addPreferences(newItems, root);
		items = newItems;

		notifyDataSetChanged();

		synchronized (this) {
			updating = false;
			// Wakes any thread waiting on this adapter's monitor for the rebuild to finish.
			notifyAll();
		}
	}

	@Override
	public final void notifyChanged() {
		notifyDataSetChanged();
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public final void scheduleChange() {
		// Removing the pending run first turns a burst of requests into a single run.
		handler.removeCallbacks(updateRunnable);
		handler.post(updateRunnable);
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return getPreferenceAt(position);
	}

	@Override
	public final long getItemId(int position) {
		// Out-of-range positions give Long.MIN_VALUE; otherwise the id comes from the preference
		// itself.
		return position < 0 || position >= getCount() ? Long.MIN_VALUE : getPreferenceAt(position).getId();
	}

	@Override
	public final int getItemViewType(int position) {

		if (!initialized)
			initialized = true;

		final Preference preference = getPreferenceAt(position);
		int index = -1;
		// Preferences with a custom view, or of a class not recorded before initialization, get
		// -1, which ListView treats as a type it does not recycle.
		if (!preference.hasCustomView()) {
			String name = preference.getClass().getName();
			int foundIndex = Collections.binarySearch(typeNames, name);
			if (foundIndex >= 0)
				index = foundIndex;
		}
		return index;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final Preference preference = getPreferenceAt(position);
		String name = preference.getClass().getName();
		int foundIndex = Collections.binarySearch(typeNames, name);
		// A class without a recorded type cannot be matched to a recycled view, so none is passed.
		if (foundIndex < 0)
			convertView = null;

		return preference.getView(convertView, parent);
	}

	@Override
	public final int getViewTypeCount() {

		if (!initialized)
			initialized = true;

		// At least 1, because ListView needs a positive count even for an empty tree.
		return Math.max(1, typeNames.size());
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}

	@Override
	public final boolean isEnabled(int position) {
		// Out-of-range positions count as enabled; because areAllItemsEnabled returns false, the
		// list asks this method for each row.
		return position < 0 || position >= getCount() ? true : getPreferenceAt(position).isEnabled();
	}
}
