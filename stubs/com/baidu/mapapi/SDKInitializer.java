// Stand-in for the Baidu map SDK (can't be had here): keeps the application context that the SDK asks for at start.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context appContext;

	/** Application.onCreate 时调用一次 */
	public static void initialize(Context context) {
		appContext = context.getApplicationContext();
	}

	/** 供地址编码使用的应用 Context（未初始化时为 null） */
	public static Context getContext() {
		return appContext;
	}
}
