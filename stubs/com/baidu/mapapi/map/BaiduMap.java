// Stand-in for the Baidu map SDK (can't be had here): keeps the map status, markers, info window, own position and tap listeners; perform* methods are the taps.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

/**
 * Listeners run only when a perform method is called, on the caller's thread, whereas the SDK's
 * map calls them from its own touch handling; an info window is stored but never drawn.
 */
public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView view;
	/** 默认中心：北京，12 级 */
	MapStatus status = new MapStatus(12f, new LatLng(39.915, 116.404));
	final List<Marker> markers = new ArrayList<Marker>();
	MyLocationData locData;
	boolean myLocationEnabled;
	private InfoWindow infoWindow;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	/** 占位图不画楼块 */
	public void setBuildingsEnabled(boolean enabled) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	/** 占位图把自己画成一个蓝点，定位图层样式不起作用 */
	public void setMyLocationConfigeration(MyLocationConfiguration config) {
	}

	public void setMyLocationData(MyLocationData data) {
		locData = data;
		view.invalidate();
	}

	public void setMapStatus(MapStatusUpdate update) {
		// The zoom is kept exactly as given, with none of the clamping to a level range that the
		// Baidu SDK applies.
		status = update.applyTo(status);
		view.invalidate();
	}

	/** 不做动画，直接移到目标状态 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {
		markerClickListener = l;
	}

	public void setOnMapClickListener(OnMapClickListener l) {
		mapClickListener = l;
	}

	public Marker addOverlay(MarkerOptions options) {
		if (options.position == null || options.icon == null) {
			throw new IllegalStateException("marker needs a position and an icon");
		}
		Marker m = new Marker(options);
		markers.add(m);
		view.invalidate();
		return m;
	}

	/** 清除所有覆盖物、信息窗口和定位数据 */
	public void clear() {
		markers.clear();
		infoWindow = null;
		locData = null;
		view.invalidate();
	}

	public void showInfoWindow(InfoWindow window) {
		infoWindow = window;
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	public InfoWindow getShownInfoWindow() {
		return infoWindow;
	}

	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/** 点中地图上的一个标志物 */
	public boolean performMarkerClick(Marker marker) {
		return markers.contains(marker) && markerClickListener != null
				&& markerClickListener.onMarkerClick(marker);
	}

	/** 点中地图空白处 */
	public void performMapClick(LatLng point) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(point);
		}
	}

	/** 点中显示着的信息窗口 */
	public void performInfoWindowClick() {
		if (infoWindow != null && infoWindow.listener != null) {
			infoWindow.listener.onInfoWindowClick();
		}
	}
}
