/*
 * SQLite helper for the single user_info table in liabar.db at version 1, with thin wrappers.
 * execSql runs statements on the writable database and querySql runs queries on the readable one.
 * onUpgrade drops and recreates the table, so raising DB_VERSION erases saved logins. The query
 * methods return open cursors that the caller must close, as LiabarCarApplication.onCreate does.
 */
package com.obsario.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库（登录用户信息 user_info，isLogin '0' 已登录，'1' 已注销）
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "liabar.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column is text except status; isLogin holds the strings '0' and '1', which the
		// queries compare as text.
		db.execSQL("create table if not exists user_info(username text, password text, token text, tokenTime text,"
				+ " imgUrl text, nick text, balance text, status INTEGER, isLogin text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists user_info");
		onCreate(db);
	}

	public void execSql(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public void execSql(String sql, Object[] args) {
		getWritableDatabase().execSQL(sql, args);
	}

	public Cursor querySql(String sql) {
		return getReadableDatabase().rawQuery(sql, null);
	}

	public Cursor querySql(String sql, String[] args) {
		return getReadableDatabase().rawQuery(sql, args);
	}
}
