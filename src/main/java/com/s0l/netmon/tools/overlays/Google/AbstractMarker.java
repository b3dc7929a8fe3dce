/*
 * Wraps a map position, and optionally a set of MarkerOptions, as an item the map clustering
 * library can place by reading getPosition. Constructors either take bare coordinates, copy the
 * position from given options, or build hidden options with an icon picked by a flag that is also
 * kept as the type.
 */
package com.s0l.netmon.tools.overlays.Google;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.s0l.netmon.R;
import com.s0l.netmon.tools.GeoPoint;

public class AbstractMarker implements ClusterItem {

	protected MarkerOptions marker;
	private LatLng mPosition = null;
	private boolean type = false;

	/**
	 * Leaves marker null, so getMarker returns null until setMarker is called.
	 */
	public AbstractMarker(double latitude, double longitude) {
		this.mPosition = new LatLng(latitude, longitude);
	}

	/**
	 * With null options, both the position and marker stay null, so getPosition returns null.
	 */
	public AbstractMarker(MarkerOptions marker) {
		super();
		if (marker != null) {
			this.mPosition = marker.getPosition();
			setMarker(marker);
		}
	}

	public AbstractMarker(MarkerOptions marker, LatLng latlon) {
		super();
		if (marker != null) {
			this.mPosition = latlon;
			setMarker(marker);
		}
	}

	/**
	 * The options start invisible with an empty snippet; CellBased true picks bts5 and false picks
	 * bts4.
	 */
	public AbstractMarker(String description, LatLng latlon, boolean CellBased) {
		this.mPosition = latlon;
		setMarker(new MarkerOptions().position(latlon).title(description)
				.snippet("")
				.icon(BitmapDescriptorFactory.fromResource((!CellBased) ? R.drawable.bts4 : R.drawable.bts5))
				.visible(false));
		type = CellBased;
	}

	public LatLng getPosition() {
		return this.mPosition;
	}

	public GeoPoint getPosGeoPoint() {
		return new GeoPoint(mPosition.latitude, mPosition.longitude);
	}

	public MarkerOptions getMarker() {
		return marker;
	}

	public boolean getType() {
		return type;
	}

	public void setMarker(MarkerOptions marker) {
		this.marker = marker;
	}

}
