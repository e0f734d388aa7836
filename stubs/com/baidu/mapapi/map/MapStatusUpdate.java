// Stand-in for the Baidu map SDK (can't be had here): a change of zoom and (optionally) centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
	private final float zoom;
	private final LatLng target;

	MapStatusUpdate(float zoom, LatLng target) {
		this.zoom = zoom;
		this.target = target;
	}

	MapStatus applyTo(MapStatus s) {
		return new MapStatus(zoom, target != null ? target : s.target);
	}
}
