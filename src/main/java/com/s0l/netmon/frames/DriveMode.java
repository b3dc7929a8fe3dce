/*
 * Shows a live view of the current radio cell and data speed, fed by two background loops that the
 * fragment's lifecycle starts and stops. onResume raises two volatile flags and starts ShowInfo,
 * which once a second has the UI thread pick up the radio listener from NetMonActivity and run
 * refreshInfo. It also starts SpeedInfo, which samples the device's traffic counters over one
 * second and posts upload and download rates. onPause and onDestroy lower the flags, and each loop
 * also ends once a newer task has replaced it in its field. refreshInfo chooses which cell fields
 * to show from the listener's phone type.
 */
package com.s0l.netmon.frames;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.radioinfo.MyRadioInfo;
import com.s0l.netmon.radioinfo.Neighboring;
import com.s0l.netmon.tools.StyledResourceHelper;
import com.s0l.netmon.tools.ThreadedAsyncTask;

public class DriveMode extends Fragment {

    // Singleton DriveMode class
    private static volatile DriveMode instance = null;
    private View mView = null;
    /**
     * Taken from NetMonActivity in onCreateView, so it is null until the view exists;
     * isWiFiConnected and all text formatting use it.
     */
    Context mContext;
    /**
     * Stays null until ShowInfo finds a radio listener through NetMonActivity.getRadio(), and
     * refreshInfo does nothing while it is null.
     */
    public MyRadioInfo myPhoneStateListener;

    // Information TextViews
    public TextView tvTech = null;
    public TextView tvLac = null;
    public TextView tvCellid = null;
    public TextView tvPSCSCR = null;
    public TextView tvRxLev = null;
    public TextView tvRxQual = null;
    public TextView tvUL = null;
    public TextView tvDL = null;

    // Traffic
    public long loadeddata;

    // Looper
    public volatile boolean mbSpeedInfo = false;
    /**
     * Both flags are volatile because the background loops read them while the UI thread clears
     * them.
     */
    public volatile boolean mbShowInfo = false;
    /**
     * Hold the latest task of each kind. A loop that finds a different task here stops, so an
     * older loop ends after its current pass once onResume starts a new one.
     */
    volatile SpeedInfo mSpeedInfoTask;
    volatile ShowInfo mShowInfoTask;


    /**
     * Double-checked locking on the volatile field creates the instance once, even when two
     * threads call together; later calls skip the lock.
     */
    public static DriveMode getInstance() {
        // Double check for singleton
        if (instance == null) {
            synchronized (DriveMode.class) {
                if (instance == null) {
                    instance = new DriveMode();
                }
            }
        }
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flags does not interrupt the loops; each finishes its current sleep and
        // pass, then exits.
        mbSpeedInfo = false;
        mbShowInfo = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mbSpeedInfo = false;
        mbShowInfo = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each flag is raised before its task starts because the loop tests it after every pass,
        // and a false value would end it after one.
        mbSpeedInfo = true;
        (mSpeedInfoTask = new SpeedInfo(this)).executeStart();
        mbShowInfo = true;
        (mShowInfoTask = new ShowInfo(this)).executeStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built, and the TextViews stay null.
        if (container == null) {
            return null;
        }
        // Keeps this fragment object across configuration changes instead of recreating it.
        setRetainInstance(true);
        mView = inflater.inflate(R.layout.drivemode, null);
        mContext = NetMonActivity.mContext;
        tvTech = mView.findViewById(R.id.tvTech);
        tvLac = mView.findViewById(R.id.tvLac);
        tvCellid = mView.findViewById(R.id.tvCellid);
        tvPSCSCR = mView.findViewById(R.id.tvPSCSCR);
        tvRxLev = mView.findViewById(R.id.tvRxLev);
        tvRxQual = mView.findViewById(R.id.tvRxQual);
        tvUL = mView.findViewById(R.id.tvUL);
        tvDL = mView.findViewById(R.id.tvDL);

        return mView;
    }

