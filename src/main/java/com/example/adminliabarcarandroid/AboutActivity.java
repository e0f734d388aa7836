/*
 * Shows the app name with the installed version and routes five buttons: back, rating in the
 * market app, two web pages hosted by PlatformActivity, and a version check. The check posts to
 * the server's checkVersion endpoint; when the reply's flag is "0" the callback stores the results
 * object and its parsed version in fields, then isUpdate compares that number with the installed
 * versionCode. If the server number is higher, UpdateManager gets a map of version, url and name
 * and shows its notice dialog; otherwise a "no update" toast appears.
 */
package com.example.adminliabarcarandroid;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obsario.common.base.BaseActivity;
import com.obsario.common.util.Tools;
import com.obsario.common.view.CustomProgressDialog;
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;
import com.obsario.update.UpdateManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于
 *
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created once in onCreate; isUpdate replaces its mHashMap and then calls showNoticeDialog, so
     * the map must be filled before the dialog is shown.
     */
    private UpdateManager update = null;
    /**
     * Holds the progress dialog of the current version request; both the success and failure
     * callbacks cancel it.
     */
    private CustomProgressDialog dialog = null;
    /**
     * Written only by the version callback when flag is "0", and read afterwards by isUpdate for
     * url and name.
     */
    private JSONObject resultJson = null;
    /**
     * Server version as an int, 0 until a successful check; isUpdate compares it against the
     * installed versionCode.
     */
    private int serviceCode = 0 ;
    //控件
    private Button about_back_btn= null;//返回键
    private Button about_score_btn = null;//软件评分
    private Button about_platform_btn = null;//平台介绍
    private Button about_agreement_btn = null;//服务协议
    private Button about_version_btn = null;//版本更新
    private TextView about_name_tv = null;//软件名称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        update = new UpdateManager(this);

        about_back_btn = (Button)findViewById(R.id.about_back_btn);
        about_score_btn = (Button)findViewById(R.id.about_score_btn);
        about_platform_btn = (Button)findViewById(R.id.about_platform_btn);
        about_agreement_btn = (Button)findViewById(R.id.about_agreement_btn);
        about_version_btn = (Button)findViewById(R.id.about_version_btn);
        about_name_tv = (TextView)findViewById(R.id.about_name_tv);

        about_back_btn.setOnClickListener(this);
        about_score_btn.setOnClickListener(this);
        about_platform_btn.setOnClickListener(this);
        about_agreement_btn.setOnClickListener(this);
        about_version_btn.setOnClickListener(this);

        try {
            // Label reads app name, a space, then the installed versionName looked up by the fixed
            // package name; if that lookup fails the label keeps its layout text.
            about_name_tv.setText(getString(R.string.app_name) + " " + getPackageManager().getPackageInfo("com.example.adminliabarcarandroid", 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        Intent pfIntent = null;
        switch (view.getId()) {
            case R.id.about_back_btn:// 返回
                ExitActivity();
                break;
            case R.id.about_score_btn: {// 软件评分
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            break;
            case R.id.about_platform_btn:// 平台介绍
                pfIntent = new Intent(this, PlatformActivity.class);
                // webType 0 selects the platform introduction page; the agreement case below
                // differs only by sending 1.
                pfIntent.putExtra("webType", 0);
                startActivity(pfIntent);
                // Slide-in animation from the right, the same for both web pages.
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;
            case R.id.about_agreement_btn:// 服务协议
                pfIntent = new Intent(this, PlatformActivity.class);
                pfIntent.putExtra("webType", 1);
                startActivity(pfIntent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;
            case R.id.about_version_btn:// 版本更新
                CheckVersion();
                break;
            default:
                break;
        }
    }

    /**
     * 检测版本更新
     */
    public void CheckVersion() {
        // With no network the tap does nothing: no dialog and no toast.
        if (Tools.isNetwork(this)) {// 判断是否开启网络
            dialog = Tools.cereateProgressDialog(this, getString(R.string.about_request_version_title), 1);
            dialog.show();
            // 提交请求
            JSONObject updateJson = new JSONObject();
            HttpRequestHandlerPost post = new HttpRequestHandlerPost();
            // Tools.getURL builds the request from an empty JSON object and the relative path.
            post.post(Tools.getURL(updateJson, "repair/platform/checkVersion.do"), new ResponseResultHandler<String>() {

                @Override
                public void onSuccess(String t) {
                    // The base handler checks for flag "100" and signs the account out through
                    // MainActivity before this code runs.
                    super.onSuccess(t);
                    if (dialog != null) {
                        dialog.cancel();
                    }
                    Log.e("t-------------------", "" + t);
                    try {
                        JSONObject json = new JSONObject(t);
                        String resultCord = json.getString("flag");
                        // results is read before flag is tested, so a reply without it goes to the
                        // catch below and nothing is shown.
                        resultJson = json.getJSONObject("results");
                        // 判断是否成功
                        if (resultCord.equals("0")) {
                            // The version arrives as a string and is parsed to an int, e.g. "12"
                            // becomes 12, so it can be compared numerically.
                            serviceCode = Integer.parseInt(resultJson.getString("version"));
                            isUpdate();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t, String strMsg) {// 请求失败
                    super.onFailure(t, strMsg);
                    if (dialog != null) {
                        dialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * 判断是否需要升级
     */
    private void isUpdate() {
        int versionCode = getVersionCode();
        // Example: server 12 and installed 11 shows the update dialog; server 11 and installed 11
        // shows the "no update" toast.
        if (serviceCode > versionCode) {
            // A fresh map each time, so values from an earlier check are never reused.
            update.mHashMap = new HashMap<String, String>();
            try {
                // 检查软件更新
                update.mHashMap.put("version", resultJson.getString("version"));
                update.mHashMap.put("url", resultJson.getString("url"));
                update.mHashMap.put("name", resultJson.getString("name"));
                update.showNoticeDialog();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
                Tools.showToast(this, getString(R.string.about_not_update_title));
        }
    }

    /**
     * 获取版本号
     * @return
     */
    private int getVersionCode() {
        // 获取packagemanager的实例
        int versionCode = 0;
        try {
            // versionCode is the integer build number, not the display name; it stays 0 if the
            // lookup fails, so any positive server version then prompts an update.
            versionCode = getPackageManager().getPackageInfo("com.example.adminliabarcarandroid", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
