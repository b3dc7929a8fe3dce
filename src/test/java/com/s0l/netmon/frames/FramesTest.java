/*
 * Robolectric tests, with native graphics, of the frames reached from the navigation drawer,
 * checked through the fragment container's text, the signal bar, button backgrounds, the chart's
 * series, shown dialogs and saved screenshots. Most go through show(), which builds a new Host and
 * Device, starts the service, plays a scenario from stubs/device, starts the activity and opens
 * one drawer entry; the fields keep that run's objects for the checks that follow. The last test
 * goes on past show() through the exit question, a service stop and a second start.
 */
package com.s0l.netmon.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.widget.ExpandableListView;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.host.Device;
import com.s0l.netmon.host.Host;
import com.s0l.netmon.radioinfo.service.NetMonService;
import com.s0l.netmon.widgets.MySStrength;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The frames as the drawer opens them, fed by the device scenarios of stubs/device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesTest {
    private Host host;
    private NetMonActivity activity;
    private Device device;

    /**
     * item 0 skips the drawer, leaving the frame the activity chose by itself, as the Wi-Fi-only
     * and no-radio tests need.
     */
    private String show(String scenario, int item) throws Exception {
        host = new Host();
        device = new Device();
        // Step 0 is played before the activity starts and the rest after the drawer choice, each
        // after 300 ms; a one-step scenario plays nothing in the loop.
        List<Map<String, String>> steps = Device.read("stubs/device/" + scenario + ".txt");
        host.startService();
        device.play(steps.get(0));
        activity = host.startActivity();
        if (item != 0)
            ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        for (Map<String, String> step : steps.subList(1, steps.size())) {
            Host.run(Duration.ofMillis(300));
            device.play(step);
        }
        // A final 1.5 s before reading; the checks below expect the texts with line breaks between
        // them.
        Host.run(Duration.ofMillis(1500));
        return Host.texts(activity.findViewById(R.id.fragment_container));
    }

    private int bar() {
        return ((MySStrength) activity.findViewById(R.id.progressBar_SStrength)).getProgress();
    }

    @Test
    public void cellInfoShowsGsmWithItsNeighbourRows() throws Exception {
        String gsm = show("gsm", R.id.info);
        // BER directly follows CID for the serving cell.
        assertTrue(gsm.contains("CID: 12345\nBER: 0"));
        // 20 is the progress this scenario's signal reading must give the bar.
        assertEquals(20, bar());
        // neighbour rows: every cell the radio reports after the serving one
        assertTrue(gsm.contains("CID: 12346\nLAC: 7701\nCID: 22013\nLAC: 7702"));
        // connected, data=inout and 250000 bytes received a second: both icons, and the speed loop's DL
        assertEquals(R.drawable.ic_action_upload, shadowOf(activity.findViewById(R.id.buttonDataUp).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_action_download, shadowOf(activity.findViewById(R.id.buttonDataDown).getBackground()).getCreatedFromResId());
        // Only a leading digit from 1 to 9 after DL is required, not an exact figure.
        assertTrue(gsm, gsm.matches("(?s).*DL: [1-9].*"));
    }

    @Test
    public void cellInfoShowsUmtsAsRncAndCellId() throws Exception {
        String umts = show("umts", R.id.info);
        // UMTS shows RNC and CID on one line, between LAC and PSC.
        assertTrue(umts.contains("Network: UMTS\nLAC: 7810\nRNC: 4001 CID: 11\nPSC: 301"));
        assertEquals(13, bar());
    }

    @Test
    public void cellInfoShowsLteAsEnbAndSectorWithItsReadings() throws Exception {
        String lte = show("lte", R.id.info);
        assertTrue(lte.contains("Operator:Beeline (R)"));
        // The whole LTE block in this exact order, from TAC down to RSSI.
        assertTrue(lte.contains("TAC: 7800\neNB: 5000 CID: 3\nPCI: 301\nTA: 3\nRSRP: -95 dBm\nRSRQ: -10 dB\nSNR: 12.0 dB\nCQI: 12\nRSSI: -63 dBm"));
        assertEquals(15, bar());
    }

    @Test
    public void cellInfoSaysNoServiceOutOfService() throws Exception {
        // startsWith: nothing may come before the message in the container.
        assertTrue(show("noservice", R.id.info).startsWith("No service"));
    }

    @Test
    public void cellInfoSaysNoServiceWhenThePhoneLosesIt() throws Exception {
        show("gsm", R.id.info);
        // All noservice steps are played on the running GSM frame, without the 300 ms gaps show()
        // puts between steps.
        for (Map<String, String> step : Device.read("stubs/device/noservice.txt")) device.play(step);
        Host.run(Duration.ofMillis(1500));
        assertTrue(Host.texts(activity.findViewById(R.id.fragment_container)).startsWith("No service"));
    }

    @Test
    public void driveModeShowsTheServingCell() throws Exception {
        assertTrue(show("lte", R.id.drive).contains("LTE\nTAC: 7800\neNB: 5000 CID: 3\nPCI: 301\n-95 dBm\nRSRQ: -10 dB"));
        // Same "info" tag as the cell frame; only the fragment class tells drive mode apart.
        assertTrue(activity.getFragmentManager().findFragmentByTag("info") instanceof DriveMode);
    }

    @Test
    public void neighboursChartsTheServingCellAndItsNeighbours() throws Exception {
        show("gsm", R.id.neighbours);
        com.androidplot.xy.XYPlot plot = activity.findViewById(R.id.SStrengthHistoryPlot);
        StringBuilder titles = new StringBuilder();
        // Series are read in the plot's order; startsWith allows more series after the serving
        // cell and its two neighbours.
        for (Object series : plot.getSeriesSet()) titles.append(((com.androidplot.xy.XYSeries) series).getTitle()).append(';');
        assertTrue(titles.toString(), titles.toString().startsWith("CID: 12345;CID: 12346;CID: 22013;"));
    }

    @Test
    public void gpsShowsTheSatellites() throws Exception {
        assertTrue(show("umts", R.id.gps).contains("GPS Info visible: 5 in fix: 4"));
    }

    @Test
    public void aWiFiOnlyDeviceGetsTheWiFiFrameWithItsScanList() throws Exception {
        String wifi = show("wifi", 0);
        assertTrue(activity.getFragmentManager().findFragmentByTag("info") instanceof WiFiTabletInfo);
        assertTrue(wifi.contains("SSID: \"HomeNet\"\nBSSID: 00:1a:2b:3c:4d:5e"));
        assertEquals(2, ((ExpandableListView) activity.findViewById(R.id.ScanListView)).getExpandableListAdapter().getGroupCount());
        assertTrue(wifi.contains("HomeNet\nCafe"));

        // "none" takes Wi-Fi away; 300 ms later the SSID line must be gone.
        device.play(Map.of("wifi", "none"));
        Host.run(Duration.ofMillis(300));
        assertFalse(Host.texts(activity.findViewById(R.id.fragment_container)).contains("SSID: \"HomeNet\""));
    }

    @Test
    public void aDeviceWithoutRadioOrWiFiGetsTheErrorDialog() throws Exception {
        show("noradio", 0);
        StringBuilder messages = new StringBuilder();
        // Every shown dialog is searched, so the error is found even if another dialog came after
        // it.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            messages.append(shadowOf((AlertDialog) dialog).getMessage()).append('\n');
        assertTrue(messages.toString().contains(activity.getString(R.string.ErrorApp_NoAnyRadio)));
    }

    @Test
    public void theScreenshotIsSavedAsAnImage() throws Exception {
        show("gsm", R.id.info);
        shadowOf(activity).clickMenuItem(R.id.menu_screenshot);
        // Exactly one PNG must appear in the NetMon folder for one menu click.
        File[] shots = new File(Environment.getExternalStorageDirectory(), "NetMon").listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, shots.length);
        // decodeFile returns null for bytes that are not an image, so this proves the file is
        // readable.
        assertNotNull(BitmapFactory.decodeFile(shots[0].getPath()));
    }

    @Test
    public void exitAsksFirstStopsTheServiceAndTheNextStartReopensTheFrame() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean("stop_service_on_exit", true).commit();
        show("gsm", R.id.drive);
        // Back asks first; the question is the latest dialog, and its negative button cancels the
        // exit.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(Duration.ofMillis(100));
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer both finishes the activity and, with stop_service_on_exit on, stops
        // NetMonService.
        Host.run(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        assertEquals(NetMonService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());

        // A new start after the finish must reopen drive mode, the frame last chosen.
        NetMonActivity again = host.startActivity();
        assertTrue(again.getFragmentManager().findFragmentByTag("info") instanceof DriveMode);
        // With the exit question turned off, Back finishes at once, so no dialog is clicked.
        again.mPreferences.edit().putBoolean(again.getString(R.string.preference_title_exit_key), false).commit();
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }
}
