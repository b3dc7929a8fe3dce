/*
 * Stand-in for the Google Maps marker-clustering library (its served version lacks members the
 * app calls): something with a place on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
