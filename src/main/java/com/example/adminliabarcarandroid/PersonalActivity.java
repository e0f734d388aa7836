/*
 * Shows the logged-in user's avatar, phone number and nickname from the application object, and
 * lets the user edit the nickname and post it to user/update.do. On flag "0" the new nickname is
 * written to the application object, then to that user's user_info row, then to the main screen's
 * side panel, before a success toast. The screen reads LiabarCarApplication.gAppContext directly,
 * so it relies on the application having been filled by a login or by restoring a saved row.
 */
package com.example.adminliabarcarandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obsario.common.base.BaseActivity;
import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.util.Tools;
import com.obsario.common.view.CustomProgressDialog;
import com.obsario.common.widgets.AsyncImageView;
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class PersonalActivity extends BaseActivity {

	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private Button personal_back_btn, personal_save_btn = null;
	private AsyncImageView personal_head_iv = null;		//头像
	private TextView personal_mobile_tv = null;			//手机号
	private EditText personal_nick_et = null;			//昵称

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		re = getResources();
		personal_back_btn = (Button)findViewById(R.id.personal_back_btn);
		personal_save_btn = (Button)findViewById(R.id.personal_save_btn);
		personal_head_iv = (AsyncImageView)findViewById(R.id.personal_head_iv);
		personal_mobile_tv = (TextView)findViewById(R.id.personal_mobile_tv);
		personal_nick_et = (EditText)findViewById(R.id.personal_nick_et);
		personal_head_iv.picId = R.drawable.default_head;
		personal_head_iv.setUrl(LiabarCarApplication.gAppContext.imgUrl);
		personal_mobile_tv.setText(LiabarCarApplication.gAppContext.username);
		personal_nick_et.setText(LiabarCarApplication.gAppContext.nick);
		personal_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		personal_save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The nickname is trimmed, so input of only spaces counts as empty, isEmpty
				// returns 0 and the empty-input toast shows instead of a request.
				String nick = personal_nick_et.getText().toString().trim();
				if (Tools.isEmpty(nick) == 0) {
					Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_input_isNull_title));
				} else {
					SaveNick(nick);
				}
			}
		});
	}

	/** 保存昵称 */
	public void SaveNick(final String nick) {
		// No connection: isNetwork has already shown a toast and nothing is sent.
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.personal_save_rquest_title), 1);
			dialog.show();
			JSONObject nickJson = new JSONObject();
			try {
				nickJson.put("nick", nick);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			// Only nick is put in the query; getURL appends the stored token, and no username is
			// sent.
			post.post(Tools.getURL(nickJson, "user/update.do"), new ResponseResultHandler<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if (dialog != null) {
						dialog.cancel();
					}
					try {
						String resultCord = new JSONObject(t).getString("flag");
						// Flag "0" updates memory, database and side panel; flag "100" shows no
						// toast at all; any other flag or an unparseable body shows the failure
						// toast.
						if (resultCord.equals("0")) {
							LiabarCarApplication.gAppContext.nick = nick;
							// The row is matched by the username held in memory, which
							// LoginActivity sets to the mobile number it stores as user_info's
							// username.
							LiabarCarApplication.gAppContext.getmDBHelper().execSql("update user_info set nick=? where username=?",
									new Object[] { nick, LiabarCarApplication.gAppContext.username });
							MainActivity.instance.mFrag.SetUserInfo();
							Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_save_success_title));
						} else if (!resultCord.equals("100")) {
							Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_save_failure_title));
						}
					} catch (JSONException e) {
						Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_save_failure_title));
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if (dialog != null) {
						dialog.cancel();
					}
					// A transport failure shows the same failure text as a rejected save.
					Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_save_failure_title));
				}
			});
		}
	}
}
