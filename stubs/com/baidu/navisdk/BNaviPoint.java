// Stand-in for the Baidu navigation SDK (can't be had here): a route end point; BD09LL values are longitude/latitude degrees, BD09_MC values Mercator metres (turned into degrees on a sphere).
package com.baidu.navisdk;

public class BNaviPoint {
	public enum CoordinateType {
		BD09LL, BD09_MC
	}

	private static final double R = 6378137;

	final double longitude, latitude;
	final String name;

	public BNaviPoint(double longitude, double latitude, String name, CoordinateType type) {
		boolean mc = type == CoordinateType.BD09_MC;
		this.longitude = mc ? Math.toDegrees(longitude / R) : longitude;
		this.latitude = mc ? Math.toDegrees(Math.atan(Math.sinh(latitude / R))) : latitude;
		this.name = name;
	}
}
