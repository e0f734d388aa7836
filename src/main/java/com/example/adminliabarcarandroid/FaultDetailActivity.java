/*
 * Shows one fault report fetched from repair/fault/inf.do and, while it is open, lets the operator
 * send a handling note to repair/fault/update.do. The fault id, car coordinates and row index
 * arrive as intent extras: the id keys both requests, and the index goes back to FaultListActivity
 * so it can drop the handled row before this screen exits. Which panels appear depends on the
 * fetched record: renter details only when userStatus is 1, the submit form when status is 0, and
 * otherwise the earlier handler's details. Up to four photos load into image views, and tapping
 * one stores its drawable in the public pDrawable field before PreviewImgActivity opens.
 */
package com.example.adminliabarcarandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obsario.common.base.BaseActivity;
import com.obsario.common.util.Tools;
import com.obsario.common.view.CustomProgressDialog;
import com.obsario.common.widgets.AsyncImageView;
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaultDetailActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Set at the end of onCreate and cleared in onDestroy only while it still points to this
	 * screen.
	 */
	public static FaultDetailActivity instance = null;
	
	/**
	 * Drawable of the photo last tapped; toPhoto sets it even when it is null.
	 */
	public Drawable pDrawable = null;
	
	private Resources re = null;
	/**
	 * Shared by both requests: each request replaces it with a new dialog, and each of its
	 * callbacks cancels it.
	 */
	private CustomProgressDialog dialog = null;
	
	private Button detail_back_btn = null;
	private Button detail_submit_btn = null;
	private Button detail_navigation_btn = null;
	private LinearLayout detail_user_linear = null;
	private LinearLayout detail_option_linear = null;
	private LinearLayout detail_submit_linear = null;
	
	private TextView detail_carName_tv = null;
	private TextView detail_gzTime_tv = null;
	private TextView detail_remark_tv = null;
	private TextView detail_uName_tv = null;
	private TextView detail_uMobile_tv = null;
	private TextView detail_oName_tv = null;
	private TextView detail_oMobile_tv = null;
	private TextView detail_oRemark_tv = null;

	private EditText detail_remark_et = null;
	private TextView detail_oTime_tv = null;
	
	private AsyncImageView detail_iv1 = null;
	private AsyncImageView detail_iv2 = null;
	private AsyncImageView detail_iv3 = null;
	private AsyncImageView detail_iv4 = null;
	
	/**
	 * Defaults used when the intent omits an extra: -1 for id and index, 0 for both coordinates.
	 */
	private int id = -1;
	private int index = -1;
	private double lng = 0;
	private double lat = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fault_detail);
		
		re = getResources();
		
		id = getIntent().getIntExtra("id", -1);
		lng = getIntent().getDoubleExtra("lng", 0);
		lat = getIntent().getDoubleExtra("lat", 0);
		index = getIntent().getIntExtra("index", -1);
		
		detail_back_btn = (Button) findViewById(R.id.detail_back_btn);
		detail_submit_btn = (Button) findViewById(R.id.detail_submit_btn);
		detail_navigation_btn = (Button) findViewById(R.id.detail_navigation_btn);
		detail_user_linear = (LinearLayout) findViewById(R.id.detail_user_linear);
		detail_option_linear = (LinearLayout) findViewById(R.id.detail_option_linear);
		detail_submit_linear = (LinearLayout) findViewById(R.id.detail_submit_linear);
		
		detail_carName_tv = (TextView) findViewById(R.id.detail_carName_tv);
		detail_gzTime_tv = (TextView) findViewById(R.id.detail_gzTime_tv);
		detail_remark_tv = (TextView) findViewById(R.id.detail_remark_tv);
		detail_uName_tv = (TextView) findViewById(R.id.detail_uName_tv);
		detail_uMobile_tv = (TextView) findViewById(R.id.detail_uMobile_tv);
		detail_oName_tv = (TextView) findViewById(R.id.detail_oName_tv);
		detail_oMobile_tv = (TextView) findViewById(R.id.detail_oMobile_tv);
		detail_oRemark_tv = (TextView) findViewById(R.id.detail_oRemark_tv);
		detail_oTime_tv = (TextView) findViewById(R.id.detail_oTime_tv);
		
		detail_remark_et = (EditText) findViewById(R.id.detail_remark_et);
		
		detail_iv1 = (AsyncImageView) findViewById(R.id.detail_iv1);
		detail_iv2 = (AsyncImageView) findViewById(R.id.detail_iv2);
		detail_iv3 = (AsyncImageView) findViewById(R.id.detail_iv3);
		detail_iv4 = (AsyncImageView) findViewById(R.id.detail_iv4);
		
		detail_back_btn.setOnClickListener(this);
		detail_submit_btn.setOnClickListener(this);
		detail_navigation_btn.setOnClickListener(this);
		detail_uMobile_tv.setOnClickListener(this);
		detail_oMobile_tv.setOnClickListener(this);
		
		detail_iv1.setOnClickListener(this);
		detail_iv2.setOnClickListener(this);
		detail_iv3.setOnClickListener(this);
		detail_iv4.setOnClickListener(this);
		
		RequestFaultDetail();
		
		instance = this;
	}

	@Override
	public void onClick(View view) {
		// One listener serves every button, phone field and photo, dispatched by view id.
		switch (view.getId()) {
		case R.id.detail_back_btn:
			ExitActivity();
			break;
		case R.id.detail_navigation_btn:
			// Depends on MainActivity.instance being set, and passes longitude before latitude.
			MainActivity.instance.launchNavigator(lng,lat);
			break;
		case R.id.detail_uMobile_tv:
			// Dials only when the field holds text; the fetch fills it only for a rented car.
			if(detail_uMobile_tv.getText().toString().length() > 0){
				Tools.dial(this,detail_uMobile_tv.getText().toString());
			}
			break;
		case R.id.detail_oMobile_tv:
			if(detail_oMobile_tv.getText().toString().length() > 0){
				Tools.dial(this,detail_oMobile_tv.getText().toString());
			}
			break;
		case R.id.detail_submit_btn:
			// The note must be at least five characters after trimming, e.g. "  ok  " trims to 2
			// and is rejected; the untrimmed text is what gets sent.
			if(detail_remark_et.getText().toString().trim().length() < 5){
				Tools.showToast(this, "描述不能少于5个字 !");
			}else{
				RequestHandleFault();
			}
			break;
		case R.id.detail_iv1:
			toPhoto(detail_iv1);
			break;
		case R.id.detail_iv2:
			toPhoto(detail_iv2);
			break;
		case R.id.detail_iv3:
			toPhoto(detail_iv3);
			break;
		case R.id.detail_iv4:
			toPhoto(detail_iv4);
			break;
		}
	}
	
	/**
	 * A null drawable means the image has not arrived yet, so a loading toast is shown instead of
	 * opening the preview.
	 */
	public void toPhoto(AsyncImageView iv){
		pDrawable = iv.getDrawable();
		if(pDrawable == null){
			Tools.showToast(this, "图片加载中");
		}else{
			Intent pIntent = new Intent(this,PreviewImgActivity.class);
			startActivity(pIntent);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
		}
	}
	
	/**
	 * Without network it does nothing and shows nothing. Otherwise it posts the fault id. Flag "0"
	 * fills the screen, flag "100" only closes the dialog, and any other flag, unparseable JSON or
	 * a transport failure shows the generic error toast.
	 */
	public void RequestFaultDetail(){
		if(Tools.isNetwork(this)){
			dialog = Tools.cereateProgressDialog(this,  re.getString(R.string.fault_detail_request_ts),  1);
			dialog.show();
			
			JSONObject detailJson = new JSONObject();
			try {
				detailJson.put("id", id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(detailJson, "repair/fault/inf.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					
					if(dialog != null){
						dialog.cancel();
					}
					
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						if(resultCord.equals("0")){
							JSONObject results = resultJson.getJSONObject("results");
							detail_carName_tv.setText(results.getString("carName"));
							detail_remark_tv.setText(results.getString("faultDesc"));
							// addTime arrives as a string of epoch milliseconds; it is parsed to a
							// long and formatted with the shared Tools.sdf.
							detail_gzTime_tv.setText(Tools.sdf.format(new Date(Long.parseLong(results.getString("addTime")))));
							
							// Only userStatus 1 fills and shows the renter panel; any other value
							// leaves it as laid out.
							if(results.getInt("userStatus") == 1){
								detail_uName_tv.setText(results.getString("userName"));
								detail_uMobile_tv.setText(results.getString("userMobile"));
								detail_user_linear.setVisibility(View.VISIBLE);
							}
							
							// Status 0 shows the submit form. Any other status fills the handler
							// panel with name, mobile, note and updateTime, formatted the same way
							// as addTime, and shows it.
							if(results.getInt("status") == 0){
								detail_submit_linear.setVisibility(View.VISIBLE);
							}else{
								detail_oName_tv.setText(results.getString("oprUserName"));
								detail_oMobile_tv.setText(results.getString("oprUserMobile"));
								detail_oRemark_tv.setText(results.getString("oprDesc"));
								detail_oTime_tv.setText(Tools.sdf.format(new Date(Long.parseLong(results.getString("updateTime")))));
								detail_option_linear.setVisibility(View.VISIBLE);
							}
							
							// Photos map in order to the four image views, so only the first four
							// URLs are shown; later entries are ignored, and views without a URL
							// keep their layout visibility.
							JSONArray pics = results.getJSONArray("pics");
							for(int i = 0; i < pics.length(); i++ ){
								if(i == 0){
									detail_iv1.setVisibility(View.VISIBLE);
									detail_iv1.setUrl(pics.get(i).toString());
								}else if(i == 1){
									detail_iv2.setVisibility(View.VISIBLE);
									detail_iv2.setUrl(pics.get(i).toString());
								}else if(i == 2){
									detail_iv3.setVisibility(View.VISIBLE);
									detail_iv3.setUrl(pics.get(i).toString());
								}else if(i == 3){
									detail_iv4.setVisibility(View.VISIBLE);
									detail_iv4.setUrl(pics.get(i).toString());
								}
							}
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(FaultDetailActivity.this,re.getString(R.string.request_error_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Tools.showToast(FaultDetailActivity.this,re.getString(R.string.request_error_title));
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					Tools.showToast(FaultDetailActivity.this,re.getString(R.string.request_error_title));
				}
			});
		}
	}
	
	/**
	 * Sends the fault id with the typed note as faultDesc. On flag "0" it confirms, asks the list
	 * screen, if it is still alive, to remove row index, and then closes this screen. Flag "100"
	 * does nothing beyond closing the dialog. Any other flag, bad JSON or a transport failure
	 * shows the failure toast and leaves the screen open so the note can be sent again.
	 */
	public void RequestHandleFault(){
		if(Tools.isNetwork(this)){
			dialog = Tools.cereateProgressDialog(this,  re.getString(R.string.fault_detail_handel_request_ts),  1);
			dialog.show();
			
			JSONObject handelJson = new JSONObject();
			try {
				handelJson.put("id", id);
				handelJson.put("faultDesc", detail_remark_et.getText().toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			HttpRequestHandlerPost post = new HttpRequestHandlerPost();
			post.post(Tools.getURL(handelJson, "repair/fault/update.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					
					if(dialog != null){
						dialog.cancel();
					}
					
					try {
						JSONObject resultJson = new JSONObject(t);
						String resultCord = resultJson.getString("flag");
						if(resultCord.equals("0")){
							Tools.showToast(FaultDetailActivity.this,re.getString(R.string.fault_detail_handel_success_title));
							// The list screen may already be gone, so its static instance is
							// checked before the row is removed.
							if(FaultListActivity.instance != null){
								FaultListActivity.instance.RefreshListData(index);
							}
							ExitActivity();
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(FaultDetailActivity.this,re.getString(R.string.fault_detail_handel_failure_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Tools.showToast(FaultDetailActivity.this,re.getString(R.string.fault_detail_handel_failure_title));
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog != null){
						dialog.cancel();
					}
					Tools.showToast(FaultDetailActivity.this,re.getString(R.string.fault_detail_handel_failure_title));
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the shared reference only if no newer detail screen has replaced it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
