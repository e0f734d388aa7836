/*
 * Static helpers shared by the screens: toasts, the progress dialog factory and connectivity
 * checks. It also builds request URLs with the session token, checks token age, and runs small
 * device actions such as dialing, vibrating, ringing and reading the line number. serverUrl and
 * sdf are shared statics. getURL reads serverUrl and the application's token on each call. sdf is
 * the format both LoginActivity's tokenTime and comparisonDate's parsing depend on.
 */
package com.obsario.common.util;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.example.adminliabarcarandroid.R;
import com.obsario.common.base.LiabarCarApplication;
import com.obsario.common.view.CustomProgressDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 公共工具类
 */
public class Tools {

	/** 服务器地址（系统属性 liabar.server，默认本机） */
	public static String serverUrl = System.getProperty("liabar.server", "http://127.0.0.1:8080/");

	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/** token 有效刷新间隔：30 分钟 */
	private static final long TOKEN_REFRESH_MS = 30 * 60 * 1000L;

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/** 创建加载对话框，type 0 点外部不关闭，1 可关闭 */
	public static CustomProgressDialog cereateProgressDialog(Context context, String msg, int type) {
		return new CustomProgressDialog(context, msg, type);
	}

	/** 是否联网，未联网时提示 */
	public static boolean isNetwork(Context context) {
		// Both checks go through isNetwork2; this variant adds the network_connect_ts toast when
		// it finds no connection.
		if (isNetwork2(context)) {
			return true;
		}
		showToast(context, context.getString(R.string.network_connect_ts));
		return false;
	}

	/** 是否联网（不提示） */
	public static boolean isNetwork2(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 请求地址：服务器 + 方法 + 参数 + token */
	public static String getURL(JSONObject json, String method) {
		StringBuilder sb = new StringBuilder(serverUrl).append(method).append('?');
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			sb.append(key).append('=').append(encode(json.optString(key))).append('&');
		}
		// A null application or token sends an empty token= instead of failing.
		String token = LiabarCarApplication.gAppContext == null ? null : LiabarCarApplication.gAppContext.token;
		return sb.append("token=").append(encode(token == null ? "" : token)).toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** token 是否需要刷新：获取时间为空、无法解析或已过 30 分钟 */
	public static boolean comparisonDate(Date now, String tokenTime) {
		// Example: with tokenTime stamped at 10:00:00, a now of 10:29:59 the same day differs by
		// 1,799,000 ms and gives false, while 10:30:00 reaches 1,800,000 and gives true.
		if (tokenTime == null || tokenTime.length() == 0) {
			return true;
		}
		try {
			return now.getTime() - sdf.parse(tokenTime).getTime() >= TOKEN_REFRESH_MS;
		} catch (ParseException e) {
			return true;
		}
	}

	/** 0 为空，1 不为空 */
	public static int isEmpty(String str) {
		// The result is an int, so callers compare it with 0, as PersonalActivity does.
		return str == null || str.length() == 0 ? 0 : 1;
	}

	/** 拨打电话 */
	public static void dial(Context context, String mobile) {
		// ACTION_CALL places the call directly and needs the CALL_PHONE permission, otherwise
		// startActivity throws SecurityException.
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile)));
	}

	/** 震动 */
	public static void Vibrate(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			// The argument is in milliseconds, so this vibrates for half a second.
			vibrator.vibrate(500);
		}
	}

	/** 播放默认通知铃声 */
	public static void SoundRing() {
		// The ringtone is looked up with gAppContext, so the application must already be created;
		// a null ringtone is skipped.
		Ringtone ringtone = RingtoneManager.getRingtone(LiabarCarApplication.gAppContext,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	/** 本机号码，取不到时为 "" */
	public static String getSimNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String number = tm == null ? null : tm.getLine1Number();
			return number == null ? "" : number;
		} catch (SecurityException e) {
			return "";
		}
	}

	/** SD 卡根目录 */
	public static String getSdcardDir() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
