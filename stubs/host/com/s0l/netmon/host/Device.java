/*
 * Stand-in for the phone's radio, GPS and Wi-Fi: plays a scenario file (stubs/device/*.txt) into
 * Robolectric's shadows, through the platform's own calls, so that the app's listeners receive
 * the readings as on a phone. One step a line, "key=value" pairs separated by ";", '#' starts a
 * comment. Keys:
 *   phone=gsm|cdma|none  sim=ready|absent  network=gprs|edge|umts|hsdpa|hsupa|hspa|hspap|lte|cdma|evdo0|evdoa|1xrtt|unknown
 *   operator=Name  mccmnc=25001  country=ru  roaming=true|false  service=in|out|off|emergency
 *   cell=cid,lac,psc  cdmacell=bsid,nid,sid  signal=asu,ber  lte=ss,rsrp,rsrq,rssnr,cqi  cdma=dbm,ecio
 *   cells=gsm:cid:lac:mcc:mnc:rssi|wcdma:cid:lac:mcc:mnc:rssi:psc|lte:ci:tac:mcc:mnc:rsrp:pci:ta|...
 *   call=idle|offhook|ringing,number  outgoing=number  data=none|in|out|inout|dormant
 *   datastate=connected|suspended|disconnected  traffic=rx,tx (bytes received and sent a second)
 *   fix=provider,lat,lon[,speed]  sats=prn:snr:used|...
 *   wifi=ssid,bssid,rssi,ip,linkspeed[,mac]|none  scan=ssid,bssid,caps,freq,level|...
 */
