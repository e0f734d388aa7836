/*
 * Broadcast receiver tied to one activity: register creates it and subscribes it to ACTION on that
 * activity, which later unregisters it. On receipt it shows a non-cancelable dialog on that
 * activity, with a message chosen by the type extra. The dialog's only button dismisses it and,
 * when MainActivity.instance exists, has it cancel the account with true.
 */
package com.obsario.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.example.adminliabarcarandroid.MainActivity;
import com.example.adminliabarcarandroid.R;

/**
 * 强制下线广播：提示用户并转到登录
 */
public class ForceOfflineReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.example.obsario.broadcastpractice.FORCE_OFFLINE";

	/**
	 * The dialog is built on this activity, so the receiver must be unregistered when that
	 * activity pauses, as BaseActivity does.
	 */
	private Activity activity;

	private ForceOfflineReceiver(Activity a) {
		activity = a;
	}

	/** 在页面上注册，页面 onPause 时 unregisterReceiver */
	public static ForceOfflineReceiver register(Activity a) {
		ForceOfflineReceiver r = new ForceOfflineReceiver(a);
		a.registerReceiver(r, new IntentFilter(ACTION));
		return r;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// type "0"：账号在别处登录；其他：账号状态变更
		int content = "0".equals(intent.getStringExtra("type")) ? R.string.offline_dialog_content_title1
				: R.string.offline_dialog_content_title2;
		new AlertDialog.Builder(activity).setTitle(R.string.offline_dialog_title).setMessage(content)
				.setCancelable(false)
				.setPositiveButton(R.string.offline_dialog_login_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (MainActivity.instance != null) {
							MainActivity.instance.CancelAccount(true);
						}
					}
				}).show();
	}
}
