/*
 * Shows the repair record for one car and lets the operator submit a handling remark for it.
 * onCreate reads carId, lng, lat and index from the intent, binds the views and calls
 * RequestRepairDetail, which posts carId to repair/maintain/inf.do and fills the views from the
 * reply. Submitting posts carId and the remark to repair/maintain/add.do. On success, that request
 * asks RepairListActivity, through its static instance, to drop row index, then closes this
 * screen. Both requests store their progress dialog in the same field, and each cancels it in its
 * own callbacks.
 */
package com.example.adminliabarcarandroid;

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
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairDetailActivity extends BaseActivity implements View.OnClickListener{
    public Drawable pDrawable=null;
    private Resources re=null;
    private CustomProgressDialog dialog=null; 
    private Button detail_back_btn,detail_navigation_btn,detail_submit_btn;
    private LinearLayout detail_user_linear,detail_option_linear;
    private TextView detail_carName_tv,detail_gzTime_tv,detail_uName_tv,detail_uMobile_tv,detail_oName_tv
	,detail_oMobile_tv,detail_oRemark_tv;
    /**
     * Set only at the end of onCreate and cleared in onDestroy, so other screens may reach this
     * activity through it.
     */
    public static RepairDetailActivity instance = null;
    private LinearLayout detail_submit_linear=null;
    private EditText detail_remark_et=null;
    private TextView detail_oTime_tv=null;
    /**
     * Position of this record in RepairListActivity.items, used after a successful submit to
     * remove that row; -1 when the extra is absent.
     */
    private int carId=-1;
    private int index=-1;
    /**
     * Coordinates handed to the navigator; both stay 0 when the extras are absent.
     */
    private double lng=0;
    private double lat=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.repair_detail);
		re=getResources();
		// Missing extras fall back to the defaults given here: -1 for carId and index, 0 for the
		// coordinates.
		carId=getIntent().getIntExtra("carId", -1);
		lng=getIntent().getDoubleExtra("lng", 0);
		lat=getIntent().getDoubleExtra("lat", 0);
		index=getIntent().getIntExtra("index", -1);
		detail_back_btn=(Button)findViewById(R.id.detail_back_btn);
		detail_navigation_btn=(Button)findViewById(R.id.detail_navigation_btn);
		detail_submit_btn=(Button)findViewById(R.id.detail_submit_btn);
		detail_user_linear=(LinearLayout)findViewById(R.id.detail_user_linear);
		detail_option_linear=(LinearLayout)findViewById(R.id.detail_option_linear);
		detail_submit_linear=(LinearLayout)findViewById(R.id.detail_submit_linear);
		detail_carName_tv=(TextView)findViewById(R.id.detail_carName_tv);
		detail_gzTime_tv=(TextView)findViewById(R.id.detail_gzTime_tv);
		detail_uName_tv=(TextView)findViewById(R.id.detail_uName_tv);
		detail_uMobile_tv=(TextView)findViewById(R.id.detail_uMobile_tv);
		detail_oName_tv=(TextView)findViewById(R.id.detail_oName_tv);
		detail_oMobile_tv=(TextView)findViewById(R.id.detail_oMobile_tv);
		detail_oRemark_tv=(TextView)findViewById(R.id.detail_oRemark_tv);
		detail_oTime_tv=(TextView)findViewById(R.id.detail_oTime_tv);
		detail_remark_et=(EditText)findViewById(R.id.detail_remark_et);
		detail_back_btn.setOnClickListener(this);
		detail_navigation_btn.setOnClickListener(this);
		detail_submit_btn.setOnClickListener(this);
		detail_uMobile_tv.setOnClickListener(this);
		detail_oMobile_tv.setOnClickListener(this);
		RequestRepairDetail();
		// Set after the detail request is started; the reply arrives later through the callbacks,
		// so the request does not depend on this field.
		instance=this;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_back_btn:
			ExitActivity();
			break;
		case R.id.detail_navigation_btn:
			// The navigator takes longitude first, then latitude.
			MainActivity.instance.launchNavigator(lng, lat);
			break;
		case R.id.detail_uMobile_tv:
			// Dials only when the view holds text; the detail reply fills this number only when
			// userStatus is 1.
			if(detail_uMobile_tv.getText().toString().length()>0){
				Tools.dial(RepairDetailActivity.this, detail_uMobile_tv.getText().toString());
			}
			break;
		case R.id.detail_oMobile_tv:
			if(detail_oMobile_tv.getText().toString().length()>0){
				Tools.dial(RepairDetailActivity.this, detail_oMobile_tv.getText().toString());
			}
			break;
		case R.id.detail_submit_btn:
			// Length is checked after trimming, so "  abc  " counts as 3 and is rejected, while
			// the untrimmed text is what gets sent.
			if(detail_remark_et.getText().toString().trim().length()<5){
				Tools.showToast(RepairDetailActivity.this, "描述不能少于5个字 !");
			}else{
				RequestHandleFault();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 详情
	 */
	public void RequestRepairDetail(){
		// Without a network nothing further happens here: no dialog, no request.
		if(Tools.isNetwork(this)){
			// Overwrites the shared dialog field; the callbacks below cancel whichever dialog it
			// holds.
			dialog=Tools.cereateProgressDialog(this, re.getString(R.string.fault_detail_request_ts), 1);
			dialog.show();
			JSONObject detailJson=new JSONObject();
			try {
	            detailJson.put("carId", carId);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post=new HttpRequestHandlerPost();
			post.post(Tools.getURL(detailJson, "repair/maintain/inf.do"), new ResponseResultHandler<String>() {
				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog!=null){
					   dialog.cancel();
					}
					try {
						JSONObject resultJson=new JSONObject(t);
						String resultCord=resultJson.getString("flag");
						// Flag "0" fills the views, flag "100" does nothing at all, and any other
						// flag shows the generic error toast.
						if(resultCord.equals("0")){
							JSONObject results=resultJson.getJSONObject("results");
							detail_carName_tv.setText(results.getString("carName"));
							// updateTime arrives as a string of epoch milliseconds, parsed to a
							// long before Tools.sdf formats it.
							detail_gzTime_tv.setText(Tools.sdf.format(new Date(Long.parseLong(results.getString("updateTime")))));
							// The renter block is shown only when userStatus is exactly 1;
							// otherwise it keeps the visibility set in the layout.
							if(results.getInt("userStatus")==1){
				                detail_uName_tv.setText(results.getString("userName"));
				                detail_uMobile_tv.setText(results.getString("userMobile"));
				                detail_user_linear.setVisibility(View.VISIBLE);
							}
							// Status 0 shows the submit form; any other status shows who handled
							// the record, with what remark, and at the same updateTime used above.
							if(results.getInt("status")==0){
								detail_submit_linear.setVisibility(View.VISIBLE);
							}else{
		                     detail_oName_tv.setText(results.getString("oprUserName"));
		                     detail_oMobile_tv.setText(results.getString("oprUserMobile"));
		                     detail_oRemark_tv.setText(results.getString("oprDesc"));
		                     detail_oTime_tv.setText(Tools.sdf.format(new Date(Long.parseLong(results.getString("updateTime")))));
			                 detail_option_linear.setVisibility(View.VISIBLE);
							}
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(RepairDetailActivity.this, re.getString(R.string.request_error_title));
						}
					} catch (JSONException e) {
						// A missing key or a body that is not JSON ends here with the same toast
						// as an error flag.
						e.printStackTrace();
						Tools.showToast(RepairDetailActivity.this, re.getString(R.string.request_error_title));
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					// The dialog is cancelled first, so it closes on failure as it does on
					// success.
					if(dialog!=null){
					   dialog.cancel();
					}
					Tools.showToast(RepairDetailActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}	
	}
	
	/**
	 * 处理故障
	 */
	public void RequestHandleFault(){
		if(Tools.isNetwork(this)){
			dialog=Tools.cereateProgressDialog(this, re.getString(R.string.fault_detail_handel_request_ts), 1);
			dialog.show();
			JSONObject handelJson=new JSONObject();
			try {
				handelJson.put("carId", carId);
				// The remark is sent as typed, including any leading or trailing spaces.
				handelJson.put("desc", detail_remark_et.getText().toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			HttpRequestHandlerPost post=new HttpRequestHandlerPost();
			post.post(Tools.getURL(handelJson, "repair/maintain/add.do"), new ResponseResultHandler<String>() {

				@Override
				public void onSuccess(String t) {
					super.onSuccess(t);
					if(dialog!=null){
					   dialog.cancel();
					}
					try {
						JSONObject resultJson=new JSONObject(t);
						String resultCord=resultJson.getString("flag");
						if(resultCord.equals("0")){
							Tools.showToast(RepairDetailActivity.this, re.getString(R.string.repari_detail_handel_success_title));
							// The list screen may already be destroyed, in which case only this
							// screen closes.
							if(RepairListActivity.instance!=null){
							   RepairListActivity.instance.RefreshListData(index);
							}
							// The screen closes only on flag "0"; on other outcomes it stays open
							// so the remark can be sent again.
							ExitActivity();
						}else if(resultCord.equals("100")){
							
						}else{
							Tools.showToast(RepairDetailActivity.this, re.getString(R.string.repari_detail_handel_failure_title));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Tools.showToast(RepairDetailActivity.this, re.getString(R.string.repari_detail_handel_failure_title));
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					if(dialog!=null){
					   dialog.cancel();
					}
					Tools.showToast(RepairDetailActivity.this, re.getString(R.string.repari_detail_handel_failure_title));
				}
				
			});
		}
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only if it still points here, so destroying an older detail screen
		// never wipes the reference held by a newer one.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
