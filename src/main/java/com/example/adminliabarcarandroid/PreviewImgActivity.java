/*
 * Shows the drawable held in FaultDetailActivity.instance.pDrawable in a zoomable PhotoView and
 * closes with the back button.
 */
package com.example.adminliabarcarandroid;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.obsario.common.base.BaseActivity;
import com.obsario.common.zoom.PhotoView;

/**
 * 故障图片大图预览（可缩放）
 */
public class PreviewImgActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_img);
		PhotoView preview_pv = (PhotoView)findViewById(R.id.preview_pv);
		// The image is shared through that static instance rather than the intent; if the fault
		// detail screen no longer exists, the view is left empty.
		if (FaultDetailActivity.instance != null) {
			preview_pv.setImageDrawable(FaultDetailActivity.instance.pDrawable);
		}
		((Button)findViewById(R.id.preview_back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
	}
}
