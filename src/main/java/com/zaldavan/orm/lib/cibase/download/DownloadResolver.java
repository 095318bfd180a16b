/*
 * Persists download records for the current user through the Android ContentResolver. Every query,
 * update and delete filters rows by a user id taken from preferences, so records stay separated
 * per account and otherwise fall back to a fixed default id. Rows are written from DownloadInfo
 * objects via toContentValues and read back by initDownloadInfo, which depends on the column order
 * in COLUMNS. List queries sort by the time column that each insert stamps, and several methods
 * select or rewrite rows by integer status codes such as -1 to -4.
 */
package com.zaldavan.orm.lib.cibase.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaldavan.orm.base.db.IResolver;
import com.zaldavan.orm.base.dl.DownloadInfo;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Column names double as ContentValues keys and SQL identifiers, so renaming one changes both the
 * schema string and every where clause built from it.
 */
public class DownloadResolver  extends IResolver {
	public static final String GROUPPICURL = "groupPicUrl";
	public static final String FILESIZE = "fileSize";
	public static final String DOWNLOADSIZE = "downloadSize";
	/**
	 * The ten extend columns are free text slots stored and read back unchanged, at indices 17 to
	 * 26 of COLUMNS.
	 */
	public static final String EXTEND1 = "extend1";
	public static final String EXTEND2 = "extend2";
	public static final String EXTEND3 = "extend3";
	public static final String EXTEND4 = "extend4";
	public static final String EXTEND5 = "extend5";
	public static final String EXTEND6 = "extend6";
	public static final String EXTEND7 = "extend7";
	public static final String EXTEND8 = "extend8";
	public static final String EXTEND9 = "extend9";
	public static final String EXTEND10 = "extend10";
	public static final String USER_ID = "userId";
	public static final String URL="url";
	public static final String TITLE="title";
	public static final String RESID = "resId";
	public static final String GROUPID = "groupId";
	public static final String GROUPNAME = "groupName";
	public static final String FILETYPE = "fileType";
	public static final String HANDLETYPE = "handleType";
	public static final String TAG = "tag";
	public static final String LOCALPATH = "localPath";
	public static final String SPEED = "speed";
	public static final String PROGRESS = "progress";
	/**
	 * The download id is stored in the "_id" column and forms half of the primary key with the
	 * user id.
	 */
	public static final String DOWNLOADID = "_id";
	public static final String STATUS = "status";
	public static final String TIME = "time";
	public static final String PICURL="picUrl";
	/**
	 * Fallback user id, so rows written before any user id is stored are still grouped under one
	 * value.
	 */
	private static final String MYUSERID="t0";
	public static String TB_NAME = "downloadinfo";
	/**
	 * Reads the user id from preferences on every call rather than caching it, so a change of
	 * account takes effect on the next query; when StringUtils.isNull is true for it, the fixed
	 * fallback is used instead.
	 */
	private String getUserId(){
		String myuseId=PreferPJUtils.getInstance(context).getRLUserId();
		if(StringUtils.isNull(myuseId)){
			myuseId=MYUSERID;
		}
		return myuseId;
	}
	/**
	 * Schema for the table, exposed for whoever creates the database; the composite key (userId,
	 * _id) lets two users hold the same download id without clashing.
	 */
	public static final StringBuffer SQL_NAME=new StringBuffer().append("CREATE TABLE IF NOT EXISTS ").append(TB_NAME).append("( ")
			.append(USER_ID).append(" text, ")
			.append(URL).append(" text, ")
			.append(TITLE).append(" text, ")
			.append(PICURL).append(" text, ")
			.append(RESID).append(" text, ")
			.append(GROUPID).append(" text, ")
			.append(GROUPNAME).append(" text, ")
			.append(GROUPPICURL).append(" text, ")
			.append(FILETYPE).append(" integer, ")
			.append(STATUS).append(" integer, ")
			.append(HANDLETYPE).append(" integer, ")
			.append(TAG).append(" text, ")
			.append(LOCALPATH).append(" text, ")
			.append(SPEED).append(" integer, ")
			.append(PROGRESS).append(" integer, ")
			.append(TIME).append(" integer, ")
			.append(FILESIZE).append(" integer, ")
			.append(DOWNLOADSIZE).append(" integer, ")
			.append(EXTEND1).append(" text, ")
			.append(EXTEND2).append(" text, ")
			.append(EXTEND3).append(" text, ")
			.append(EXTEND4).append(" text, ")
			.append(EXTEND5).append(" text, ")
			.append(EXTEND6).append(" text, ")
			.append(EXTEND7).append(" text, ")
			.append(EXTEND8).append(" text, ")
			.append(EXTEND9).append(" text, ")
			.append(EXTEND10).append(" text, ")
			.append(DOWNLOADID).append(" integer, ")
			.append("primary key(")
			.append(USER_ID).append(" , ")
			.append(DOWNLOADID).append(") );");
	/**
	 * Order matters: initDownloadInfo reads by position, so index 0 must stay _id, 15 and 16 the
	 * two sizes, and so on. Adding or moving a column here needs the same change there.
	 */
	private static final String[] COLUMNS = {
			DOWNLOADID,
			URL,
			TITLE,
			RESID,
			GROUPID,
			GROUPNAME,
			FILETYPE,
			HANDLETYPE,
			TAG,
			LOCALPATH,
			SPEED,
			PROGRESS,
			STATUS,
			PICURL,
			GROUPPICURL,
			FILESIZE,
			DOWNLOADSIZE,
			EXTEND1,
			EXTEND2,
			EXTEND3,
			EXTEND4,
			EXTEND5,
			EXTEND6,
			EXTEND7,
			EXTEND8,
			EXTEND9,
			EXTEND10
		};
	private ContentResolver resolver = null;
	private Context context;
	
