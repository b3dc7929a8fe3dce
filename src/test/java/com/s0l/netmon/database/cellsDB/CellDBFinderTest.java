/*
 * Robolectric tests of cell and Wi-Fi position look-ups against a helper server that the class
 * starts as a separate Java process on local port 443. Each look-up test goes through lookUp:
 * choose a service, start the service, play the first GSM step, start the activity, empty both
 * cell tables, move to a new cell, wait, then read what MyRadioInfo's cells database kept.
 * switchTo changes the service mid-test without restarting anything. One further test opens a
 * hand-made version-3 database file through the current helper, and another reads the coordinates
 * WiFiDBAdressFinder hands to its listener.
 */
package com.s0l.netmon.database.cellsDB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.database.cellsDB.find.CellsDBAdapter;
import com.s0l.netmon.database.cellsDB.find.CellsDBSQLHelper;
import com.s0l.netmon.database.wiFiDB.WiFiDBAdressFinder;
import com.s0l.netmon.database.wiFiDB.UpdateWiFiDBAddressListener;
import com.s0l.netmon.frames.WiFiTabletInfo;
import com.s0l.netmon.host.Device;
import com.s0l.netmon.host.Host;
import com.s0l.netmon.radioinfo.MyRadioInfo;
import com.s0l.netmon.tools.GeoPoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Look-ups through the location services' stand-in (stubs/lbs), run as its own process. */
@RunWith(RobolectricTestRunner.class)
public class CellDBFinderTest {
    /**
     * Shared by every test of the class: started once before them and destroyed after all of them.
     */
    private static Process server;
    private final Device device = new Device();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Runs the single-file source with the test JVM's own java; output and errors go to
        // target/lbs/server.log, whose directory must already exist or start() throws.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/lbs/LbsServer.java")
                .redirectErrorStream(true).redirectOutput(new File("target/lbs/server.log")).start();
        // Up to 300 tries 100 ms apart, about 30 seconds, until a local connect succeeds; if none
        // does, the method returns without error.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
    }

    /**
     * The service choice is committed before startService so NetMonService.updateSettings reads it
     * in onCreate, and both cell tables are emptied after start-up so only the cell played next
     * can end up stored.
     */
    private MyRadioInfo lookUp(String service, String cell) throws Exception {
        Host host = new Host();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(host.app.getString(R.string.preference_title_celldb_key), service).commit();
        host.startService();
        device.play(Device.read("stubs/device/gsm.txt").get(0));
        host.startActivity();
        MyRadioInfo radio = NetMonActivity.getRadio();
        radio.mCellsDBAdapter.cleanDatabase();
        radio.mCellsCLFDBAdapter.cleanCLFDatabase();
        // The first number is the cell id that the tests later check with assertStored.
        device.play(Collections.singletonMap("cell", cell));
        Host.run(Duration.ofSeconds(3));
        return radio;
    }

    private static void assertStored(MyRadioInfo radio, long cid, int latE6, int lonE6) {
        GeoPoint at = radio.mCellsDBAdapter.getCellDBCoordinats(cid);
        assertNotNull(at);
        assertEquals(latE6, at.getLatitudeE6());
        assertEquals(lonE6, at.getLongitudeE6());
    }

    @Test
    public void googleLooksUpTheNewCell() throws Exception {
        MyRadioInfo radio = lookUp("Google", "12346,7701");
        assertStored(radio, 12346, 55760186, 37618711);
        assertEquals("Moscow, Teatralny proyezd, 5", radio.mCellsDBAdapter.getCellDBAddress(12346L));
    }

    @Test
    public void yandexLooksUpTheNewCell() throws Exception {
        assertStored(lookUp("Yandex", "22013,7702"), 22013, 55752004, 37633110);
    }

    @Test
    public void openCellIdLooksUpTheNewCell() throws Exception {
        assertStored(lookUp("OpenCellID", "12345,7701"), 12345, 55755831, 37617673);
    }

    /** Chooses the service in the settings, as a user does, then moves to the cell. */
    private void switchTo(MyRadioInfo radio, String service, String cell) throws Exception {
        // Unlike lookUp, no new service or activity is started; the choice is committed through
        // the running activity's preferences and the same MyRadioInfo is kept.
        NetMonActivity.mContext.mPreferences.edit()
                .putString(NetMonActivity.mContext.getString(R.string.preference_title_celldb_key), service).commit();
        device.play(Collections.singletonMap("cell", cell));
        Host.run(Duration.ofSeconds(3));
    }

    @Test
    public void anUnknownCellOrNoServiceStoresNothing() throws Exception {
        MyRadioInfo radio = lookUp("Google", "55555,7701");
        // A cell the server does not know must leave no address under each of the three services
        // in turn.
        assertFalse(radio.mCellsDBAdapter.isCellsDBHasAddress(55555L));
        for (String service : new String[]{"Yandex", "OpenCellID"}) {
            switchTo(radio, service, "55555,7701");
            assertFalse(service, radio.mCellsDBAdapter.isCellsDBHasAddress(55555L));
        }
        // Log lines are counted before choosing none and again after the move; equal counts mean
        // the server wrote nothing while none was set.
        long requests = Files.lines(Paths.get("target/lbs/server.log")).count();
        switchTo(radio, "none", "12346,7701");
        assertFalse(radio.mCellsDBAdapter.isCellsDBHasAddress(12346L));
        assertEquals(requests, Files.lines(Paths.get("target/lbs/server.log")).count());
    }

    @Test
    public void aVersion3FileWithATrigColumnAndARowWithoutCoordinatesIsUpgraded() throws Exception {
        // Hand-builds a version-3 file with an extra COSLAT column and a row whose coordinates are
        // null, then opens it through the current CellsDBSQLHelper and searches it.
        CellsDBSQLHelper helper = new CellsDBSQLHelper(RuntimeEnvironment.getApplication());
        File file = new File(helper.getDatabaseName());
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table cells_DB(_id integer primary key autoincrement, cellid integer, address text, latitude text, longitude text, radio_type text, COSLAT real)");
        old.execSQL("insert into cells_DB(cellid, address, latitude, longitude) values (?, ?, ?, ?)", new Object[]{1, "nowhere", null, null});
        old.execSQL("insert into cells_DB(cellid, address, latitude, longitude) values (?, ?, ?, ?)", new Object[]{2, "Moscow", "55.7558", "37.6176"});
        // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its own
        // version to decide whether onUpgrade runs.
        old.setVersion(3);
        old.close();
        CellsDBAdapter cells = new CellsDBAdapter();
        cells.mCellsDbOpenHelper = helper;
        // Radius 1 around the second row's own coordinates; the row with null coordinates must not
        // stop the search from returning it.
        assertEquals("Moscow", cells.searchNeighbours(55.7558, 37.6176, 1).get(0).getAdr());
    }

    @Test
    public void theWiFiFrameGetsTheAccessPointsCoordinates() throws Exception {
        Host host = new Host();
        host.startService();
        device.play(Device.read("stubs/device/wifi.txt").get(0));
        NetMonActivity activity = host.startActivity();
        assertTrue(activity.getFragmentManager().findFragmentByTag("info") instanceof WiFiTabletInfo);
        final Map<String, String> answer = new HashMap<>();
        WiFiDBAdressFinder.setUpdateWiFiAddressListener(new UpdateWiFiDBAddressListener() {
            @Override
            public void updateWiFiDBAddress(HashMap<String, String> found) {
                answer.putAll(found);
            }
        });
        // The same step is played again after the listener is set, so a look-up happens with the
        // listener in place.
        device.play(Device.read("stubs/device/wifi.txt").get(0));
        Host.run(Duration.ofSeconds(2));
        assertEquals("55.753930", answer.get("latitude"));
        assertEquals("37.620795", answer.get("longitude"));
    }
}
