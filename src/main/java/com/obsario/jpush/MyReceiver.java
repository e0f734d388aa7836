/*
 * Passes the text of each JPush custom message to the running MainActivity instance.
 */
package com.obsario.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.example.adminliabarcarandroid.MainActivity;

/**
 * 极光推送接收：自定义消息交给主页处理
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are ignored, and a message is dropped when no MainActivity instance is
		// set.
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && MainActivity.instance != null) {
			MainActivity.instance.handlerPush(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
		}
	}
}
