/*
 * Holds process-wide state: a static self reference, the logged-in user's fields, the database
 * helper and the list of open secondary activities. onCreate sets gAppContext first, then
 * initialises the map SDK and the database. It then restores the user whose row has isLogin '0',
 * so other code can read gAppContext and its fields from the start. LoginActivity overwrites the
 * same fields after a new login.
 */
package com.obsario.common.base;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;

import com.baidu.mapapi.SDKInitializer;
import com.obsario.common.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局应用：登录信息、数据库、打开的页面
 */
public class LiabarCarApplication extends Application {

	public static LiabarCarApplication gAppContext;

	public boolean isLogin = false;
	public String token, tokenTime, username, password, nick, balance, imgUrl, blueName, blueAddress;
	public int status;

	private DBHelper mDBHelper;
	private List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		gAppContext = this;
		SDKInitializer.initialize(this);
		mDBHelper = new DBHelper(this);
		// 恢复上次保存的登录信息
		Cursor cursor = mDBHelper.querySql("select * from user_info where isLogin = ? limit 1", new String[] { "0" });
		if (cursor.moveToFirst()) {
			token = cursor.getString(cursor.getColumnIndex("token"));
			tokenTime = cursor.getString(cursor.getColumnIndex("tokenTime"));
			username = cursor.getString(cursor.getColumnIndex("username"));
			password = cursor.getString(cursor.getColumnIndex("password"));
			imgUrl = cursor.getString(cursor.getColumnIndex("imgUrl"));
			nick = cursor.getString(cursor.getColumnIndex("nick"));
			balance = cursor.getString(cursor.getColumnIndex("balance"));
			status = cursor.getInt(cursor.getColumnIndex("status"));
			isLogin = true;
		}
		cursor.close();
	}

	public DBHelper getmDBHelper() {
		return mDBHelper;
	}

	public void addActivity(Activity a) {
		activityList.add(a);
	}

	public void removeActivity(Activity a) {
		activityList.remove(a);
	}

	/** 关闭所有打开的二级页面 */
	public void exit() {
		// The loop runs over a copy, so removeActivity, reached from each activity's onDestroy,
		// cannot change the list being iterated; clear then empties it at once.
		for (Activity a : new ArrayList<Activity>(activityList)) {
			a.finish();
		}
		activityList.clear();
	}
}
