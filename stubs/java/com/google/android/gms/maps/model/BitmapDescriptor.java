/*
 * Stand-in for the Google Maps Android API (Google Play services is not here): a marker icon,
 * kept as its drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
