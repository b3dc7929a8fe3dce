/*
 * Stand-in for the Google Maps Android API (Google Play services is not here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