	/**
	 * The context is kept both for the resolver and for the preference lookup in getUserId and the
	 * URI helper.
	 */
	public DownloadResolver(Context context) {
		super();
		this.context = context;
		resolver = context.getContentResolver();
	}
	
	/**
	 * Fills the object from the cursor's current row by fixed index; the cursor must come from a
	 * query using COLUMNS and be positioned on a valid row. userId and time are not read because
	 * COLUMNS does not include them.
	 */
	private void initDownloadInfo(DownloadInfo downloadInfo, Cursor cursor){
		downloadInfo.downloadId = cursor.getInt(0);
		downloadInfo.url = cursor.getString(1);
		downloadInfo.title = cursor.getString(2);
		downloadInfo.resId = cursor.getString(3);
		downloadInfo.groupId = cursor.getString(4);
		downloadInfo.groupName = cursor.getString(5);
		downloadInfo.fileType = cursor.getInt(6);
		downloadInfo.handleType = cursor.getInt(7);
		downloadInfo.tag = cursor.getString(8);
		downloadInfo.localPath = cursor.getString(9);
		downloadInfo.speed = cursor.getInt(10);
		downloadInfo.progress = cursor.getInt(11);
		downloadInfo.status = cursor.getInt(12);
		downloadInfo.picUrl=cursor.getString(13);
		downloadInfo.groupPicUrl=cursor.getString(14);
		downloadInfo.fileSize=cursor.getLong(15);
		downloadInfo.downloadSize=cursor.getLong(16);
		downloadInfo.extend1=cursor.getString(17);
		downloadInfo.extend2=cursor.getString(18);
		downloadInfo.extend3=cursor.getString(19);
		downloadInfo.extend4=cursor.getString(20);
		downloadInfo.extend5=cursor.getString(21);
		downloadInfo.extend6=cursor.getString(22);
		downloadInfo.extend7=cursor.getString(23);
		downloadInfo.extend8=cursor.getString(24);
		downloadInfo.extend9=cursor.getString(25);
		downloadInfo.extend10=cursor.getString(26);
	}
	
	/**
	 * Builds a full row for insert: the user id is injected here rather than taken from the
	 * object, and time is set to the current clock, so the "time asc" ordering in the list queries
	 * follows insertion order.
	 */
	public ContentValues toContentValues(DownloadInfo downloadInfo) {
		ContentValues cv=new ContentValues();
		cv.put(USER_ID, getUserId());
		cv.put(URL, downloadInfo.url);
		cv.put(TITLE, downloadInfo.title);
		cv.put(RESID, downloadInfo.resId);
		cv.put(GROUPID, downloadInfo.groupId);
		cv.put(GROUPNAME, downloadInfo.groupName);
		cv.put(FILETYPE, downloadInfo.fileType);
		cv.put(HANDLETYPE, downloadInfo.handleType);
		cv.put(TAG, downloadInfo.tag);
		cv.put(LOCALPATH, downloadInfo.localPath);
		cv.put(SPEED, downloadInfo.speed);
		cv.put(PROGRESS, downloadInfo.progress);
		cv.put(DOWNLOADID, downloadInfo.downloadId);
		cv.put(STATUS, downloadInfo.status);
		cv.put(TIME, System.currentTimeMillis());
		cv.put(PICURL, downloadInfo.picUrl);
		cv.put(GROUPPICURL, downloadInfo.groupPicUrl);
		cv.put(FILESIZE, downloadInfo.fileSize);
		cv.put(DOWNLOADSIZE, downloadInfo.downloadSize);
		cv.put(EXTEND1, downloadInfo.extend1);
		cv.put(EXTEND2, downloadInfo.extend2);
		cv.put(EXTEND3, downloadInfo.extend3);
		cv.put(EXTEND4, downloadInfo.extend4);
		cv.put(EXTEND5, downloadInfo.extend5);
		cv.put(EXTEND6, downloadInfo.extend6);
		cv.put(EXTEND7, downloadInfo.extend7);
		cv.put(EXTEND8, downloadInfo.extend8);
		cv.put(EXTEND9, downloadInfo.extend9);
		cv.put(EXTEND10, downloadInfo.extend10);
		return cv;
	}
	
