/*
 * Main screen of the app. It checks the device for Google Maps, a cellular radio and Wi-Fi, then
 * seeds and loads shared preferences. It builds a navigation drawer that swaps fragments into one
 * container and keeps NetMonService started and bound, so fragments can read radio and location
 * data through static getters. Fragments are tagged "map" for GMapv2 and "info" for all others,
 * and screenshots, preference changes and startup restoration use that tag to find the shown
 * fragment. The integer frame records which drawer entry is shown, is saved on menu exit and picks
 * the start fragment at the next launch.
 */
package com.s0l.netmon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crash.FirebaseCrash;
import com.s0l.netmon.frames.CellularInfo;
import com.s0l.netmon.frames.DriveMode;
import com.s0l.netmon.frames.GMapv2;
import com.s0l.netmon.frames.GPSInfo;
import com.s0l.netmon.frames.Neighbours;
import com.s0l.netmon.frames.WiFiTabletInfo;
import com.s0l.netmon.locationinfo.MyLocationInfo;
import com.s0l.netmon.radioinfo.MyRadioInfo;
import com.s0l.netmon.radioinfo.service.NetMonService;
import com.s0l.netmon.settingsActivity.SettingsActivity;
import com.s0l.netmon.tools.ChangeLog;
import com.s0l.netmon.tools.ErrorDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class NetMonActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static handle to the latest created instance, set in onCreate after the finishing check. The
     * static helpers, dialogs and snackbar calls reach views and resources through it.
     */
    public static NetMonActivity mContext = null;
    public SharedPreferences mPreferences;

    /**
     * Set once in onCreate from the telephony and connectivity checks. Together the two flags
     * decide between WiFiTabletInfo and CellularInfo and whether Neighbours may open.
     */
    public boolean isHaveRadio = false;
    public boolean isHaveWiFi = false;

    /**
     * Turns true only in onServiceConnected, which arrives some time after bindService returns.
     * onResume reads it to decide whether to bind, and onDestroy reads it to decide whether to
     * unbind.
     */
    public boolean bound = false;
    /**
     * Static so that getRadio and getLocation work without an activity instance. It is null before
     * the connection arrives and after the connection is lost.
     */
    private static NetMonService myService = null;

    /**
     * Loaded from preferences. When true, the back key and the drawer exit entry ask for
     * confirmation before ExitFromMenu.
     */
    public boolean askOnExit = true;
    public int mapType = 0;

    // Google ADs view
    AdView mAdView = null;

    /**
     * Read from preferences and consulted only by ExitFromMenu. Exit stops the service whatever
     * this holds.
     */
    private boolean isStopServiceOnExit = false;

    // drawer
    private static DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private android.support.v7.app.ActionBarDrawerToggle actionBarDrawerToggle;
    public Toolbar toolbar;

    // current frame
    private int frame = 0;

    /**
     * Publishes the bound service into the static myService. The binder is cast to
     * NetMonServiceBinder, so this connection only fits NetMonService.
     */
    ServiceConnection sConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            myService = ((NetMonService.NetMonServiceBinder) binder)
                    .getService();
            bound = true;

        }

        // The framework calls this when the service connection is lost, not on a normal unbind.
        // Clearing both fields makes the static getters return null and lets onResume bind again.
        public void onServiceDisconnected(ComponentName name) {
            myService = null;
            bound = false;

        }
    };

    /**
     * Used by the startup error dialogs. It stops the background service unconditionally and
     * finishes without saving the shown frame.
     */
    public void Exit() {
        stopService(new Intent(this, NetMonService.class));
        finish();
    }

    /**
     * Normal exit path for the back key and the drawer. The service keeps running unless the user
     * chose to stop it. The frame code is written with apply so that the next onCreate reopens the
     * same screen.
     */
    public void ExitFromMenu() {

        if (isStopServiceOnExit) { // call stop service
            stopService(new Intent(this, NetMonService.class));
        }

        // save last opened frame
        mPreferences.edit().putInt("frame", frame).apply();

        finish();
    }

    /**
     * Returns null until the service connection has arrived, so callers must handle null during
     * startup.
     */
    public static MyRadioInfo getRadio() {
        return myService == null ? null : myService.getPhoneStateListener();
    }

    /**
     * Follows the same null rule as getRadio, for the location source.
     */
    public static MyLocationInfo getLocation() {
        return myService == null ? null : myService.getLocationInfo();
    }

    /**
     * Asks the package manager for the Maps package. A NameNotFoundException means it is not
     * installed.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs in onCreate after the default values are written, and again from
     * onSharedPreferenceChanged. frame comes from the "frame" key that ExitFromMenu stores, and is
     * 0 when that key was never saved.
     */
    @SuppressLint("CommitTransaction")
    private void loadMainPreferences() {
        isStopServiceOnExit = mPreferences.getBoolean(
                getString(R.string.preference_title_service_key), false);
        mapType = 0;
        askOnExit = mPreferences.getBoolean(
                getString(R.string.preference_title_exit_key), true);
        frame = mPreferences.getInt("frame", 0);
    }

    private boolean isPhoneHaveVoiceModule() { // Check if phone have SIM module or not?
        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int PhoneType = mTelephonyManager.getPhoneType();
        int SimState = mTelephonyManager.getSimState();

        // Reports no radio only when both conditions hold: no phone type, and a SIM state of
        // unknown or absent. A GSM phone without a SIM, or PHONE_TYPE_NONE with a ready SIM, still
        // counts as having a radio.
        if ((PhoneType == TelephonyManager.PHONE_TYPE_NONE)
                && (SimState == TelephonyManager.SIM_STATE_UNKNOWN || SimState == TelephonyManager.SIM_STATE_ABSENT))

            return false;

        return true;
    }

    private boolean isPhoneHaveWiFiModule() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // True only while Wi-Fi is connected or connecting at this moment. A device with Wi-Fi
        // switched off is therefore treated like one without it.
        return mWifi.isConnectedOrConnecting();
    }

    // Back key: ask before exit (if enabled in preferences)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled, so holding the key does not stack
        // dialogs. Returning true consumes the press, which keeps the default handling from
        // finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (askOnExit) {
                // The positive button exits through ExitFromMenu, and the negative one only closes
                // the dialog.
                ErrorDialog.Show(mContext, getString(R.string.title_exit),
                        getString(R.string.string_exit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                NetMonActivity.this.ExitFromMenu();
                            }
                        }, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }
                        }
                );
            } else ExitFromMenu();
            return true;
        }
        // Every other key goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    //build drawer menu
    private void buildView() {
        //show frame when user select on drawer menu
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            // This method will trigger on item Click of navigation menu
            @SuppressLint("CommitTransaction")
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                //Checking if the item is in checked state or not, if not make it in checked state
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                //Closing drawer on item click
                drawerLayout.closeDrawers();

                // Each branch below swaps one fragment into fragment_container and sets frame to a
                // code that showFrames understands: 0 info, 1 map, 3 drive, 4 GPS, 5 neighbours.
                Fragment f;
                //Check to see which item was being clicked and perform appropriate action
                switch (menuItem.getItemId()) {
                    case R.id.info:
                        // A Wi-Fi-only device gets WiFiTabletInfo. A device with a radio, or with
                        // neither radio nor Wi-Fi, gets CellularInfo.
                        if (isHaveWiFi && !isHaveRadio) {
                            f = new WiFiTabletInfo();
                            getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                        } else {
                            f = new CellularInfo();
                            getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                        }
                        frame = 0;
                        return true;

                    case R.id.map:
                        f = new GMapv2();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "map").commit();
                        frame = 1;
                        return true;

                    case R.id.drive:
                        f = new DriveMode();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                        frame = 3;
                        return true;

                    case R.id.gps:
                        f = new GPSInfo();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                        frame = 4;
                        return true;

                    // Without a radio the current fragment stays and a snackbar explains why, but
                    // frame still becomes 5. After a saved exit, showFrames takes the same branch
                    // at the next start.
                    case R.id.neighbours:
                        if (isHaveRadio) {
                            f = new Neighbours();
                            getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                        } else {
                            ShowErrorSnack(NetMonActivity.mContext.findViewById(R.id.drawer_layout),
                                    NetMonActivity.mContext,
                                    getString(R.string.ErrorApp_NoAnyRadio));
                        }
                        frame = 5;
                        return true;

                    // Settings opens as a separate activity and frame is left unchanged. Edits
                    // made there come back through onSharedPreferenceChanged.
                    case R.id.setings:
                        startActivity(new Intent(NetMonActivity.this, SettingsActivity.class));
                        return true;

                    case R.id.exit:
                        if (askOnExit) {
                            ErrorDialog.Show(NetMonActivity.mContext, getString(R.string.title_exit),
                                    getString(R.string.string_exit),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            NetMonActivity.this.ExitFromMenu();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            return;
                                        }
                                    }
                            );
                        } else NetMonActivity.this.ExitFromMenu();
                        return true;

                    // Reached only by a menu id not listed above. It shows a plain-text snackbar
                    // and still reports the item as handled.
                    default:
                        ShowErrorSnack(NetMonActivity.mContext.findViewById(R.id.drawer_layout),
                                NetMonActivity.mContext,
                                "Somethings Wrong - default");
                        return true;
                }
            }
        });


        // Ties the toolbar's navigation icon to the drawer. The two overrides only call through to
        // the base class.
        actionBarDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // code here will execute once the drawer is closed
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // code here will execute once drawer is opened
                super.onDrawerOpened(drawerView);
            }
        };

        actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);

        // Sets the icon to match the drawer's present state. This is why buildView must run after
        // the toolbar and drawer views are found.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips all setup when the activity is already finishing, so mContext is not replaced.
        if (isFinishing()) return;

        // Records a crash-report breadcrumb before the layout is set.
        FirebaseCrash.log("Activity created");
        setContentView(R.layout.main_activity);
        mContext = this;

        // Google Maps installed?
        if (!isGoogleMapsInstalled()) {
            // Without Maps, the rest of the setup is skipped: no preferences, folders, change log
            // or drawer, and mPreferences stays null. The dialog's only button opens the Maps
            // store page and then calls Exit.
            ErrorDialog.Show(this, getString(R.string.app_name),
                    "Please, install Google Maps",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                            startActivity(intent);
                            NetMonActivity.this.Exit();
                        }
                    });
        } else {
            // Some "Version" of Android don't have SIM module (Tablets, for
            // example)
            // Test is it or not, before start working.
            isHaveRadio = isPhoneHaveVoiceModule();
            // Don't we have some internet channel, too? (test WiFi)
            isHaveWiFi = isPhoneHaveWiFiModule();

            // With neither radio nor Wi-Fi, the dialog leads to Exit, but the setup below still
            // runs while it is showing.
            if (!isHaveRadio && !isHaveWiFi) {
                ErrorDialog.Show(this, getString(R.string.app_name),
                        getString(R.string.ErrorApp_NoAnyRadio),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                NetMonActivity.this.Exit();
                            }
                        }
                );
            }

            // Save preferences to this global var
            mPreferences = PreferenceManager
                    .getDefaultSharedPreferences(this);

            // With readAgain false, the framework does not re-read these defaults after they have
            // been applied, and values already stored are never overwritten. These calls come
            // before loadMainPreferences so that a first run reads the defaults.
            PreferenceManager.setDefaultValues(getApplicationContext(),
                    R.xml.preferences_maps, false);
            PreferenceManager.setDefaultValues(getApplicationContext(),
                    R.xml.preferences_celldb, false);
            PreferenceManager.setDefaultValues(getApplicationContext(),
                    R.xml.preferences_eventsdb, false);
            PreferenceManager.setDefaultValues(getApplicationContext(),
                    R.xml.preferences_adv, false);
            PreferenceManager.setDefaultValues(getApplicationContext(),
                    R.xml.preferences_about, false);
            loadMainPreferences();
            // Registered here and unregistered in onDestroy. From now on, every key change reaches
            // onSharedPreferenceChanged.
            mPreferences.registerOnSharedPreferenceChangeListener(this);

            // Create <app_name>/db/ folder
            File db = new File(Environment.getExternalStorageDirectory(),
                    getString(R.string.app_name) + "/db/");
            if (!db.exists()) {
                try {
                    db.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Create <app_name>/export/ folder
            File export = new File(Environment.getExternalStorageDirectory(),
                    getString(R.string.app_name) + "/export/");
            if (!export.exists()) {
                try {
                    export.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Change log
            ChangeLog cl = new ChangeLog(this);
            // Change log failures are only logged, so they never stop startup.
            try {
                if (cl.firstRun())
                    cl.getLogDialog().show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Show frames
            showFrames(savedInstanceState);

        }

        // Load Google ADs...
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
        // Runs in both branches above, so the banner loads even when Maps is missing.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * The fragments are saved, so a recreated activity shows the same frame again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Wires the toolbar and drawer, then picks a first fragment only on a fresh start. On a
     * recreation the fragment manager restores the earlier fragments, so nothing is added here.
     */
    private void showFrames(Bundle savedInstanceState) {
        //init toolbars and drawer
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        navigationView = findViewById(R.id.navigation_view);
        drawerLayout = findViewById(R.id.drawer_layout);
        // buildView needs toolbar, navigationView and drawerLayout to be set first.
        buildView();

        // now, choose frame
        if (savedInstanceState == null) {
            // do we here orientation change?
            if (getFragmentManager().findFragmentByTag("info") != null
                    && getFragmentManager().findFragmentByTag("info") instanceof DriveMode) {
                // show DriveMode again
                Fragment f = new DriveMode();
                // When an existing "info" fragment is a DriveMode, a new DriveMode replaces it
                // instead of following the saved frame code.
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
            } else {
                // Remove all frames from memory
                try {
                    // Otherwise, leftover "info" and "map" fragments are removed first. Each
                    // removal has its own catch, so one failure does not block the other.
                    if (getFragmentManager().findFragmentByTag("info") != null)
                        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("info")).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (getFragmentManager().findFragmentByTag("map") != null)
                        getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentByTag("map")).commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //Choose start frame
                // is map??
                if (frame == 1) {
                    // Code 1 opens the map under the "map" tag, and codes 3, 4 and 5 follow below.
                    // Any other value, 0 included, falls through to the device-based choice at the
                    // end.
                    Fragment f = new GMapv2();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "map").commit();
                } else if (frame == 3) { // is DriveMode?
                    Fragment f = new DriveMode();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                } else if (frame == 4) { // is GPS info?
                    Fragment f = new GPSInfo();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                } else if (frame == 5) { // is Neighbours?
                    // Follows the same rule as the drawer: without a radio, only a snackbar
                    // appears and no fragment is added.
                    if (isHaveRadio) {
                        Fragment f = new Neighbours();
                        getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                    } else {
                        ShowErrorSnack(NetMonActivity.mContext.findViewById(R.id.drawer_layout), NetMonActivity.mContext, getString(R.string.ErrorApp_NoAnyRadio));
                    }
                } else if (isHaveWiFi && !isHaveRadio) { // Show WiFi
                    Fragment f = new WiFiTabletInfo();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                } else { // else show cellular info - first launch
                    Fragment f = new CellularInfo();
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "info").commit();
                }
            }
        }
    }

    /**
     * Takes the orientation from the resource configuration. If that is undefined, it falls back
     * to the display size: 720 by 1280 gives portrait, 1280 by 720 gives landscape, and equal
     * sides give square. Only portrait returns true.
     */
    public boolean isPortrait() {
        int orientation;
        boolean portrait;
        Display disp;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        disp = wm.getDefaultDisplay();
        orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            Configuration config = getResources().getConfiguration();
            orientation = config.orientation;
            if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                if (disp.getWidth() == disp.getHeight())
                    orientation = Configuration.ORIENTATION_SQUARE;
                else if (disp.getWidth() < disp.getHeight())
                    orientation = Configuration.ORIENTATION_PORTRAIT;
                else
                    orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

        return portrait;
    }

    /**
     * Shows a long snackbar on the given view. ShowErrorSnack and ShowInfoSnack differ only in
     * background color: dark primary for errors, light primary for info.
     */
    public static void ShowErrorSnack(final View mView, final Context ctx, final String str) {
        Snackbar snackbar = Snackbar
                .make(mView, str, Snackbar.LENGTH_LONG);

        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ctx.getResources().getColor(R.color.colorPrimaryDark));

        snackbar.setActionTextColor(ctx.getResources().getColor(R.color.colorAccent));

        // ..and show it
        snackbar.show();
    }

    public static void ShowInfoSnack(final View mView, final Context ctx, final String str) {
        Snackbar snackbar = Snackbar
                .make(mView, str, Snackbar.LENGTH_LONG);

        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ctx.getResources().getColor(R.color.colorPrimaryLight));

        snackbar.setActionTextColor(ctx.getResources().getColor(R.color.colorAccent));

        // ..and show it
        snackbar.show();
    }

    /**
     * Shows the light info snackbar plus an OK action that opens the file at path in an image
     * viewer.
     */
    public static void ShowInfoWithOpenSnack(final View mView, final Context ctx, final String str, final String path) {
        Snackbar snackbar = Snackbar
                .make(mView, str, Snackbar.LENGTH_LONG)
                .setAction(ctx.getText(android.R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        // ctx may be a non-activity context, and starting an activity from one
                        // requires FLAG_ACTIVITY_NEW_TASK.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        File file = new File(path);
                        intent.setDataAndType(Uri.fromFile(file), "image/*");

                        ctx.startActivity(intent);
                    }
                });

        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(ctx.getResources().getColor(R.color.colorPrimaryLight));

        snackbar.setActionTextColor(ctx.getResources().getColor(R.color.colorAccent));

        // ..and show it
        snackbar.show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_screenshot:
                // With a GMapv2 under the "map" tag, the capture is handed to that fragment.
                // Otherwise the whole window is drawn into a PNG inside the app folder on external
                // storage.
                if (getFragmentManager().findFragmentByTag("map") != null && getFragmentManager().findFragmentByTag("map") instanceof GMapv2) {
                    // cool! Google Maps Window??
                    ((GMapv2) getFragmentManager().findFragmentByTag("map")).captureScreen();
                } else {
                String state = Environment.getExternalStorageState();
                // When external storage is not mounted, nothing is saved and no message is shown.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    try {
                        File sdcard = Environment.getExternalStorageDirectory();
                        File mydir = new File(sdcard, getString(R.string.app_name));
                        if (!mydir.exists())
                            mydir.mkdir();

                        // The name carries a GMT timestamp with milliseconds, so two captures in
                        // the same second still get different files.
                        String fname = getSaveDataFilename();

                        String fullpath = mydir.getAbsolutePath() + "/" + fname;
                        // A failure in savePic or convert_layout reaches the catch below, which
                        // reports it instead of the saved message.
                        savePic(convert_layout(), fullpath);
                        ShowInfoWithOpenSnack(NetMonActivity.mContext.findViewById(R.id.drawer_layout),
                                NetMonActivity.mContext,
                                NetMonActivity.mContext.getResources().getString(R.string.screenshot_saved_at) + " " + fname, fullpath);
                    } catch (Exception e) {
                        ShowErrorSnack(NetMonActivity.mContext.findViewById(R.id.drawer_layout),
                                NetMonActivity.mContext,
                                NetMonActivity.mContext.getResources().getString(R.string.screenshot_notsaved) + " " + e.getLocalizedMessage());
                    }
                }
            }
                // Returned for the screenshot item whichever branch ran.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Renders the root decor view through its drawing cache, which exists only while enabled. The
     * bitmap is therefore built between enabling and disabling the cache.
     */
    public Bitmap convert_layout() {
        View v1 = getWindow().getDecorView().getRootView();
        v1.setDrawingCacheEnabled(true);

        Bitmap bMap = Bitmap.createBitmap(v1.getDrawingCache());

        v1.setDrawingCacheEnabled(false);

        return bMap;
    }

    /**
     * Compresses to PNG, a lossless format that ignores the quality value of 90. An IOException is
     * logged and rethrown so the caller's catch reports it, and the finally block closes the
     * stream on both paths.
     */
    private static void savePic(Bitmap b, String strFileName) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(strFileName);
            b.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        } finally {
            if (fos != null)
                fos.close();
        }
    }

    /**
     * Formats the current time in GMT, down to milliseconds, into the datafile_namefmt string.
     * Using GMT keeps names independent of the device time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public String getSaveDataFilename() {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        return String.format(getString(R.string.datafile_namefmt),
                sdf.format(new Date()));
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * mPreferences is null when the Maps check stopped setup, hence the check. bound is cleared
     * before unbinding, so it reads false even if unbindService throws.
     */
    @Override
    public void onDestroy() {
        if (mPreferences != null)
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        if (bound) {
            bound = false;
            try {
                unbindService(sConn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Picks one of three transition pairs before the superclass teardown.
        randomAnimation(); // random Destroy animation
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Binds on every resume while no connection exists, which includes the first resume after
        // onCreate.
        if (!bound)
            isService();
        super.onResume();
    }

    /**
     * Starts the service first if it is not running, so the service stays up after this activity
     * unbinds, then binds with BIND_AUTO_CREATE. Returns whether the bind request was accepted,
     * and false when bindService throws. The parent context is used when this activity is embedded
     * in another.
     */
    public boolean isService() {
        Context context = this.getParent();
        if (context == null)
            context = this;

        // is running?
        if (!isMyServiceRunning()) {
            // start service for update data without GUI
            context.startService(new Intent(this, NetMonService.class));
        }

        // bind to service
        Intent serviceIntent = new Intent(this, NetMonService.class);
        boolean ret = false;
        try {
            ret = context.bindService(serviceIntent, sConn,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns the static service, which is null until connected. onSharedPreferenceChanged calls
     * it only while bound.
     */
    public NetMonService getService() {
        return myService;
    }

    /**
     * Scans every running service for NetMonService's class name and returns false when none
     * matches.
     */
    public boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (NetMonService.class.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("CommitTransaction")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Any key reloads every main preference but the frame shown now. The service is told only
        // while bound, and the map frame gets the same key.
        int shownFrame = frame;
        loadMainPreferences();
        frame = shownFrame;
        if (bound) {
            getService().updateSettings();
        }

        if (getFragmentManager().findFragmentByTag("map") != null && getFragmentManager().findFragmentByTag("map") instanceof GMapv2) {
            // notify GMapv2 about change preferences
            ((GMapv2) getFragmentManager().findFragmentByTag("map")).onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    public void randomAnimation() // when activity Destroyed
    {
        // nextInt(3) yields 0, 1 or 2, so exactly one case runs each time, and each case applies a
        // matching enter and exit animation pair.
        int randomAnimation = new Random().nextInt(3);
        switch (randomAnimation) {
            case 0: {
                overridePendingTransition(this, R.anim.enter_scalein, R.anim.exit_slideout);
            }
            break;
            case 1: {
                overridePendingTransition(this, R.anim.enter_dropin, R.anim.exit_dropout);
            }
            break;
            case 2: {
                overridePendingTransition(this, R.anim.enter_slidein, R.anim.exit_slideout);
            }
            break;
        }
    }

    // Activity.overridePendingTransition looked up through reflection; null when not available
    private static Method overridePendingTransition;

    static {
        // Looked up once, when the class loads. The field and the static method below share a
        // name, which Java allows because fields and methods live in separate namespaces.
        try {
            overridePendingTransition = Activity.class.getMethod("overridePendingTransition",
                    int.class, int.class);
        } catch (NoSuchMethodException e) {
            overridePendingTransition = null;
        }
    }

    /**
     * Call Activity.overridePendingTransition using reflection.
     *
     * @param activity  The calling Activity (e.g. "this")
     * @param animEnter The resource ID of the "enter" animation for the
     *                  new Activity (the one being launched)
     * @param animExit  The resource ID of the "exit" animation for the
     *                  original Activity (the one being paused or finished)
     */
    public static void overridePendingTransition(Activity activity, int animEnter, int animExit) {
        // When the lookup failed, the call does nothing. Any reflective failure is swallowed, so
        // the caller's teardown continues.
        if (overridePendingTransition != null) {
            try {
                overridePendingTransition.invoke(activity, animEnter, animExit);
            } catch (Exception e) {
                // Couldn't call it for some reason
            }
        }
    }

}
