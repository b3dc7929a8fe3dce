/*
 * Customises two steps of the map utility library's DefaultClusterRenderer: the options of a
 * single item's marker, and whether a group is drawn as a cluster.
 */
package com.s0l.netmon.tools.overlays.Google;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws each item with its own icon, title and snippet; nearby items are grouped into one cluster
 * marker only while setRender(true).
 */
public class myClusterRenderer extends DefaultClusterRenderer<AbstractMarker> {
	private boolean mRender = true;

	public myClusterRenderer(Context context, GoogleMap map, ClusterManager<AbstractMarker> clusterManager) {
		super(context, map, clusterManager);
	}

	public void setRender(boolean render) {
		// Takes effect at the next rendering pass; nothing is redrawn here.
		mRender = render;
	}

	@Override
	protected void onBeforeClusterItemRendered(AbstractMarker item, MarkerOptions markerOptions) {
		// An item without a marker keeps the library's default options.
		if (item.getMarker() != null) {
			markerOptions.icon(item.getMarker().getIcon())
					.title(item.getMarker().getTitle())
					.snippet(item.getMarker().getSnippet());
		}
	}

	@Override
	protected boolean shouldRenderAsCluster(Cluster<AbstractMarker> cluster) {
		// False makes every item draw on its own; true leaves the decision to the library's size
		// rule.
		return mRender && super.shouldRenderAsCluster(cluster);
	}
}