package com.s0l.netmon.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Device {
    private final Context app = RuntimeEnvironment.getApplication();
    private final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    private final ShadowTelephonyManager radio = shadowOf(tm);
    private final ServiceState serviceState = new ServiceState();
    private int asu = 99, ber = 99, cdmaDbm = -1, cdmaEcio = -1;
    private int[] lte = {99, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};

    public Device() {
        DeviceTrafficStats.flow(0, 0);   // a new device has no traffic flowing yet
    }

    /** The scenario's steps, each a map of its keys in the order written. */
    public static List<Map<String, String>> read(String file) throws Exception {
        List<Map<String, String>> steps = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            Map<String, String> step = new LinkedHashMap<>();
            for (String pair : line.split(";")) {
                String[] kv = pair.split("=", 2);
                step.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
            }
            steps.add(step);
        }
        return steps;
    }

    private static int[] ints(String csv) {
        String[] parts = csv.split("[,:]");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) out[i] = Integer.parseInt(parts[i].trim());
        return out;
    }

    private static int networkType(String name) {
        switch (name) {
            case "gprs": return TelephonyManager.NETWORK_TYPE_GPRS;
            case "edge": return TelephonyManager.NETWORK_TYPE_EDGE;
            case "umts": return TelephonyManager.NETWORK_TYPE_UMTS;
            case "hsdpa": return TelephonyManager.NETWORK_TYPE_HSDPA;
            case "hsupa": return TelephonyManager.NETWORK_TYPE_HSUPA;
            case "hspa": return TelephonyManager.NETWORK_TYPE_HSPA;
            case "hspap": return TelephonyManager.NETWORK_TYPE_HSPAP;
            case "lte": return TelephonyManager.NETWORK_TYPE_LTE;
            case "cdma": return TelephonyManager.NETWORK_TYPE_CDMA;
            case "evdo0": return TelephonyManager.NETWORK_TYPE_EVDO_0;
            case "evdoa": return TelephonyManager.NETWORK_TYPE_EVDO_A;
            case "1xrtt": return TelephonyManager.NETWORK_TYPE_1xRTT;
            default: return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }

    /** Sets what the phone reports for one step; listeners hear of each change as on a phone. */
    public void play(Map<String, String> step) throws Exception {
        boolean signalChanged = false;
        for (Map.Entry<String, String> e : step.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "phone":
                    radio.setPhoneType(v.equals("gsm") ? TelephonyManager.PHONE_TYPE_GSM
                            : v.equals("cdma") ? TelephonyManager.PHONE_TYPE_CDMA : TelephonyManager.PHONE_TYPE_NONE);
                    break;
                case "sim":
                    radio.setSimState(v.equals("absent") ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
                    break;
                case "network":
                    radio.setNetworkType(networkType(v));
                    radio.setDataNetworkType(networkType(v));
                    break;
                case "operator":
                    radio.setNetworkOperatorName(v);
                    serviceState.setOperatorName(v, v, serviceState.getOperatorNumeric());
                    break;
                case "mccmnc":
                    radio.setNetworkOperator(v);
                    serviceState.setOperatorName(serviceState.getOperatorAlphaLong(), serviceState.getOperatorAlphaShort(), v);
                    break;
                case "country":
                    radio.setNetworkCountryIso(v);
                    break;
                case "roaming":
                    radio.setIsNetworkRoaming(Boolean.parseBoolean(v));
                    serviceState.setRoaming(Boolean.parseBoolean(v));
                    break;
                case "service":
                    serviceState.setState(v.equals("in") ? ServiceState.STATE_IN_SERVICE
                            : v.equals("emergency") ? ServiceState.STATE_EMERGENCY_ONLY
                            : v.equals("off") ? ServiceState.STATE_POWER_OFF : ServiceState.STATE_OUT_OF_SERVICE);
                    radio.setServiceState(new ServiceState(serviceState));
                    break;
                case "cell": {
                    int[] c = ints(v);
                    GsmCellLocation loc = new GsmCellLocation();
                    loc.setLacAndCid(c[1], c[0]);
                    if (c.length > 2) loc.setPsc(c[2]);
                    radio.setCellLocation(loc);
                    break;
                }
                case "cdmacell": {
                    int[] c = ints(v);
                    CdmaCellLocation loc = new CdmaCellLocation();
                    // Base-station latitude and longitude are set to Integer.MAX_VALUE, which
                    // CdmaCellLocation treats as an unknown position, whereas a CDMA phone may
                    // report a real one.
                    loc.setCellLocationData(c[0], Integer.MAX_VALUE, Integer.MAX_VALUE, c[2], c[1]);
                    radio.setCellLocation(loc);
                    break;
                }
                case "signal": {
                    int[] s = ints(v);
                    asu = s[0];
                    ber = s.length > 1 ? s[1] : 99;
                    signalChanged = true;
                    break;
                }
                case "lte":
                    lte = ints(v);
                    signalChanged = true;
                    break;
                case "cdma": {
                    int[] s = ints(v);
                    cdmaDbm = s[0];
                    cdmaEcio = s[1];
                    signalChanged = true;
                    break;
                }
                case "cells":
                    radio.setAllCellInfo(cells(v));
                    break;
                case "call": {
                    String[] c = v.split(",", 2);
                    radio.setCallState(c[0].equals("ringing") ? TelephonyManager.CALL_STATE_RINGING
                            : c[0].equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE,
                            c.length > 1 ? c[1] : "");
                    break;
                }
                case "outgoing":
                    app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName())
                            .putExtra(Intent.EXTRA_PHONE_NUMBER, v));
                    break;
                case "data": {
                    int d = v.equals("in") ? TelephonyManager.DATA_ACTIVITY_IN : v.equals("out") ? TelephonyManager.DATA_ACTIVITY_OUT
                            : v.equals("inout") ? TelephonyManager.DATA_ACTIVITY_INOUT
                            : v.equals("dormant") ? TelephonyManager.DATA_ACTIVITY_DORMANT : TelephonyManager.DATA_ACTIVITY_NONE;
                    radio.setDataActivity(d);
                    // The shadow keeps the value but calls no listener: the radio's own callback does.
                    for (PhoneStateListener listener : listeners(PhoneStateListener.LISTEN_DATA_ACTIVITY))
                        listener.onDataActivity(d);
                    break;
                }
                case "datastate": {
                    int d = v.equals("connected") ? TelephonyManager.DATA_CONNECTED
                            : v.equals("suspended") ? TelephonyManager.DATA_SUSPENDED : TelephonyManager.DATA_DISCONNECTED;
                    radio.setDataState(d);
                    // As for data activity, the radio's own callback, in both forms a phone calls.
                    for (PhoneStateListener listener : listeners(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE)) {
                        listener.onDataConnectionStateChanged(d, tm.getDataNetworkType());
                        listener.onDataConnectionStateChanged(d);
                    }
                    break;
                }
                case "traffic": {
                    int[] t = ints(v);
                    DeviceTrafficStats.flow(t[0], t[1]);
                    break;
                }
                case "fix": {
                    String[] f = v.split(",");
                    Location loc = new Location(f[0]);
                    loc.setLatitude(Double.parseDouble(f[1]));
                    loc.setLongitude(Double.parseDouble(f[2]));
                    if (f.length > 3) loc.setSpeed(Float.parseFloat(f[3]));
                    // Every fix gets a fixed 10 m accuracy, whereas a phone's fix carries the
                    // accuracy it measured.
                    loc.setAccuracy(10);
                    loc.setTime(System.currentTimeMillis());
                    loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
                    shadowOf(Looper.getMainLooper()).idle();   // the fix reaches its listeners before what follows
                    break;
                }
                case "sats": {
                    GnssStatus.Builder gnss = new GnssStatus.Builder();
                    for (String sat : v.split("\\|")) {
                        String[] s = sat.split(":");
                        // Every satellite is listed as GPS at elevation 45 and azimuth 90, with
                        // ephemeris and almanac flags set; a phone reports each satellite's own
                        // constellation, position and flags.
                        gnss.addSatellite(GnssStatus.CONSTELLATION_GPS, Integer.parseInt(s[0]), Float.parseFloat(s[1]),
                                45, 90, true, true, Boolean.parseBoolean(s[2]), false, 0, false, 0);
                    }
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(gnss.build());
                    break;
                }
                case "wifi":
                    wifi(v.split(","));
                    break;
                case "scan": {
                    List<ScanResult> results = new ArrayList<>();
                    for (String ap : v.split("\\|")) {
                        String[] a = ap.split(",");
                        results.add(ShadowScanResult.newInstance(a[0], a[1], a[2], Integer.parseInt(a[4]), Integer.parseInt(a[3])));
                    }
                    WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                    shadowOf(wm).setScanResults(results);
                    app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown scenario key: " + e.getKey());
            }
        }
        if (signalChanged) radio.setSignalStrength(new ClassicSignalStrength(asu, ber, cdmaDbm, cdmaEcio, lte));
    }

    /** The listeners registered for these events, which the radio calls back itself. */
    private Iterable<PhoneStateListener> listeners(int events) {
        return ReflectionHelpers.callInstanceMethod(radio, "getListenersForFlags", ClassParameter.from(int.class, events));
    }

    private static List<CellInfo> cells(String spec) {
        List<CellInfo> cells = new ArrayList<>();
        for (String cell : spec.split("\\|")) {
            String[] c = cell.split(":");
            int[] n = ints(cell.substring(c[0].length() + 1));
            switch (c[0]) {
                case "gsm":
                    // The first cell in each step is always marked registered and the rest never
                    // are, whereas a phone marks the cells it is actually registered on.
                    cells.add(CellInfoGsmBuilder.newBuilder().setRegistered(cells.isEmpty())
                            .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(n[0]).setLac(n[1])
                                    .setMcc(String.valueOf(n[2])).setMnc(String.format("%02d", n[3])).build())
                            .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(n[4]).build()).build());
                    break;
                case "wcdma":
                    cells.add(CellInfoWcdmaBuilder.newBuilder().setRegistered(cells.isEmpty())
                            .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(n[0]).setLac(n[1])
                                    .setMcc(String.valueOf(n[2])).setMnc(String.format("%02d", n[3])).setPsc(n[5]).build())
                            .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(n[4]).build()).build());
                    break;
                case "lte":
                    cells.add(CellInfoLteBuilder.newBuilder().setRegistered(cells.isEmpty())
                            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(n[0]).setTac(n[1])
                                    .setMcc(String.valueOf(n[2])).setMnc(String.format("%02d", n[3])).setPci(n[5]).build())
                            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(n[4])
                                    .setTimingAdvance(n.length > 6 ? n[6] : Integer.MAX_VALUE).build()).build());
                    break;
                default:
                    throw new IllegalArgumentException("unknown cell type: " + c[0]);
            }
        }
        return cells;
    }

    private void wifi(String[] w) throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (w[0].equals("none")) {
            // Disconnected: no network, and the state broadcast that tells the app.
            shadowOf(info).setNetworkId(-1);
            shadowOf(wm).setConnectionInfo(info);
            app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
            return;
        }
        shadowOf(info).setSSID(w[0]);
        shadowOf(info).setBSSID(w[1]);
        shadowOf(info).setRssi(Integer.parseInt(w[2]));
        shadowOf(info).setInetAddress(InetAddress.getByName(w[3]));
        shadowOf(info).setLinkSpeed(Integer.parseInt(w[4]));
        if (w.length > 5) shadowOf(info).setMacAddress(w[5]);
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        wm.setWifiEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
        // Sticky, as on a phone: a receiver registered later still hears the current state.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
    }

    /**
     * A signal reading whose text is the platform's classic one, "SignalStrength: gsm ber cdmaDbm
     * cdmaEcio evdoDbm evdoEcio evdoSnr lteSS lteRsrp lteRsrq lteRssnr lteCqi", as the app reads it.
     */
    static class ClassicSignalStrength extends SignalStrength {
        private final int asu, ber, cdmaDbm, cdmaEcio;
        private final int[] lte;

        ClassicSignalStrength(int asu, int ber, int cdmaDbm, int cdmaEcio, int[] lte) {
            this.asu = asu;
            this.ber = ber;
            this.cdmaDbm = cdmaDbm;
            this.cdmaEcio = cdmaEcio;
            this.lte = lte;
        }

        @Override public int getGsmSignalStrength() { return asu; }
        @Override public int getGsmBitErrorRate() { return ber; }
        @Override public int getCdmaDbm() { return cdmaDbm; }
        @Override public int getCdmaEcio() { return cdmaEcio; }
        /**
         * The EVDO readings are fixed at -1 here, whereas the platform's SignalStrength returns
         * the measured EVDO values.
         */
        @Override public int getEvdoDbm() { return -1; }
        @Override public int getEvdoEcio() { return -1; }
        @Override public int getEvdoSnr() { return -1; }

        @Override
        public String toString() {
            return "SignalStrength: " + asu + " " + ber + " " + cdmaDbm + " " + cdmaEcio + " -1 -1 -1 "
                    + lte[0] + " " + lte[1] + " " + lte[2] + " " + lte[3] + " " + lte[4];
        }
    }
}
