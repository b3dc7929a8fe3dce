/*
 * Robolectric checks of the main activity after start-up. Both tests start the service and play
 * the first step of the GSM scenario before starting the activity, so it opens on data already
 * delivered; the second test then recreates the activity as a rotation does.
 */
package com.s0l.netmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.s0l.netmon.frames.CellularInfo;
import com.s0l.netmon.host.Device;
import com.s0l.netmon.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NetMonActivityTest {
    @Test
    public void startsOnCellInfoWithTheServiceBound() throws Exception {
        Host host = new Host();
        host.startService();
        new Device().play(Device.read("stubs/device/gsm.txt").get(0));
        NetMonActivity activity = host.startActivity();

        assertTrue(activity.bound);
        assertNotNull(NetMonActivity.getRadio());
        assertTrue(activity.getFragmentManager().findFragmentByTag("info") instanceof CellularInfo);
        assertEquals(7, ((android.support.design.widget.NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().size());
        assertTrue(Host.texts(activity.findViewById(R.id.fragment_container)).contains("Operator: MegaFon"));
    }

    @Test
    public void aRotatedScreenShowsTheSameFrame() throws Exception {
        Host host = new Host();
        host.startService();
        new Device().play(Device.read("stubs/device/gsm.txt").get(0));
        host.startActivity();
        // The recreated instance is read, not the original, and no new scenario step is played, so
        // the operator line must come from state kept across the recreation.
        NetMonActivity rotated = host.activity.recreate().get();
        Host.run(Duration.ofMillis(1500));
        assertTrue(Host.texts(rotated.findViewById(R.id.fragment_container)).contains("Operator: MegaFon"));
    }
}
