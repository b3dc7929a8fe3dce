/*
 * Stand-in for the Google Maps Android API (Google Play services is not here).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
