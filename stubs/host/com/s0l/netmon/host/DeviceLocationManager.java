/*
 * Stand-in for the device's location service, on top of Robolectric's: Android keeps the GpsStatus
 * API working for apps that target SDK 30 or lower (NetMon does), while Robolectric's shadow
 * refuses it on every SDK above 30. Here GpsStatus listeners are kept, hear of each satellite
 * status that the device reports, and getGpsStatus gives that status.
 */
package com.s0l.netmon.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@Implements(LocationManager.class)
public class DeviceLocationManager extends ShadowLocationManager {
    private final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
    private GnssStatus lastStatus;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return lastStatus == null ? null : GpsStatus.create(lastStatus, 0);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        super.simulateGnssStatus(status);
        lastStatus = status;
        for (GpsStatus.Listener listener : new ArrayList<>(gpsListeners))
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
