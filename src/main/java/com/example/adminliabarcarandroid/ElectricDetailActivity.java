/*
 * Shows one battery alarm for the car whose carId arrives in the launching Intent, loaded from
 * "repair/alarm/elecInf.do", and lets the user record how it was handled. RequestElectricDetail
 * fills the views and stores the alarm's server id. RequestHandleFault sends that id with the
 * typed description to "repair/alarm/update.do", so until the detail has loaded the id stays -1.
 * On success the list screen is asked to drop the row at the passed index and this screen closes.
 * The navigation button passes the Intent's coordinates to MainActivity.instance, and the two
 * phone fields dial their numbers.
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

public class ElectricDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set at the end of onCreate and cleared in onDestroy only while it still points to this
	 * instance.
	 */
	public static ElectricDetailActivity instance = null;

	public Drawable pDrawable = null;

	private Resources re = null;
	private CustomProgressDialog dialog = null;

	private Button detail_back_btn;
	private Button detail_submit_btn;
	private Button detail_navigation_btn = null;

	/**
	 * The user block is shown only for a rented car; the option block only once the alarm is
	 * handled.
	 */
	private LinearLayout detail_user_linear;
	private LinearLayout detail_option_linear;
	/**
	 * Shown only while the alarm is unhandled (status 0).
	 */
	private LinearLayout detail_submit_linear = null;

	private TextView detail_carName_tv;
	private TextView detail_electric_tv;
	private TextView detail_uName_tv;
	private TextView detail_uMobile_tv;
	private TextView detail_oName_tv;
	private TextView detail_oMobile_tv;
	private TextView detail_oRemark_tv;

	private EditText detail_remark_et = null;
	private TextView detail_oTime_tv = null;

	/**
	 * Battery level taken from the Intent, not from the detail response, and shown as "%" followed
	 * by the value.
	 */
	private String electic = null;
	/**
	 * Defaults to -1 when the extra is missing and is still sent as-is.
	 */
	private int carId = -1;
	/**
	 * Position of this alarm in the list screen, handed to RefreshListData after a successful
	 * update.
	 */
	private int index = -1;
	/**
	 * The alarm's server id from the detail response; it is required by the update request.
	 */
	private int id = -1;

	/**
	 * Both default to 0.0 when the Intent lacks them.
	 */
	private double lng = 0.0;
	private double lat = 0.0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.electric_detail);

		re = this.getResources();

		// 获取传递的参数信息
		carId = this.getIntent().getIntExtra("carId", -1);
		this.lng = this.getIntent().getDoubleExtra("lng", 0.0);
		this.lat = this.getIntent().getDoubleExtra("lat", 0.0);
		this.index = this.getIntent().getIntExtra("index", -1);
		this.electic = this.getIntent().getStringExtra("electic");

		detail_back_btn = (Button) findViewById(R.id.detail_back_btn);
		detail_submit_btn = (Button) findViewById(R.id.detail_submit_btn);
		detail_navigation_btn = (Button) findViewById(R.id.detail_navigation_btn);

		detail_user_linear = (LinearLayout) findViewById(R.id.detail_user_linear);
		detail_option_linear = (LinearLayout) findViewById(R.id.detail_option_linear);
		detail_submit_linear = (LinearLayout) findViewById(R.id.detail_submit_linear);

		detail_carName_tv = (TextView) findViewById(R.id.detail_carName_tv);
		detail_electric_tv = (TextView) findViewById(R.id.detail_electric_tv);
		detail_uName_tv = (TextView) findViewById(R.id.detail_uName_tv);
		detail_uMobile_tv = (TextView) findViewById(R.id.detail_uMobile_tv);
		detail_oName_tv = (TextView) findViewById(R.id.detail_oName_tv);
		detail_oMobile_tv = (TextView) findViewById(R.id.detail_oMobile_tv);
		detail_oRemark_tv = (TextView) findViewById(R.id.detail_oRemark_tv);
		detail_oTime_tv = (TextView) findViewById(R.id.detail_oTime_tv);
		detail_remark_et = (EditText) findViewById(R.id.detail_remark_et);

		detail_back_btn.setOnClickListener(this);
		detail_submit_btn.setOnClickListener(this);
		detail_navigation_btn.setOnClickListener(this);

		detail_uMobile_tv.setOnClickListener(this);
		detail_oMobile_tv.setOnClickListener(this);

		RequestElectricDetail();

		instance = this;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.detail_back_btn:
			ExitActivity();
			break;
		case R.id.detail_navigation_btn:
			// Passes longitude before latitude; MainActivity.instance is dereferenced without a
			// null check.
			MainActivity.instance.launchNavigator(lng, lat);
			break;
		case R.id.detail_uMobile_tv:
			// Empty when the user block was not filled, so the tap does nothing.
			if (detail_uMobile_tv.getText().toString().length() > 0) {
				Tools.dial(this, detail_uMobile_tv.getText().toString());
			}
			break;
		case R.id.detail_oMobile_tv:
			if (detail_oMobile_tv.getText().toString().length() > 0) {
				Tools.dial(this, detail_oMobile_tv.getText().toString());
			}
			break;
		case R.id.detail_submit_btn:
			// Length is checked after trimming, so "  ab  " counts as 2 characters, shows the
			// toast and sends nothing.
			if (detail_remark_et.getText().toString().trim().length() < 5) {
				Tools.showToast(this, "描述不能少于5个字 !");
				break;
			}
			RequestHandleFault();
			break;
		default:
			break;
		}
	}

	/**
	 * 获取车辆电量预警信息
	 */
	public void RequestElectricDetail() {
		// Offline: returns with no dialog and no message.
		if (!Tools.isNetwork(this)) {
			return;
		}

		// 发送请求,加载提示
		dialog = Tools.cereateProgressDialog(this, re.getString(R.string.fault_detail_request_ts), 1);
		dialog.show();

		JSONObject detailJson = new JSONObject();
		try {
			// carId is the only request parameter.
			detailJson.put("carId", carId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(detailJson, "repair/alarm/elecInf.do"), new ResponseResultHandler<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				if (dialog != null) {
					dialog.cancel();
				}

				try {
					JSONObject resultJson = new JSONObject(t);
					String resultCord = resultJson.getString("flag");

					if (resultCord.equals("0")) {

						JSONObject results = resultJson.getJSONObject("results");

						// Kept for RequestHandleFault, which identifies the alarm by this id
						// rather than carId.
						id = results.getInt("id");
						detail_carName_tv.setText(results.getString("carName"));
						// With electic "35" the view reads "%35".
						detail_electric_tv.setText("%" + electic);

						// userStatus is compared as an int here, not as a string.
						if (results.getInt("userStatus") == 1) {// 已出租
							detail_uName_tv.setText(results.getString("userName"));
							detail_uMobile_tv.setText(results.getString("userMobile"));
							detail_user_linear.setVisibility(View.VISIBLE);
						}

						if (results.getInt("status") == 0) {// 未处理
							detail_submit_linear.setVisibility(View.VISIBLE);
						} else {// 已处理
							detail_oName_tv.setText(results.getString("oprUserName"));
							detail_oMobile_tv.setText(results.getString("oprUserMobile"));
							detail_oRemark_tv.setText(results.getString("oprDesc"));
							// updateTime is epoch milliseconds as a string.
							detail_oTime_tv.setText(Tools.sdf.format(new Date(Long.parseLong(results.getString("updateTime")))));
							detail_option_linear.setVisibility(View.VISIBLE);
						}

					} else if (resultCord.equals("100")) {
					} else {
						Tools.showToast(ElectricDetailActivity.this, re.getString(R.string.request_error_title));
					}

				} catch (JSONException e) {
					// A missing key stops filling at that point, so fields set earlier stay shown.
					e.printStackTrace();
					Tools.showToast(ElectricDetailActivity.this, re.getString(R.string.request_error_title));
				}

			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);

				if (dialog != null) {
					dialog.cancel();
				}
				Tools.showToast(ElectricDetailActivity.this, re.getString(R.string.request_error_title));
			}
		});

	}

	/**
	 * 修改处理过程
	 */
	public void RequestHandleFault() {
		// Offline: returns silently and the typed description stays in the field.
		if (!Tools.isNetwork(this)) {
			return;
		}

		// 发送请求,加载提示
		dialog = Tools.cereateProgressDialog(this, re.getString(R.string.fault_detail_handel_request_ts), 1);
		dialog.show();

		JSONObject handelJson = new JSONObject();
		try {
			handelJson.put("id", id);
			// The untrimmed text is sent; trimming was used only for the length check.
			handelJson.put("desc", detail_remark_et.getText().toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HttpRequestHandlerPost post = new HttpRequestHandlerPost();
		post.post(Tools.getURL(handelJson, "repair/alarm/update.do"), new ResponseResultHandler<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				if (dialog != null) {
					dialog.cancel();
				}

				try {
					JSONObject resultJson = new JSONObject(t);
					String resultCord = resultJson.getString("flag");

					if (resultCord.equals("0")) {
						Tools.showToast(ElectricDetailActivity.this, re.getString(R.string.electric_detail_handel_success_title));

						// The list screen may already be destroyed, so the row is removed only
						// when the list screen's instance is not null.
						if (null != ElectricListActivity.instance) {
							ElectricListActivity.instance.RefreshListData(index);
						}
						// Closes only on flag "0"; other outcomes keep the screen open for another
						// try.
						ExitActivity();
					} else if (resultCord.equals("100")) {

					} else {
						Tools.showToast(ElectricDetailActivity.this, re.getString(R.string.electric_detail_handel_failure_title));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Tools.showToast(ElectricDetailActivity.this, re.getString(R.string.electric_detail_handel_failure_title));
				}

			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);

				if (dialog != null) {
					dialog.cancel();
				}
				Tools.showToast(ElectricDetailActivity.this, re.getString(R.string.electric_detail_handel_failure_title));
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Leaves a newer instance's reference in place.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
