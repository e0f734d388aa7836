/*
 * Runs the first step of password recovery: it requests an SMS code for a valid phone number, then
 * submits the code. On success it opens ResetPassActivity with the number in the mobile extra.
 * Both buttons share Request, which tells the two calls apart by the method path and picks the
 * toast or the navigation from the reply's flag. A successful send starts a 60-second
 * CountDownTimer that keeps the code button disabled. onDestroy cancels the timer and clears the
 * static instance, so neither outlives the screen.
 */
package com.example.adminliabarcarandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obsario.common.base.BaseActivity;
import com.obsario.common.util.Tools;
import com.obsario.common.view.CustomProgressDialog;
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码：验证手机号后进入重置密码
 */
public class RetrievePassActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this object, so the
	 * destruction of an older screen cannot wipe a newer one.
	 */
	public static RetrievePassActivity instance = null;
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private CountDownTimer timer = null;							//验证码倒计时
	private Button retrieve_back_btn, retrieve_yzm_btn, retrieve_next_btn = null;
	private EditText retrieve_mobile_et, retrieve_yzm_et = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_pass);
		re = getResources();
		retrieve_back_btn = (Button)findViewById(R.id.retrieve_back_btn);
		retrieve_yzm_btn = (Button)findViewById(R.id.retrieve_yzm_btn);
		retrieve_next_btn = (Button)findViewById(R.id.retrieve_next_btn);
		retrieve_mobile_et = (EditText)findViewById(R.id.retrieve_mobile_et);
		retrieve_yzm_et = (EditText)findViewById(R.id.retrieve_yzm_et);
		retrieve_back_btn.setOnClickListener(this);
		retrieve_yzm_btn.setOnClickListener(this);
		retrieve_next_btn.setOnClickListener(this);
		instance = this;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.retrieve_back_btn:
			ExitActivity();
			break;
		case R.id.retrieve_yzm_btn:		//获取验证码
			if (isMobile()) {
				JSONObject json = new JSONObject();
				try {
					json.put("mobile", retrieve_mobile_et.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Request(json, "user/sendCode.do", R.string.register_msg_request_ts);
			}
			break;
		case R.id.retrieve_next_btn:		//校验验证码
			if (isMobile()) {
				// A blank code gets its own toast and no request; the break leaves the switch
				// early.
				if (retrieve_yzm_et.getText().toString().trim().length() == 0) {
					Tools.showToast(this, re.getString(R.string.register_msg_code_ts1));
					break;
				}
				JSONObject json = new JSONObject();
				try {
					json.put("mobile", retrieve_mobile_et.getText().toString());
					json.put("code", retrieve_yzm_et.getText().toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Request(json, "user/checkCode.do", R.string.register_request_title);
			}
			break;
		}
	}

	/** 手机号须为1开头的11位数字 */
	private boolean isMobile() {
		// Same rule as LoginActivity's check, on the untrimmed text, so "12345678901 " with a
		// trailing space fails.
		if (retrieve_mobile_et.getText().toString().matches("1\\d{10}")) {
			return true;
		}
		Tools.showToast(this, re.getString(R.string.login_mobile_ts));
		return false;
	}

	/** 发送验证码或校验验证码 */
	private void Request(JSONObject json, final String method, int msgId) {
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this, re.getString(msgId), 1);
			dialog.show();
			// isSend is fixed from the method path before the request, because the shared callback
			// has no other way to tell which call it answers. mobile is captured now, so the reset
			// screen gets the number that was sent even if the field changes meanwhile.
			final boolean isSend = method.equals("user/sendCode.do");
			final String mobile = retrieve_mobile_et.getText().toString();
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(json, method), new ResponseResultHandler<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if (dialog != null) {
						dialog.cancel();
					}
					boolean ok = false;
					try {
						// ok stays false on an unparseable body or a missing flag, which then
						// counts as a failed send or a wrong code.
						ok = new JSONObject(t).getString("flag").equals("0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (isSend) {
						Tools.showToast(RetrievePassActivity.this, re.getString(ok ? R.string.register_sendMsg_success_ts : R.string.register_sendMsg_failure_ts));
						if (ok) {
							StartTimer();
						}
					} else if (ok) {
						Intent intent = new Intent(RetrievePassActivity.this, ResetPassActivity.class);
						intent.putExtra("mobile", mobile);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					} else {
						Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_msg_code_ts2));
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if (dialog != null) {
						dialog.cancel();
					}
					Tools.showToast(RetrievePassActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}

	/** 60秒后才能重新获取验证码 */
	private void StartTimer() {
		// The button is disabled first, so it cannot resend while the countdown runs.
		retrieve_yzm_btn.setEnabled(false);
		timer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// The seconds are rounded up: with 59,400 ms left, (59400 + 999) / 1000 = 60, and
				// with 400 ms left it shows 1 rather than 0 before onFinish; the number fills the
				// format argument of register_re_time.
				retrieve_yzm_btn.setText(re.getString(R.string.register_re_time, (int)((millisUntilFinished + 999) / 1000)));
			}

			@Override
			public void onFinish() {
				retrieve_yzm_btn.setEnabled(true);
				retrieve_yzm_btn.setText(re.getString(R.string.register_re_msg));
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops further ticks from changing the button of a destroyed screen.
		if (timer != null) {
			timer.cancel();
		}
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
