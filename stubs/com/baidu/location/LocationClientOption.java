// Stand-in for the Baidu location SDK (can't be had here): location settings (GPS on/off and update interval are used).
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** 坐标按设备给出的原样交出，不做偏移 */
	public void setCoorType(String coorType) {
	}

	/** 定位结果不附地址（地址由 GeoCoder 查） */
	public void setAddrType(String addrType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
