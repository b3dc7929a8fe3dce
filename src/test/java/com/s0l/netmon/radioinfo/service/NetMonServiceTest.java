/*
 * Robolectric tests that run NetMonService against a scripted GSM device and check what reaches
 * its events database and its radio readings. The start helper writes the event preferences,
 * starts the service, plays the first two steps of the GSM scenario, starts the activity and then
 * empties the events database. playEvents then triggers one event of each kind, and events gives
 * queued work a second of Host time before it reads the database back. The last test skips start,
 * so the preferences it reads are whatever the app falls back to.
 */
package com.s0l.netmon.radioinfo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.database.eventsDB.eventDBinfo;
import com.s0l.netmon.host.Device;
import com.s0l.netmon.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetMonServiceTest {
    /**
     * Set again by every start call, and also by the last test, which builds its own Host.
     */
    private Host host;
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh Device, whose
     * constructor sets traffic flow back to zero.
     */
    private final Device device = new Device();

    private NetMonService start(boolean eventsOn) throws Exception {
        host = new Host();
        // Committed synchronously before the service starts, so all three switches are already
        // stored when it comes up.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.preference_eventsdb_key), eventsOn)
                .putBoolean(host.app.getString(R.string.preference_eventsdb_collect_reselect_key), true)
                .putBoolean(host.app.getString(R.string.preference_eventsdb_collect_outgoing_key), true)
                .commit();
        NetMonService service = host.startService();
        // Only steps one and two run here; step three is held back for playEvents, so the scenario
        // file must have at least three steps.
        for (Map<String, String> step : Device.read("stubs/device/gsm.txt").subList(0, 2)) device.play(step);
        host.startActivity();
        // Anything the setup steps recorded is removed, so later assertions see only the events
        // played afterwards.
        service.getPhoneStateListener().mEventsDBAdapter.cleanEventsDatabase();
        return service;
    }

    private Map<String, String> events(NetMonService service) {
        Host.run(Duration.ofSeconds(1));
        Map<String, String> found = new HashMap<>();
        // The search point and the two numeric arguments are fixed; every event the tests expect
        // has to come back from this one query.
        List<eventDBinfo> events = service.getPhoneStateListener().mEventsDBAdapter.searchEvents("", 55.754673, 37.621544, 1, 100);
        // Keyed by event type, so if a type occurs twice, the entry later in the list overwrites
        // the earlier one.
        for (eventDBinfo e : events) found.put(e.getEvent(), e.getMisk());
        return found;
    }

    private void playEvents() throws Exception {
        // The held-back third scenario step runs first, with 200 ms of Host time afterwards,
        // before the scripted events follow.
        device.play(Device.read("stubs/device/gsm.txt").get(2));
        Host.run(Duration.ofMillis(200));
        // Moving from the scenario's cell 12345 to cell 12346 with lac 7701 is what yields the
        // reselect event checked below.
        device.play(parse("cell=12346,7701"));
        device.play(parse("outgoing=+74951234567"));
        device.play(parse("call=ringing,+74997654321"));
        device.play(parse("call=idle"));
    }

    /**
     * Turns one "key=value" text into a single-entry step map; unlike Device.read, it does not
     * split on ";".
     */
    private static Map<String, String> parse(String step) {
        Map<String, String> m = new HashMap<>();
        // Splitting at the first "=" only keeps any later "=" inside the value; a text with no "="
        // at all fails at kv[1].
        String[] kv = step.split("=", 2);
        m.put(kv[0], kv[1]);
        return m;
    }

    @Test
    public void eachKindOfEventLandsInTheEventsDatabase() throws Exception {
        NetMonService service = start(true);
        playEvents();
        Map<String, String> found = events(service);
        // The misk text names both cells, 12345 from the scenario steps and 12346 from playEvents.
        assertTrue(found.get("reselect").contains("Old cell = 12345\nNew cell = 12346"));
        assertEquals("+74951234567", found.get("outgoingcall"));
        assertEquals("+74997654321", found.get("incomecall"));
    }

    @Test
    public void aCdmaBaseStationIsTheServingCell() throws Exception {
        NetMonService service = start(false);
        // With the network type switched to CDMA, the next step places the phone on base station
        // 4321, network 12, system 3.
        device.play(parse("network=cdma"));
        device.play(parse("cdmacell=4321,12,3"));
        // The base station id, not the network or system id, ends up as the listener's cell id.
        assertEquals(4321, service.getPhoneStateListener().mCellId.intValue());
    }

    @Test
    public void noEventIsStoredWhileTheEventsDatabaseIsOff() throws Exception {
        NetMonService service = start(false);
        playEvents();
        // The same events as in the first test are played, but with the events switch off the
        // database stays empty.
        assertTrue(events(service).isEmpty());
    }

    @Test
    public void radioReadingsAndSettingsReachTheServiceThroughTheActivity() throws Exception {
        host = new Host();
        host.startService();
        // Plays every scenario step before the activity starts, unlike start, which plays only
        // two.
        for (Map<String, String> step : Device.read("stubs/device/gsm.txt")) device.play(step);
        NetMonActivity activity = host.startActivity();
        // The readings are checked through the activity's static radio object, not through the
        // service.
        assertEquals(12345, (int) NetMonActivity.getRadio().mCellId);
        assertEquals(-73, NetMonActivity.getRadio().mSignalStrengthDbm);
        assertTrue(NetMonActivity.getRadio().getCellsAddressFind());

        SharedPreferences prefs = activity.mPreferences;
        // Setting the cell database preference to "none" turns off address lookup, which the next
        // assertion reads straight back.
        prefs.edit().putString(activity.getString(R.string.preference_title_celldb_key), "none").commit();
        assertFalse(NetMonActivity.getRadio().getCellsAddressFind());
        // A refresh setting of "30 s" shows up as 30 in the location object's refresh field.
        prefs.edit().putString(activity.getString(R.string.preference_title_location_refresh_key), "30 s").commit();
        assertEquals(30, NetMonActivity.getLocation().iLocationRefresh);
    }
}
