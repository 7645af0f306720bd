/*
 * Shows and edits the set of cells recorded for one named location. cellsCache holds them,
 * CellsListAdapter displays them, and refreshSummary fills the known, new and deleted counters
 * from it. Cell updates arrive through onCellChanged as a CellChangeListener of the bound
 * AutoProfileService; onPause clears that listener and unbinds. Save writes the cache to
 * RulesManager as a CellCondition under locationId. The save-as dialog can also start service
 * auto-save, and refreshAutoSaveNote shows its remaining minutes.
 */
package com.torrovo.profiles.manager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torrovo.profiles.R;
import com.torrovo.profiles.manager.rulesengine.CellCondition;
import com.torrovo.profiles.manager.rulesengine.CellInfo;
import com.torrovo.profiles.manager.rulesengine.CellGroup;
import com.torrovo.profiles.manager.rulesengine.RulesManager;

public class CellsLocationActivity extends ListActivity implements
		View.OnClickListener, CellChangeListener {
	private CellInfo selectedCell;
	private TextView knownCellsView;
	private TextView knownCellsLabel;
	private TextView newCellsView;
	private View newCellsPanel;
	private View knownCellsPanel;
	private Button saveButton;
	private TextView newCellsNote;
	private View autoSavePanel;
	private TextView autoSaveMinutes;
	private TextView autoSaveNote;
	private View autoSaveCancelButton;
	/**
	 * Name under which cells are saved; the save dialog pre-fills it unless it is empty or "new".
	 */
	String locationId;
	CellGroup cellsCache = new CellGroup();
	/**
	 * Runs refreshTask on the main thread; onCreate first posts it after 60000 ms, one minute.
	 */
	Handler handler = new Handler();
	Runnable refreshTask = new CellsRefreshTask(this);

	protected AutoProfileService autoSaveService;
	private ServiceConnection serviceConnection = new CellsServiceConnection(this);
	
	/**
	 * Indicates how many cells were deleted since last saving the 'cells' into a selected location
	 */
	private int deletedCount=0; 

	final void refreshList() {
		refreshSummary();
		((CellsListAdapter) this.getListAdapter()).notifyDataSetChanged();
	}

	private void refreshSummary() {
		cellsCache.updateSummary();
		// With active cells present, the known panel and Save button show; with none, both hide,
		// so an empty cache can't be saved from that button.
		if (cellsCache.activeCount>0){
			this.knownCellsView.setText(String
					.valueOf(cellsCache.activeCount));
			this.knownCellsLabel.setText(String
					.format(getText(R.string.known_cells_note_with_location)
							.toString(), cellsCache.summary));
			this.knownCellsPanel.setVisibility(View.VISIBLE);
			this.saveButton.setVisibility(View.VISIBLE);
		}
		else {
			this.knownCellsPanel.setVisibility(View.GONE);
			this.saveButton.setVisibility(View.GONE);
		}

		// New, inactive cells take precedence over the deleted count; deletions show only when no
		// inactive cells remain.
		if (cellsCache.inactiveCount > 0) {
			this.newCellsView.setText(String.valueOf(cellsCache.inactiveCount));
			this.newCellsNote.setText(this
					.getString(R.string.new_cells_note));
			this.newCellsPanel.setVisibility(View.VISIBLE);
		} else if (this.deletedCount>0) {
			this.newCellsView.setText(String.valueOf(this.deletedCount));
			this.newCellsNote.setText(this
					.getString(R.string.deleted_cells_note));
			this.newCellsPanel.setVisibility(View.VISIBLE);
		} else {
			this.newCellsPanel.setVisibility(View.GONE);
		}
	}

	final void refreshAutoSaveNote() {
		// Reads from the bound service, so this must only run once autoSaveService is set.
		long deadline = autoSaveService.getAutoSaveDeadline();
		long delta = -1;
		if (deadline > 0) {
			// The panel shows only when a deadline exists and at least one whole minute remains;
			// e.g. a deadline 150 s away gives delta 2, while one 50 s away gives 0 and hides the
			// panel.
			delta = ((deadline - System.currentTimeMillis()) / 1000) / 60;
			if (delta > 0) {
				autoSavePanel.setVisibility(View.VISIBLE);
				autoSaveMinutes.setText(String.valueOf(delta));
				autoSaveNote.setText(String.format(
						getText(R.string.autosave_note_with_location)
								.toString(), autoSaveService
								.getAutoSaveName()));
			}
		}
		if (deadline == 0 || delta <= 0) {
			autoSavePanel.setVisibility(View.GONE);
		}
	}

	public final void onCellChanged(CellInfo cellInfo) {
		cellsCache.addOrUpdate(cellInfo);
		refreshList();
	}

	protected final void saveLocation(boolean saveAsNew) {
		// Only a new save starts auto-save for the current cache. Both paths reset deletedCount,
		// which hides the deleted-cells note at the next refresh, and store the cache under
		// locationId.
		if (saveAsNew) {
			autoSaveService.enableAutoSave(locationId, cellsCache);
			refreshAutoSaveNote();
		}
		this.deletedCount=0;
		RulesManager.getInstance().saveLocation(this,
				new CellCondition(locationId,cellsCache.getConditions()));
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.save:
			saveLocation(false);
			refreshSummary();
			break;
		case R.id.autosave_cancel:
			autoSaveService.stopAutoSave();
			refreshAutoSaveNote();
			break;
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		this.selectedCell = ((CellInfo) this.getListView().getItemAtPosition(
				menuInfo.position));
		// Item id 1 is the Delete entry added in onCreateContextMenu; it removes the pressed cell
		// and counts the deletion, while any other id only refreshes.
		switch (item.getItemId()) {
		case 1:
			cellsCache.removeCondition(selectedCell);
			deletedCount++;
		}
		refreshList();
		// Returning false lets normal menu processing continue.
		return false;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cells_list_content);
		this.knownCellsView = (TextView) findViewById(R.id.cells_summary_known_cells);
		this.knownCellsLabel = (TextView) findViewById(R.id.cells_summary_known_cells_lable);
		this.newCellsView = (TextView) findViewById(R.id.cells_summary_new_cells);
		this.newCellsPanel = findViewById(R.id.cells_new_panel);
		this.knownCellsPanel = findViewById(R.id.cells_known_panel);
		this.autoSavePanel = findViewById(R.id.autosave_panel);
		this.autoSaveNote = ((TextView) this
				.findViewById(R.id.autosave_note_with_location_lable));
		this.autoSaveMinutes = ((TextView) this.findViewById(R.id.autosave_min));
		this.newCellsNote = ((TextView) this.findViewById(R.id.new_cells_note));

		// locationId comes from the "location" extra; the same extra is read again below into a
		// local to fetch the stored rule.
		this.locationId = ActivityExtras.getStringExtra(this,
				"location");
		this.saveButton = (Button) this.findViewById(R.id.save);
		this.autoSaveCancelButton = this.findViewById(R.id.autosave_cancel);

		this.saveButton.setOnClickListener(this);
		this.autoSaveCancelButton.setOnClickListener(this);

		setListAdapter(new CellsListAdapter(this));

		getListView().setTextFilterEnabled(true);
		registerForContextMenu(getListView());

		String locationId = ActivityExtras.getStringExtra(this,
				"location");
		CellCondition rule = (CellCondition) RulesManager.getInstance()
				.getLocation(locationId);
		// A location with no stored rule starts with an empty cache.
		if (rule != null) {
			cellsCache.addAll(rule.getCellIds());
			refreshList();
		}
		// BIND_AUTO_CREATE creates the service if it is not already running.
		this.bindService(new Intent(this, AutoProfileService.class),
				this.serviceConnection, Context.BIND_AUTO_CREATE);
		this.handler.postDelayed(this.refreshTask, 60000L);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.dialog_edit_cell_context_menu_title);
		menu.add(0, 1, 0,
				R.string.dialog_delete);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case R.id.save_as_cells:
			LayoutInflater inflater = LayoutInflater.from(this);
			View saveView = inflater.inflate(R.layout.save_cells_dialog, null);

			final CheckBox autoCheckBox = (CheckBox) saveView
					.findViewById(R.id.register_cells);
			// Pre-fills the nickname with the current location name, except when that name is
			// empty or the placeholder "new".
			if (!TextUtils.isEmpty(this.locationId)
					&& !this.locationId.equals("new")) {
				EditText cellnicknameEdit = (EditText) saveView
						.findViewById(R.id.cellsnickname_edit);
				cellnicknameEdit.setText(this.locationId);
			}

			// The positive button's CellsNicknameListener gets the dialog view and the
			// register-cells checkbox, so it can read both when Save is pressed.
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.save_cells_dialog_icon)
					.setTitle(R.string.save_location_dialog_title).setView(
							saveView).setPositiveButton(
							R.string.dialog_save,
							new CellsNicknameListener(this, saveView,
									autoCheckBox)).setNegativeButton(
							R.string.dialog_cancel,
							new CellsCancelListener(this)).create();
			break;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.define_cells, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.save_as_cells:
			showDialog(R.id.save_as_cells);
			result = true;
			break;
		}
		return result;
	}

	/**
	 * Clears the service's listener before unbinding so cell updates stop reaching a paused
	 * screen; onResume binds again.
	 */
	protected void onPause() {
		super.onPause();
		if (this.autoSaveService != null)
			this.autoSaveService.setCellChangeListener(null);
		unbindService(this.serviceConnection);
	}

	protected void onResume() {
		super.onResume();
		this.bindService(new Intent(this, AutoProfileService.class),
				this.serviceConnection, Context.BIND_AUTO_CREATE);
	}
}
