/*
 * Shows one alarm, fetched by the id intent extra from alarm/inf.do, and lets the operator submit
 * a handling description to alarm/update.do. The lng and lat extras feed navigation through
 * MainActivity.instance. After a successful submit, the index extra is passed to
 * AlarmListActivity.instance so that list can refresh its row. The detail reply decides which
 * sections become visible: the owner section when userStatus is 1, the input section when status
 * is 0, and otherwise the operator section. A static instance points at the live screen; onDestroy
 * clears it only when it still points at this one.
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

/**
 * 告警详情
 *
 */
public class AlarmDetailActivity extends BaseActivity implements View.OnClickListener {

    //控件
    private Button detail_back_btn = null;//返回键
    private Button detail_submit_btn = null;//提交
    private Button detail_navigation_btn = null;//路线
    /**
     * Owner section, made visible only when the reply's userStatus is 1.
     */
    private LinearLayout detail_user_linear = null;//用户详情
    /**
     * Operator section, made visible when the alarm's status is not 0.
     */
    private LinearLayout detail_option_linear = null;//操作详情
    /**
     * Input section, made visible when the alarm's status is 0, meaning not yet handled.
     */
    private LinearLayout detail_submit_linear = null;//提交详情
    private TextView detail_carName_tv = null;//车牌号
    private TextView detail_type_tv = null;//报警类型
    private TextView detail_time_tv = null;//当前时间
    private TextView detail_uName_tv = null;//车主
    private TextView detail_uMobile_tv = null;//车主号码
    private TextView detail_oName_tv = null;//服务人员
    private TextView detail_oMobile_tv = null;//服务号码
    private TextView detail_oRemark_tv = null;//故障描述
    private TextView detail_oTime_tv = null;//更新时间
    private EditText detail_remark_et = null;//备注
    //值
    public Drawable pDrawable = null;
    /**
     * Resources cached in onCreate for the dialog and toast strings used in both request
     * callbacks.
     */
    private Resources re = null;
    private CustomProgressDialog dialog = null;
    /**
     * Row position of this alarm in the calling list, -1 if the extra is missing; used only for
     * RefreshListData after a successful submit.
     */
    private int index = -1 ;
    /**
     * Alarm id sent in both requests; -1 when the extra is missing.
     */
    private int id = -1 ;
    /**
     * Coordinates passed to the navigator; the extras default to 0.0 when absent.
     */
    private double lng = 0.000000 ;
    private double lat = 0.000000 ;
    /**
     * Static handle to the live screen, set at the end of onCreate and cleared in onDestroy.
     */
    public static AlarmDetailActivity instance = null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_detail);
        re = getResources();
        // All four extras are read before any view or request uses them.
        id = this.getIntent().getIntExtra("id", -1);
        lng = this.getIntent().getDoubleExtra("lng", 0.0);
        lat = this.getIntent().getDoubleExtra("lat", 0.0);
        index = this.getIntent().getIntExtra("index", -1);

        detail_back_btn = (Button)findViewById(R.id.detail_back_btn);
        detail_submit_btn = (Button)findViewById(R.id.detail_submit_btn);
        detail_navigation_btn = (Button)findViewById(R.id.detail_navigation_btn);
        detail_user_linear = (LinearLayout)findViewById(R.id.detail_user_linear);
        detail_option_linear = (LinearLayout)findViewById(R.id.detail_option_linear);
        detail_submit_linear = (LinearLayout)findViewById(R.id.detail_submit_linear);
        detail_carName_tv = (TextView)findViewById(R.id.detail_carName_tv);
        detail_type_tv = (TextView)findViewById(R.id.detail_type_tv);
        detail_time_tv = (TextView)findViewById(R.id.detail_time_tv);
        detail_uName_tv = (TextView)findViewById(R.id.detail_uName_tv);
        detail_uMobile_tv = (TextView)findViewById(R.id.detail_uMobile_tv);
        detail_oName_tv = (TextView)findViewById(R.id.detail_oName_tv);
        detail_oMobile_tv = (TextView)findViewById(R.id.detail_oMobile_tv);
        detail_oRemark_tv = (TextView)findViewById(R.id.detail_oRemark_tv);
        detail_oTime_tv = (TextView)findViewById(R.id.detail_oTime_tv);
        detail_remark_et = (EditText)findViewById(R.id.detail_remark_et);

        detail_back_btn.setOnClickListener(this);
        detail_submit_btn.setOnClickListener(this);
        detail_navigation_btn.setOnClickListener(this);
        detail_uMobile_tv.setOnClickListener(this);
        detail_oMobile_tv.setOnClickListener(this);

        // The detail request is asynchronous, so its callback runs after instance has been
        // assigned below.
        RequestAlarmDetail();
        instance = this ;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.detail_back_btn:// 返回
                ExitActivity();
                break;
            case R.id.detail_navigation_btn://导航
                // Navigation is delegated to MainActivity.instance with this alarm's longitude and
                // latitude.
                MainActivity.instance.launchNavigator(lng, lat);
                break;
            case R.id.detail_uMobile_tv://车主
                // Dials only once the detail reply has filled in the number; an empty label does
                // nothing.
                if(detail_uMobile_tv.getText().toString().length()>0){
                    Tools.dial(this, detail_uMobile_tv.getText().toString());
                }
                break;
            case R.id.detail_oMobile_tv://服务
                if(detail_oMobile_tv.getText().toString().length()>0){
                    Tools.dial(this, detail_oMobile_tv.getText().toString());
                }
                break;
            case R.id.detail_submit_btn://提交故障
                // The trimmed length must be at least 5, e.g. "ok" is rejected with a toast and
                // "abcde" is sent.
                if (detail_remark_et.getText().toString().trim().length() < 5) {
                    Tools.showToast(this, "描述不能少于5个字 !");
                }else{
                    RequestHandleFault();
                }
                break;
            default:
                break;
        }
    }


    public void RequestAlarmDetail()
    {
        if (Tools.isNetwork(this)) {// 判断是否开启网络
            // Without network the request is skipped and the views keep their layout text.
            dialog = Tools.cereateProgressDialog(this, re.getString(R.string.fault_detail_request_ts), 1);
            dialog.show();
            // 提交请求
            JSONObject detailJson = new JSONObject();
            try {
                detailJson.put("id", id);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            HttpRequestHandlerPost post = new HttpRequestHandlerPost();
            post.post(Tools.getURL(detailJson, "repair/alarm/inf.do"), new ResponseResultHandler<String>() {

                @Override
                public void onSuccess(String t) {
                    // The base handler reacts first to flag "100" by signing the account out.
                    super.onSuccess(t);
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    try {
                        JSONObject resultJson = new JSONObject(t.toString());
                        String resultCord = resultJson.getString("flag");
                        if (resultCord.equals("0")) {
                            JSONObject results = resultJson.getJSONObject("results");
                            detail_carName_tv.setText(results.getString("carName"));
                            // addTime is epoch milliseconds sent as a string, formatted with the
                            // shared Tools.sdf.
                            detail_time_tv.setText(Tools.sdf.format(new Date(Long.parseLong(results.getString("addTime")))));
                            //类型：0--低电告警，1--断电告警，2--震动告警
                            if(results.getInt("type") == 0){
                                detail_type_tv.setText("低电告警");
                            }else if(results.getInt("type") == 1){
                                detail_type_tv.setText("断电告警");
                            }else if(results.getInt("type") == 2){
                                detail_type_tv.setText("震动告警");
                            }
                            //用户
                            if(results.getInt("userStatus") == 1){
                                detail_uName_tv.setText(results.getString("userName"));
                                detail_uMobile_tv.setText(results.getString("userMobile"));
                                detail_user_linear.setVisibility(View.VISIBLE);
                            }
                            //状态，0：未处理
                            if(results.getInt("status") == 0){
                                detail_submit_linear.setVisibility(View.VISIBLE);
                            }else{
                                detail_oName_tv.setText(results.getString("oprUserName"));
                                detail_oMobile_tv.setText(results.getString("oprUserMobile"));
                                detail_oRemark_tv.setText(results.getString("oprDesc"));
                                // updateTime uses the same millisecond-string format as addTime.
                                detail_oTime_tv.setText(Tools.sdf.format(new Date(Long.parseLong(results.getString("updateTime")))));
                                detail_option_linear.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Flag "100" gets no toast here because the base handler has already
                            // shown its own logout message.
                            if (!resultCord.equals("100")) {
                                Tools.showToast(AlarmDetailActivity.this, re.getString(R.string.request_error_title));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON or a missing field shows the general request error.
                        Tools.showToast(AlarmDetailActivity.this, re.getString(R.string.request_error_title));
                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {// 请求失败
                    super.onFailure(t, strMsg);
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    Tools.showToast(AlarmDetailActivity.this, re.getString(R.string.request_error_title));
                }
            });
        }
    }

    public void RequestHandleFault(){
        if (Tools.isNetwork(this)) {// 判断是否开启网络
            // Reuses the dialog field, replacing the reference from the detail request.
            dialog = Tools.cereateProgressDialog(this, re.getString(R.string.fault_detail_handel_request_ts), 1);
            dialog.show();
            // 提交请求
            JSONObject handelJson = new JSONObject();
            try {
                handelJson.put("id", id);
                // desc sends the text as typed, untrimmed, although the length check used the
                // trimmed text.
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
                        JSONObject resultJson = new JSONObject(t.toString());
                        String resultCord = resultJson.getString("flag");
                        // 判断是否成功
                        if (resultCord.equals("0")) {
                            Tools.showToast(AlarmDetailActivity.this, re.getString(R.string.electric_detail_handel_success_title));
                            // The list is refreshed only if its screen is still alive; index tells
                            // it which row changed.
                            if(AlarmListActivity.instance != null){
                                AlarmListActivity.instance.RefreshListData(index);
                            }
                            // This screen closes only after a successful submit; on failure it
                            // stays open so the text can be resent.
                            ExitActivity();
                        } else {
                            if (!resultCord.equals("100")) {
                                Tools.showToast(AlarmDetailActivity.this, re.getString(R.string.electric_detail_handel_failure_title));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Tools.showToast(AlarmDetailActivity.this, re.getString(R.string.electric_detail_handel_failure_title));
                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {// 请求失败
                    super.onFailure(t, strMsg);
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    Tools.showToast(AlarmDetailActivity.this, re.getString(R.string.electric_detail_handel_failure_title));
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The check stops an older screen's destruction from clearing a newer screen's handle.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