	/**
	 * Reports whether the current user already has a row with this url; the url is bound as a
	 * selection argument. Any exception, such as a null cursor from the provider, is logged and
	 * the result stays false.
	 */
	public boolean isHasInfors(String url){
		boolean state = false;
		try {
			Cursor c=resolver.query(getContetnUri(context,TB_NAME),
					new String[]{DOWNLOADID},
					USER_ID+" = "+"'"+getUserId()+"'"+" and "+URL+" = ?",new String[]{url},null);
			c.moveToFirst();
			// Only the count decides the answer; moving to the first row does not change it.
			if(c.getCount()>0){
				state = true;
			}
			c.close();
		} catch (Exception e) {
			logger.e(e);
		}
		return state;
	}
	/**
	 * Inserts only when no row for this user has the same url, so it returns null both for an
	 * existing url and for a failed insert; callers cannot tell the two apart from the result.
	 */
	public Uri saveInfo(DownloadInfo downloadInfo){
		Uri uri = null;
		try {
			if(!isHasInfors(downloadInfo.url)){
				uri = resolver.insert(getContetnUri(context,TB_NAME), toContentValues(downloadInfo));
			}
		} catch (Exception e) {
			logger.e(e);
		}
		return uri;
	}
	
	/**
	 * Unlike saveInfo, inserts without the url check, so several rows may share a url as long as
	 * their download ids differ.
	 */
	public Uri saveUpload(DownloadInfo downloadInfo){
		Uri uri = null;
		try {
				uri = resolver.insert(getContetnUri(context,TB_NAME), toContentValues(downloadInfo));
		} catch (Exception e) {
			logger.e(e);
		}
		return uri;
	}
	
	/**
	 * Returns every row of the current user oldest first; on any error the list holds whatever
	 * rows were read before it, possibly none.
	 */
	public List<DownloadInfo> queryAllDownloadInfo(){
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor c = null;
		try {
			c=resolver.query(getContetnUri(context,TB_NAME), COLUMNS, USER_ID+" = "+"'"+ getUserId()+"'", null, "time asc");
			c.moveToFirst();
			if(c.getCount()>0){
				// The do-while runs only after getCount confirmed at least one row, so the first
				// iteration always sees a valid row; move(1) past the last row makes isAfterLast
				// true and ends the loop.
				do {
					DownloadInfo info = new DownloadInfo();
					initDownloadInfo(info,c);
					list.add(info);
					c.move(1);
				} while (!c.isAfterLast());
			}
		} catch (Exception e) {
			logger.e(e);
		}finally{
			if(c != null){
				try {
					c.close();
				} catch (Exception e2) {
					logger.e(e2);
				}
			}
		}
		return list;
	}
	
	/**
	 * Collects the download ids of the current user as strings, in whatever order the provider
	 * returns them.
	 */
	public List<String> queryAllId(){
		List<String> list = new ArrayList<String>();
		Cursor c = null;
		try {
			String[] column = new String[]{DOWNLOADID};
			c=resolver.query(getContetnUri(context,TB_NAME), column, USER_ID+" = "+"'"+ getUserId()+"'", null, null);
			c.moveToFirst();
			if(c.getCount()>0){
				do {

					list.add(c.getString(0));
					c.move(1);
				} while (!c.isAfterLast());
			}
		} catch (Exception e) {
			logger.e(e);
		}finally{
			if(c != null){
				try {
					c.close();
				} catch (Exception e2) {
					logger.e(e2);
				}
			}
		}
		return list;
	}

