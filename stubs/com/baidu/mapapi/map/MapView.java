// Stand-in for the Baidu map SDK (can't be had here): a plain map placeholder that draws the word "地图", the markers and the own position.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

/**
 * Dots are placed by a flat scale around the map centre, not by the SDK's tiled projection, so
 * their positions are only approximate.
 */
public class MapView extends ViewGroup {
	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xFFE6EEDC);
	}

	public BaiduMap getMap() {
		return map;
	}

	/** 占位图不画缩放按钮 */
	public void showZoomControls(boolean show) {
	}

	/** 占位图不画比例尺 */
	public void showScaleControl(boolean show) {
	}

	public void onDestroy() {
		map.clear();
	}

	/**
	 * Child views are never laid out here, unlike the SDK's MapView, so any view added to this
	 * group gets no position or size.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density;
		paint.setColor(0xFF99AA88);
		paint.setTextSize(28 * d);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("地图", getWidth() / 2f, getHeight() / 2f, paint);
		for (Marker m : map.markers) {
			dot(canvas, m.position, Color.RED, d);
		}
		if (map.myLocationEnabled && map.locData != null) {
			dot(canvas, new LatLng(map.locData.latitude, map.locData.longitude), Color.BLUE, d);
		}
	}

	/** 以地图中心为原点，按缩放级别（每级放大一倍）换算成像素画一个圆点 */
	private void dot(Canvas canvas, LatLng p, int color, float d) {
		MapStatus s = map.status;
		double scale = 256 * Math.pow(2, s.zoom) / 360 * d;
		float x = (float) (getWidth() / 2 + (p.longitude - s.target.longitude) * scale);
		float y = (float) (getHeight() / 2 - (p.latitude - s.target.latitude) * scale
				/ Math.cos(Math.toRadians(s.target.latitude)));
		paint.setColor(color);
		canvas.drawCircle(x, y, 6 * d, paint);
	}
}
