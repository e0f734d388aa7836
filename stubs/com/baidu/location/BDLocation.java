// Stand-in for the Baidu location SDK (can't be had here): one position fix.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final double latitude, longitude;

	public BDLocation(Location l) {
		latitude = l.getLatitude();
		longitude = l.getLongitude();
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
