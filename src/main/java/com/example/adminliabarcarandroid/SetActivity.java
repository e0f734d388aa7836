/*
 * Settings screen with back, personal info and log-out buttons, all handled by one onClick that
 * also serves the two buttons of the log-out confirmation dialog. Confirming asks MainActivity to
 * cancel the account with true, then closes this screen; cancelling only dismisses the dialog.
 */
package com.example.adminliabarcarandroid;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obsario.common.base.BaseActivity;

/**
 * 设置
 */
public class SetActivity extends BaseActivity implements View.OnClickListener {

	private Dialog exitDialog = null;		//退出确认框
	private Button set_back_btn, set_personal_btn, set_exit_btn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		set_back_btn = (Button)findViewById(R.id.set_back_btn);
		set_personal_btn = (Button)findViewById(R.id.set_personal_btn);
		set_exit_btn = (Button)findViewById(R.id.set_exit_btn);
		set_back_btn.setOnClickListener(this);
		set_personal_btn.setOnClickListener(this);
		set_exit_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.set_back_btn:
			ExitActivity();
			break;
		case R.id.set_personal_btn:		//个人信息
			startActivity(new Intent(this, PersonalActivity.class));
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.set_exit_btn:			//退出登录
			ShowExitDialog();
			break;
		// These two ids belong to views inside exitDialog, so they reach onClick only after
		// ShowExitDialog has created it and the field is non-null.
		case R.id.tv_complete:			//确认退出
			exitDialog.dismiss();
			MainActivity.instance.CancelAccount(true);
			ExitActivity();
			break;
		case R.id.tv_cancle:
			exitDialog.dismiss();
			break;
		}
	}

	/** 退出确认框 */
	private void ShowExitDialog() {
		// A new dialog is built on every tap and replaces the field; its two buttons use this
		// activity as their listener.
		exitDialog = new Dialog(this);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.exit_sys_layout);
		((TextView)exitDialog.findViewById(R.id.tv_update_content)).setText(R.string.dialog_exit_sys_ts);
		exitDialog.findViewById(R.id.tv_complete).setOnClickListener(this);
		exitDialog.findViewById(R.id.tv_cancle).setOnClickListener(this);
		exitDialog.show();
	}
}
