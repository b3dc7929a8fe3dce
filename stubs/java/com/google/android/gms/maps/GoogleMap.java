/*
 * Stand-in for the Google Maps Android API (Google Play services is not here). It keeps what the
 * app puts on the map (markers, lines, camera, map type, traffic, listeners) and hands the
 * device's location fixes (the last known one first) to the my-location listener while my-location
 * is on; MapView draws it plainly.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMyLocationChangeListener { void onMyLocationChange(Location location); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean traffic, buildings, indoor;
    private OnMyLocationChangeListener myLocationListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private LocationListener myLocation;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    public int getMapType() { return mapType; }
    public boolean isTrafficEnabled() { return traffic; }
    public boolean isMyLocationEnabled() { return myLocation != null; }
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public void setMapType(int type) { mapType = type; changed(); }
    public void setTrafficEnabled(boolean on) { traffic = on; changed(); }
    public void setBuildingsEnabled(boolean on) { buildings = on; }
    public void setIndoorEnabled(boolean on) { indoor = on; }
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) { myLocationListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) { infoWindowClickListener = l; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraChangeListener = l; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    /** While on, every fix of the device's location providers goes to the my-location listener. */
    public void setMyLocationEnabled(boolean on) {
        // Unlike the real map, which throws a SecurityException when no location permission is
        // granted, this makes no permission check; it listens to every provider and replays the
        // newest last-known fix once.
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (on && myLocation == null) {
            myLocation = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (myLocationListener != null) myLocationListener.onMyLocationChange(location);
                }
            };
            Location known = null;
            for (String provider : lm.getAllProviders()) {
                lm.requestLocationUpdates(provider, 0, 0, myLocation, Looper.getMainLooper());
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (known == null || last.getTime() > known.getTime())) known = last;
            }
            // The my-location layer starts from the device's last fix, if it has one.
            final Location start = known;
            if (start != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (myLocation != null) myLocation.onLocationChanged(start);
                }
            });
        } else if (!on && myLocation != null) {
            lm.removeUpdates(myLocation);
            myLocation = null;
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, options);
        polylines.add(line);
        changed();
        return line;
    }

    /**
     * The camera jumps at once and the camera-change listener runs inside this call, where the
     * real map animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        changed();
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    public void snapshot(SnapshotReadyCallback callback) {
        // The callback gets the view's own drawing inside this call, where the real map delivers
        // the snapshot later.
        callback.onSnapshotReady(view.snapshot());
    }

    /** A tap on a marker: the click listener first, then, unless it took the tap, the marker's info window. */
    void onMarkerTapped(final Marker marker) {
        // Unlike the real map, a tap the listener leaves does not centre the camera on the marker,
        // and with no adapter no default title-and-snippet window opens.
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        InfoWindowAdapter adapter = marker.infoWindowAdapter != null ? marker.infoWindowAdapter : infoWindowAdapter;
        View window = adapter == null ? null : adapter.getInfoWindow(marker);
        if (window == null && adapter != null) window = adapter.getInfoContents(marker);
        if (window != null) {
            window.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
                }
            });
        }
        view.showInfoWindow(window);
    }

    public void remove(Marker marker) { markers.remove(marker); changed(); }
    public void remove(Polyline line) { polylines.remove(line); changed(); }

    public void changed() {
        view.postInvalidate();
    }
}
