// Stand-in for the Baidu map SDK (can't be had here): great-circle distance in metres (haversine).
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
	private static final double EARTH_RADIUS = 6371000;

	/** 两点间的球面距离（米），任一点为 null 时返回 -1 */
	public static double getDistance(LatLng a, LatLng b) {
		if (a == null || b == null) {
			return -1;
		}
		double f1 = Math.toRadians(a.latitude), f2 = Math.toRadians(b.latitude);
		double sf = Math.sin((f2 - f1) / 2);
		double sl = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
		double h = sf * sf + Math.cos(f1) * Math.cos(f2) * sl * sl;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
