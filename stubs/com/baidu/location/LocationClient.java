// Stand-in for the Baidu location SDK (can't be had here): hands on to LocationManager; fixes reach the listeners on the main looper while started.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Only the fixes Android's providers give are delivered, wrapped in BDLocation, and none reach
 * listeners after stop(), not even a last-known fix that was already posted.
 */
public class LocationClient {
	private final LocationManager lm;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			deliver(l);
		}
	};

	public LocationClient(Context context) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener l) {
		listeners.add(l);
	}

	public void unRegisterLocationListener(BDLocationListener l) {
		listeners.remove(l);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** 开始定位：交出最后一次定位（若有），并监听之后的定位 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		for (String p : option.openGps ? new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER } : new String[] { LocationManager.NETWORK_PROVIDER }) {
			try {
				// The scan span is passed straight on as the minimum update time, so a span of 0
				// gives continuous updates here, whereas the Baidu SDK takes a span under 1000 ms
				// to mean a single fix.
				lm.requestLocationUpdates(p, option.scanSpan, 0, updates, Looper.getMainLooper());
			} catch (RuntimeException e) {
				// 没有这个 provider 或没有权限
			}
		}
		requestLocation();
	}

	/** 0 已发起，1 未 start */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		Location fix = null;
		for (String p : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			if (fix == null && (option.openGps || !LocationManager.GPS_PROVIDER.equals(p))) {
				try {
					fix = lm.getLastKnownLocation(p);
				} catch (RuntimeException e) {
					// 没有这个 provider 或没有权限
				}
			}
		}
		if (fix != null) {
			final Location f = fix;
			main.post(new Runnable() {
				@Override
				public void run() {
					deliver(f);
				}
			});
		}
		return 0;
	}

	public void stop() {
		started = false;
		lm.removeUpdates(updates);
	}

	private void deliver(Location l) {
		if (started) {
			BDLocation b = new BDLocation(l);
			for (BDLocationListener x : new ArrayList<BDLocationListener>(listeners)) {
				x.onReceiveLocation(b);
			}
		}
	}
}
