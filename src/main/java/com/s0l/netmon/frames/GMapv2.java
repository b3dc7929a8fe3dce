/*
 * Shows the phone's position, the serving cell tower, nearby cells and logged radio events on a
 * Google map, plus text lines for position, speed, cell identity and Wi-Fi. onResume builds the
 * MapView, and its onMapReady callback sets up the map, a cluster manager and a camera listener.
 * onResume also starts three polling tasks that each wake once per second on a worker thread:
 * DrawInfo refreshes the text and the serving-cell marker, DrawNeighbours loads neighbour cells,
 * and DrawEvents loads logged events. Their progress callbacks do the map drawing and share
 * mPoint, servCellGp and the cluster manager. onPause stops the tasks and saves the zoom, position
 * and map type that loadMainPreferences and onMapReady restore.
 */
package com.s0l.netmon.frames;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;
import com.s0l.netmon.database.cellsDB.cellsDBinfo;
import com.s0l.netmon.database.cellsDB.clf.CLFCellsDBAdapter;
import com.s0l.netmon.database.cellsDB.find.CellsDBAdapter;
import com.s0l.netmon.database.eventsDB.evdb.EventsDBAdapter;
import com.s0l.netmon.database.eventsDB.eventDBinfo;
import com.s0l.netmon.locationinfo.myNetworkLocationIgnorer;
import com.s0l.netmon.radioinfo.MyRadioInfo;
import com.s0l.netmon.radioinfo.myNetworkCellInfoIgnorer;
import com.s0l.netmon.radioinfo.service.NetMonService;
import com.s0l.netmon.tools.GeoPoint;
import com.s0l.netmon.tools.GeoUtils;
import com.s0l.netmon.tools.StyledResourceHelper;
import com.s0l.netmon.tools.ThreadedAsyncTask;
import com.s0l.netmon.tools.overlays.Google.AbstractMarker;
import com.s0l.netmon.tools.overlays.Google.IconizedWindowClusterAdapter;
import com.s0l.netmon.tools.overlays.Google.myClusterRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The fragment serves as its own map-ready callback, my-location listener and layer-spinner
 * listener. Most drawing decisions read the fields below, which are filled by loadMainPreferences
 * and by the lifecycle methods.
 */
