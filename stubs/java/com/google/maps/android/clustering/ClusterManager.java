/*
 * Stand-in for the Google Maps marker-clustering library (its served version lacks isHaveItem,
 * removeMarkerInRadius and removeMarkerAtService). It holds the items, groups those that lie in
 * the same grid square of about 100 pixels at the camera's zoom, and hands the groups to its
 * renderer, which puts the markers on the map. It is the map's marker-click and info-window-click
 * listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener {
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final MarkerCollection markers = new MarkerCollection();
    private DefaultClusterRenderer<T> renderer;
    private float zoom = -1;

    /** The markers that the renderer has put on the map. */
    public static class MarkerCollection {
        public final List<Marker> markers = new ArrayList<>();
        public GoogleMap.InfoWindowAdapter infoWindowAdapter;

        public List<Marker> getMarkers() { return markers; }
        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    }

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerCollection getMarkerCollection() { return markers; }

    public void setRenderer(DefaultClusterRenderer<T> renderer) { this.renderer = renderer; }

    public synchronized List<T> getItems() { return new ArrayList<>(items); }

    public synchronized void addItem(T item) { items.add(item); }

    public synchronized void addItems(Collection<T> newItems) { items.addAll(newItems); }

    public synchronized void clearItems() { items.clear(); }

    /** True when an item at the same position is drawn with the same title and snippet. */
    public synchronized boolean isHaveItem(T item) {
        MarkerOptions wanted = renderer.markerOptionsFor(item);
        for (T held : items) {
            MarkerOptions have = renderer.markerOptionsFor(held);
            if (held.getPosition().equals(item.getPosition()) && same(have.getTitle(), wanted.getTitle())
                    && same(have.getSnippet(), wanted.getSnippet())) return true;
        }
        return false;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Drops the items farther than km kilometres from point. */
    public synchronized void removeMarkerInRadius(LatLng point, double km) {
        for (T item : new ArrayList<>(items)) {
            if (distanceKm(point, item.getPosition()) > km) items.remove(item);
        }
    }

    /** Drops the items at the serving cell's position, which has its own marker. */
    public synchronized void removeMarkerAtService(LatLng point) {
        for (T item : new ArrayList<>(items)) {
            if (item.getPosition().equals(point)) items.remove(item);
        }
    }

    private static double distanceKm(LatLng a, LatLng b) {
        double p1 = Math.toRadians(a.latitude), p2 = Math.toRadians(b.latitude);
        double dp = p2 - p1, dl = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    public void cluster() {
        zoom = map.getCameraPosition().zoom;
        double cell = 100 * 360 / (256 * Math.pow(2, zoom));
        Map<String, GridCluster<T>> groups = new LinkedHashMap<>();
        for (T item : getItems()) {
            String key = Math.floor(item.getPosition().latitude / cell) + ":" + Math.floor(item.getPosition().longitude / cell);
            GridCluster<T> group = groups.get(key);
            if (group == null) groups.put(key, group = new GridCluster<>());
            group.items.add(item);
        }
        renderer.onClustersChanged(new ArrayList<Cluster<T>>(groups.values()));
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != zoom) cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    private static class GridCluster<T extends ClusterItem> implements Cluster<T> {
        final List<T> items = new ArrayList<>();

        @Override
        public LatLng getPosition() {
            double lat = 0, lon = 0;
            for (T item : items) {
                lat += item.getPosition().latitude;
                lon += item.getPosition().longitude;
            }
            return new LatLng(lat / items.size(), lon / items.size());
        }

        @Override
        public Collection<T> getItems() { return items; }

        @Override
        public int getSize() { return items.size(); }
    }
}
