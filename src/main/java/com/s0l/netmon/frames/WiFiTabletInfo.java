/*
 * Shows the current Wi‑Fi connection and a list of scanned and saved networks, updated from system
 * Wi‑Fi broadcasts. onCreateView binds the text views, reads the address‑search preference, builds
 * the scan adapter and then registers mReceiver; onResume later calls CheckWiFiState to turn Wi‑Fi
 * on if needed and start a scan. The receiver fills the expandable list when scan results arrive
 * and refreshes the connection fields when the Wi‑Fi state or signal changes. For a connected
 * network it passes the BSSID and RSSI to checkWiFiAddress, whose background lookup reports back
 * through a listener that stores any address in WiFiDBAdapter, so later broadcasts can show it.
 * onDestroyView unregisters the receiver and onDestroy closes the database adapter.
 */
package com.s0l.netmon.frames;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.database.wiFiDB.UpdateWiFiDBAddressListener;
import com.s0l.netmon.database.wiFiDB.WiFiDBAdapter;
import com.s0l.netmon.database.wiFiDB.WiFiDBAdressFinder;
import com.s0l.netmon.tools.StyledResourceHelper;
import com.s0l.netmon.wifiinfo.MyScanResultsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class WiFiTabletInfo extends Fragment {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built fragment to
     * every thread that reads this field.
     */
    private static volatile WiFiTabletInfo instance = null;

    private View mView;

    private Context mContext = null;
    /**
     * Bound in onCreateView before mReceiver is registered, so every broadcast finds them set.
     */
    public TextView TextViewNID, TextViewSSID, TextViewBSSID, TextViewMAC, TextViewRSSI, TextViewLS, TextViewIP, TextViewAdress;  // text fields for wifi info
    WifiManager mWifiManager = null;
    MyScanResultsAdapter mMyScanResultsAdapter;
    /**
     * Scan rows hold five strings (SSID, BSSID, capabilities, frequency in MHz, level in dBm);
     * saved-network rows hold a single label string.
     */
    ArrayList<ArrayList<String>> scanItems = new ArrayList<ArrayList<String>>();
    ExpandableListView scanList;
    ScrollView scrollView;

    public boolean isOnTablet = false;
    /**
     * Created in onCreateView and closed in onDestroy; the receiver null-checks it because it is
     * assigned after registration.
     */
    public WiFiDBAdapter mWiFiDBAdapter = null;
    /**
     * Set only by loadMainPreferences; checkWiFiAddress starts no lookup while it is false.
     */
    private boolean isAdressSearchEnabled = false;

    //BROADCAST RECEIVER FOR WIFI SCAN RESULTS AND CONNECTION INFO
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {

                ArrayList<String> infoWifiScan;
                // Every broadcast refills scanItems with this scan; the adapter keeps one group
                // per name.
                scanItems.clear();
                List<ScanResult> wifiList = mWifiManager.getScanResults();
                int i;
                for (i = 0; i < wifiList.size(); i++) {
                    infoWifiScan = new ArrayList<String>();
                    ScanResult s = wifiList.get(i);
                    infoWifiScan.add(s.SSID);
                    infoWifiScan.add(s.BSSID);
                    infoWifiScan.add(s.capabilities);
                    infoWifiScan.add(String.valueOf(s.frequency));
                    infoWifiScan.add(String.valueOf(s.level));
                    scanItems.add(infoWifiScan);
                    mMyScanResultsAdapter.AddGroup(s.SSID, infoWifiScan);
                }
                ArrayList<String> infoWifiPaired;
                List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();

                for (i = 0; i < wifiConfigs.size(); i++) {
                    infoWifiPaired = new ArrayList<String>();
                    // WifiConfiguration wraps the SSID in quotes, so "\"HomeNet\"" becomes HomeNet
                    // followed by the no-network label.
                    infoWifiPaired.add(wifiConfigs.get(i).SSID.replaceAll("\"", "") + " " + context.getString(R.string.wifinonetwork));
                    scanItems.add(infoWifiPaired);
                    mMyScanResultsAdapter.AddGroup(wifiConfigs.get(i).SSID.replaceAll("\"", ""), infoWifiPaired);
                }
                // The adapter is attached only when the scan returned at least one network.
                if (wifiList.size() > 0) {
                    scanList.setAdapter(mMyScanResultsAdapter);
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                // getNetworkId is -1 when no network is connected, which sends control to the
                // clearing branch.
                if (wifiInfo.getNetworkId() >= 0) {
                    TextViewNID.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiNID_format, wifiInfo.getNetworkId()));
                    TextViewSSID.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiSSID_format, wifiInfo.getSSID()));
                    TextViewBSSID.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiBSSID_format, wifiInfo.getBSSID()));
                    TextViewMAC.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiMAC_format, wifiInfo.getMacAddress()));
                    // formatIpAddress turns the int address, stored low byte first, into dotted
                    // form, e.g. 0x0100A8C0 gives 192.168.0.1.
                    TextViewIP.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiIP_format, Formatter.formatIpAddress(wifiInfo.getIpAddress())));
                    TextViewLS.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiLS_format, wifiInfo.getLinkSpeed()));
                    TextViewRSSI.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiRSSI_format, wifiInfo.getRssi()));

                    // checkWiFiAddress reads exactly these two keys, "mac" and "ss".
                    HashMap<String, String> value = new HashMap<String, String>();
                    value.put("mac", wifiInfo.getBSSID());
                    value.put("ss", String.valueOf(wifiInfo.getRssi()));
                    checkWiFiAddress(value);
                    // Shows only an address already in the database; the lookup just started runs
                    // in the background, so its result appears on a later broadcast.
                    if (mWiFiDBAdapter != null) {
                        if (mWiFiDBAdapter.isWiFiDBHasAddress(wifiInfo.getBSSID())) {
                            TextViewAdress.setVisibility(View.VISIBLE);
                            TextViewAdress.setText(StyledResourceHelper.GetStyledString(mContext, R.string.adress_format, mWiFiDBAdapter.getWiFiDBAddress(wifiInfo.getBSSID())));
                        } else {
                            TextViewAdress.setVisibility(View.GONE);
                        }

                    }


                } else {
                    TextViewNID.setText(R.string.wifinofound);
                    for (TextView t : new TextView[]{TextViewSSID, TextViewBSSID, TextViewIP, TextViewLS, TextViewRSSI}) t.setText("");
                    TextViewAdress.setVisibility(View.GONE);
                }
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // Same steps as the state-change branch, so a change to one should be mirrored in
                // the other.
                WifiInfo wifiInfo1 = mWifiManager.getConnectionInfo();
                if (wifiInfo1.getNetworkId() >= 0) {
                    TextViewNID.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiNID_format, wifiInfo1.getNetworkId()));
                    TextViewSSID.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiSSID_format, wifiInfo1.getSSID()));
                    TextViewBSSID.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiBSSID_format, wifiInfo1.getBSSID()));
                    TextViewMAC.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiMAC_format, wifiInfo1.getMacAddress()));
                    TextViewIP.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiIP_format, Formatter.formatIpAddress(wifiInfo1.getIpAddress())));
                    TextViewLS.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiLS_format, wifiInfo1.getLinkSpeed()));
                    TextViewRSSI.setText(StyledResourceHelper.GetStyledString(context, R.string.wifiRSSI_format, wifiInfo1.getRssi()));

                    HashMap<String, String> value = new HashMap<String, String>();
                    value.put("mac", wifiInfo1.getBSSID());
                    value.put("ss", String.valueOf(wifiInfo1.getRssi()));
                    checkWiFiAddress(value);

                    if (mWiFiDBAdapter != null) {
                        if (mWiFiDBAdapter.isWiFiDBHasAddress(wifiInfo1.getBSSID())) {
                            TextViewAdress.setVisibility(View.VISIBLE);
                            TextViewAdress.setText(StyledResourceHelper.GetStyledString(mContext, R.string.adress_format, mWiFiDBAdapter.getWiFiDBAddress(wifiInfo1.getBSSID())));
                        } else {
                            TextViewAdress.setVisibility(View.GONE);
                        }

                    }

                } else {
                    TextViewNID.setText(R.string.wifinofound);
                    for (TextView t : new TextView[]{TextViewSSID, TextViewBSSID, TextViewIP, TextViewLS, TextViewRSSI}) t.setText("");
                    TextViewAdress.setVisibility(View.GONE);
                }
            }

        }
    };

    /**
     * Locks only while the instance is still null, so later calls return the shared fragment
     * without synchronizing.
     */
    public static WiFiTabletInfo getInstance() {
        if (instance == null) {
            synchronized (WiFiTabletInfo.class) {
                if (instance == null) {
                    instance = new WiFiTabletInfo();
                }
            }
        }

        return instance;
    }

    // Starts an address lookup for the access point's MAC when address search is enabled

    private void checkWiFiAddress(HashMap<String, String> value) {
        HashMap<String, String> mHashMap = new HashMap<String, String>();
        try {
            String macAddress = null;
            // Fallback string used when the map has no "ss" key; both callers here always supply
            // one.
            String ss = "-55";
            macAddress = value.get("mac");
            if (value.containsKey("ss")) {
                ss = value.get("ss");
            }
            if (isAdressSearchEnabled) {
                if (macAddress != null) {
                    // The finder receives these four keys through execute; the outcome comes back
                    // through the listener set in onCreateView.
                    mHashMap.put("mode", "2");
                    mHashMap.put("api_key", "695z~MDbv5yNX8kl9ZyVvjf8K52IxT-iYzZh5A3uqoC6afSJUgwnlFS3Ye4QY8hwXKbTOnEr5xcxLdSKMeutCvHIBNpsUcEe86fabmwL~84=");
                    mHashMap.put("mac", macAddress);
                    mHashMap.put("ss", ss);
                    WiFiDBAdressFinder mWFEN = new WiFiDBAdressFinder();
                    mWFEN.execute(mHashMap);
                }
            }
        } catch (RejectedExecutionException mRejectedExecutionException) {
            // A refused execute only prints the stack trace, and that lookup is dropped.
            mRejectedExecutionException.printStackTrace();
        }
    }

    /**
     * Resolves into one of four cases: no manager shows the not-found text, enabled starts a scan,
     * disabled turns Wi‑Fi on and scans, and a state of already enabling does nothing, leaving the
     * later state broadcast to update the fields.
     */
    private void CheckWiFiState() {
        if (mWifiManager == null) {
            TextViewNID.setText(R.string.wifinofound);
        } else {
            if (mWifiManager.isWifiEnabled()) {
                mWifiManager.startScan();
                TextViewNID.setText(R.string.wifiscaning);
            } else {
                if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                    mWifiManager.setWifiEnabled(true);
                    TextViewNID.setText(R.string.wifiscaning);
                    mWifiManager.startScan();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (container == null) {
            // Without a containing frame the view won't be displayed,
            // so there is no view hierarchy to create.
            return null;
        }

        // Retaining the fragment keeps its fields across activity recreation, while onCreateView
        // and onDestroyView still run for each new view, so the receiver is registered per view.
        setRetainInstance(true);
        // Registering with the application context keeps the receiver alive until onDestroyView
        // unregisters it, independent of the activity.
        mContext = NetMonActivity.mContext.getApplicationContext();
        mView = inflater.inflate(R.layout.wifi_layout, container, false);
        TextViewNID = mView.findViewById(R.id.TextViewNID);
        TextViewSSID = mView.findViewById(R.id.TextViewSSID);
        TextViewBSSID = mView.findViewById(R.id.TextViewBSSID);
        TextViewMAC = mView.findViewById(R.id.TextViewMAC);
        TextViewIP = mView.findViewById(R.id.TextViewIP);
        TextViewLS = mView.findViewById(R.id.TextViewLS);
        TextViewRSSI = mView.findViewById(R.id.TextViewRSSI);
        TextViewAdress = mView.findViewById(R.id.TextViewAdress);
        TextViewAdress.setVisibility(View.GONE);
        // Needs mContext, which is set above.
        loadMainPreferences();

        scrollView = mView.findViewById(R.id.scrollViewDrawer);
        mMyScanResultsAdapter = new MyScanResultsAdapter(mContext);
        scanList = mView.findViewById(R.id.ScanListView);

        scanList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapsing all other groups keeps at most one group open at a time.
                int count = mMyScanResultsAdapter.getGroupCount();
                for (int i = 0; i < count; i++) {
                    if (i != groupPosition) {
                        scanList.collapseGroup(i);
                    }
                }

                // The fixed height lets the list, nested inside scrollView, show all groups
                // without scrolling its own content.
                LinearLayout.LayoutParams paramsUrls = (LinearLayout.LayoutParams) scanList.getLayoutParams();
                // Height becomes group count times one row's height, e.g. 5 groups of 80 px rows
                // give 400 px. The list's own height is not laid out again yet at this point.
                paramsUrls.height = (count * scanList.getChildAt(0).getHeight());
                scanList.setLayoutParams(paramsUrls);
                scanList.refreshDrawableState();
                scrollView.refreshDrawableState();
            }
        });

        // A click first resets the height to wrap content; returning false keeps the list's
        // default expand or collapse, which then runs the expand listener.
        scanList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                LinearLayout.LayoutParams paramsUrls = (LinearLayout.LayoutParams) scanList.getLayoutParams();
                paramsUrls.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                scanList.setLayoutParams(paramsUrls);
                scanList.refreshDrawableState();
                scrollView.refreshDrawableState();
                return false;
            }
        });

        // Obtained before registration because the receiver uses mWifiManager on each broadcast.
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        //REGISTER RECEIVER FOR WIFI INFO
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);

        // Must stay after the text views and adapter are set, since a broadcast can arrive right
        // away.
        mContext.registerReceiver(mReceiver, filter);
        mWiFiDBAdapter = new WiFiDBAdapter(mContext);
        // The listener is set statically on WiFiDBAdressFinder; it inserts only when the MAC has
        // no stored address and the response carries an "address" key, and a missing latitude or
        // longitude is passed as null.
        WiFiDBAdressFinder.setUpdateWiFiAddressListener(new UpdateWiFiDBAddressListener() {
            @Override
            public void updateWiFiDBAddress(HashMap<String, String> mHashMap) {
                if (mHashMap != null) {
                    String macAddress = mHashMap.get("mac");
                    if (!mWiFiDBAdapter.isWiFiDBHasAddress(macAddress)) {
                        if (mHashMap.containsKey("address")) {
                            mWiFiDBAdapter.insertWiFiDBAddress(macAddress, mHashMap.get("address"), mHashMap.get("latitude"), mHashMap.get("longitude"));
                        }
                    }
                }
            }
        });
        return mView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, which is skipped without a container.
        if (mView != null)
            mContext.unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only when onCreateView returned early for a missing container.
        if (mWiFiDBAdapter != null)
            mWiFiDBAdapter.close();
    }

    @Override
    public void onPause() {
        // The receiver stays registered while paused, so fields keep updating until the view is
        // destroyed.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume runs a new state check and scan; the results arrive through mReceiver.
        CheckWiFiState();
    }

    public void loadMainPreferences() {
        // A stored value equal to the first entry disables address search; any other value,
        // including the default second entry when nothing is stored and the two entries differ,
        // enables it.
        String[] cellDBvalues = mContext.getResources().getStringArray(R.array.array_celldb_options);
        if (cellDBvalues[0].equals(PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.preference_title_celldb_key), cellDBvalues[1]))) {
            isAdressSearchEnabled = false;
        } else {
            isAdressSearchEnabled = true;
        }
    }

    public void refreshInfo() {

    }

}
