/*
 * A preference that holds an ordered list of child rows and passes attachment, lookup and state
 * saving down to them. A child added after the group is attached is attached at once; a whole tree
 * is attached with attachToManager, depth first. findPreference searches the children in order and
 * recurses into nested groups. A plain group draws as a bold header row.
 */
package android.preference2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A preference that holds others. A plain group shows a header row followed by its children.
 */
public class PreferenceGroup extends Preference implements ChildAdder {

	/**
	 * Raw list of Preference; the order of addition is both display order and search order.
	 */
	private final List children = new ArrayList();

	public PreferenceGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addChild(Object object) {
		addPreference((Preference) object);
	}

	@SuppressWarnings({"unchecked"})
	public boolean addPreference(Preference preference) {
		children.add(preference);
		final PreferenceManager manager = getPreferenceManager();
		// Before this group is attached there is no manager, so the child is attached later by
		// attachToManager.
		if (manager != null)
			attach(preference, manager);
		notifyChanged();
		return true;
	}

	public boolean removePreference(Preference preference) {
		final boolean removed = children.remove(preference);
		// Returns false when the child was not in this group; a redraw is asked for either way.
		notifyChanged();
		return removed;
	}

	public int getPreferenceCount() {
		return children.size();
	}

	public Preference getPreference(int index) {
		return (Preference) children.get(index);
	}

	public Preference findPreference(CharSequence key) {
		final int count = children.size();
		for (int n = 0; n < count; n++) {
			final Preference child = (Preference) children.get(n);
			// A matching child is returned before its own children are searched, so with duplicate
			// keys the first one in depth-first order wins.
			if (TextUtils.equals(key, child.getKey()))
				return child;
			if (child instanceof PreferenceGroup) {
				final Preference found = ((PreferenceGroup) child).findPreference(key);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static void attach(Preference preference, PreferenceManager manager) {
		// Groups go through attachToManager so that their own children are attached too.
		if (preference instanceof PreferenceGroup)
			((PreferenceGroup) preference).attachToManager(manager);
		else
			preference.onAttachedToHierarchy(manager);
	}

	/**
	 * Attaches this group and everything below it to the manager.
	 */
	public void attachToManager(PreferenceManager manager) {
		onAttachedToHierarchy(manager);
		final int count = children.size();
		for (int n = 0; n < count; n++)
			attach((Preference) children.get(n), manager);
	}

	@Override
	void saveHierarchyState(Bundle container) {
		// The group's own state goes in first, then each child's, all in one flat Bundle keyed by
		// row key.
		super.saveHierarchyState(container);
		final int count = getPreferenceCount();
		for (int n = 0; n < count; n++)
			getPreference(n).saveHierarchyState(container);
	}

	@Override
	void restoreHierarchyState(Bundle container) {
		super.restoreHierarchyState(container);
		final int count = getPreferenceCount();
		for (int n = 0; n < count; n++)
			getPreference(n).restoreHierarchyState(container);
	}

	void prepareForAdd() {
	}

	boolean isExpanded() {
		return true;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		final TextView header = new TextView(getContext());
		header.setId(android.R.id.text1);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		// Padding values are in raw pixels.
		header.setPadding(12, 6, 12, 6);
		return header;
	}
}
