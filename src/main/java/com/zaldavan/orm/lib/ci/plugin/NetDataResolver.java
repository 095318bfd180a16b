/*
 * Keeps cached response text in the data_handle table through the app's ContentResolver, one row
 * per key (_id) with content, save time and the current user id from PreferPJUtils. saveData
 * inserts a row with the given time. queryData returns content and time for a key only when the
 * row's userId matches the current user, so each user reads their own entries. deleteAll passes no
 * selection.
 */
package com.zaldavan.orm.lib.ci.plugin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.zaldavan.orm.base.db.IResolver;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.logger;

/**
 * 本地网络数据操作类
 */
public class NetDataResolver extends IResolver {

    private ContentResolver contentResolver = null;

    private Context context;


    public final static StringBuffer CREATE_TABLE_SQL = new StringBuffer()
            .append("CREATE TABLE IF NOT EXISTS ")
            .append("data_handle").append("( ")
            .append("_id").append(" text primary key,")
            .append("update_time").append(" integer,")
            .append("userId").append(" text,")
            .append("content").append(" text );");

    public NetDataResolver(Context context) {
        super();
        this.context = context;
        contentResolver = context.getContentResolver();
    }

    private ContentValues buildValues(String funId, String content,
                                      long updateTime) {
        ContentValues values = new ContentValues();
        values.put("_id", funId);
        values.put("update_time", updateTime);
        values.put("content", content);
        // The user id is read at save time, so a row stays tied to whoever was current when it was
        // written.
        values.put("userId",
                PreferPJUtils.getInstance(context).getRLUserId());
        return values;
    }


    /**
     * Returns the inserted row's Uri, or null when the insert throws; failures are only logged.
     */
    public Uri saveData(String funId, String content, long updateTime) {
        try {
            return contentResolver.insert(
                    getContetnUri(context, "data_handle"),
                    buildValues(funId, content, updateTime));
        } catch (Exception e) {
            logger.e(e);
        }
        return null;
    }

    /**
     * Returns null when no row matches or the query throws; only the first matching row is read.
     */
    public Pair<String, Long> queryData(String funId) {
        Pair<String, Long> res = null;
        try {
            Cursor cursor = contentResolver.query(
                    // uri
                    getContetnUri(context, "data_handle"),
                    //projection
                    new String[]{"content", "update_time"},
                    //selection
                    "_id = '" + escapeSql(funId) + "' and userId = '"
                            + escapeSql(PreferPJUtils.getInstance(context).getRLUserId()) + "'",
                    null, null);// sortOrder
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                res = new Pair<String, Long>(cursor.getString(0), cursor.getLong(1));
            }
            cursor.close();
        } catch (Exception e) {
            logger.e(e);
        }
        return res;
    }

    public int deleteAll() {
        try {
            return contentResolver.delete(
                    getContetnUri(context, "data_handle"), null, null);
        } catch (Exception e) {
            logger.e(e);
        }
        return 0;
    }

    // 单引号转义，防止拼接进SQL字符串字面量时被截断
    private static String escapeSql(String value) {
        // Doubling each quote keeps the value inside one literal: a'b becomes a''b, and null stays
        // null.
        return value == null ? null : value.replace("'", "''");
    }
}
