/*
 * Base for secondary screens. Each screen is in the application's activity list from onCreate to
 * onDestroy, so LiabarCarApplication.exit can finish them all. Each screen listens for the
 * force-offline broadcast only between onResume and onPause, so the dialog appears on the screen
 * in front. ExitActivity finishes with the slide-left transition.
 */
package com.obsario.common.base;

import android.app.Activity;
import android.os.Bundle;

import com.example.adminliabarcarandroid.R;

/**
 * 二级页面基类：加入应用的页面列表，前台时接收强制下线广播
 */
public class BaseActivity extends Activity {

	private ForceOfflineReceiver receiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((LiabarCarApplication) getApplication()).addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		receiver = ForceOfflineReceiver.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The null check and reset stop a second onPause, or one without a matching register, from
		// unregistering twice, which would throw IllegalArgumentException.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		((LiabarCarApplication) getApplication()).removeActivity(this);
		super.onDestroy();
	}

	/** 关闭页面（返回动画） */
	public void ExitActivity() {
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
}
