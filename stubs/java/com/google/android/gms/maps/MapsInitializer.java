/*
 * Stand-in for the Google Maps Android API (Google Play services is not here): nothing to set up.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
