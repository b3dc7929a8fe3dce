/*
 * Stand-in for the Google Maps Android API (Google Play services is not here): a marker that the
 * map holds; its setters and remove() change what the map shows.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private LatLng position;
    private String title, snippet;
    private final BitmapDescriptor icon;
    private boolean visible;
    /** The info-window adapter of the collection that put this marker on the map, if any. */
    public GoogleMap.InfoWindowAdapter infoWindowAdapter;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        visible = options.isVisible();
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
    public boolean isVisible() { return visible; }

    public void setPosition(LatLng position) { this.position = position; map.changed(); }
    public void setTitle(String title) { this.title = title; }
    public void setVisible(boolean visible) { this.visible = visible; map.changed(); }

    public void remove() {
        map.remove(this);
    }
}
