// Stand-in for the Baidu map SDK (can't be had here): a pop-up shown over a map point; BaiduMap.performInfoWindowClick is its tap.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick();
	}

	private final BitmapDescriptor bd;
	final OnInfoWindowClickListener listener;

	/** 占位地图不画窗口，位置和偏移不用 */
	public InfoWindow(BitmapDescriptor bd, LatLng position, int yOffset,
			OnInfoWindowClickListener listener) {
		this.bd = bd;
		this.listener = listener;
	}

	/** 窗口所示的 View（fromView 时保存的那个） */
	public View getView() {
		return bd.view;
	}
}
