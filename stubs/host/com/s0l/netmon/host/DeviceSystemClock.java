/*
 * Stand-in for the device's clock, on top of Robolectric's: on a phone SystemClock.sleep() makes
 * the calling thread wait, while Robolectric's paused clock only moves its own time forward, so
 * the app's once-a-second background loops would spin without pause. Here sleep waits for real.
 */
package com.s0l.netmon.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class DeviceSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
