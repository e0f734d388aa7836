/*
 * Sets as the whole content view a route view that the navigation manager builds from this
 * activity's intent extras.
 */
package com.example.adminliabarcarandroid;

import android.os.Bundle;

import com.baidu.navisdk.BaiduNaviManager;
import com.obsario.common.base.BaseActivity;

/**
 * 导航页：显示 MainActivity.launchNavigator 交来的路线
 */
public class BNavigatorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BaiduNaviManager.getInstance().createRouteView(this, getIntent().getExtras()));
	}
}
