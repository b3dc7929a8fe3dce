/*
 * Builds the inner view of a Google Maps info window by inflating one layout and filling it from
 * whichever selection the GMapv2 fragment holds. A chosen marker supplies its title and snippet,
 * and a chosen cluster supplies its item count with a fixed icon. Otherwise the tapped marker's
 * own title and snippet are used. Each chosen selection is cleared after one use, so the fragment
 * must set it again before the next window is requested.
 */
package com.s0l.netmon.tools.overlays.Google;

import android.app.Fragment;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.s0l.netmon.R;
import com.s0l.netmon.frames.GMapv2;

public class IconizedWindowClusterAdapter implements GoogleMap.InfoWindowAdapter {

	LayoutInflater inflater = null;
	GMapv2 map = null;

	/**
	 * The cast throws ClassCastException if the fragment passed in is not a GMapv2.
	 */
	public IconizedWindowClusterAdapter(Fragment map, LayoutInflater inflater) {
		this.map = (GMapv2) map;
		this.inflater = inflater;
	}

	/**
	 * Returning null makes the map keep its default window frame and call getInfoContents for the
	 * inside.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return (null);
	}

	@Override
	public View getInfoContents(Marker marker) {
		View popup = null;

		if (map != null && map.chosenMarker != null) {
			/* Marker */
			popup = inflater.inflate(R.layout.mapinfowindow, null);
			TextView tv = popup.findViewById(R.id.bubble_title);
			tv.setText(map.chosenMarker.getMarker().getTitle());
			tv = popup.findViewById(R.id.bubble_description);
			String description = map.chosenMarker.getMarker().getSnippet();
			// A null or empty snippet hides the description view instead of leaving a blank line.
			if (!TextUtils.isEmpty(description)) {
				tv.setText(description);
			} else {
				tv.setVisibility(View.GONE);
			}
			// Cleared so the next window falls through to the cluster or plain-marker branch
			// unless a new marker is chosen.
			map.chosenMarker = null;
		} else if (map != null && map.chosenCluster != null) {
			/* ClusterItem */
			popup = inflater.inflate(R.layout.mapinfowindow, null);
			ImageView iv = popup.findViewById(R.id.icon);
			iv.setBackgroundColor(Color.WHITE);
			iv.setImageResource(R.drawable.bts4);

			TextView tv = popup.findViewById(R.id.bubble_title);
			// A cluster holding 7 items shows the title "7" with no description.
			String cSitesInfo = String.format("%d", map.chosenCluster.getSize());
			tv.setText(cSitesInfo);
			tv = popup.findViewById(R.id.bubble_description);
			tv.setVisibility(View.GONE);
			map.chosenCluster = null;
		} else {
			/* fallback: show the marker's own title and snippet */
			popup = inflater.inflate(R.layout.mapinfowindow, null);
			TextView tv = popup.findViewById(R.id.bubble_title);
			tv.setText(marker.getTitle());
			tv = popup.findViewById(R.id.bubble_description);
			String description = marker.getSnippet();
			if (!TextUtils.isEmpty(description)) {
				tv.setText(description);
			} else {
				tv.setVisibility(View.GONE);
			}
		}

		return (popup);
	}
}
