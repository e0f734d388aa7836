/*
 * Checks the phone number and password the user typed, then posts them to user/login.do. On a flag
 * of "0" it stores the session in the application object and the user_info table, then closes. The
 * submit path runs VerificationData, then Login, then SaveUser from the success callback. Nothing
 * is sent if validation fails or Tools.isNetwork reports no connection. SaveUser also refreshes
 * the main screen when MainActivity.instance exists, so a login opened over it updates it in
 * place.
 */
package com.example.adminliabarcarandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.obsario.common.base.BaseActivity;
import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.util.Tools;
import com.obsario.common.view.CustomProgressDialog;
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private Button login_back_btn, login_forget_btn, login_submit_btn = null;	//返回、忘记密码、登录
	private EditText login_username_et, login_pwd_et = null;					//手机号、密码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		re = getResources();
		login_back_btn = (Button)findViewById(R.id.login_back_btn);
		login_forget_btn = (Button)findViewById(R.id.login_forget_btn);
		login_submit_btn = (Button)findViewById(R.id.login_submit_btn);
		login_username_et = (EditText)findViewById(R.id.login_username_et);
		login_pwd_et = (EditText)findViewById(R.id.login_pwd_et);
		login_back_btn.setOnClickListener(this);
		login_forget_btn.setOnClickListener(this);
		login_submit_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_back_btn:
			ExitActivity();
			break;
		case R.id.login_forget_btn:		//忘记密码
			startActivity(new Intent(this, RetrievePassActivity.class));
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.login_submit_btn:
			if (VerificationData()) {
				Login();
			}
			break;
		}
	}

	/** 校验手机号（1开头的11位数字）和密码（6到20位） */
	public boolean VerificationData() {
		// The phone is checked first, so with both fields wrong only the phone toast shows; e.g.
		// "12345678901" passes the pattern, while a password of 5 characters fails and one of 6
		// passes.
		String pwd = login_pwd_et.getText().toString();
		if (!login_username_et.getText().toString().matches("1\\d{10}")) {
			Tools.showToast(this, re.getString(R.string.login_mobile_ts));
		} else if (pwd.length() < 6 || pwd.length() > 20) {
			Tools.showToast(this, re.getString(R.string.login_pass_ts));
		} else {
			return true;
		}
		return false;
	}

	/** 登录 */
	public void Login() {
		// With no connection isNetwork has already shown a toast, so Login returns without a
		// dialog or request.
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.login_request_title), 1);
			dialog.show();
			final String mobile = login_username_et.getText().toString();
			final String pwd = login_pwd_et.getText().toString();
			JSONObject loginJson = new JSONObject();
			try {
				loginJson.put("mobile", mobile);
				loginJson.put("pwd", pwd);
				// currentMobile is the device's own line number from getSimNumber, sent as an
				// empty string when it cannot be read.
				loginJson.put("currentMobile", Tools.getSimNumber(this));
				loginJson.put("systemCode", "4");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			// getURL writes every key into the query string, URL-encoded, and appends the current
			// token from the application object.
			post.post(Tools.getURL(loginJson, "user/login.do"), new ResponseResultHandler<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if (dialog != null) {
						dialog.cancel();
					}
					try {
						JSONObject resultJson = new JSONObject(t);
						// Only flag "0" counts as success; another flag, a missing flag, an
						// unparseable body or a JSONException thrown inside SaveUser all end in
						// the same failure toast.
						if (resultJson.getString("flag").equals("0")) {
							SaveUser(resultJson, mobile, pwd);
						} else {
							Tools.showToast(LoginActivity.this, re.getString(R.string.login_failure_title));
						}
					} catch (JSONException e) {
						Tools.showToast(LoginActivity.this, re.getString(R.string.login_failure_title));
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if (dialog != null) {
						dialog.cancel();
					}
					Tools.showToast(LoginActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}

	/** 保存登录信息：内存、本地数据库、推送别名、侧边栏和首页数据 */
	private void SaveUser(JSONObject resultJson, String mobile, String pwd) throws JSONException {
		LiabarCarApplication app = LiabarCarApplication.gAppContext;
		app.isLogin = true;
		// token is what getURL appends to later requests; tokenTime is formatted with Tools.sdf so
		// Tools.comparisonDate can parse it back.
		app.token = resultJson.getString("token");
		app.tokenTime = Tools.sdf.format(new Date());
		app.username = mobile;
		app.password = pwd;
		// nick uses optString, so a missing nick becomes an empty string, while the getString and
		// getInt calls throw JSONException on a missing key and abort SaveUser.
		app.nick = resultJson.optString("nick");
		app.balance = resultJson.getString("freeCount");
		app.imgUrl = resultJson.getString("imgUrl");
		app.status = resultJson.getInt("type");
		// 只保留一个已登录用户
		app.getmDBHelper().execSql("update user_info set isLogin='1'");
		// After every row was marked logged out with '1', any older row for this number is
		// deleted, so the insert leaves one row per username and it alone has isLogin '0', which
		// LiabarCarApplication.onCreate restores on the next start.
		app.getmDBHelper().execSql("delete from user_info where username=?", new Object[] { mobile });
		app.getmDBHelper().execSql("insert into user_info (username,password,token,tokenTime,imgUrl,nick,balance,status,isLogin) values (?,?,?,?,?,?,?,?,'0')",
				new Object[] { mobile, pwd, app.token, app.tokenTime, app.imgUrl, app.nick, app.balance, app.status });
		// Push is resumed and the main screen's alias, side panel and list are refreshed only when
		// a MainActivity instance exists.
		if (MainActivity.instance != null) {
			JPushInterface.resumePush(getApplicationContext());
			MainActivity.instance.setTagAlias();
			MainActivity.instance.mFrag.SetUserInfo();
			MainActivity.instance.RequestDataList(true);
		}
		ExitActivity();
	}
}
