/*
 * Shows the active rules of a RuleManager in ListRulesActivity. Each row gives the rule's
 * description, its expression on several lines, and markers for its enabled and active states.
 * Position i maps to the i-th rule in getActiveRules' iteration order, found by walking from the
 * start.
 */
package com.torrovo.profiles.manager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.Rule;
import com.torrovo.profiles.manager.rulesengine.RuleManager;

import java.util.Iterator;

final class RuleListAdapter extends BaseAdapter {
	private ListRulesActivity activity;
	private LayoutInflater inflater;
	private RuleManager rules;

	public RuleListAdapter(ListRulesActivity listRulesActivity, RuleManager rules) {
		this.activity = listRulesActivity;
		this.rules = rules;
		this.inflater = LayoutInflater.from(activity);
	}

	public final int getCount() {
		// Must equal the number of rules getActiveRules yields, so that getItem finds a rule for
		// every position.
		return this.rules.getActiveCount();
	}

	public final Object getItem(int position) {
		// Walks the collection from the start, so position 2 returns the third rule, and a
		// position past the end returns null.
		int i = 0;
		Iterator<Rule> it = rules.getActiveRules().iterator();
		while( it.hasNext() ){
			Rule rule = it.next();
			if(i==position)
				return rule;
			else
				i++;
		}
			
		return null;
	}

	public final long getItemId(int position) {
		// Relies on getItem returning a rule for every position below getCount.
		return ((Rule) this.getItem(position)).getId();
	}

	public final View getView(int position, View convertView,
			ViewGroup parentView) {
		// Inflates only when no recycled row is given, and every field of a reused row is
		// overwritten below.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.rule_list_item, parentView, false);
		}

		Rule rule = (Rule) getItem(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		TextView summary = (TextView) convertView.findViewById(R.id.summary);

		title.setText(rule.getDescription());
		// Passes a newline as the separator, so the summary spans several lines.
		summary.setText(rule.toExpression("\n"));

		View toggledMarker = convertView.findViewById(R.id.chip_toggled);
		View disabledMarker = convertView.findViewById(R.id.chip_enabled);

		if (rule.isEnabled()) {
			disabledMarker.setVisibility(View.GONE);
			// Alpha 255 shows the toggled marker for an active rule, and alpha 0 hides it while
			// keeping its space in the layout.
			toggledMarker.getBackground().setAlpha(rule.isActive() ? 255 : 0);
		} else {
			disabledMarker.setVisibility(View.VISIBLE);
			// A disabled rule shows the disabled marker and never the toggled one, whether or not
			// it is active.
			toggledMarker.getBackground().setAlpha(0);
		}

		return convertView;
	}

}
