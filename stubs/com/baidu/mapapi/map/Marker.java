// Stand-in for the Baidu map SDK (can't be had here): a marker placed on the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker {
	final LatLng position;
	boolean draggable;

	Marker(MarkerOptions o) {
		position = o.position;
		draggable = o.draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}
}
