/*
 * Stand-in for the Google Maps Android API (Google Play services is not here): the map's control
 * switches, kept but not drawn.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean compass, zoomControls, zoomGestures, indoorLevelPicker, tiltGestures, myLocationButton, mapToolbar;

    public void setCompassEnabled(boolean on) { compass = on; }
    public void setZoomControlsEnabled(boolean on) { zoomControls = on; }
    public void setZoomGesturesEnabled(boolean on) { zoomGestures = on; }
    public void setIndoorLevelPickerEnabled(boolean on) { indoorLevelPicker = on; }
    public void setTiltGesturesEnabled(boolean on) { tiltGestures = on; }
    public void setMyLocationButtonEnabled(boolean on) { myLocationButton = on; }
    public void setMapToolbarEnabled(boolean on) { mapToolbar = on; }

    public void setAllGesturesEnabled(boolean on) {
        zoomGestures = tiltGestures = on;
    }
}
