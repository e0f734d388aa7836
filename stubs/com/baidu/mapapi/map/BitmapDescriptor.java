// Stand-in for the Baidu map SDK (can't be had here): a marker or info window image, kept as its resource id or view.
package com.baidu.mapapi.map;

import android.view.View;

public final class BitmapDescriptor {
	int resId;
	View view;

	BitmapDescriptor(int resId, View view) {
		this.resId = resId;
		this.view = view;
	}

	/** 释放所持的图 */
	public void recycle() {
		resId = 0;
		view = null;
	}
}
