// Stand-in for the Baidu geocoding service (can't be had here): reverse geocodes with android.location.Geocoder off the main thread, answers on the main looper.
package com.baidu.mapapi.search.geocode;

import java.io.IOException;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;

/**
 * Reverse geocodes through Android's own Geocoder on a new thread, not the Baidu service, then
 * posts the first address line (or null) to the listener on the main looper.
 */
public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener l) {
		listener = l;
	}

	/** 释放：之后的结果不再交给监听者 */
	public void destroy() {
		listener = null;
	}

	/** 反向地址编码；没有地址时结果的 address 为 null */
	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final Context context = SDKInitializer.getContext();
		if (context == null) {
			throw new IllegalStateException("SDKInitializer.initialize(Context) was not called");
		}
		final LatLng p = option.location;
		if (p == null) {
			return false;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = null;
				try {
					List<Address> list = new Geocoder(context).getFromLocation(p.latitude,
							p.longitude, 1);
					if (list != null && !list.isEmpty()
							&& list.get(0).getMaxAddressLineIndex() >= 0) {
						address = list.get(0).getAddressLine(0);
					}
				} catch (IOException e) {
					// 无地址服务或无网络：不给地址
				}
				final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address);
				main.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onGetReverseGeoCodeResult(result);
						}
					}
				});
			}
		}).start();
		return true;
	}
}
