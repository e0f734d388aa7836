// Stand-in for the Baidu navigation SDK (can't be had here): a route end point; the app gives BD09LL values, longitude/latitude degrees.
package com.baidu.navisdk;

public class BNaviPoint {
	public enum CoordinateType {
		BD09LL
	}

	final double longitude, latitude;
	final String name;

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType type) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.name = name;
	}
}
