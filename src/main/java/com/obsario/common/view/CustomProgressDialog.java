/*
 * Shows a loading dialog built from dialog_layout with the given message text, styled by
 * CustomProgressDialog; a type of 0 keeps it open on outside taps and any other value lets them
 * cancel it.
 */
package com.obsario.common.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.example.adminliabarcarandroid.R;

/**
 * 加载对话框（dialog_layout：图标 + 提示文字）
 */
public class CustomProgressDialog extends Dialog {

	/** @param type 0 点击外部不关闭，1 点击外部关闭 */
	public CustomProgressDialog(Context context, String msg, int type) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.dialog_layout);
		((TextView) findViewById(R.id.msg_tv)).setText(msg);
		setCanceledOnTouchOutside(type != 0);
	}
}
