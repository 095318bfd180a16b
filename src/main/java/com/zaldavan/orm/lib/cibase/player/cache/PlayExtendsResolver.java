/*
 * Reads and writes per-video resume records in the play_extends table through the ContentResolver,
 * using the URI from getContetnUri. videoId is the primary key, so each video has at most one row,
 * holding its playHistory and the time of the last write.
 */
package com.zaldavan.orm.lib.cibase.player.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zaldavan.orm.base.db.IResolver;
import com.zaldavan.orm.base.utils.logger;

/**
 * 视频续播记录
 */
public class PlayExtendsResolver extends IResolver {
	public static String TB_NAME = "play_extends";
	public static final String VIDEO_ID = "videoId", PLAY_HISTORY = "playHistory", TIME = "time";

	public static final StringBuffer SQL_NAME = new StringBuffer()
	.append("CREATE TABLE IF NOT EXISTS ").append(TB_NAME).append("( ")
	.append(VIDEO_ID).append(" text primary key,")
	.append(PLAY_HISTORY).append(" text,")
	.append(TIME).append(" integer);");

	private Context cxt;
	private ContentResolver resolver;

	public PlayExtendsResolver(Context cxt) {
		this.cxt = cxt;
		this.resolver = cxt.getContentResolver();
	}

	/**
	 * @return null when the video has no record
	 */
	public PlayExtends queryByVideoId(String videoId) {
		if (videoId == null) {
			return null;
		}
		PlayExtends playExtends = null;
		try {
			// Only the first matching row is read. A query error is logged and also yields null,
			// the same result as no record.
			Cursor cur = resolver.query(getContetnUri(cxt, TB_NAME), new String[] { VIDEO_ID, PLAY_HISTORY },
					VIDEO_ID + "=?", new String[] { videoId }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					playExtends = new PlayExtends();
					playExtends.videoId = cur.getString(0);
					playExtends.playHistory = cur.getString(1);
				}
				cur.close();
			}
		} catch (Exception e) {
			logger.e(e);
		}
		return playExtends;
	}

	/**
	 * Stores the history of a video; with addIfAbsent a video without a record gets one.
	 */
	public void update(boolean addIfAbsent, String videoId, String playHistory) {
		try {
			ContentValues values = new ContentValues();
			values.put(PLAY_HISTORY, playHistory);
			// Every write stamps time with the current epoch milliseconds.
			values.put(TIME, System.currentTimeMillis());
			// Updates first. A row, with videoId added, is inserted only when no row matched and
			// addIfAbsent is set.
			int rows = resolver.update(getContetnUri(cxt, TB_NAME), values, VIDEO_ID + "=?", new String[] { videoId });
			if (rows <= 0 && addIfAbsent) {
				values.put(VIDEO_ID, videoId);
				resolver.insert(getContetnUri(cxt, TB_NAME), values);
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}
}
