/*
 * Edits a Wi-Fi location, which is a name plus an SSID. The SSID is picked from the configured
 * networks or typed by hand. The intent's "location" extra is either "new" or the name of an
 * existing WifiLocation, and an existing location prefills both fields. A spinner switches between
 * the list at position 0 and the text field. Taps on the list store selectedSsid. Saving and
 * cancelling go to WifiSaveListener and WifiCancelListener, which receive this activity.
 */
package com.torrovo.profiles.manager;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.torrovo.profiles.R;
import com.torrovo.profiles.util.ListJoiner;
import com.torrovo.profiles.manager.rulesengine.RulesManager;
import com.torrovo.profiles.manager.rulesengine.WifiLocation;

import java.util.Collections;
import java.util.List;

/**
 * This class lets user choose/enter an access point name for the location he or she is in, and
 * assign that location a name.
 */
public class WifiLocationsActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {
    private Button okButton;
    EditText nameEdit;
    private ListView wifiList;
    EditText apNameEdit;
    private Button cancelButton;
    private String locationMode;
    String selectedSsid;
    private Object[] ssids;
    Spinner inputMethodSpinner;
    WifiLocation location;

    final boolean isNewLocation() {
        return "new".equals(locationMode);
    }

    /**
     * Hides the network list and its disabled note and shows the manual SSID field.
     */
    private void showApNameInput() {
        wifiList.setVisibility(View.GONE);
        apNameEdit.setVisibility(View.VISIBLE);
        findViewById(R.id.wifi_disabled_note).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the list from the configured networks, checks the entry that matches selectedSsid,
     * and returns whether any network exists. A null result from getConfiguredNetworks is treated
     * as an empty list, which shows the disabled note.
     */
    private boolean loadWifiNetworks() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        if (networks == null) {
            // Wi-Fi is turned off
            networks = Collections.emptyList();
        }
        ssids = new String[networks.size()];
        int i = 0;
        for (WifiConfiguration conf : networks) {
            String ssid = conf.SSID;
            // Strips the surrounding quotes, e.g. a quoted Home becomes Home. Each side is
            // stripped on its own, and names of two or fewer characters are kept as they are.
            if (ssid != null && ssid.length() > 2) {
                int start = ssid.charAt(0) == '"' ? 1 : 0;
                final int length = ssid.length();
                int end = ssid.charAt(length - 1) == '"' ? length - 1 : length;
                ssid = ssid.substring(start, end);
            }
            ssids[i++] = ssid;
        }

        findViewById(R.id.wifi_disabled_note).setVisibility(ssids.length > 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.wifi_ap_name).setVisibility(View.GONE);
        wifiList.setVisibility(View.VISIBLE);
        ArrayAdapter<Object> a = new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_single_choice, ssids);
        wifiList.setAdapter(a);
        wifiList.setItemsCanFocus(false);
        wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        wifiList.setItemChecked(ListJoiner.indexOf(ssids, selectedSsid), true);
        wifiList.setOnItemClickListener(this);
        return ssids.length > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_location);
        setTitle(R.string.new_wifi_location_title);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with a location string; otherwise this line throws.
        locationMode = extras.getString("location");

        nameEdit = (EditText) findViewById(R.id.location_name_edit);
        wifiList = (ListView) findViewById(R.id.list);
        apNameEdit = (EditText) findViewById(R.id.wifi_ap_name);
        inputMethodSpinner = (Spinner) findViewById(R.id.select_input_method);
        inputMethodSpinner.setOnItemSelectedListener(this);

        // Editing an existing location: the stored location must be a WifiLocation, and its SSID
        // preselects the list and fills the text field.
        if (!isNewLocation()) {
            setTitle(R.string.wifi_location_title);
            nameEdit.setText(locationMode);
            location = (WifiLocation) RulesManager.getInstance().getLocation(locationMode);
            selectedSsid = location.getSsid();
            apNameEdit.setText(selectedSsid);
        }

        okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(new WifiSaveListener(this));
        // With no configured networks, the spinner switches to manual entry and the text field is
        // shown.
        if (!loadWifiNetworks()) {
            inputMethodSpinner.setSelection(1);
            showApNameInput();
        }
        cancelButton = (Button) findViewById(R.id.cancel);
        // The cancel listener is attached only when the layout provides a cancel button.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new WifiCancelListener(this));
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The position indexes ssids directly, because the adapter was built from that array.
        selectedSsid = (String) ssids[position];
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Reads the spinner's current position rather than the position argument. Position 0
        // reloads the network list and any other position shows manual entry.
        if (inputMethodSpinner.getSelectedItemPosition() == 0) {
            loadWifiNetworks();
        } else {
            showApNameInput();
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        
    }
}
