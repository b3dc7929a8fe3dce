package com.s0l.netmon.locationinfo;

import android.location.LocationManager;

/**
 * Ignores passive location updates that arrive shortly after an update from another provider.
 */
public class myNetworkLocationIgnorer {

    public static final long GPS_WAIT_TIME = 500L;
    private long mLastGps = 0L;

    /**
     * A non-passive update records its time; passive updates before that time plus 500 ms are
     * ignored, e.g. after 1000, passive 1400 is ignored and 1500 is not.
     */
    public boolean shouldIgnore(String pProvider, long pTime) {
        if (!LocationManager.PASSIVE_PROVIDER.equals(pProvider)) {
            mLastGps = pTime;
        } else if (pTime < mLastGps + GPS_WAIT_TIME) {
            return true;
        }
        return false;
    }

}
