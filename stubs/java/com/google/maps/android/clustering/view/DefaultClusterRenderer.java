/*
 * Stand-in for the Google Maps marker-clustering library: puts one marker per group that
 * shouldRenderAsCluster accepts (titled with its size) and one per item otherwise, each item's
 * marker made by onBeforeClusterItemRendered.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.List;

/**
 * Redraws at once, removing every old marker, where the library renders on a background thread.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final ClusterManager<T> manager;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> manager) {
        this.map = map;
        this.manager = manager;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Two items already form a cluster here; the library's default needs at least four.
        return cluster.getSize() > 1;
    }

    public MarkerOptions markerOptionsFor(T item) {
        MarkerOptions options = new MarkerOptions().position(item.getPosition());
        onBeforeClusterItemRendered(item, options);
        return options;
    }

    public void onClustersChanged(List<Cluster<T>> clusters) {
        ClusterManager.MarkerCollection collection = manager.getMarkerCollection();
        for (Marker marker : collection.markers) marker.remove();
        collection.markers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                add(collection, new MarkerOptions().position(cluster.getPosition()).title(String.valueOf(cluster.getSize())));
            } else {
                for (T item : cluster.getItems()) add(collection, markerOptionsFor(item));
            }
        }
    }

    private void add(ClusterManager.MarkerCollection collection, MarkerOptions options) {
        Marker marker = map.addMarker(options);
        marker.infoWindowAdapter = collection.infoWindowAdapter;
        collection.markers.add(marker);
    }
}
