/*
 * Checks the server for a newer app version and, if the user agrees, downloads the package and
 * opens the system installer. getInputStream posts a version check, and a higher version code
 * fills mHashMap and shows the notice dialog. Confirming opens a progress dialog that starts the
 * download; on success the file goes to installApk. Cancelling stops the download, and the
 * resulting failure is silent because the dialog is already closed.
 */
package com.obsario.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.example.adminliabarcarandroid.R;
import com.obsario.common.util.Tools;
import com.obsario.http.requesthandler.HttpRequestHandlerDownload;
import com.obsario.http.requesthandler.HttpRequestHandlerPost;
import com.obsario.http.responsehandler.ResponseResultHandler;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 软件更新：检查版本、下载安装包、交给安装程序
 */
public class UpdateManager {

	/** 新版本信息：version, url, name */
	public HashMap<String, String> mHashMap;

	/**
	 * Used for dialogs and for startActivity, so it must still be valid when the callbacks run.
	 */
	private Context mContext;
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/**
	 * Set in showDownloadDialog before the download starts; the cancel button uses it to stop the
	 * transfer.
	 */
	private HttpRequestHandlerDownload download;

	public UpdateManager(Context context) {
		mContext = context;
	}

	/** 向服务器查询版本，较新时提示更新 */
	public void getInputStream() {
		// Without a network the check is skipped with no message.
		if (!Tools.isNetwork2(mContext)) {
			return;
		}
		new HttpRequestHandlerPost().post(Tools.getURL(new JSONObject(), "repair/platform/checkVersion.do"),
				new ResponseResultHandler<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						// Skips the dialog if the Activity is closing, since its window can no
						// longer show one.
						if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
							return;
						}
						try {
							JSONObject json = new JSONObject(t);
							// Only a flag of "0" is treated as a valid answer; anything else is
							// ignored.
							if (json.getString("flag").equals("0")) {
								JSONObject results = json.getJSONObject("results");
								// The server version string is compared as an integer with the
								// installed versionCode; a non-numeric value is caught below, and
								// no prompt is shown.
								if (Integer.parseInt(results.getString("version")) > getVersionCode()) {
									mHashMap = new HashMap<String, String>();
									mHashMap.put("version", results.getString("version"));
									mHashMap.put("url", results.getString("url"));
									mHashMap.put("name", results.getString("name"));
									showNoticeDialog();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Returning 0 makes any positive server version look newer.
			return 0;
		}
	}

	/** 提示更新对话框 */
	public void showNoticeDialog() {
		new AlertDialog.Builder(mContext).setMessage(R.string.sys_update_ts)
				.setPositiveButton(R.string.sys_update_submit_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				}).setNegativeButton(R.string.dialog_cancel_title, null).show();
	}

	/** 下载进度对话框，开始下载 */
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext).setTitle(R.string.sys_downApp_ts).setView(v)
				.setCancelable(false)
				.setNegativeButton(R.string.dialog_cancel_title, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Stopping makes the task report a failure, which onFailure ignores
						// because the dialog is no longer showing.
						download.stop();
					}
				}).show();

		String url = mHashMap.get("url");
		// A relative path from the server is prefixed with Tools.serverUrl.
		if (!url.startsWith("http")) {
			url = Tools.serverUrl + url;
		}
		// Uses Tools.getSdcardDir() when external storage is mounted, otherwise the app cache
		// directory.
		String dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Tools.getSdcardDir()
				: mContext.getCacheDir().getPath();
		download = new HttpRequestHandlerDownload();
		download.download(url, new File(dir, mHashMap.get("name")).getPath(), new ResponseResultHandler<File>() {
			@Override
			public void onUpdateLoadProgress(long count, long current) {
				// Skips updates with an unknown or zero total; for example, 512 of 2048 bytes sets
				// 25.
				if (count > 0) {
					mProgress.setProgress((int) (current * 100 / count));
				}
			}

			@Override
			public void onSuccess(File file) {
				mDownloadDialog.dismiss();
				installApk(file);
			}

			@Override
			public void onFailure(Throwable error, String msg) {
				// The dialog is showing only if the user did not cancel, so the toast appears only
				// for real failures.
				if (mDownloadDialog.isShowing()) {
					mDownloadDialog.dismiss();
					Tools.showToast(mContext, "下载失败");
				}
			}
		});
	}

	/** 交给系统安装 */
	private void installApk(File apk) {
		// A null or missing file is ignored, and no message is shown.
		if (apk == null || !apk.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK allows starting the installer when mContext is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
