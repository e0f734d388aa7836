// Stand-in for the Baidu navigation SDK (can't be had here): no key, so the engine never starts; launchNavigator hands the route on in a Bundle and createRouteView shows it as text.
package com.baidu.navisdk;

import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.lbsapi.auth.LBSAuthManagerListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

/**
 * Engine start-up always reports start, then auth code 101, then failure. launchNavigator only
 * packs both end points into a Bundle under _lat/_lng/_name keys. createRouteView shows them with
 * the straight-line distance as text, not a computed route.
 */
public class BaiduNaviManager {
	public interface OnStartNavigationListener {
		void onJumpToNavigator(Bundle configParams);

		void onJumpToDownloader();
	}

	private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();

	public static BaiduNaviManager getInstance() {
		return INSTANCE;
	}

	/** 没有开发者密钥：鉴权被拒，引擎启动失败 */
	public void initEngine(Activity activity, String sdcardRootPath,
			BNaviEngineManager.NaviEngineInitListener initListener,
			LBSAuthManagerListener authListener) {
		initListener.engineInitStart();
		authListener.onAuthResult(101, "没有开发者密钥（AK），鉴权失败");
		initListener.engineInitFail();
	}

	public void launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end,
			int calcMode, boolean isRealNav, int locateMode, OnStartNavigationListener listener) {
		Bundle b = new Bundle();
		put(b, "start", start);
		put(b, "end", end);
		listener.onJumpToNavigator(b);
	}

	/** 路线视图：起终点坐标和直线距离 */
	public View createRouteView(Context context, Bundle p) {
		LatLng s = new LatLng(p.getDouble("start_lat"), p.getDouble("start_lng"));
		LatLng e = new LatLng(p.getDouble("end_lat"), p.getDouble("end_lng"));
		TextView tv = new TextView(context);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setTextSize(18);
		tv.setText(String.format(Locale.CHINA,
				"导航路线\n起点%s: %.6f, %.6f\n终点%s: %.6f, %.6f\n直线距离: %.2f 公里",
				name(p, "start"), s.latitude, s.longitude, name(p, "end"),
				e.latitude, e.longitude, DistanceUtil.getDistance(s, e) / 1000));
		return tv;
	}

	private static String name(Bundle p, String key) {
		String n = p.getString(key + "_name");
		return TextUtils.isEmpty(n) ? "" : " " + n;
	}

	private static void put(Bundle b, String key, BNaviPoint pt) {
		b.putDouble(key + "_lng", pt.longitude);
		b.putDouble(key + "_lat", pt.latitude);
		b.putString(key + "_name", pt.name);
	}
}
