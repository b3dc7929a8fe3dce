/*
 * Stand-in for the device's traffic counters, on top of Robolectric's: a scenario gives the data
 * traffic as bytes a second (Device's "traffic" key), and the total counters grow by that much at
 * each whole second that passes, so that a one-second sample of them sees the bytes move.
 */
package com.s0l.netmon.host;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Implements(TrafficStats.class)
public class DeviceTrafficStats extends ShadowTrafficStats {
    private static long rxRate, txRate, rxBytes, txBytes, since = System.nanoTime();

    /** From now on the totals grow by rx bytes received and tx bytes sent a second. */
    static synchronized void flow(long rx, long tx) {
        rxBytes = getTotalRxBytes();
        txBytes = getTotalTxBytes();
        since = System.nanoTime();
        rxRate = rx;
        txRate = tx;
    }

    private static long seconds() {
        return (System.nanoTime() - since) / 1_000_000_000L;
    }

    @Implementation
    protected static synchronized long getTotalRxBytes() {
        return rxBytes + rxRate * seconds();
    }

    @Implementation
    protected static synchronized long getTotalTxBytes() {
        return txBytes + txRate * seconds();
    }
}
