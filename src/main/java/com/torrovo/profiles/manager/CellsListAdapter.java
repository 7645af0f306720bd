/*
 * Adapter that renders the activity's cell cache as a list, one row per cached cell. Each row
 * shows the cell's text, a summary that depends on whether the cache marks the cell as checked,
 * and a chip that is fully visible when checked and hidden otherwise.
 */
package com.torrovo.profiles.manager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.CellInfo;

final class CellsListAdapter extends BaseAdapter {
    private CellsLocationActivity activity;
    private LayoutInflater inflater;

    public CellsListAdapter( CellsLocationActivity cellsLocationActivity) {
        super();
        this.activity = cellsLocationActivity;
        this.inflater = LayoutInflater.from(this.activity);
    }

    @Override
    public final int getCount() {
        // Count and items are read straight from the cache on each call, with no copy held here.
        return this.activity.cellsCache.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.activity.cellsCache.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; a new cells_list_item layout is inflated only when convertView
        // is missing.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.cells_list_item, parent, false);
        }

        CellInfo cell = (CellInfo)getItem(position);
        // A null cell leaves the row untouched, which for a recycled view means it keeps its
        // earlier content.
        if (cell != null) {
            TextView title = (TextView)convertView.findViewById(R.id.title);
            TextView summary = (TextView)convertView.findViewById(R.id.summary);
            View chipView = convertView.findViewById(R.id.chip_toggled);
            boolean isToggled = this.activity.cellsCache.isChecked(cell);

            title.setText(cell.toString());
            summary.setText(cell.describe(isToggled));
            // Alpha 255 shows the chip background fully; 0 makes it transparent.
            chipView.getBackground().setAlpha(isToggled ? 255 : 0);
        }

        return convertView;
    }
}
