/*
 * Stand-in for the Google Maps Android API (Google Play services is not here): a line that the
 * map holds.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;

    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.options = options;
    }

    public List<LatLng> getPoints() { return options.points; }
    public int getColor() { return options.color; }
    public float getWidth() { return options.width; }
    public boolean isVisible() { return options.visible; }

    public void setVisible(boolean visible) { options.visible = visible; map.changed(); }

    public void remove() {
        map.remove(this);
    }
}
