package com.zaldavan.orm.lib.ci.plugin.jpush.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldavan.orm.base.utils.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 暂存广播的读写
 */
public class DBFunction {

	/**
	 * 全部暂存广播的 id，按存入顺序
	 */
	public static List<Integer> queryIds(SQLiteDatabase db) {
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = db.query("intents", new String[]{"_id"}, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getInt(0));
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	/**
	 * 取出一条暂存的广播，没有或无法解析时返回 null
	 */
	public static Intent queryIntent(SQLiteDatabase db, Integer id) {
		Cursor cursor = db.query("intents", new String[]{"uri"}, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return Intent.parseUri(cursor.getString(0), Intent.URI_INTENT_SCHEME);
			}
		} catch (Exception e) {
			logger.e(e);
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * 暂存一条广播
	 */
	public static void insertIntent(SQLiteDatabase db, Intent intent) {
		ContentValues values = new ContentValues();
		values.put("uri", intent.toUri(Intent.URI_INTENT_SCHEME));
		db.insert("intents", null, values);
	}

	/**
	 * 删除全部暂存的广播
	 */
	public static void deleteAll(SQLiteDatabase db) {
		db.delete("intents", null, null);
	}
}
