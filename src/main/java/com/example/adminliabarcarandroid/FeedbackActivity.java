/*
 * Lets the user type feedback and submits it to the sms/add.do endpoint, closing the screen on
 * success. The submit listener checks the length first, then SaveFeedback shows a progress dialog
 * and posts the text. The response callbacks close the dialog and report the outcome by toast.
 */
package com.example.adminliabarcarandroid;

import android.content.res.Resources;
import android.os.Bundle;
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

public class FeedbackActivity extends BaseActivity {

	private Resources re = null;							//资源对象
	private CustomProgressDialog dialog = null;				//提示框
	
	private Button fb_back_btn,fb_submit_btn = null;						//返回按钮、提交按钮
	private EditText fb_content_et = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);			//布局文件
		re = getResources();
		fb_back_btn= (Button)findViewById(R.id.fb_back_btn);
		fb_submit_btn = (Button)findViewById(R.id.fb_submit_btn);
		fb_content_et = (EditText)findViewById(R.id.fb_content_et);
		fb_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		fb_submit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The length is checked after trimming: "  abc  " counts as 3 and is rejected. The
				// text actually sent is the untrimmed one.
				if(fb_content_et.getText().toString().trim().length() < 5){
					Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_input_null_toast_title));
				}else{
					//提交数据到服务器
					SaveFeedback();
				}
			}
		});
	}
	/**
	 * 保存反馈
	 */
	public void SaveFeedback(){
		// Without a network the method does nothing, with no dialog and no toast.
		if(Tools.isNetwork(this)){
			//显示提示框
			dialog = Tools.cereateProgressDialog(this,re.getString(R.string.fb_request_title), 1);
			dialog.show();
			
			JSONObject fbJson = new JSONObject();
			try {
				fbJson.put("content",fb_content_et.getText().toString());				//反馈内容
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(fbJson,"sms/add.do"), new ResponseResultHandler<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog != null){
						dialog.cancel();
					}
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						// Flag "0" toasts success and closes the screen; "100" only closes the
						// dialog; any other flag toasts failure.
						if(resultCord.equals("0")){
							Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_success_title));
							ExitActivity();
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
						}
						
					} catch (JSONException e) {
						// A body that is not JSON or has no "flag" is reported as a failed save.
						Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
				}
				
			});
		}
	}
}
