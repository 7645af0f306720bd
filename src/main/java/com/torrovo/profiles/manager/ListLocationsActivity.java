/*
 * Shows every location that RulesManager.getLocations returns and rebuilds the list on each resume
 * and after a delete, so changes made in an editor show when the user comes back. A long press
 * stores the pressed item's name in selectedLocation. Edit, rename and delete all act on that name
 * afterwards, and the rename dialog is filled from it each time it opens. The dialog's OK and
 * cancel buttons go to ListRenameListener and ListCancelListener, which both receive this
 * activity.
 */
package com.torrovo.profiles.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.CellCondition;
import com.torrovo.profiles.manager.rulesengine.Environment2;
import com.torrovo.profiles.manager.rulesengine.RuleItem;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.WifiLocation;

/**
 * Lists the named locations (cells, Wi-Fi and map). A tap opens the editor of the location's kind
 * with the "location" extra set to its name; the options menu opens an editor with "new"; the
 * context menu edits, renames or deletes a location.
 */
public class ListLocationsActivity extends ListActivity {
    /**
     * Ids of the options menu. They need to differ only from one another, since the context menu
     * is a separate menu.
     */
    private static final int MENU_NEW_MAP = 1, MENU_NEW_CELLS = 2, MENU_NEW_WIFI = 3;
    private static final int MENU_EDIT = 4, MENU_RENAME = 5, MENU_DELETE = 6;
    private static final int DIALOG_RENAME = 1;
    /** The rename dialog's name field; the OK listener finds it by its id. */
    private EditText nameEdit;

    /**
     * Set when the context menu opens and read later, because the menu callback and the dialog
     * receive only ids, not the item. Cleared after a delete.
     */
    String selectedLocation;
    RulesManager rulesEngine;
    /**
     * Read by LocationListAdapter to decide, row by row, whether a location currently matches.
     */
    Environment2 environment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rulesEngine = RulesManager.getInstance();
        environment = Environment2.getInstance(this);
        // Without this registration a long press would never reach onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    void refreshList() {
        // A fresh adapter over the current collection, so rows, counts and match chips are all
        // recomputed.
        setListAdapter(new LocationListAdapter(this, rulesEngine.getLocations()));
    }

    private void openEditor(Class editor, String location) {
        Intent intent = new Intent(this, editor);
        intent.putExtra("location", location);
        startActivity(intent);
    }

    private void editLocation(RuleItem item) {
        // Anything that is neither a WifiLocation nor a CellCondition opens the map editor.
        Class editor = LatLonLocationActivity.class;
        if (item instanceof WifiLocation)
            editor = WifiLocationsActivity.class;
        else if (item instanceof CellCondition)
            editor = CellsLocationActivity.class;
        // The editor gets only the name through "location", so names are what identify locations
        // between screens.
        openEditor(editor, item.getValue());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        editLocation((RuleItem) getListAdapter().getItem(position));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_NEW_MAP, 0, R.string.new_latlon_location).setIcon(android.R.drawable.ic_menu_mapmode);
        menu.add(0, MENU_NEW_CELLS, 0, R.string.new_cells_location).setIcon(android.R.drawable.ic_menu_add);
        menu.add(0, MENU_NEW_WIFI, 0, R.string.new_wifi_location_title).setIcon(android.R.drawable.ic_menu_manage);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_NEW_MAP:
            openEditor(LatLonLocationActivity.class, "new");
            return true;
        case MENU_NEW_CELLS:
            openEditor(CellsLocationActivity.class, "new");
            return true;
        case MENU_NEW_WIFI:
            openEditor(WifiLocationsActivity.class, "new");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        RuleItem item = (RuleItem) getListAdapter().getItem(position);
        // getItem returns null past the end. The menu then stays empty and selectedLocation keeps
        // its earlier value.
        if (item == null)
            return;
        selectedLocation = item.getValue();
        menu.setHeaderTitle(selectedLocation);
        menu.add(0, MENU_EDIT, 0, R.string.edit_location);
        menu.add(0, MENU_RENAME, 0, R.string.rename_location);
        menu.add(0, MENU_DELETE, 0, R.string.delete_location);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_EDIT:
            // The location is fetched again by name because it may have been removed since the
            // menu opened. When it is gone, nothing opens.
            RuleItem location = rulesEngine.getLocation(selectedLocation);
            if (location != null)
                editLocation(location);
            return true;
        case MENU_RENAME:
            showDialog(DIALOG_RENAME);
            return true;
        case MENU_DELETE:
            rulesEngine.removeLocation(this, selectedLocation);
            // Cleared so that a later rename dialog cannot act on a name that no longer exists.
            selectedLocation = null;
            refreshList();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the rename dialog is built here. Any other id yields no dialog.
        if (id != DIALOG_RENAME)
            return null;
        // onCreateDialog runs once per id and the dialog is reused afterwards, so this field lives
        // on and onPrepareDialog refreshes its text on every show.
        nameEdit = new EditText(this);
        nameEdit.setId(R.id.rule_name_edit);
        nameEdit.setSingleLine(true);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.rename_location)
                .setView(nameEdit)
                .setPositiveButton(android.R.string.ok, new ListRenameListener(this))
                .setNegativeButton(android.R.string.cancel, new ListCancelListener(this))
                .create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == DIALOG_RENAME)
            nameEdit.setText(selectedLocation);
    }
}
