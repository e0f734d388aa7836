/*
 * Loads one of two server pages into a WebView, chosen by the int extra webType, and shows a
 * matching title. A value of 0 or a missing extra gives the platform introduction; any other
 * value, e.g. 1 or 5, gives the service agreement. The page URL is Tools.serverUrl plus a fixed
 * path, so it follows the same liabar.server setting as the API calls.
 */
package com.example.adminliabarcarandroid;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.obsario.common.base.BaseActivity;
import com.obsario.common.util.Tools;

/**
 * 平台介绍（webType 0）、服务协议（webType 1）
 */
public class PlatformActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.platform);
		boolean isIntro = getIntent().getIntExtra("webType", 0) == 0;
		((TextView)findViewById(R.id.platform_top_tv)).setText(isIntro ? R.string.about_platform_title : R.string.about_agreement_title);
		WebView about_webView = (WebView)findViewById(R.id.about_webView);
		about_webView.setWebViewClient(new WebViewClient());		//页面内的链接留在本页打开
		about_webView.loadUrl(Tools.serverUrl + (isIntro ? "repair/platform/intro.do" : "repair/platform/agreement.do"));
		((Button)findViewById(R.id.about_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
	}
}