public class GMapv2 extends Fragment implements
        GoogleMap.OnMyLocationChangeListener,
        OnMapReadyCallback,
        AdapterView.OnItemSelectedListener {

    public static final String TAG = "GMapv2.mapFragmen";
    private static final String PREFIX = NetMonService.class.getName() + ".";
    /**
     * Composed from the service class name plus "ACTION_EVENT", so the action string is scoped to
     * that service's package.
     */
    public static final String ACTION_EVENT = PREFIX + "ACTION_EVENT";
    public MapView mMapView;
    public AbstractMarker chosenMarker;
    public Cluster<AbstractMarker> chosenCluster;
    public ImageButton button_setView, button_traffic;
    public MyRadioInfo myPhoneStateListener;
    public TextView position, rf_info, wifi_info;
    /**
     * Holds one of the LOCATION_FMT_* values chosen in loadMainPreferences, and is passed to
     * GeoUtils.getLocation when the position line is built.
     */
    public int mLocationFmt = 0;
    public boolean showCellData = true;
    public boolean autoCenter = true;
    public CellsDBAdapter mCellsDBAdapter = null;
    public CLFCellsDBAdapter mCellsCLFDBAdapter = null;
    public EventsDBAdapter mEventsDBAdapter = null;
    public static final int
            LOCATION_FMT_DD = 0,
            LOCATION_FMT_DDM = 1,
            LOCATION_FMT_DDMS = 2;
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile GMapv2 instance = null;
    /**
     * num and radius come from the neighbour preferences, while nume and radiuse come from the
     * event preferences; loadMainPreferences replaces a zero count with 5 and a zero radius with
     * 1.
     */
    int num;
    int nume;
    double radius;
    double radiuse;
    private GoogleMap mapView;
    private View mView = null;
    private String[] str_dist_format;
    
    /**
     * mPoint is the current position: it is restored from preferences, replaced on each accepted
     * location fix and read by the polling tasks. mPoint_old is the reference that isPosChanged
     * measures against, and it is assigned only while it is still null.
     */
    private LatLng mPoint = null, mPoint_old = null;
    private Marker myBTSMarker = null;
    private MarkerOptions myBTSOverlay = null;
    private Polyline myLine = null;
    private PolylineOptions myLineOverlay = null;
    private Context mContext = null;
    /**
     * Starts at 14, is restored from preferences, tracks the camera through the camera listener
     * and is reused for every camera animation.
     */
    private float curentZoom = 14;
    Location lastFix = null;
    private final myNetworkLocationIgnorer mIgnorer = new myNetworkLocationIgnorer();
    private final myNetworkCellInfoIgnorer mCellIgnorer = new myNetworkCellInfoIgnorer();
    private ClusterManager<AbstractMarker> mClusterManager;
    private myClusterRenderer mNeigboursRenderer;
    boolean showEvents = false;
    boolean income = false;
    boolean outgoing = false;
    boolean handover = false;
    boolean reselect = false;
    boolean income_ = false;
    boolean outgoing_ = false;
    boolean handover_ = false;
    boolean reselect_ = false;
    boolean showcell = true;
    boolean showcellclf = true;
    boolean iscluster = true;
    boolean showcell_ = false;
    boolean showcellclf_ = false;
    /**
     * Coordinates of the serving cell, written by OverlayServiceCell; DrawNeighbours reads them to
     * leave the serving cell out of the neighbour markers.
     */
    private GeoPoint servCellGp = null;
    private String title = "";
    /**
     * Becomes true only when the CLF database supplies coordinates closer than 36 to mPoint;
     * otherwise OverlayServiceCell falls back to the other cell database.
     */
    boolean isFoundedCell = false;
    /**
     * True between onResume and onPause; almost every drawing path checks it first.
     */
    private boolean isVisible = false;
    SharedPreferences sharedpreferences = null;
    /**
     * Besides holding the running task, each reference works as an ownership token: a task keeps
     * looping only while the matching field still points to it.
     */
    volatile ThreadedAsyncTask drawNeighboursAs = null;
    volatile ThreadedAsyncTask drawEventsAs = null;
    volatile ThreadedAsyncTask drawInfoAs = null;
    /**
     * One-shot permit for automatic re-centring: OverlayAccuracy clears it before animating, and
     * the camera-change listener sets it again.
     */
    boolean isMapCanBeRedrawed = true;
    /**
     * -1 means no cell has been drawn yet, which makes isCellChanged report a change on the first
     * pass.
     */
    Integer mCellId_Old = -1;
    /**
     * Handshake between the worker loop and onProgressUpdate: the loop builds a new batch only
     * while this is false, and onProgressUpdate resets it after consuming the batch.
     */
    boolean isRunnedDrawNeigbours = false;
    volatile boolean isMustStopDrawNeigbours = false;
    private final ReadWriteLock mNeighboursLock = new ReentrantReadWriteLock();
    boolean isRunnedDrawEvents = false;
    volatile boolean isMustStopDrawEvents = false;
    private final ReadWriteLock mEventsLock = new ReentrantReadWriteLock();
    /**
     * Taken as a write lock by both marker-strainer methods, so only one of them edits the cluster
     * items at a time.
     */
    private final ReadWriteLock mAlgorithmLock = new ReentrantReadWriteLock();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is inflated and null is returned. setRetainInstance keeps
        // the fragment object across configuration changes.
        View view = null;
        if (container != null) {
            setRetainInstance(true);
            mContext = NetMonActivity.mContext;
            mView = inflater.inflate(R.layout.gmapv2_layout, null);
            // initViewControls needs mContext for resource arrays, so mContext is assigned before
            // it runs and before the preferences are loaded.
            initViewControls();
            loadMainPreferences();
            view = mView;
        }
        return view;
    }

    protected void initViewControls() {
        // Finds the text views and map buttons in the inflated layout, wires their click listeners
        // and fills the layer spinner; the distance-unit labels are cached for OverlayInfo.
        position = mView.findViewById(R.id.textView_pos);
        rf_info = mView.findViewById(R.id.TextView_RF);
        wifi_info = mView.findViewById(R.id.TextView_WiFi);
        str_dist_format = mContext.getResources().getStringArray(R.array.array_distance_options);
        button_setView = mView.findViewById(R.id.buttonSetView);
        button_traffic = mView.findViewById(R.id.buttonTraffic);
        button_traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the traffic layer and switches the button icon to match the new state.
                if (mapView.isTrafficEnabled()) {
                    mapView.setTrafficEnabled(false);
                    button_traffic.setImageResource(R.drawable.ic_traffic_white);
                }
                else {
                    mapView.setTrafficEnabled(true);
                    button_traffic.setImageResource(R.drawable.ic_traffic_white_on);
                }
            }
        });
        button_setView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap advances the map type through a fixed cycle: NONE, NORMAL, SATELLITE,
                // TERRAIN, HYBRID, then NONE again. For example, a map showing SATELLITE becomes
                // TERRAIN and gets the map icon.
                if (mapView.getMapType() == GoogleMap.MAP_TYPE_NONE) {
                    mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    button_setView.setImageResource(R.drawable.ic_public_white);
                }
                else if (mapView.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    button_setView.setImageResource(R.drawable.ic_public_white);
                }
                else if (mapView.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
                    mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    button_setView.setImageResource(R.drawable.ic_map_white);
                }
                else if (mapView.getMapType() == GoogleMap.MAP_TYPE_TERRAIN) {
                    mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    button_setView.setImageResource(R.drawable.ic_public_white);
                }
                else if (mapView.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                    mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
                    button_setView.setImageResource(R.drawable.ic_map_white);
                }
            }
        });
        // The spinner is a second way to pick the map type; this fragment receives its selections
        // through onItemSelected.
        Spinner spinner = mView.findViewById(R.id.layers_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext,
                R.array.layers_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selections are ignored until onMapReady has stored the map. The chosen label is compared
        // with localized strings, so a spinner entry that matches none of them is only logged.
        if (mapView != null) {
            String layerName = (String) parent.getItemAtPosition(position);
            if (layerName.equals(getString(R.string.normal)))
                mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            else if (layerName.equals(getString(R.string.hybrid)))
                mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            else if (layerName.equals(getString(R.string.satellite)))
                mapView.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            else if (layerName.equals(getString(R.string.terrain)))
                mapView.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            else if (layerName.equals(getString(R.string.none_map)))
                mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            else {
                Log.i("LDA", "Error setting layer with name " + layerName);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    // DO Nothing here
    }

    public void loadMainPreferences() {
        // Reads every display setting from default shared preferences. It runs from onCreateView,
        // from onResume and on each preference change, so all fields are refreshed together.
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        curentZoom = sharedpreferences.getFloat("gmapv2_zoomlevel", 14);
        // Falls back to a fixed default point when no position has been saved yet.
        mPoint = new LatLng(sharedpreferences.getFloat("gmapv2_lat", (float) 55.754673),
                sharedpreferences.getFloat("gmapv2_lon", (float) 37.621544));
        String[] str_coord_format = mContext.getResources().getStringArray(R.array.array_coord_format_options);
        String coordFmt = sharedpreferences.getString(mContext.getString(R.string.preference_title_coord_format_key),
                str_coord_format[0]);
        // The first entry of the coordinate-format array selects decimal degrees and the second
        // selects degrees and minutes; any other stored value selects degrees, minutes and
        // seconds.
        if (coordFmt.equals(str_coord_format[0])) {
            mLocationFmt = LOCATION_FMT_DD;
        } else {
            if (coordFmt.equals(str_coord_format[1])) {
                mLocationFmt = LOCATION_FMT_DDM;
            } else {
                mLocationFmt = LOCATION_FMT_DDMS;
            }
        }
        showCellData = sharedpreferences.getBoolean(mContext.getString(R.string.preference_title_showcelldata_key), true);
        autoCenter = sharedpreferences.getBoolean(getString(R.string.preference_title_autocenter_key), true);
        showEvents = sharedpreferences.getBoolean(mContext.getString(R.string.preference_eventsdb_key), false);
        // The radius and count preferences are stored as strings and parsed here. A string that is
        // not numeric makes Double.valueOf or Integer.valueOf throw NumberFormatException.
        radiuse = Double.valueOf(sharedpreferences.getString(mContext.getString(R.string.preference_title_eventsdb_radius_key),
                mContext.getString(R.string.preference_title_eventsdb_radius_def)));
        nume = Integer.valueOf(sharedpreferences.getString(mContext.getString(R.string.preference_title_eventsdb_num_key),
                mContext.getString(R.string.preference_title_eventsdb_num_def)));
        // A stored "0" or "NaN" becomes a radius of 1, so searches never run with a zero or
        // non-finite radius; negative values pass through unchanged.
        if (Double.isNaN(radiuse) || Double.isInfinite(radiuse) || radiuse == 0) {
            radiuse = 1;
            }
        if (nume == 0) {
            nume = 5;
            }
        income = sharedpreferences.getBoolean(mContext.getString(R.string.preference_eventsdb_show_income_key), false);
        outgoing = sharedpreferences.getBoolean(mContext.getString(R.string.preference_eventsdb_show_outgoing_key), false);
        handover = sharedpreferences.getBoolean(mContext.getString(R.string.preference_eventsdb_show_handover_key), false);
        reselect = sharedpreferences.getBoolean(mContext.getString(R.string.preference_eventsdb_show_reselect_key), false);
        radius = Double.valueOf(sharedpreferences.getString(mContext.getString(R.string.preference_title_radius_key),
                mContext.getString(R.string.preference_title_radius_def)));
        num = Integer.valueOf(sharedpreferences.getString(mContext.getString(R.string.preference_title_neighbours_key),
                mContext.getString(R.string.preference_title_neighbours_def)));
        if (Double.isNaN(radius) || Double.isInfinite(radius) || radius == 0) {
            radius = 1;
            }
        if (num == 0) num = 5;
        showcellclf = sharedpreferences.getBoolean(mContext.getString(R.string.preference_title_showcell_clf_key), true);
        showcell = sharedpreferences.getBoolean(mContext.getString(R.string.preference_title_showcell_key), true);
        iscluster = sharedpreferences.getBoolean(mContext.getString(R.string.preference_title_clustering_key), true);
        // The renderer exists only after onMapReady, so before that the clustering flag is just
        // stored and is applied when the renderer is created.
        if (mNeigboursRenderer != null)
            mNeigboursRenderer.setRender(iscluster);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

    // Initialize the SDK
        MapsInitializer.initialize(mContext);
        // Configures map controls and gestures, then creates the cluster manager and its renderer
        // that the polling tasks draw into.
        mapView = googleMap;
        if (mapView != null) {
            mapView.getUiSettings().setCompassEnabled(true);
            mapView.getUiSettings().setZoomControlsEnabled(true);
            mapView.getUiSettings().setZoomGesturesEnabled(true);
            mapView.getUiSettings().setIndoorLevelPickerEnabled(true);
            mapView.getUiSettings().setAllGesturesEnabled(true);
            mapView.getUiSettings().setTiltGesturesEnabled(true);
            mapView.getUiSettings().setMyLocationButtonEnabled(true);
            mapView.getUiSettings().setMapToolbarEnabled(true);
            mClusterManager = new ClusterManager<>(mContext, mapView);
            mNeigboursRenderer = new myClusterRenderer(mContext, mapView, mClusterManager);

            // Without fine or coarse location permission only the my-location layer is disabled.
            // The listeners, info-window adapters, restored map type, BTS marker template and
            // initial camera move are all skipped in that case.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mapView.setMyLocationEnabled(false);
            }
            else {
                mapView.setMyLocationEnabled(true);
                mapView.setBuildingsEnabled(true);
                mapView.setIndoorEnabled(true);
                mapView.setOnMyLocationChangeListener(this);
                mapView.setOnMarkerClickListener(mClusterManager);
                mapView.setOnInfoWindowClickListener(mClusterManager);
                mapView.setInfoWindowAdapter(new IconizedWindowClusterAdapter(this, getActivity().getLayoutInflater()));
                // Tracks the user's zoom so later automatic animations keep it, forwards the
                // camera to the cluster manager, and re-arms automatic centring after any camera
                // move, including ones the app starts itself.
                mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (cameraPosition.zoom != curentZoom) 
                        {
                            curentZoom = cameraPosition.zoom;
                        }
                        mClusterManager.onCameraChange(cameraPosition);
                        isMapCanBeRedrawed = true;
                    }
                });
                // Restores the map type written by save(); NORMAL and TERRAIN get the map icon and
                // all other types get the globe icon.
                int map_type = sharedpreferences.getInt(mContext.getString(R.string.preference_title_satellite_key_gm), GoogleMap.MAP_TYPE_NORMAL);
                mapView.setMapType(map_type);
                if ((map_type != GoogleMap.MAP_TYPE_NORMAL) && (map_type != GoogleMap.MAP_TYPE_TERRAIN)) {
                    button_setView.setImageResource(R.drawable.ic_public_white);
                }
                else {
                    button_setView.setImageResource(R.drawable.ic_map_white);
                }
                mNeigboursRenderer.setRender(iscluster);
                mClusterManager.setRenderer(mNeigboursRenderer);
                mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new IconizedWindowClusterAdapter(this, getActivity().getLayoutInflater()));
                // Template for the serving-cell marker, centred on its icon and hidden;
                // placeBtsMarker adds it to the map the first time a serving cell is located.
                myBTSOverlay = new MarkerOptions().position(mPoint).anchor(0.5f, 0.5f).title("").snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.bts)).visible(false);
                try {
                    if(mMapView != null) {
                        // When a MapView exists, the flag is cleared so OverlayAccuracy does not
                        // start a second animation before this one raises a camera change.
                        if(mapView.getCameraPosition() != null  && mPoint != null && isMapCanBeRedrawed) {
                            isMapCanBeRedrawed = false;
                            }
                        }

                    // Moves the camera to the restored point and zoom; any failure here is only
                    // printed.
                    mapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(mPoint).zoom(curentZoom).build()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // mIgnorer decides from the provider and the current time whether to drop the fix.
        // Accepted fixes replace lastFix and mPoint, and the serving cell is redrawn only if the
        // position moved by more than isPosChanged's threshold while the fragment is visible.
        if (!mIgnorer.shouldIgnore(location.getProvider(), System.currentTimeMillis())) {
            lastFix = location;
            mPoint = new LatLng(lastFix.getLatitude(), lastFix.getLongitude());
            if (isPosChanged() && isVisible) {
                try {
                    OverlayServiceCell();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * Creates a list of points to be drawn
     */
    private List<LatLng> createLine(LatLng start, LatLng end) {
        // Returns start, end and start again as new LatLng copies; placeServiceLine draws only the
        // first two, a single segment from the phone to the tower.
        return Arrays.asList(
                new LatLng(start.latitude, start.longitude),
                new LatLng(end.latitude, end.longitude),
                new LatLng(start.latitude, start.longitude)
        );
    }

    public LatLng getLatLng(GeoPoint gp1) {
        // GeoPoint keeps degrees times one million as integers; for example, 12345678 becomes
        // 12.345678.
        return new LatLng((double) gp1.getLatitudeE6() / 1E06, (double) gp1.getLongitudeE6() / 1E06);
    }

    public boolean isGeoPointEqual(GeoPoint gp1, GeoPoint gp2) {
        // A null on either side counts as not equal, so while servCellGp is null no neighbour is
        // excluded as the serving cell.
        if (gp1 == null || gp2 == null) {
            return false;
        }

        if (gp1.getLatitudeE6() == gp2.getLatitudeE6() && gp1.getLongitudeE6() == gp2.getLongitudeE6()) {
            return true;
        }
        return false;
    }

    private boolean isCellChanged() {
        // Reports a change on the first pass, when the stored id is still -1, or when the
        // listener's current cell id differs from the last one drawn.
        if (!mCellId_Old.equals(myPhoneStateListener.mCellId) || mCellId_Old == -1) {
            return true;
        }
        return false;
    }

    private boolean isPosChanged() {
        // Reports movement when there is no reference point yet or when GeoUtils.getDistance
        // exceeds 0.01 in that method's unit.
        if (mPoint_old == null || Math.abs(GeoUtils.getDistance(mPoint.latitude, mPoint.longitude, mPoint_old.latitude, mPoint_old.longitude)) > 0.01) {
            return true;
        }
        return false;
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Snapshots the event filters and cell-source flags before reloading, so a change can be
        // detected by comparing the old and new values.
        income_ = income;
        outgoing_ = outgoing;
        handover_ = handover;
        reselect_ = reselect;
        showcell_ = showcell;
        showcellclf_ = showcellclf;
        loadMainPreferences();
        // A changed filter makes the existing cluster items stale, so all items are cleared and
        // the next task passes rebuild them.
        if (income != income_ || outgoing != outgoing_ || handover != handover_ || reselect != reselect_) {
            mClusterManager.clearItems();
            }
        if (showcell != showcell_ || showcellclf != showcellclf_) {
            mClusterManager.clearItems();
            }
        // Once a position exists, the serving cell is redrawn at once rather than waiting for the
        // next cell change.
        if (mPoint != null) {
            try {
                OverlayServiceCell();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void OverlayInfo() throws Exception {
        // Builds the three status lines, which are position with speed, cell identity with signal,
        // and Wi-Fi name with RSSI, and shows or hides their views. DrawInfo calls it once per
        // second.
        String pos = "", sstrength_text = "", wifi_text = "";

        if (lastFix != null && isVisible) {
            // Fixes from the "gps" provider get a prefix string; fixes from other providers show
            // only the coordinates.
            if (lastFix.getProvider().equals("gps")) {
                pos = mContext.getString(R.string.location_gps);
            }
            pos += GeoUtils.getLocation(lastFix.getLatitude(), lastFix.getLongitude(), mLocationFmt, mContext);
            // Location.getSpeed is in metres per second. With the first distance option the speed
            // is shown as km/h (10 m/s gives 36.00), and otherwise it is shown as mph via the
            // 2.237 factor (10 m/s gives 22.37). Speeds of 0 or -1 are omitted.
            if (PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.preference_title_distance_key), str_dist_format[0]).equals(str_dist_format[0])) {
                if (lastFix.getSpeed() != -1 && lastFix.getSpeed() != 0) {
                    pos += String.format(" ; %.02f " + mContext.getString(R.string.text_km), lastFix.getSpeed() / 1000 * 3600);
                }
            } else {
                if (lastFix.getSpeed() != -1 && lastFix.getSpeed() != 0) {
                    pos += String.format(" ; %.02f " + mContext.getString(R.string.text_mil), lastFix.getSpeed() * 2.237f);
                }
            }
        }
        if (position != null) {
            position.setText(pos);
        }
        if (myPhoneStateListener != null && isVisible) {
            // An ASU value of 0 or 99 is shown as no service instead of cell data.
            if (myPhoneStateListener.mSignalStrengthAsu == 0 || myPhoneStateListener.mSignalStrengthAsu == 99) {
                sstrength_text = mContext.getString(R.string.state_noservice);
            } else {
                // GSM and CDMA show the raw cell id, LAC and signal strength in dBm.
                if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.GSM ||
                    myPhoneStateListener.getPhoneType() == myPhoneStateListener.CDMA)
                    {
                      sstrength_text = StyledResourceHelper.GetStyledString(mContext, R.string.gsmCid_format, myPhoneStateListener.mCellId) + ", " +
                        StyledResourceHelper.GetStyledString(mContext, R.string.gsmLac_format, myPhoneStateListener.mLac) + ", " +
                        StyledResourceHelper.GetStyledString(mContext, R.string.gsmRxLvl_format, myPhoneStateListener.mSignalStrengthDbm);
                    } 
                else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.UMTS) 
                    {
                        // UMTS splits the cell id with HIWORD and LOWORD into two values for the
                        // format string.
                        sstrength_text = StyledResourceHelper.GetStyledString(mContext, R.string.umtsCid_format,
                                myPhoneStateListener.HIWORD(myPhoneStateListener.mCellId), myPhoneStateListener.LOWORD(myPhoneStateListener.mCellId)) + ", " +
                                StyledResourceHelper.GetStyledString(mContext, R.string.gsmLac_format, myPhoneStateListener.mLac) + ", " +
                                StyledResourceHelper.GetStyledString(mContext, R.string.gsmRxLvl_format, myPhoneStateListener.mSignalStrengthDbm);
                    } 
                else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE) 
                    {
                        // For LTE, shift and mask (>>> binds tighter than &) split the 28-bit cell
                        // identity. For example, 0x1234567 gives 0x12345 = 74565 and 0x67 = 103,
                        // and the line shows TAC and RSRP instead of LAC and dBm.
                        sstrength_text = StyledResourceHelper.GetStyledString(mContext, R.string.lteCid_format,
                                myPhoneStateListener.mCellId >>> 8 & 0xfffff, myPhoneStateListener.mCellId & 0xff) + ", " +
                                StyledResourceHelper.GetStyledString(mContext, R.string.lteTac_format, myPhoneStateListener.mLac) + ", " +
                                StyledResourceHelper.GetStyledString(mContext, R.string.lte_format_rsrp, myPhoneStateListener.mLteRsrp);
                } 
                else 
                    {
                       sstrength_text = StyledResourceHelper.GetStyledString(mContext, R.string.gsmCid_format, myPhoneStateListener.mCellId) + ", " +
                        StyledResourceHelper.GetStyledString(mContext, R.string.gsmLac_format, myPhoneStateListener.mLac) + ", " +
                        StyledResourceHelper.GetStyledString(mContext, R.string.gsmRxLvl_format, myPhoneStateListener.mSignalStrengthDbm);
                    }
            }
        }

        // isWiFiConnected returns an empty string unless the active network is Wi-Fi; when
        // connected, the current RSSI is appended to the "WIFI-<ssid>" label.
        if (!isWiFiConnected().isEmpty()) {
            WifiManager mWifiAdapter = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            wifi_text = isWiFiConnected() + " " + StyledResourceHelper.GetStyledString(mContext, R.string.wifiRSSI_format, String.valueOf(mWifiAdapter.getConnectionInfo().getRssi()));
        } else {
            wifi_info.setVisibility(View.INVISIBLE);
            }
        // With cell data display turned off, both lines are hidden. Otherwise the radio line is
        // shown and the Wi-Fi line is made visible only when it has text.
        if (!showCellData || rf_info == null || wifi_info == null) {
            rf_info.setVisibility(View.INVISIBLE);
            wifi_info.setVisibility(View.INVISIBLE);
        } else {
            rf_info.setVisibility(View.VISIBLE);
            rf_info.setText(sstrength_text);
            if (!TextUtils.isEmpty(wifi_text)) {
                wifi_info.setVisibility(View.VISIBLE);
                }
            wifi_info.setText(wifi_text);
        }
    }

    private void OverlayServiceCell() throws Exception {
        // Finds the serving cell's coordinates and draws the BTS marker and the phone-to-tower
        // line, or hides both when no usable location is known. rnc stays -1 for phone types other
        // than LTE and UMTS.
        long rnc = -1, cid = -1;
        isFoundedCell = false;
        if (isVisible) {
            if (myPhoneStateListener != null) {
                if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE) {
                    // The LTE split matches OverlayInfo; for mCellId 0x1234567 this gives cid
                    // 74565, rnc 103 and the title "74565/103".
                    rnc = myPhoneStateListener.mCellId & 0xff;
                    cid = myPhoneStateListener.mCellId >>> 8 & 0xfffff;
                    title = String.valueOf(cid) + "/" + String.valueOf(rnc);
                }
                else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.UMTS)
                    {
                        rnc = myPhoneStateListener.HIWORD(myPhoneStateListener.mCellId);
                        cid = myPhoneStateListener.LOWORD(myPhoneStateListener.mCellId);
                        title = String.valueOf(rnc) + "-" + String.valueOf(cid);
                    }
                else 
                    {
                        cid = myPhoneStateListener.mCellId;
                        title = String.valueOf(cid);
                    }
                // First looks up the CLF database by the (rnc, cid, phone type) triple. The result
                // counts as found only if it lies closer than 36 to mPoint in
                // GeoUtils.getDistance's unit, so a far-off database entry falls through to the
                // second lookup.
                if (mCellsCLFDBAdapter.isCellsDBHasAddress(rnc, cid, (long) myPhoneStateListener.getPhoneType())) {
                    servCellGp = mCellsCLFDBAdapter.getCellDBCoordinats(rnc, cid, (long) myPhoneStateListener.getPhoneType());
                    if (servCellGp != null) {
                        if (GeoUtils.getDistance(mPoint.latitude, mPoint.longitude, (double) servCellGp.getLatitudeE6() / 1E6, (double) servCellGp.getLongitudeE6() / 1E6) < 36) {
                            isFoundedCell = true;
                        }
                    } else {
                        servCellGp = null;
                    }
                }
                // The fallback looks up the other database by the full raw cell id and rebuilds
                // the title with "-" separators, so the LTE example becomes "74565-103". When the
                // id is absent from that database, servCellGp is cleared.
                if (!isFoundedCell) {
                    cid = myPhoneStateListener.mCellId;
                    if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.LTE) {
                        title = String.valueOf(myPhoneStateListener.mCellId >>> 8 & 0xfffff) + "-" + String.valueOf(myPhoneStateListener.mCellId & 0xff);
                    } else if (myPhoneStateListener.getPhoneType() == myPhoneStateListener.UMTS) {
                        title = String.valueOf(myPhoneStateListener.HIWORD(myPhoneStateListener.mCellId)) + "-" + String.valueOf(myPhoneStateListener.LOWORD(myPhoneStateListener.mCellId));
                    } else {
                        title = String.valueOf(cid);
                    }

                    if (mCellsDBAdapter.isCellsDBHasAddress(cid)) {
                        servCellGp = mCellsDBAdapter.getCellDBCoordinats(cid);
                    } else {
                        servCellGp = null;
                    }
                }

                // The distance check is repeated because the fallback coordinates have not been
                // checked yet. A tower at 36 or more is left undrawn, and in that case any marker
                // or line drawn earlier keeps its last state.
                if (servCellGp != null && mPoint != null) {
                    if (Math.abs(GeoUtils.getDistance(mPoint.latitude, mPoint.longitude, (double) servCellGp.getLatitudeE6() / 1E6, (double) servCellGp.getLongitudeE6() / 1E6)) < 36) {
                        placeBtsMarker(getLatLng(servCellGp), title);
                        placeServiceLine(createLine(mPoint, getLatLng(servCellGp)));
                    }
                } else {
                    // Without coordinates, the existing marker and line are hidden rather than
                    // removed, so placeBtsMarker can reuse the marker later.
                    if (myLine != null) {
                        myLine.setVisible(false);
                    }
                    if (myBTSMarker != null) {
                        myBTSMarker.setVisible(false);
                    }
                }
            }
        }
    }

    private void OverlayAccuracy() throws Exception {
        // Re-centres the camera on mPoint when auto-centre is on and the one-shot permit is set;
        // the permit is cleared before animating, so no second animation starts until the camera
        // listener runs again.
        if (autoCenter && isVisible) {
            if(isMapCanBeRedrawed) { 
            isMapCanBeRedrawed = false;
            // Keeps the current bearing and tilt, so only the target and zoom change.
            mapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(mPoint).zoom(curentZoom).bearing(mapView.getCameraPosition().bearing).tilt(mapView.getCameraPosition().tilt).build()));
            }
        }
        if (mapView.getCameraPosition() != null && isVisible) {
            // Tells the cluster manager the current camera position so clustering matches the view
            // even when no camera event fired.
            mClusterManager.onCameraChange(mapView.getCameraPosition());
        }
    }

    @SuppressWarnings("unused")
    private void cleanMarkers(SparseArray<Marker> array_in) {
        if (array_in != null) {
            if (array_in.size() > 0) {
                array_in.clear();
            }
        }
    }

    private void placeBtsMarker(LatLng point, String cellid) {
        // The first call adds a marker built from the template prepared in onMapReady; later calls
        // move, retitle and reshow that same marker instead of adding another.
        try {
            if (myBTSMarker == null) {
                myBTSMarker = mapView.addMarker(myBTSOverlay.position(point).title(cellid)
                        .visible(true));
            } else {
                myBTSMarker.setPosition(point);
                myBTSMarker.setTitle(cellid);
                myBTSMarker.setVisible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void placeServiceLine(List<LatLng> list) {
        // The previous line is removed from the map before a new polyline is added, so at most one
        // service line exists at a time; only list elements 0 and 1 are used.
        if (myLine != null) {
            myLine.remove();
        }
        myLineOverlay = new PolylineOptions().add(list.get(0), list.get(1)).width(3).color(Color.parseColor("#FFB00000")).visible(true);
        myLine = mapView.addPolyline(myLineOverlay);
    }

    public boolean isGoogleMapsInstalled() {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which
            // becomes false.
            mContext.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void setUpMapIfNeeded() {
        // The MapView is looked up and created only once. onCreate(null) followed by
        // getMapAsync(this) leads to onMapReady once the map can be used.
        if (isGoogleMapsInstalled()) {
            if (mMapView == null & mView != null) {
                mMapView = mView.findViewById(R.id.gmapview);
                if (mMapView != null) {
                    mMapView.onCreate(null);
                    mMapView.getMapAsync(this);
                }
            }
        } else {
            // Without the maps app, a non-cancelable dialog offers only an Install button that
            // opens the store listing and then exits the app.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setMessage("Please install Google Maps");
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "Install",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            final String appPackageName = "com.google.android.apps.maps";
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName));
                            startActivity(intent);
                            NetMonActivity.mContext.Exit();
                        }
                    }
            );
            android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static GMapv2 getInstance() {
        // Lazily creates the shared fragment; the second null check inside the lock stops two
        // threads from creating two instances.
        if (instance == null) {
            synchronized (GMapv2.class) {
                if (instance == null) {
                    instance = new GMapv2();
                }
            }
        }
        return instance;
    }

    private void save() {
        // Writes zoom, position and map type for loadMainPreferences and onMapReady to restore;
        // apply() writes asynchronously.
        SharedPreferences.Editor sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        sharedpreferences.putFloat("gmapv2_zoomlevel", curentZoom);
        if (mPoint != null) {
            sharedpreferences.putFloat("gmapv2_lat", (float) mPoint.latitude);
            sharedpreferences.putFloat("gmapv2_lon", (float) mPoint.longitude);
        }
        if (mapView != null) {
            sharedpreferences.putInt(mContext.getString(R.string.preference_title_satellite_key_gm), mapView.getMapType());
        }
        sharedpreferences.apply();
    }

    public void onDestroy() {
        // Clears visibility first so no pending task callback draws while the MapView is
        // destroyed; removing a fragment found under the map view id is attempted, and any failure
        // is only printed.
        super.onDestroy();
        isVisible = false;
        if (mMapView != null) {
            mMapView.onDestroy();
            
        }
        try {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.gmapview);
            if (fragment != null && !fragment.isDetached())
            { FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
               ft.remove(fragment);
               ft.commit(); 
            }
            } catch (Exception e) {
                     e.printStackTrace();
                    } 
    }

    public void onPause() {
        super.onPause();
        // Saves state, forwards the pause to the MapView and stops all three tasks.
        isVisible = false;
        save();
        if (mMapView != null) {
            mMapView.onPause();
            }
        // Raising the flags and nulling the references both end the loops; the null references
        // also let onResume start fresh tasks, while an old task still running sees that the field
        // no longer points to it and exits.
        isMustStopDrawNeigbours = true;
        isMustStopDrawEvents = true;
        drawNeighboursAs = null;
        drawEventsAs = null;
        drawInfoAs = null;
    }

    public void onResume() {
        super.onResume();
        isVisible = true;
        // Switches to the application context, which is used for resources, preferences and system
        // services from here on.
        mContext = NetMonActivity.mContext.getApplicationContext();
        // Must run before mMapView.onResume, because on first resume it is what creates the
        // MapView.
        setUpMapIfNeeded();
        if (mMapView != null) {
            mMapView.onResume();
            }
        loadMainPreferences();
        // Each stop flag is cleared before its task starts; otherwise the new loop would end after
        // one pass. DrawInfo also checks the neighbours flag, which is cleared here before
        // DrawInfo starts.
        if (drawNeighboursAs == null) {
            drawNeighboursAs = new DrawNeighbours();
            isMustStopDrawNeigbours = false;
            drawNeighboursAs.executeStart();
            }
        if (drawEventsAs == null) {
            drawEventsAs = new DrawEvents();
            isMustStopDrawEvents = false;
            drawEventsAs.executeStart();
            }
        if (drawInfoAs == null) {
            drawInfoAs = new DrawInfo();
            drawInfoAs.executeStart();
            }
    }

    public String isWiFiConnected() {
        // Returns "WIFI-" followed by the SSID when the active network is Wi-Fi, and an empty
        // string otherwise or on any exception.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                String typeName = activeNetInfo.getTypeName().toUpperCase();
                if (typeName.equalsIgnoreCase("wifi")) {
                    WifiManager mWifiAdapter = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    String str_wifi = mWifiAdapter.getConnectionInfo().getSSID();
                    return new StringBuilder(String.valueOf(typeName)).append("-").append(str_wifi).toString();
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    public void getRadio() {
        // Pulls the radio listener from the activity, then borrows its database adapters; each
        // field is filled only while it is still null, so later calls do no more work.
        if (myPhoneStateListener == null) {
            myPhoneStateListener = NetMonActivity.getRadio();
        }
        if (mCellsDBAdapter == null && myPhoneStateListener != null) {
            mCellsDBAdapter = myPhoneStateListener.mCellsDBAdapter;
        }
        if (mCellsCLFDBAdapter == null && myPhoneStateListener != null) {
            mCellsCLFDBAdapter = myPhoneStateListener.mCellsCLFDBAdapter;
        }
        if (mEventsDBAdapter == null && myPhoneStateListener != null) {
            mEventsDBAdapter = myPhoneStateListener.mEventsDBAdapter;
        }
    }

    public static Bitmap createTransparentBitmapFromBitmap (Bitmap bitmap, int replaceThisColor) {
        // For each row, replaces the run of pixels matching the given colour from the left edge
        // and from the right edge, stopping at the first non-matching pixel, so interior pixels
        // keep their colour. For example, a row C C X C X C becomes T T X C X T.
        if(bitmap != null) {
            int picw = bitmap.getWidth();
            int pich = bitmap.getHeight();
            int[] pix = new int[picw * pich];
            bitmap.getPixels(pix, 0, picw, 0, 0, picw, pich);

            for (int y = 0; y < pich; y++) {
                for (int x = 0; x < picw; x++) {
                    int index = y * picw + x;
                    if (pix[index] == replaceThisColor) {
                        pix[index] = Color.TRANSPARENT;
                    }
                    else{
                        break;
                    }
                }
                for (int x = picw - 1; x >= 0; x--) {
                    int index = y * picw + x;
                    if (pix[index] == replaceThisColor) {
                        pix[index] = Color.TRANSPARENT;
                    }
                    else{
                        break;
                    }
                }       
            }

            // The result is a new ARGB_4444 bitmap built from the edited pixel array; a null input
            // returns null.
            bitmap = Bitmap.createBitmap(pix, picw, pich, Bitmap.Config.ARGB_4444);
            return bitmap;
        }
        return null;
    }

    public void captureScreen(){
        // The map snapshot arrives asynchronously. The callback merges it with a capture of the
        // activity's content view and writes the result as PNG to a folder named after the app on
        // external storage.
        GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
             @Override
             public void onSnapshotReady(Bitmap snapshot) {
                 try {
                 // The content view's drawing cache supplies the app screen, which is used as the
                 // background and again as a top layer.
                 NetMonActivity.mContext.getWindow().getDecorView().findViewById(android.R.id.content).setDrawingCacheEnabled(true);
                 Bitmap backBitmap = NetMonActivity.mContext.getWindow().getDecorView().findViewById(android.R.id.content).getDrawingCache();
                    Bitmap bmOverlay = Bitmap.createBitmap(backBitmap.getWidth(), backBitmap.getHeight(), backBitmap.getConfig());
                    // The snapshot is placed at the bottom of the screen image: y is the content
                    // height minus the snapshot height. In portrait it starts at x = 0, and in
                    // landscape it is shifted right by its own width.
                    int howmuch = backBitmap.getHeight();
                    int inc_map = snapshot.getWidth(); 
                    howmuch -= snapshot.getHeight();
                    Canvas canvas = new Canvas(bmOverlay);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setAlpha(250);
                    canvas.drawBitmap(backBitmap, 0, 0, paint); 
                    if(NetMonActivity.mContext.isPortrait()) {
                       canvas.drawBitmap(snapshot, 0, howmuch , paint); 
                    }
                    else {
                        canvas.drawBitmap(snapshot, inc_map, howmuch , null);
                    }
                    // The screen image is drawn again over the map after its edge pixels of the
                    // primary dark colour are made transparent, so the app's controls stay on top
                    // of the map.
                    backBitmap =  createTransparentBitmapFromBitmap(backBitmap, mContext.getResources().getColor(R.color.colorPrimaryDark));
                    canvas.drawBitmap(backBitmap, 0, 0, paint);
                    NetMonActivity.mContext.getWindow().getDecorView().findViewById(android.R.id.content).setDrawingCacheEnabled(false);
                    File sdcard = Environment.getExternalStorageDirectory();
                    File mydir = new File(sdcard,mContext.getString(R.string.app_name));
                    if (!mydir.exists()) {
                        mydir.mkdir();
                        }
                    // The file name comes from the activity, so the saved file's name follows its
                    // naming scheme; the outcome, saved or failed, is shown in a snackbar.
                    String fname = NetMonActivity.mContext.getSaveDataFilename();
                    String filePath = (mydir.getAbsolutePath())+"/"+fname;
                    OutputStream fout;
                    try {
                        fout = new FileOutputStream(filePath);
                        try {
                            bmOverlay.compress(Bitmap.CompressFormat.PNG, 90, fout);
                            fout.flush();
                        } finally {
                            fout.close();
                        }
                        NetMonActivity.ShowInfoWithOpenSnack(NetMonActivity.mContext.findViewById(R.id.drawer_layout), mContext, "Screenshot saved at: "+fname, filePath);
                    } catch (Exception e) {
                        Log.d("ImageCapture",e.getMessage());
                        NetMonActivity.ShowErrorSnack(NetMonActivity.mContext.findViewById(R.id.drawer_layout), mContext, "Error, screenshot not saved: "+e.getLocalizedMessage());
                    }

                } 
                catch (Exception e) {
                e.printStackTrace();
                NetMonActivity.ShowErrorSnack(NetMonActivity.mContext.findViewById(R.id.drawer_layout), mContext, "Error, screenshot not saved: "+e.getLocalizedMessage());
                }
             }
            };
            mapView.snapshot(callback);
    }

    public class DrawInfo extends ThreadedAsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // This loop publishes once per second. It stops when isMustStopDrawNeigbours is
            // raised, the same flag that ends DrawNeighbours, or a newer task replaces it; onPause
            // raises it.
            do {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                publishProgress();
            } while (!isMustStopDrawNeigbours && drawInfoAs == this);
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread once per second. It refreshes the text lines, then redraws the
            // serving cell only when mCellIgnorer accepts the current id and the id differs from
            // the last one drawn.
            if (myPhoneStateListener != null && isVisible) {
                try {
                    OverlayInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (myPhoneStateListener != null && mPoint != null && isVisible) {
                if (!mCellIgnorer.shouldIgnore(myPhoneStateListener.mCellId, System.currentTimeMillis())) {
                    if (isCellChanged()) {
                        if (mPoint != null) { 
                            try {
                             OverlayServiceCell();    
                             } catch (Exception e) {
                              e.printStackTrace();
                             } finally {
                                // Records the id even when drawing failed, so a cell that cannot
                                // be drawn is not retried every second.
                                mCellId_Old = myPhoneStateListener.mCellId;
                            }
                        }
                    }
                }
           }
        }
    }

    public class DrawEvents extends ThreadedAsyncTask {
        /**
         * Polls the events database around the latest position and adds matching markers to the
         * shared cluster manager; its loop and handshake mirror DrawNeighbours.
         */
        LatLng point;

        ArrayList<AbstractMarker> EventsToMap = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // Resets the shared title string and the handshake flag, so the first loop pass builds
            // a batch at once.
            title = "";
            isRunnedDrawEvents = false;
            EventsToMap.clear();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            do {
                getRadio();
                point = mPoint;
                // Same handshake as in DrawNeighbours. EventsToMap is cleared and refilled only
                // after onProgressUpdate has consumed the last batch and reset isRunnedDrawEvents.
                if (!isRunnedDrawEvents) {
                    EventsToMap.clear();
                    try {
                        if (myPhoneStateListener != null && mEventsDBAdapter != null && isVisible) {
                            // Queries with radiuse and nume from the event preferences; the result
                            // is converted into cluster items by placeEventMarker2.
                            final List<eventDBinfo> event = mEventsDBAdapter.searchEvents("", point.latitude, point.longitude, radiuse, nume);
                            if (event != null && event.size() > 0) {
                                for (eventDBinfo ev : event) {
                                    if (ev.getLat() != null && ev.getLon() != null) {
                                            // An exception from parsing or formatting leaves this
                                            // pass's loop and skips the remaining events, but the
                                            // batch is still flagged and published.
                                            placeEventMarker2(ev, EventsToMap);
                                    }
                                }
                            } else {
                                EventsToMap.clear();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Setting the flag before publishing keeps the worker from refilling
                    // EventsToMap while onProgressUpdate may still read it.
                    isRunnedDrawEvents = true;
                    publishProgress();
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!isMustStopDrawEvents && drawEventsAs == this);

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            try {
                // Events are shown only while the events layer is on; the batch is skipped when it
                // is empty.
                if (point != null && isVisible && showEvents) {
                    if (EventsToMap != null && EventsToMap.size() > 0) {
                        // With no markers on the map yet, the whole batch is added at once;
                        // otherwise the strainer adds only missing items.
                        if (mClusterManager.getMarkerCollection().getMarkers().size() == 0) {
                            mClusterManager.addItems(EventsToMap);
                        }
                        else {
                            placeEventMarkerStrainer(EventsToMap, point);
                            }
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The first published point becomes the reference for isPosChanged.
            if (point != null && mPoint_old == null) {
                mPoint_old = point;
                }
            // Re-clusters after every events pass so newly added items are rendered, once the map
            // (and with it the cluster manager) is ready.
            if (mClusterManager != null)
                mClusterManager.cluster();
            // Releases the handshake so the worker builds the next batch on its next wake-up.
            isRunnedDrawEvents = false;
        }

        private void placeEventMarkerStrainer(ArrayList<AbstractMarker> array_in, LatLng point) {
                // Adds only items the cluster manager does not already hold, then calls
                // removeMarkerInRadius with the current point and the event radius, all under the
                // shared write lock.
                mAlgorithmLock.writeLock().lock();
                try{
                    for (AbstractMarker mrk : array_in) {
                        if (!mClusterManager.isHaveItem(mrk)) {
                            mClusterManager.addItem(mrk);
                        }
                    }
                    mClusterManager.removeMarkerInRadius (point, radiuse);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mAlgorithmLock.writeLock().unlock(); 
                }
        }

        private void placeEventMarker2(eventDBinfo obj, ArrayList<AbstractMarker> array_in) {
            // Builds one cluster item for a logged event whose type is enabled: incomecall,
            // outgoingcall, reselect or handover, each with its own icon anchored at the bottom
            // centre. Unknown or disabled types add nothing.
            if (array_in != null) {
                MarkerOptions myEventsOverlay = null;


                LatLng gp = new LatLng(Double.parseDouble(obj.getLat()), Double.parseDouble(obj.getLon()));
                SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.datafile_csv_datefmt), Locale.getDefault());

                // The snippet holds the event's extra text plus its date, formatted with the app's
                // CSV date pattern in the default locale.
                String message = obj.getMisk() + "\nDate = " + sdf.format(obj.getDate());
                if (obj.getEvent().equals("incomecall") && income) {
                    myEventsOverlay = new MarkerOptions().position(gp).title(obj.getEvent()).snippet(message).icon(BitmapDescriptorFactory.fromResource(R.drawable.incomecall)).anchor(0.5f,1f).visible(true);
                }
                if (obj.getEvent().equals("outgoingcall") && outgoing) {
                    myEventsOverlay = new MarkerOptions().position(gp).title(obj.getEvent()).snippet(message).icon(BitmapDescriptorFactory.fromResource(R.drawable.outgoingcall)).anchor(0.5f,1f).visible(true);
                }
                if (obj.getEvent().equals("reselect") && reselect) {
                    myEventsOverlay = new MarkerOptions().position(gp).title(obj.getEvent()).snippet(message).icon(BitmapDescriptorFactory.fromResource(R.drawable.reselect)).anchor(0.5f,1f).visible(true);
                }
                if (obj.getEvent().equals("handover") && handover) {
                    myEventsOverlay = new MarkerOptions().position(gp).title(obj.getEvent()).snippet(message).icon(BitmapDescriptorFactory.fromResource(R.drawable.handover)).anchor(0.5f,1f).visible(true);
                }

                if (myEventsOverlay != null) {
                    array_in.add(new AbstractMarker(myEventsOverlay));
                }
            }
        }
    }

    public class DrawNeighbours extends ThreadedAsyncTask {
        /**
         * Polls both cell databases for cells within radius of the latest position and turns them
         * into cluster items, leaving out the serving cell; onProgressUpdate also drives
         * auto-centring.
         */
        LatLng point;

        ArrayList<AbstractMarker> neigbours = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            isRunnedDrawNeigbours = false;
            neigbours.clear();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            do {
                getRadio();
                point = mPoint;
                // A new batch is built only after onProgressUpdate has consumed the previous one
                // and reset the flag.
                if (!isRunnedDrawNeigbours) {
                    neigbours.clear();
                    try {

                        if (myPhoneStateListener != null && isVisible) {
                            List<cellsDBinfo> cells = null;
                            // Results from the CLF database, when enabled, come first; results
                            // from the other database, when enabled, are appended to them or used
                            // alone.
                            if (mCellsCLFDBAdapter != null && showcellclf) {
                                final List<cellsDBinfo> cells2 = mCellsCLFDBAdapter.searchNeighbours(point.latitude, point.longitude, radius);
                                if (cells2 != null && cells2.size() > 0) {
                                    cells = cells2;
                                    }
                            }
                            if (mCellsDBAdapter != null && showcell) {
                                final List<cellsDBinfo> cells2 = mCellsDBAdapter.searchNeighbours(point.latitude, point.longitude, radius);
                                if (cells2 != null && cells2.size() > 0) {
                                    if (cells != null) {
                                        cells.addAll(cells2);
                                    } else {
                                        cells = cells2;
                                        }
                                }
                            }
                            if (cells != null && cells.size() > 0) {
                                for (cellsDBinfo cids : cells) {
                                    if (cids.getLat() != null && cids.getLon() != null) {
                                        // Coordinates are converted to integer degrees times one
                                        // million, truncating; for example, "12.3456789" becomes
                                        // 12345678. The same form is used by servCellGp.
                                        GeoPoint gp2 = new GeoPoint((int) (Double.parseDouble(cids.getLat()) * 1E6), (int) (Double.parseDouble(cids.getLon()) * 1E6));
                                        // A cell sitting exactly on the serving cell's coordinates
                                        // is skipped, since the BTS marker already shows it.
                                        if (!isGeoPointEqual(servCellGp, gp2)) {
                                            AbstractMarker mark = new AbstractMarker(cids.getFullCID(), getLatLng(gp2), cids.getCellType());
                                            neigbours.add(mark);
                                        }
                                    }
                                }

                            } else {
                                neigbours.clear();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Flagging before publishing stops the worker from clearing neigbours while
                    // the UI thread still reads it.
                    isRunnedDrawNeigbours = true;
                    publishProgress();

                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!isMustStopDrawNeigbours && drawNeighboursAs == this); 
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            try {
                // Neighbours are drawn only while at least one cell source is enabled; an empty
                // batch leaves existing items alone.
                if (point != null && isVisible && (showcellclf || showcell)) {
                    if (neigbours != null && neigbours.size() > 0) {
                        // With no markers on the map yet, the whole batch is added at once;
                        // otherwise only missing items are added by the strainer.
                        if (mClusterManager.getMarkerCollection().getMarkers().size() == 0) {
                            mClusterManager.addItems(neigbours);

                        } else {
                            placeNeighbourMarkerStrainer(point, neigbours);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Auto-centring runs once per neighbour pass, about once a second, whether or not
                // any markers changed.
                OverlayAccuracy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (point != null && mPoint_old == null) {
                mPoint_old = point;
                }

            // Re-clusters even when no items changed, so zoom and visibility changes are applied,
            // once the map is ready.
            if (mClusterManager != null)
                mClusterManager.cluster();
            // Releases the handshake so the worker builds a new batch on its next wake-up.
            isRunnedDrawNeigbours = false;
        }

        private void placeNeighbourMarkerStrainer(LatLng point, ArrayList<AbstractMarker> array_in) {
            // Under the shared write lock, adds only missing items, calls removeMarkerInRadius
            // with the neighbour radius, and then calls removeMarkerAtService with the serving
            // cell's position when one is known.
            mAlgorithmLock.writeLock().lock();
            try{
                for (AbstractMarker mrk : array_in) {
                    if (!mClusterManager.isHaveItem(mrk)) {
                        mClusterManager.addItem(mrk);
                    }
                }
                mClusterManager.removeMarkerInRadius (point, radius);
                if (servCellGp != null) {
                    mClusterManager.removeMarkerAtService(new LatLng((double)servCellGp.getLatitudeE6()/1E6,(double)servCellGp.getLongitudeE6()/1E6));
                    }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mAlgorithmLock.writeLock().unlock();
            }
        }

    }
}
