/*
 * Lets the user pick one bonded Bluetooth device for a PairedBTCondition. onRuleReady casts the
 * shared ruleItem, fills devices from the bonded set and builds a single-choice list over it. It
 * also shows a note when nothing is listed. A tap stores the chosen entry and enables OK, and
 * onConfirm writes it into the condition.
 */
package com.torrovo.profiles.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.settings.bluetooth.BluetoothDeviceProxy;
import com.torrovo.profiles.R;
import com.torrovo.profiles.util.ListJoiner;
import com.torrovo.profiles.manager.rulesengine.BtDeviceInfo;
import com.torrovo.profiles.manager.rulesengine.PairedBTCondition;

public class PairedBTDeviceConditionActivity extends BaseConditionActivity implements AdapterView.OnItemClickListener {

    private PairedBTCondition condition;
    private BtDeviceInfo selectedDevice;
    /**
     * Starts as an empty array, so the list and the note check still have an array when no
     * Bluetooth proxy is returned.
     */
    private Object[] devices = new Object[0];
    
    private ListView populateList( ) {
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, devices));
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The row matching selectedDevice, located with ListJoiner.indexOf over the same array, is
        // checked.
        lv.setItemChecked(ListJoiner.indexOf(devices, selectedDevice), true);
        lv.setOnItemClickListener(this);
        return lv;
    }
    
    @Override
    protected final void onRuleReady(Bundle state) {
        this.condition = (PairedBTCondition) ruleItem;

        BluetoothDeviceProxy btManager = BluetoothDeviceProxy.getInstance(this);
        if (btManager != null) {
            devices = btManager.getBondedDevices().toArray();
        }

        populateList();

        // The note is hidden once at least one bonded device is listed: 2 devices gives GONE, 0
        // gives VISIBLE.
        int visibility = devices != null && devices.length > 0 ? View.GONE : View.VISIBLE;

        //-------------------------------------------------------------------
        // If the bt is disabled, display a note about that.
        //-------------------------------------------------------------------
        findViewById(R.id.bt_disabled_note).setVisibility(visibility);

        updateOkButton(populateList());
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.pairedbt_condition;
    }

    @Override
    public void onItemClick(AdapterView av, View v, int pos, long id) {
        // pos indexes devices directly because the adapter was built over this same array.
        selectedDevice = (BtDeviceInfo) devices[pos];
        okButton.setEnabled(true);
    }

    @Override
    public final void onConfirm() {
        condition.setDevice(selectedDevice);
    }

}