	/**
	 * Builds one JSON object per requested resource id, in two passes: first rows of this user
	 * whose resId appears in ids, then the ids left unmatched with exist "0". The caller's list is
	 * modified, since matched ids are removed from it.
	 */
	public JSONArray queryAllResIdExist(List<String> ids) {
		JSONArray resultJson = new JSONArray();
		try {
			String[] columns = { RESID, STATUS };
			Cursor c = resolver.query(getContetnUri(context, TB_NAME), columns,
					USER_ID + " = " + "'" + getUserId() + "'", null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToPosition(i);
					String resId = c.getString(0);
					int status = c.getInt(1);
					// remove takes out one occurrence, so a resId is reported once per occurrence
					// in ids; for example ids ["a","b"] with rows a(-3) and c(0) gives {a, status
					// "3", exist "1"} then {b, exist "0"}, and ids ends as ["b"].
					if (ids.remove(resId)) {
						JSONObject obj = new JSONObject();
						obj.put(RESID, resId);
						// Status mapping: -2 gives "2", -3 gives "3", -1 or -4 gives "4", and
						// every other value, including 0, gives "1".
						if(status == -2){
							obj.put(STATUS, "2");
						}else if (status == -3) {
							obj.put(STATUS, "3");
						}else if (status == -1||status == -4) {
							obj.put(STATUS, "4");
						}else {
							obj.put(STATUS, "1");
						}
						obj.put("exist", "1");
						resultJson.put(obj);
					}
				}
			}
			// Runs after the cursor loop, so only ids with no matching row remain here.
			if (!ids.isEmpty()) {
				for (String id : ids) {
					JSONObject obj = new JSONObject();
					obj.put(RESID, id);
					obj.put("exist", "0");
					resultJson.put(obj);
				}
			}
			c.close();
		} catch (Exception e) {
			logger.e(e);
		}
		return resultJson;
	}
	
	/**
	 * Returns the current user's row with this download id, or null when none exists or the query
	 * fails.
	 */
	public DownloadInfo queryDownloadInfoById(int downId){
		DownloadInfo info = null;
		try {
			Cursor c=resolver.query(getContetnUri(context,TB_NAME), COLUMNS, USER_ID+" = "+"'"+ getUserId()+"'"+" and "+DOWNLOADID+" = "+"'"+downId+"'", null, null);
			c.moveToFirst();
			if(c.getCount()>0){
				info = new DownloadInfo();
				initDownloadInfo(info,c);
			}
			c.close();
		} catch (Exception e) {
			logger.e(e);
		}
		return info;
	}
	
	/**
	 * Looks up by url with the url bound as an argument; if several rows share the url, only the
	 * first row the cursor returns is used.
	 */
	public DownloadInfo queryDownloadInfoByUrl(String url){
		DownloadInfo info = null;
		try {
			Cursor c=resolver.query(getContetnUri(context,TB_NAME), COLUMNS, USER_ID+" = "+"'"+ getUserId()+"'"+" and "+URL+" = ?", new String[]{url}, null);
			c.moveToFirst();
			if(c.getCount()>0){
				info = new DownloadInfo();
				initDownloadInfo(info,c);
			}
			c.close();
		} catch (Exception e) {
			logger.e(e);
		}
		return info;
	}
	
	/**
	 * Returns, oldest first, the current user's rows whose status is none of -4, -1, -2 or -3.
	 */
	public List<DownloadInfo> queryDownloadInfoByStatus(){
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor c = null;
		try {
			String where = USER_ID+" = "+"'"+ getUserId()+"'"+" and "+STATUS+" not in (-4,-1,-2,-3)";
			c=resolver.query(getContetnUri(context,TB_NAME), COLUMNS, where, null,"time asc");
			c.moveToFirst();
			if(c.getCount()>0){
				do {
					DownloadInfo info = new DownloadInfo();
					initDownloadInfo(info,c);
					list.add(info);
					c.move(1);
				} while (!c.isAfterLast());
			}
		} catch (Exception e) {
			logger.e(e);
		}finally{
			if(c != null){
				try {
					c.close();
				} catch (Exception e2) {
					logger.e(e2);
				}
			}
		}
		return list;
	}
	
	/**
	 * Splits the current user's rows on status -3: true selects only rows with -3, false selects
	 * all others.
	 */
	public List<DownloadInfo> queryAllDownloadInfo(boolean isDown){
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor c = null;
		try {
			String where = USER_ID+" = "+"'"+ getUserId()+"'"+" and "+STATUS+(isDown?" = ":" <> ")+"-3";
			c=resolver.query(getContetnUri(context,TB_NAME), COLUMNS,where, null,"time asc");
			c.moveToFirst();
			if(c.getCount()>0){
				do {
					DownloadInfo info = new DownloadInfo();
					initDownloadInfo(info,c);
					list.add(info);
					c.move(1);
				} while (!c.isAfterLast());
			}
		} catch (Exception e) {
			logger.e(e);
		}finally{
			if(c != null){
				try {
					c.close();
				} catch (Exception e2) {
					logger.e(e2);
				}
			}
		}
		return list;
	}
	
	/**
	 * Rewrites the progress, speed, status and both sizes of one row and returns the number of
	 * rows changed, or 0 on error; time is not updated, so the row keeps its place in time
	 * ordering.
	 */
	public int updateDownloadInfo(int progress,int speed, int status,int downloadId,long fileSize,long downloadSize){
		try {
			ContentValues cv = new ContentValues();
			cv.put(PROGRESS, progress);
			cv.put(SPEED, speed);
			cv.put(STATUS, status);
			cv.put(FILESIZE, fileSize);
			cv.put(DOWNLOADSIZE, downloadSize);
			String where = USER_ID+"='"+ getUserId()+"'"+" and "+DOWNLOADID+"='"+downloadId+"'";
			return resolver.update(getContetnUri(context,TB_NAME), cv, where,null);
		} catch (Exception e) {
			logger.e(e);
		}
		return 0;
	}
	
	/**
	 * Sets status -2 on every row of the current user whose status is not -3 and returns how many
	 * rows changed, 0 on error.
	 */
	public int updataAllPause(){
		try {
			ContentValues cv = new ContentValues();
			cv.put(STATUS, (byte) -2);
			String where = USER_ID+"='"+ getUserId()+"'"+" and "+STATUS+"<>'-3'";
			return resolver.update(getContetnUri(context,TB_NAME), cv, where, null);
		} catch (Exception e) {
			logger.e(e);
		}
		return 0;
	}

	/**
	 * Changes only the local path of one row; returns the count of rows updated, 0 if none matched
	 * or the update failed.
	 */
	public int updateDownloadLocalPath(String localPath,int downloadId){
		try {
			ContentValues cv = new ContentValues();
			cv.put(LOCALPATH, localPath);
			String where = USER_ID+"='"+ getUserId()+"'"+" and "+DOWNLOADID+"='"+downloadId+"'";
			return resolver.update(getContetnUri(context,TB_NAME), cv, where, null);
		} catch (Exception e) {
			logger.e(e);
		}
		return 0;
	}


	/**
	 * Sets the status of one row, with the download id passed as a string and bound as an
	 * argument.
	 */
	public int updataStates(String downloadId,int states){
		try {
			ContentValues cv = new ContentValues();
			cv.put(STATUS, states);
			String where = USER_ID+"='"+ getUserId()+"'"+" and "+DOWNLOADID+"=?";
			return resolver.update(getContetnUri(context,TB_NAME), cv, where, new String[]{downloadId});
		} catch (Exception e) {
			logger.e(e);
		}
		return 0;
	}
	
	/**
	 * Changes only the progress of one row, with the download id bound as an argument; returns the
	 * number of rows changed.
	 */
	public int updateProgress(int progress,String downloadId){
		try {
			ContentValues cv = new ContentValues();
			cv.put(PROGRESS, progress);
			String where = USER_ID+"='"+ getUserId()+"'"+" and "+DOWNLOADID+"=?";
			return resolver.update(getContetnUri(context,TB_NAME), cv, where, new String[]{downloadId});
		} catch (Exception e) {
			logger.e(e);
		}
		return 0;
	}
	
	/**
	 * Deletes at most the current user's row with this id; rows of other users with the same id
	 * are kept by the user filter.
	 */
	public void deleteById(int downId){
		try {
			String where = USER_ID+"='"+ getUserId()+"'"+" and "+DOWNLOADID+"='"+downId+"'";
			resolver.delete(getContetnUri(context,TB_NAME), where, null);
		} catch (Exception e) {
			logger.e(e);
		}
	}
	
	/**
	 * Removes every row of the current user only; other users' rows remain.
	 */
	public void deleteAll(){
		try {
			resolver.delete(getContetnUri(context,TB_NAME), USER_ID+" = "+"'"+ getUserId()+"'", null);
		} catch (Exception e) {
			logger.e(e);
		}
	}
	/**
	 * Same status change as updataAllPause, setting -2 on all rows not at -3, but the count of
	 * changed rows is not returned.
	 */
	public void pauseAll() {
		try {
			ContentValues cv = new ContentValues();
			cv.put(STATUS, (byte) -2);
			String where = USER_ID + "='" + getUserId() + "'" + " and "
					+ STATUS + "<>'-3'";
			resolver.update(getContetnUri(context,TB_NAME), cv, where,
					null);
		} catch (Exception e) {
			logger.e(e);
		}
	}
}
