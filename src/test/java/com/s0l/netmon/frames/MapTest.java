/*
 * Robolectric tests of the map frame, GMapv2. openMap writes the preferences, starts the service,
 * plays the GSM scenario's first step, starts the activity, optionally adds a CLF import, one cell
 * row and one event row, then opens the map from the drawer and plays the remaining steps. mapOf
 * gets the frame's GoogleMap into the map field, and markers() lists the visible markers by title.
 * The tests cover marker positions before and after the device moves, the fields read from the CLF
 * file, and the map controls with the map type surviving a restart.
 */
package com.s0l.netmon.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.database.cellsDB.cellsDBinfo;
import com.s0l.netmon.host.Device;
import com.s0l.netmon.host.Host;
import com.s0l.netmon.radioinfo.MyRadioInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The map frame, with cells from a CLF file and from the cells database around the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    private Host host;
    private final Device device = new Device();
    private NetMonActivity activity;
    private GoogleMap map;

    private GMapv2 openMap(boolean withCells) throws Exception {
        host = new Host();
        // Events and reselects shown, clustering off so each cell is its own marker, no cell
        // look-ups, and no exit question, which the last test's exit relies on.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("eventsdb", true).putBoolean("show_reselect", true).putBoolean("clustering", false)
                .putString("celldb", "none").putBoolean("ask_on_exit", false).commit();
        host.startService();
        List<Map<String, String>> steps = Device.read("stubs/device/gsm.txt");
        device.play(steps.get(0));
        activity = host.startActivity();
        // The CLF import and the two inserted rows go in before the map entry is opened, so they
        // exist when the map frame opens.
        if (withCells) {
            MyRadioInfo radio = NetMonActivity.getRadio();
            Host.importClf("samples/moscow.clf");
            ContentValues cell = new ContentValues();
            cell.put("cellid", "777");
            cell.put("latitude", "55.760000");
            cell.put("longitude", "37.630000");
            cell.put("radio_type", "1");
            radio.mCellsDBAdapter.insertCell(cell);
            ContentValues event = new ContentValues();
            event.put("type", "reselect");
            // An event row uses the same keys NetMonService's mEventReceiver writes: type, misk,
            // latitude and longitude.
            event.put("misk", "Old cell = 12346\nNew cell = 12345");
            event.put("latitude", 55.755);
            event.put("longitude", 37.622);
            radio.mEventsDBAdapter.insertEvent(event);
        }
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.map, 0);
        // Unlike FramesTest.show, the remaining steps are played back to back and only then does
        // time run.
        for (Map<String, String> step : steps.subList(1, steps.size())) device.play(step);
        Host.run(Duration.ofSeconds(3));
        return mapOf(activity);
    }

    /** The map frame that the activity shows, with its map in {@link #map}. */
    private GMapv2 mapOf(NetMonActivity shown) {
        GMapv2 frame = (GMapv2) shown.getFragmentManager().findFragmentByTag("map");
        // The callback fills map, and 300 ms of Host.run let it happen before returning; if it has
        // not run, map keeps its earlier value, null in a fresh test instance.
        frame.mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        Host.run(Duration.ofMillis(300));
        return frame;
    }

    /** The visible markers by title, with their positions. */
    private Map<String, LatLng> markers() {
        // TreeMap sorts by title, so keySet().toString() gives a fixed order to compare against.
        Map<String, LatLng> found = new TreeMap<>();
        // Hidden markers are skipped, so cells made invisible don't count.
        for (Marker m : map.getMarkers()) if (m.isVisible()) found.put(m.getTitle(), m.getPosition());
        return found;
    }

    @Test
    public void theMapShowsThePositionTheServingCellTheNeighboursAndTheEvents() throws Exception {
        openMap(true);
        String texts = Host.texts(activity.findViewById(R.id.fragment_container));
        // The status text starts with the GPS fix, then the serving cell's CID, LAC and level.
        assertTrue(texts, texts.startsWith("GPS: 55.754673°N, 37.621544°E\nCID: 12345, LAC: 7701, RxLev: -73 dBm"));
        Map<String, LatLng> shown = markers();
        assertEquals(new LatLng(55.7558, 37.6176), shown.get("12345"));
        assertEquals(new LatLng(55.7602, 37.6185), shown.get("12346"));
        assertEquals(new LatLng(55.7489, 37.6294), shown.get("22013"));
        assertEquals(new LatLng(55.7576, 37.6135), shown.get("5000/3"));
        assertEquals(new LatLng(55.76, 37.63), shown.get("777"));
        assertEquals(new LatLng(55.755, 37.622), shown.get("reselect"));
        // Exactly these six titles and no other visible marker.
        assertEquals("[12345, 12346, 22013, 5000/3, 777, reselect]", shown.keySet().toString());
        // Only the polyline's first point is checked: it must be the first GPS fix shown in the
        // status text.
        assertEquals(Collections.singletonList(new LatLng(55.754673, 37.621544)), map.getPolylines().get(0).getPoints().subList(0, 1));

        // moving to the Arbat: cells farther than the radius (1 km) go, those within it come
        device.play(Collections.singletonMap("fix", "gps,55.751300,37.600400,5"));
        Host.run(Duration.ofSeconds(3));
        assertEquals("[12345, 4001-11]", markers().keySet().toString());
    }

    @Test
    public void clfRowsAreReadIntoTheirFields() throws Exception {
        openMap(true);
        // Radius 0.1 around the imported row's point; the loop checks only the first result and
        // returns, and an empty result falls through to the AssertionError.
        for (cellsDBinfo cell : NetMonActivity.getRadio().mCellsCLFDBAdapter.searchNeighbours(55.7513, 37.6004, 0.1)) {
            assertEquals("4001", cell.getRNC());
            assertEquals("11", cell.getCID());
            assertEquals("55.751300", cell.getLat());
            assertEquals("37.600400", cell.getLon());
            assertEquals("Moscow, Arbat", cell.getAdr());
            assertEquals(Integer.valueOf(3), cell.getRadioi());
            return;
        }
        throw new AssertionError("no CLF cell found");
    }

    @Test
    public void theMapsControlsChangeTheMapAndTheTypeComesBackAfterARestart() throws Exception {
        // Without cells: no CLF import and no inserted rows.
        GMapv2 frame = openMap(false);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // One click moves from normal to satellite.
        frame.button_setView.performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        frame.button_traffic.performClick();
        assertTrue(map.isTrafficEnabled());
        // Traffic is a toggle: the second click turns it off again.
        frame.button_traffic.performClick();
        assertTrue(!map.isTrafficEnabled());

        // The screenshot must work with the map frame shown too, giving one readable PNG.
        shadowOf(activity).clickMenuItem(R.id.menu_screenshot);
        File[] shots = new File(Environment.getExternalStorageDirectory(), "NetMon").listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, shots.length);
        assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));

        ((Spinner) activity.findViewById(R.id.layers_spinner)).setSelection(3);
        Host.run(Duration.ofMillis(200));
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.exit, 0);
        // Exit through the drawer, then the controller takes the activity down to destroy and a
        // new one is started; the terrain type must come back, so it outlives the activity.
        host.activity.pause().stop().destroy();
        mapOf(host.startActivity());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
    }
}
