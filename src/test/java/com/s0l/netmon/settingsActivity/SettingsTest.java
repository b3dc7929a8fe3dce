/*
 * Robolectric tests of the settings screens, CLF file import, clearing of the databases and the
 * change log. Every test calls startApp, which plays the whole GSM scenario into a running service
 * and activity. The open helper turns a settings header into the fragment SettingsActivity shows
 * for it, and clear builds on open: it presses a clear preference and answers the confirmation
 * dialog either way. Host.importClf loads CLF files, and the tests check the result through the
 * radio's CLF adapter lookups.
 */
package com.s0l.netmon.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.host.Device;
import com.s0l.netmon.host.Host;
import com.s0l.netmon.radioinfo.MyRadioInfo;
import com.s0l.netmon.tools.CLFChooser;
import com.s0l.netmon.tools.ChangeLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host host;

    private NetMonActivity startApp() throws Exception {
        host = new Host();
        host.startService();
        // A new Device is made for each step, so signal, LTE, CDMA and service-state values do not
        // carry over from one step to the next, and traffic flow is reset to zero each time.
        for (java.util.Map<String, String> step : Device.read("stubs/device/gsm.txt")) new Device().play(step);
        return host.startActivity();
    }

    /** Opens a settings header the way PreferenceActivity does on a phone. */
    private PreferenceFragment open(PreferenceActivity.Header header) {
        // Carries the same fragment and argument extras that PreferenceActivity puts on the
        // intent, so SettingsActivity opens directly on the header's screen.
        Intent intent = new Intent(host.app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, header.fragment)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, header.fragmentArguments);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Gives queued work 100 ms of Host time before the fragment is looked up.
        Host.run(Duration.ofMillis(100));
        // Relies on the header's fragment being the first one the fragment manager lists.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void theFiveScreensOpenFromTheirHeaders() throws Exception {
        NetMonActivity activity = startApp();
        ((android.support.design.widget.NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.setings, 0);
        // Choosing the settings item in the navigation menu has to start SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        List<PreferenceActivity.Header> headers = new ArrayList<>();
        // The headers come from a separate SettingsActivity, so the screens opened below do not
        // depend on which activity built the list.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().onBuildHeaders(headers);
        assertEquals(5, headers.size());
        // The keys follow the header order: index 0 holds coord_format, index 4 holds key_about,
        // and each key must exist on its own header's screen.
        String[] keys = {"coord_format", "celldb", "eventsdb", "ask_on_exit", "key_about"};
        for (int i = 0; i < 5; i++) {
            PreferenceFragment screen = open(headers.get(i));
            assertNotNull(keys[i], screen.findPreference(keys[i]));
        }
        // The about entry is on header 4; its summary must start with the version text and it must
        // open the About activity.
        Preference about = open(headers.get(4)).findPreference("key_about");
        assertTrue(about.getSummary().toString().startsWith("Version 1.0 (build 1)"));
        assertEquals("com.s0l.netmon.About", about.getIntent().getComponent().getClassName());
        // Header 1 holds clf_file, whose intent opens the CLFChooser file picker.
        assertEquals(CLFChooser.class.getName(), open(headers.get(1)).findPreference("clf_file").getIntent().getComponent().getClassName());
    }

    @Test
    public void aPickedClfFileIsImportedAndACellInfoAddressComesFromIt() throws Exception {
        NetMonActivity activity = startApp();
        MyRadioInfo radio = NetMonActivity.getRadio();

        // A file that is not CLF must import nothing, so cell 999 has no address afterwards.
        Host.importClf("src/test/resources/not-a-clf.clf");
        assertFalse(radio.mCellsCLFDBAdapter.isCellsDBHasAddress(-1L, 999L, 1L));

        // The two lookups below pass different first and third arguments, and each must find its
        // own row in the same file.
        Host.importClf("samples/moscow.clf");
        assertEquals("Moscow, Red Square", radio.mCellsCLFDBAdapter.getCellDBAddress(-1L, 12345L, 1L));
        assertEquals("Moscow, Tverskaya", radio.mCellsCLFDBAdapter.getCellDBAddress(3L, 5000L, 4L));
        // After a second of Host time, the screen under the fragment container must show the
        // address of cell 12345, the scenario's serving cell.
        Host.run(Duration.ofSeconds(1));
        assertTrue(Host.texts(activity.findViewById(R.id.fragment_container)).contains("Address: Moscow, Red Square"));
    }

    @Test
    public void aSecondFilePickedOnTheSameScreenIsImportedWithItsEmptyLastColumn() throws Exception {
        startApp();
        MyRadioInfo radio = NetMonActivity.getRadio();
        // Both files are picked in one call; the second file's row for cell 777 is found, and cell
        // 12345 from the first file no longer has an address.
        Host.importClf("samples/moscow.clf", "src/test/resources/empty-last-column.clf");
        assertEquals("Moscow, Luzhniki", radio.mCellsCLFDBAdapter.getCellDBAddress(-1L, 777L, 1L));
        assertFalse(radio.mCellsCLFDBAdapter.isCellsDBHasAddress(-1L, 12345L, 1L));
    }

    /**
     * Opens the header that holds the key (2 for keys starting with "events", otherwise 1), fires
     * its click listener, then presses the latest dialog's positive or negative button.
     */
    private void clear(String key, boolean confirm) throws Exception {
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        Robolectric.buildActivity(SettingsActivity.class).setup().get().onBuildHeaders(headers);
        Preference clear = open(headers.get(key.startsWith("events") ? 2 : 1)).findPreference(key);
        // The listener is called directly rather than through a view click, so the dialog it opens
        // is the latest one.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(confirm ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives whatever the button set off 200 ms of Host time before the test checks the
        // databases.
        Host.run(Duration.ofMillis(200));
    }

    /**
     * Fills the events database, the cells database and the CLF data, then checks for each clear
     * action that cancelling leaves the data in place and confirming removes it.
     */
    @Test
    public void clearingTheDatabasesAsksFirst() throws Exception {
        startApp();
        MyRadioInfo radio = NetMonActivity.getRadio();
        ContentValues event = new ContentValues();
        event.put("type", "reselect");
        event.put("misk", "x");
        event.put("latitude", 55.75);
        event.put("longitude", 37.62);
        // One reselect event inside the search area, so the search below can tell whether the
        // event is still there.
        radio.mEventsDBAdapter.insertEvent(event);
        ContentValues cell = new ContentValues();
        cell.put("cellid", "777");
        cell.put("latitude", "55.75");
        cell.put("longitude", "37.62");
        cell.put("address", "Moscow");
        radio.mCellsDBAdapter.insertCell(cell);
        // CLF data is loaded too, because the cell database clear has to empty it as well.
        Host.importClf("samples/moscow.clf");

        clear("eventsdb_clear", false);
        assertFalse(radio.mEventsDBAdapter.searchEvents("", 55.75, 37.62, 1, 10).isEmpty());
        clear("eventsdb_clear", true);
        assertTrue(radio.mEventsDBAdapter.searchEvents("", 55.75, 37.62, 1, 10).isEmpty());

        clear("celldb_clear", false);
        assertTrue(radio.mCellsDBAdapter.isCellsDBHasAddress(777L));
        assertTrue(radio.mCellsCLFDBAdapter.isCellsDBHasAddress(-1L, 12345L, 1L));
        // Confirming the cell database clear must empty both the cells table (cell 777) and the
        // CLF data (cell 12345).
        clear("celldb_clear", true);
        assertFalse(radio.mCellsDBAdapter.isCellsDBHasAddress(777L));
        assertFalse(radio.mCellsCLFDBAdapter.isCellsDBHasAddress(-1L, 12345L, 1L));
    }

    /**
     * Each test starts from fresh app data, so startApp counts as the first start and shows the
     * change log dialog.
     */
    @Test
    public void theChangeLogShowsOnTheFirstStartOnly() throws Exception {
        NetMonActivity activity = startApp();
        // The change log has to be the most recent dialog opened during startApp.
        AlertDialog log = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(log.isShowing());
        assertEquals(activity.getString(R.string.changelog_text), shadowOf(log).getMessage().toString());
        // Once the log has been shown, a new ChangeLog for the same activity no longer reports a
        // first run.
        assertFalse(new ChangeLog(activity).firstRun());
    }
}
