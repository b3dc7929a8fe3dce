/*
 * Owns one MyRadioInfo and one MyLocationInfo for the service's whole life and lends them to
 * in-process clients, which reach the instance through NetMonServiceBinder.getService(). Telephony
 * callbacks reach two listeners: MyRadioInfo, for cell, signal, data, call and service changes,
 * and a small listener that only turns a ringing call into an ACTION_EVENT local broadcast.
 * mEventReceiver takes every such broadcast, adds the last known position and passes the row to
 * MyRadioInfo.putEvent. onCreate creates both objects before registering anything that uses them,
 * and onDestroy removes each registration.
 */
package com.s0l.netmon.radioinfo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.s0l.netmon.R;
import com.s0l.netmon.locationinfo.MyLocationInfo;
import com.s0l.netmon.radioinfo.MyRadioInfo;

/**
 * Keeps listening to the radio and the location while the app runs, stores the events sent to
 * ACTION_EVENT and applies the settings to both listeners. The frames reach it through
 * NetMonActivity's binding.
 */
public class NetMonService extends Service implements LocationListener {
    /**
     * Built from the class's full name; the same string is the incoming-call broadcast's action
     * and mEventReceiver's filter.
     */
    public static final String ACTION_EVENT = NetMonService.class.getName() + ".ACTION_EVENT";

    private TelephonyManager mTelephonyManager;
    private MyRadioInfo myPhoneStateListener;
    private MyLocationInfo myLocationInfo;
    private final IBinder mBinder = new NetMonServiceBinder();

    /**
     * getService hands back the outer instance itself, which a client can only use from the same
     * process.
     */
    public class NetMonServiceBinder extends Binder {
        public NetMonService getService() {
            return NetMonService.this;
        }
    }

    /**
     * Turns incoming calls into "incomecall" events, with the caller's number, while the events
     * database is on.
     */
    private final PhoneStateListener mIncomingCallListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The preference is read on every ringing call, so switching the events database takes
            // effect at the next call without re-registering.
            if (state == TelephonyManager.CALL_STATE_RINGING && PreferenceManager.getDefaultSharedPreferences(NetMonService.this)
                    .getBoolean(getString(R.string.preference_eventsdb_key), false)) {
                Intent event = new Intent(ACTION_EVENT);
                event.putExtra("type", "incomecall");
                event.putExtra("misk", incomingNumber);
                LocalBroadcastManager.getInstance(NetMonService.this).sendBroadcast(event);
            }
        }
    };

    /**
     * An event is stored at the device's last known position; without a fix there is no event.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location loc = myLocationInfo.getLocation();
            if (loc == null)
                return;
            // Keys match the broadcast extras; a missing extra is stored as a null value rather
            // than skipped.
            ContentValues values = new ContentValues();
            values.put("type", intent.getStringExtra("type"));
            values.put("misk", intent.getStringExtra("misk"));
            values.put("latitude", loc.getLatitude());
            values.put("longitude", loc.getLongitude());
            myPhoneStateListener.putEvent(values);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        myPhoneStateListener = new MyRadioInfo(this, mTelephonyManager);
        // The flags are OR-ed into one mask, so this single call subscribes MyRadioInfo to all
        // seven kinds of change.
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_CELL_INFO
                | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // TelephonyManager keeps a mask per listener, so this second registration does not replace
        // the one above.
        mTelephonyManager.listen(mIncomingCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        myLocationInfo = new MyLocationInfo(this, this);
        myPhoneStateListener.setLocationInfo(myLocationInfo);
        // Registered only after both objects exist, since onReceive uses myLocationInfo and
        // myPhoneStateListener.
        LocalBroadcastManager.getInstance(this).registerReceiver(mEventReceiver, new IntentFilter(ACTION_EVENT));
        updateSettings();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored, so the null intent of a sticky restart after the process was
        // killed is handled too.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public MyRadioInfo getPhoneStateListener() {
        return myPhoneStateListener;
    }

    public MyLocationInfo getLocationInfo() {
        return myLocationInfo;
    }

    /**
     * Events are collected while the events database is on; cells are looked up unless the cell
     * database service is the first option ("none"). Location restarts with the current refresh.
     */
    public void updateSettings() {
        String[] cellDBvalues = getResources().getStringArray(R.array.array_celldb_options);
        myPhoneStateListener.setCollectEvent(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.preference_eventsdb_key), false));
        // A stored value equal to the first array entry turns look-ups off, any other turns them
        // on; with nothing stored, the second entry is compared instead.
        myPhoneStateListener.setCellsAddressFind(!cellDBvalues[0].equals(PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.preference_title_celldb_key), cellDBvalues[1])));
        myLocationInfo.startLocation();
    }

    @Override
    public void onDestroy() {
        // LISTEN_NONE unregisters each listener, before MyRadioInfo's own onDestroy runs.
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mTelephonyManager.listen(mIncomingCallListener, PhoneStateListener.LISTEN_NONE);
        myLocationInfo.stopLocation();
        myPhoneStateListener.onDestroy();
        // Without this the receiver would stay registered with LocalBroadcastManager after the
        // service is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventReceiver);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
