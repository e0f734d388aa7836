/*
 * Sets a new password for the mobile number passed in the intent. The submit button first runs
 * VerificationData, and only when that returns true does ResetPass post the mobile and password to
 * user/resetPwd.do. Flag "0" shows success, finishes RetrievePassActivity through its static
 * instance and closes this screen. Flag "1", an unreadable reply or a failed request each show the
 * failure toast.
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

public class ResetPassActivity extends BaseActivity {
	private Resources re=null;
    private CustomProgressDialog dialog=null;
    private Button reset_back_btn=null,reset_submit_btn=null;
    private EditText reset_pwd_et=null,reset_confirm_pwd_et=null;
    /**
     * Replaced in onCreate by the "mobile" extra, which is null when the extra is absent.
     */
    private String mobile="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pass);
		re=getResources();
		mobile=getIntent().getStringExtra("mobile");
		reset_back_btn=(Button)findViewById(R.id.reset_back_btn);
		reset_submit_btn=(Button)findViewById(R.id.reset_submit_btn);
		reset_pwd_et=(EditText)findViewById(R.id.reset_pwd_et);
		reset_confirm_pwd_et=(EditText)findViewById(R.id.reset_confirm_pwd_et);
		reset_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ExitActivity();
			}
		});
		reset_submit_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(VerificationData()){
				   ResetPass();
				}
			}
		});
	}
	
	/**
	 * Checks stop at the first failure and show one toast: the new password must be 6 to 20
	 * characters inclusive, the confirmation must be non-empty, and the two must match exactly;
	 * for example "abc12" fails on length, while "abcdef" typed twice passes.
	 */
	public boolean VerificationData(){
		boolean b= false;
		String verificationStr=reset_pwd_et.getText().toString();
		// A result of 0 from Tools.isEmpty rejects the input just as a length outside 6 to 20
		// does.
		if(Tools.isEmpty(verificationStr)==0||verificationStr.length()<6||
				verificationStr.length()>20){
			Tools.showToast(ResetPassActivity.this, re.getString(R.string.login_pass_ts));
		}else{
			verificationStr=reset_confirm_pwd_et.getText().toString();
			if(Tools.isEmpty(verificationStr)==0){
			    Tools.showToast(ResetPassActivity.this, re.getString(R.string.reset_confirm_pass_ts1));
			}else{
				// The comparison is exact with no trimming, so a trailing space makes the two
				// differ.
				if(!verificationStr.equals(reset_pwd_et.getText().toString())){
					Tools.showToast(ResetPassActivity.this, re.getString(R.string.reset_confirm_pass_ts2));
				}else{
				  b=true;
				}
			}
			
		}
		return b;
	}
	
	public void ResetPass(){
		// Without a network nothing further happens: no dialog and no request.
		if(Tools.isNetwork(ResetPassActivity.this)){
		    dialog=Tools.cereateProgressDialog(ResetPassActivity.this, re.getString(R.string.setPass_request_ts), 1);
		    dialog.show();
		    JSONObject resetJson=new JSONObject();
		    try {
				resetJson.put("mobile", mobile);
				resetJson.put("pwd", reset_pwd_et.getText().toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		    HttpRequestHandlerPost post=new HttpRequestHandlerPost();
		    post.post(Tools.getURL(resetJson, "user/resetPwd.do"), new ResponseResultHandler<String>() {
				
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog!=null){
					   dialog.cancel();
					}
					try {
						JSONObject resultJson=new JSONObject(t);
						String resultCord=resultJson.getString("flag");
						// Only "0" and "1" give feedback; "100" and any other flag leave the
						// screen silent after the dialog closes.
						if(resultCord.equals("0")){
							Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_success_ts));
							// The retrieve screen is finished before this one exits, so the user
							// does not land back on it.
							RetrievePassActivity.instance.finish();
							ExitActivity();
						}else if(resultCord.equals("1")){
							Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_failure_ts));
						}else if(resultCord.equals("100")){
							
						}
					} catch (JSONException e) {
						// A reply that is not JSON or has no flag counts as a failure.
						Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_failure_ts));
						e.printStackTrace();
					}
				}
			
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog!=null){
					   dialog.cancel();
					}
					Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_failure_ts));
				}
			});
		}
	}

}