    /**
     * When the active network is Wi-Fi, returns the upper-cased type name and SSID joined by a
     * dash. Otherwise returns an empty string, including when there is no active network or any
     * call throws.
     */
    public String isWiFiConnected() {
        String isWiFiConnected = "";
        try {
            ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                String networkName = networkInfo.getTypeName().toUpperCase();
                if (networkName.equalsIgnoreCase("wifi")) {
                    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String SSID = wifiInfo.getSSID();
                    isWiFiConnected = networkName + "-" + SSID;
                }

            }
        } catch (Exception e) {

        }
        return isWiFiConnected;
    }

    /**
     * While Wi-Fi is active its name wins and NetType is ignored; otherwise the mobile type code
     * maps to a label, and an unlisted code shows ----.
     */
    public final String NetworkType(int NetType) {
        String currentNetworkTypeName = isWiFiConnected();
        if (TextUtils.isEmpty(currentNetworkTypeName)) {
            switch (NetType) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    currentNetworkTypeName = "GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    currentNetworkTypeName = "EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    currentNetworkTypeName = "UMTS";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    currentNetworkTypeName = "CDMA (IS95A/IS95B)";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    currentNetworkTypeName = "EVDO_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    currentNetworkTypeName = "EVDO_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    currentNetworkTypeName = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    currentNetworkTypeName = "HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    currentNetworkTypeName = "HSUPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    currentNetworkTypeName = "HSPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    currentNetworkTypeName = "iDen";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    currentNetworkTypeName = "EVDO_B";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    currentNetworkTypeName = "LTE";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    currentNetworkTypeName = "eHRPD";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    currentNetworkTypeName = "HSPA+";
                    break;
                default:
                    currentNetworkTypeName = "----";
            }
        }
        return currentNetworkTypeName;
    }

    public void refreshInfo() {
        // Returns early until the radio listener is known and whenever the fragment is not
        // visible, so the views are written only while shown.
        if (myPhoneStateListener == null || !isVisible()) {
            return;
        }
        // Checking for signal level
        boolean bSignalStrentgh = (myPhoneStateListener.mSignalStrengthAsu != 0);
        // An ASU of 0 or 99 counts as no service; only a value that is neither fills in the cell
        // rows, and anything else blanks them.
        boolean bIllegalDbmValue = (myPhoneStateListener.mSignalStrengthAsu != 99);

        if (bSignalStrentgh & bIllegalDbmValue) {
            // Signal level: ON
            tvTech.setText(StyledResourceHelper.GetStyledString(mContext, R.string.simple_format, NetworkType(myPhoneStateListener.mCurrentDataNetworkType)));

            //GSM and CDMA specified data
            if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.GSM || myPhoneStateListener.getPhoneType() == myPhoneStateListener.CDMA) {
                tvLac.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmLac_format, myPhoneStateListener.mLac));
                tvCellid.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmCid_format, myPhoneStateListener.mCellId));
                // The PSC row is one shared view, hidden here and made visible again by the UMTS
                // and LTE branches.
                tvPSCSCR.setVisibility(View.GONE);
                tvRxLev.setText(StyledResourceHelper.GetStyledString(mContext, R.string.simple_format_rxLev, myPhoneStateListener.mSignalStrengthDbm));
                tvRxQual.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmBer_format, myPhoneStateListener.mGsmBitErrorRate));
            }

            //UMTS specified data
            else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.UMTS) {
                tvPSCSCR.setVisibility(View.VISIBLE);
                tvLac.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmLac_format, myPhoneStateListener.mLac));
                // The UMTS cell id is shown as the two values returned by the listener's HIWORD
                // and LOWORD.
                tvCellid.setText(StyledResourceHelper.GetStyledString(mContext, R.string.umtsCid_format,
                        myPhoneStateListener.HIWORD(myPhoneStateListener.mCellId), myPhoneStateListener.LOWORD(myPhoneStateListener.mCellId)));
                tvPSCSCR.setText(StyledResourceHelper.GetStyledString(mContext, R.string.umtsPcs_format, myPhoneStateListener.mPsc));
                tvRxLev.setText(StyledResourceHelper.GetStyledString(mContext, R.string.simple_format_rxLev, myPhoneStateListener.mSignalStrengthDbm));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat or later, when the neighbour list has an entry, its first entry's
                    // evdoEcIo replaces the bit error rate, and -1 or 99 there shows as ---.
                    if (myPhoneStateListener.mNeighCell2 != null && myPhoneStateListener.mNeighCell2.size() > 0) {
                        Neighboring thisCell = myPhoneStateListener.mNeighCell2.get(0);
                        tvRxQual.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmBer_format, (thisCell.evdoEcIo == -1 || thisCell.evdoEcIo == 99) ? "---" : thisCell.evdoEcIo));
                    } else {
                        tvRxQual.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmBer_format, myPhoneStateListener.mGsmBitErrorRate));
                    }
                } else {
                    tvRxQual.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmBer_format, myPhoneStateListener.mGsmBitErrorRate));
                }
            }
            // LTE specified data
            else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE) {
                tvPSCSCR.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (myPhoneStateListener.mNeighCell2 != null && myPhoneStateListener.mNeighCell2.size() > 0) {
                        Neighboring thisCell = myPhoneStateListener.mNeighCell2.get(0);
                        // The PCI row shows only on KitKat or later with a non-empty neighbour
                        // list, reading the first entry; otherwise it is hidden.
                        tvPSCSCR.setText(StyledResourceHelper.GetStyledString(mContext, R.string.ltePci_format, thisCell.lte_pci));
                    } else {
                        tvPSCSCR.setVisibility(View.GONE);
                    }
                } else {
                    tvPSCSCR.setVisibility(View.GONE);
                }
                tvLac.setText(StyledResourceHelper.GetStyledString(mContext, R.string.lteTac_format, myPhoneStateListener.mLac));
                int currentid = myPhoneStateListener.mCellId;
                // The mask keeps bits 8 to 27, shifted down by 8, and the low 8 bits are shown
                // separately: an id of 0x01234567 displays as 74565 and 103.
                tvCellid.setText(StyledResourceHelper.GetStyledString(mContext, R.string.lteCid_format, (currentid & 268435200) >>> 8, currentid & 255));
                // For LTE, RSRP and RSRQ take the place of the dBm level and bit error rate shown
                // by the other branches.
                tvRxLev.setText(StyledResourceHelper.GetStyledString(mContext, R.string.simple_format_rxLev, myPhoneStateListener.mLteRsrp));
                tvRxQual.setText(StyledResourceHelper.GetStyledString(mContext, R.string.lte_format_rsrq, myPhoneStateListener.mLteRsrq));
            }
            // Unknown technology
            else {
                // An unrecognised phone type overwrites the technology line and puts the bit error
                // rate into the PSC row without changing its visibility; RxLev and RxQual keep
                // their earlier text.
                tvTech.setText(R.string.phone_no_data_service);
                tvLac.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmLac_format, myPhoneStateListener.mLac));
                tvCellid.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmCid_format, myPhoneStateListener.mCellId));
                tvPSCSCR.setText(StyledResourceHelper.GetStyledString(mContext, R.string.gsmBer_format, myPhoneStateListener.mGsmBitErrorRate));
            }
        }

        else {
            // Signal level: OFF
            tvTech.setText(R.string.phone_no_service);
            // Every row is blanked, UL and DL included, though SpeedInfo writes those two again on
            // its next tick.
            tvLac.setText("");
            tvCellid.setText("");
            tvPSCSCR.setText("");
            tvRxLev.setText("");
            tvRxQual.setText("");
            tvUL.setText("");
            tvDL.setText("");
        }
    }

    /*
     *
     *   DriveMode AsyncTasks
     *
     */

    // Looper for showing information (radio)
    public class ShowInfo extends ThreadedAsyncTask {
        /**
         * Refreshes the radio views every 1000 ms on the UI thread. An exception, including an
         * interrupt, does not end the loop. Only mbShowInfo, or a newer task, does.
         */
        public int interval;
        DriveMode mDriveMode;

        // Constructor
        public ShowInfo(DriveMode frame) {
            mDriveMode = frame;
            interval= 1000;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            do {
                try {
                    // publishProgress carries no values, because the UI-thread handler only needs
                    // the tick to refresh.
                    publishProgress();
                    Thread.sleep(interval);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (mbShowInfo && mShowInfoTask == this);
            return null;
        }

        @Override
        public void onProgressUpdate(Object... values) {
            // The radio listener is fetched lazily because NetMonActivity may not have one when
            // the loop starts; once found it is kept.
            if (NetMonActivity.getRadio() != null && myPhoneStateListener == null) {
                myPhoneStateListener = NetMonActivity.getRadio();
            }
            refreshInfo();
        }
    }

    // Looper for showing mobile internet speed
    public class SpeedInfo extends ThreadedAsyncTask {
        public int interval;
        DriveMode mDriveMode;

        // Constructor
        public SpeedInfo(DriveMode frame) {
            mDriveMode = frame;
            // The sample window in seconds; both rate formulas divide by it, so it has to stay
            // above zero.
            interval = 1;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                do {
                    try {
                        mDriveMode.loadeddata = 0;
                        long rxBefore = 0, txBefore = 0, rxAfter = 0, txAfter = 0;
                        rxBefore = TrafficStats.getTotalRxBytes();
                        txBefore = TrafficStats.getTotalTxBytes();
                        SystemClock.sleep(interval * 1000);
                        rxAfter = TrafficStats.getTotalRxBytes();
                        txAfter = TrafficStats.getTotalTxBytes();
                        // Byte deltas become kilobits per second: 250000 bytes sent in a
                        // one-second window give 8 * 250000 / 1 / 1000 = 2000, and integer
                        // division drops any remainder. The counters cover all device traffic,
                        // Wi-Fi included.
                        long speedUL = (8 * (txAfter - txBefore)) / interval / 1000;
                        long speedDL = (8 * (rxAfter - rxBefore)) / interval / 1000;
                        Long[] speed = {speedUL, speedDL};
                        publishProgress(speed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (mbSpeedInfo && mSpeedInfoTask == this);
            } catch (Exception e) {
                mDriveMode.mbSpeedInfo = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
        }

        @Override
        public void onProgressUpdate(Object... values) {

            // The values are the two-element Long array posted by doInBackground, upload at index
            // 0 and download at index 1, handed to the typed overload below.
            onProgressUpdate((Long[]) values);
        }


        /**
         * Writes only when both speeds and both views exist; any exception while formatting or
         * setting text is ignored, and the previous values stay on screen.
         */
        void onProgressUpdate(Long[] speeds) {
            try {
                if (speeds[0] != null && speeds[1] != null) {
                    if (mDriveMode != null && mDriveMode.tvUL != null && mDriveMode.tvDL != null) {
                        mDriveMode.tvUL.setText(StyledResourceHelper.GetStyledString(mDriveMode.mContext,R.string.ul_format, String.valueOf(speeds[0])));
                        mDriveMode.tvDL.setText(StyledResourceHelper.GetStyledString(mDriveMode.mContext,R.string.dl_format, String.valueOf(speeds[1])));
                    }
                }
            } catch (Exception ex) {

            }

        }
    }

}
