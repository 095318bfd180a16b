/*
 * Stores upload tasks as rows of one table, reached through the ContentResolver, and scopes every
 * query, update and delete to the current user with a USER_ID clause whose value getMyUserId reads
 * from preferences. UploadInfo objects become rows through uploadInfoToContentValues, saved one at
 * a time or as a batch. Rows come back through the fixed column order of ARRAYS into initInfo. The
 * _ID column holds the upload id, so each per-task method matches on USER_ID and _ID together.
 * State 1 counts as finished, both for updataStateToFinish and for the finished and unfinished
 * queries.
 */
package com.zaldavan.orm.lib.cibase.upload;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.zaldavan.orm.base.db.DBFactory;
import com.zaldavan.orm.base.db.IResolver;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.upload.aidl.UploadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 进度对象ContentProvider
 */
public class UploadInfoResolver extends IResolver{
	/**
	 * SQL_NAME reads this value once when the class loads. Reassigning the field later changes the
	 * Uri every method queries, but not the create statement.
	 */
	public static String TB_NAME = "uploadinfo_ugc";
	public static final String _ID = "_id";
	public static final String USER_ID= "userId", UPLOADNAME = "uploadname",URL = "url",
	LOCAL_URL = "localurl" , FILE_SIZE = "filesize" , COMPELETE_SIZE = "compeleteSize",
	STATES = "states", ERROR_FLAG = "error_flag" , CREATETIME= "createtime",
			PROGRESS = "progress", SOURCETYPE = "sourceType", SOURCEID = "sourceId",
			SOURCEPARAM="sourceParam" ,CURPOSURL="curPosUrl",CURUPLOADURL="curUploadUrl" , SHOWNOTIFY="showNotify",
			FILECREATETIME =  "fileCreateTime" , DESC = "desc" ,TARGETID ="targetId", IMAGE="image", FILETYPE ="fileType";
			

	public static final int FLAG_FAILURE = -100;// 失败
	public static final int FLAG_SUCCEED = 100;// 成功

	/**
	 * Taken from the constructor's context and shared by every method. The same context is kept in
	 * cxt to build the Uri and to read the user id.
	 */
	private ContentResolver resolver = null;
	private Context cxt;
	public UploadInfoResolver(Context cxt) {
		this.cxt = cxt;
		this.resolver = cxt.getContentResolver();
	}
	/**
	 * _ID is the integer primary key and carries the upload id. IF NOT EXISTS leaves an existing
	 * table as it is, so new columns added here never reach a table that was already created.
	 */
	public static final StringBuffer SQL_NAME = new StringBuffer()
	.append("CREATE TABLE IF NOT EXISTS ").append(TB_NAME).append("( ")
	.append(USER_ID).append(" text,")
	.append(UPLOADNAME).append(" text,")
	.append(URL).append(" text,")
	.append(LOCAL_URL).append(" text,")
	.append(FILE_SIZE).append(" integer,")
	.append(COMPELETE_SIZE).append(" integer,")
	.append(STATES).append(" integer,")
	.append(ERROR_FLAG).append(" integer,")
	.append(CREATETIME).append(" integer,")
	.append(SOURCETYPE).append(" integer,")
	.append(SOURCEID).append(" text,")
	.append(PROGRESS).append(" float, ")
	.append(SOURCEPARAM).append(" text,")
	.append(CURPOSURL).append(" text,")
	.append(CURUPLOADURL).append(" text,")
	.append(SHOWNOTIFY).append(" integer,")
	.append(FILECREATETIME).append(" integer,")
	.append(DESC).append(" text,")
	.append(IMAGE).append(" text,")
	.append(TARGETID).append(" text,")
	.append(FILETYPE).append(" integer,")
	.append(_ID).append(" integer primary key );");
	
	/**
	 * initInfo reads columns by position in this order, not the create order. For example, _ID is
	 * index 15 and the last two are FILETYPE then TARGETID, so any change here must be matched in
	 * initInfo. USER_ID is never read back.
	 */
	private String[] ARRAYS = {UPLOADNAME,URL ,LOCAL_URL , FILE_SIZE, COMPELETE_SIZE,
			STATES,ERROR_FLAG,CREATETIME,PROGRESS,SOURCETYPE ,SOURCEID  , SOURCEPARAM ,
			CURPOSURL ,CURUPLOADURL , SHOWNOTIFY,_ID ,FILECREATETIME ,DESC,IMAGE,FILETYPE,TARGETID};
	/**
	 * 根据uploadId删除该item
	 * @param uploadId
	 * @return 返回删除行的数量
	 */
	public int deleteUploadInfoById(String uploadId){
		try{
			// The id is quoted as text. SQLite applies the integer column's affinity when
			// comparing, so '42' still matches row 42.
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			// Returns the number of rows removed: 0 when no row of this user has that id.
			return resolver.delete(getContetnUri(cxt, TB_NAME), where, null);
		}catch(Exception e){
			logger.e(e);
		}
		// A failure also gives 0, so callers can't tell an error from a missing row.
		return 0;
	}

	/**
	 * 初始化info，状态为5、1或-1时返回true，否则false<br>
	 * 状态为3时改为4
	 * @param uploadId
	 * @return info为null表示不存在
	 */
	public Pair<UploadInfo, Boolean> initUploadInfoByUploadId(String uploadId) {
		boolean ret = false;
		UploadInfo ui = null;
		try{
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			Cursor cur = resolver.query(getContetnUri(cxt, TB_NAME), 
					ARRAYS, where, null , null);
			// On an empty cursor moveToFirst fails and getCount is 0, so ui stays null. If the
			// query yields no cursor, the exception is logged and the result is (null, false).
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				ui = initInfo(cur);
				// States 5, 1 and -1 give true; every other state, including 3, gives false.
				if (ui.getState() == 5 || ui.getState() == 1
						|| ui.getState() == -1) {
					ret = true;
				}
				if (ui.getState() == 3) {
					// Only the returned object changes from 3 to 4. The stored row keeps 3 unless
					// the caller writes it back.
					ui.setState(4);
				}
			}
			cur.close();
		}catch(Exception e){
			logger.e(e);
		}
		// For example, a row in state 3 yields (info with state 4, false), and a missing row
		// yields (null, false).
		return new Pair<UploadInfo, Boolean>(ui, ret);
	}

	/**
	 * 根据某个上传任务ID重置状态并清除错误标记
	 * @param uploadId
	 * @return 更新的行数
	 */
	public int updataResetErrorState(String uploadId){
		try{
			ContentValues values = new ContentValues();
			// Puts the task back to state 2 and clears the flag that updataErrorStates sets.
			values.put(STATES, 2);
			values.put(ERROR_FLAG,0);
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			return resolver.update(getContetnUri(cxt, TB_NAME), values, where, null);
		}catch(Exception e){
			logger.e(e);
		}
		return 0;
	}

	/**
	 * 更新目标ID和文件大小
	 * @param uploadId
	 * @param targetId
	 * @param filesize
	 * @return 更新的行数
	 */
	public int uploadTargetIdAndFileSize(String uploadId,String targetId , long filesize){
		try{
			ContentValues values = new ContentValues();
			// Both columns change in one update, so they can't end up half written.
			values.put(FILE_SIZE, filesize);
			values.put(TARGETID,targetId);
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			return resolver.update(getContetnUri(cxt, TB_NAME), values, where, null);
		}catch(Exception e){
			logger.e(e);
		}
		return 0;
	}

	/**
	 * 根据某个上传任务ID重置文件大小
	 * @param fileSize
	 * @param uploadId
	 * @return 更新的行数
	 */
	public int updataFileSize(long fileSize,String uploadId){
		try{
			ContentValues values = new ContentValues();
			values.put(FILE_SIZE, fileSize);
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			// Only FILE_SIZE changes; progress and completed size stay as they were.
			return resolver.update(getContetnUri(cxt, TB_NAME), values, where, null);
		}catch(Exception e){
			logger.e(e);
		}
		return 0;
	}
	
	/**
	 * 根据某个上传任务ID更新状态
	 * @param uploadId
	 * @param state
	 * @return 更新的行数
	 */
	public int updataState(String uploadId , int state){
		try{
			ContentValues values = new ContentValues();
			values.put(STATES, state);
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			return resolver.update(getContetnUri(cxt, TB_NAME), values, where, null);
		}catch(Exception e){
			logger.e(e);
		}
		return 0;
	}
	
	/**
	 * 根据缓存ID 查询缓存对象
	 * @param uploadId
	 * @return 相应的缓存对象为查询到为返回 null
	 */
	public UploadInfo queryUploadInfoByUploadId(String uploadId) {
		UploadInfo ui  = null;
		try{
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			Cursor cur = resolver.query(getContetnUri(cxt, TB_NAME), 
					ARRAYS, where, null , null);
			// Same lookup as initUploadInfoByUploadId, but the state is neither checked nor
			// altered.
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				ui = initInfo(cur);
			}
			cur.close();
		}catch(Exception e){
			logger.e(e);
		}
		// null when there is no matching row or the query failed.
		return ui;
	}

	//根据状态查询是否为已完成还是未完成
	/**
	 * isFinish
	 * true 为已完成
	 * false 为未完成
	 * @return
	 */
	public List<UploadInfo> queryAllUploadInfo(boolean isFinish){
		List<UploadInfo> list = new ArrayList<UploadInfo>();
		StringBuilder strBuffer;
		Cursor cur=null;
		try{
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.toString();
			strBuffer = new StringBuilder(where);
			// The state is compared with the text '1', which matches state 1 through column
			// affinity. Rows whose state is NULL match neither branch.
			if(isFinish){
				// 当为true的时候为查询已完成的数据
				strBuffer.append(" and ").append(STATES).append(" ").append("=").append("'").append(1).append("'");
			}else{
				// 为查询未完成的数据
				strBuffer.append(" and ").append(STATES).append(" ").append("<>").append("'").append(1).append("'");
			}
			cur = resolver.query(getContetnUri(cxt, TB_NAME), 
					ARRAYS, strBuffer.toString(), null , CREATETIME+" asc");
			cur.moveToFirst();
			if (cur.getCount() > 0) {
				// Reads the current row, then steps one row forward; the loop ends once the cursor
				// passes the last row.
				do{
					UploadInfo ui  = initInfo(cur);
					list.add(ui);
					cur.move(1);
				}while(!cur.isAfterLast());
			}
			
		}catch(Exception e){
			// Rows read before a failure stay in the list, so the result can be partial rather
			// than empty.
			logger.e(e);
		}finally{
			// Closed in finally so the cursor is released on both the normal and the error path.
			if(cur!=null){
				try {
					cur.close();
				} catch (Exception e) {
					logger.e(e);
				}
			}
		}
		return list;
	}
	/**
	 * The cursor must already sit on a row and use the ARRAYS projection; each index below is that
	 * column's position.
	 */
	private UploadInfo initInfo(Cursor cur) {
		UploadInfo ui;
		ui = new UploadInfo();
		ui.setUploadName(cur.getString(0));
		ui.setUrl(cur.getString(1));
		ui.setLocalUrl(cur.getString(2));
		ui.setFileSize(cur.getLong(3));
		ui.setCompeleteSize(cur.getLong(4));
		ui.setState(cur.getInt(5));
		ui.setErrorFlag(cur.getInt(6));
		ui.setCreateTime(cur.getLong(7));
		ui.setProgress(cur.getFloat(8));
		ui.setSourceType(cur.getString(9));
		ui.setSourceId(cur.getString(10));
		ui.setSourceParam(cur.getString(11));
		ui.setCurPosUrl(cur.getString(12));
		ui.setCurUploadUrl(cur.getString(13));
		ui.setShowNotify(cur.getInt(14));
		// The _ID primary key is read as a string and becomes the upload id.
		ui.setUploadId(cur.getString(15));
		ui.setFileCreateTime(cur.getLong(16));
		ui.setDesc(cur.getString(17));
		ui.setImage(cur.getString(18));
		ui.setFileType(cur.getInt(19));
		ui.setTargetId(cur.getString(20));
		return ui;
	}
	
	/**
	 * Same delete as deleteUploadInfoById, but the row count is discarded.
	 */
	public void delete(String uploadId){
		try{
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			resolver.delete(getContetnUri(cxt, TB_NAME), where , null);
		}catch(Exception ex){
			logger.e(ex);
		}
	}
	/**
	 * Removes only the current user's rows; other users' tasks stay.
	 */
	public void deleteAll(){
		try{
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.toString();
			resolver.delete(getContetnUri(cxt, TB_NAME), where , null);
		}catch(Exception ex){
			logger.e(ex);
		}
	}
	/**
	 * 保存进度对象到本地
	 * @param infos
	 * @return 总是返回 null
	 */
	public Uri saveInfos(List<UploadInfo> infos) {
		// Null or empty input returns at once without touching the provider.
		if(infos ==null || infos.size() == 0)
			return null;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(); 
		for(UploadInfo tmp : infos){
			// Null entries are skipped, so the batch can hold fewer inserts than the list has
			// items.
			if(tmp == null)
				continue;
			ContentValues values = uploadInfoToContentValues(tmp);
			ContentProviderOperation op = ContentProviderOperation.newInsert(getContetnUri(cxt, TB_NAME)).withValues(values).build();
			ops.add(op);
		}
		try{
			// All inserts go in one applyBatch call under the authority from DBFactory. A failure
			// is only logged, and null is returned either way.
			resolver.applyBatch(DBFactory.getInstance(cxt).getDbAuthority(), ops);
		}catch(Exception ex){
			logger.e(ex);
		}
		return null;
	}
	private ContentValues uploadInfoToContentValues(UploadInfo info) {
		ContentValues values = new ContentValues();
		// The owner is the user signed in at save time, not a field of info.
		values.put(USER_ID, getMyUserId());
		values.put(_ID , info.getUploadId());
		values.put(UPLOADNAME, info.getUploadName());
		values.put(URL, info.getUrl());
		values.put(LOCAL_URL, info.getLocalUrl());
		values.put(FILE_SIZE, info.getFileSize());
		values.put(COMPELETE_SIZE, info.getCompeleteSize());
		values.put(STATES, info.getState());
		values.put(ERROR_FLAG, info.getErrorFlag());
		// The stored create time is the save moment, not info's own createTime. Ordering by
		// CREATETIME therefore follows save order.
		values.put(CREATETIME, System.currentTimeMillis());
		values.put(PROGRESS, info.getProgress());
		values.put(SOURCETYPE, info.getSourceType());
		values.put(SOURCEID, info.getSourceId());
		values.put(SOURCEPARAM, info.getSourceParam());
		values.put(CURPOSURL, info.getCurPosUrl());
		values.put(CURUPLOADURL, info.getCurUploadUrl());
		values.put(SHOWNOTIFY, info.getShowNotify());
		values.put(FILECREATETIME, info.getFileCreateTime());
		values.put(DESC, info.getDesc());
		values.put(IMAGE, info.getImage());
		values.put(TARGETID, info.getTargetId());
		values.put(FILETYPE, info.getFileType());
		return values;
	}
	/**
	 * 保存进度对象到本地
	 * 返回插入的Uri,若失败，则为null
	 * @param info
	 * @return
	 */
	public Uri saveUpload(UploadInfo info) {
		try{
			// Returns the new row's Uri, or null if the insert threw.
			return resolver.insert(getContetnUri(cxt,
					TB_NAME), uploadInfoToContentValues(info));
		}catch(Exception ex){
			logger.e(ex);
		}
		return null;
	}
	/**
	 * 更新进度对象
	 * 
	 * @param compeleteSize
	 * @return 返回有几条操作成功
	 */
	public int updataInfos(long compeleteSize, String uploadId, float progress){
		try{
			ContentValues values = new ContentValues();
			// Completed size and progress are written together so the two stay in step.
			values.put(COMPELETE_SIZE, compeleteSize);
			values.put(PROGRESS, progress);
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			return resolver.update(getContetnUri(cxt, TB_NAME), values, where, null);
		}catch(Exception ex){
			logger.e(ex);
		}
		return 0;
	}

	/**
	 * 更新为错误状态
	 * @param uploadId
	 * @param errflag
	 * @return
	 */
	public int updataErrorStates(String uploadId, int errflag){
		try{
			ContentValues values = new ContentValues();
			// State -1 is one of the states initUploadInfoByUploadId reports as true.
			values.put(STATES, -1);
			values.put(ERROR_FLAG, errflag);
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			return resolver.update(getContetnUri(cxt, TB_NAME), values, where, null);
		}catch(Exception ex){
			logger.e(ex);
		}
		return 0;
	}

	public int updataStateToFinish(String uploadId){
		try{
			ContentValues values = new ContentValues();
			// State 1 is what queryAllUploadInfo(true) selects and what queryAllUploadId excludes.
			values.put(STATES, 1);
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			return resolver.update(getContetnUri(cxt, TB_NAME), values, where, null);
		}catch(Exception ex){
			logger.e(ex);
		}
		return 0;
	}
	/**
	 * 清空上传进度
	 * @param uploadId
	 * @return
	 */
	public int updataCompleteToZero(String uploadId){
		try{
			ContentValues values = new ContentValues();
			// Only the completed size is reset; PROGRESS keeps its last value.
			values.put(COMPELETE_SIZE, 0);
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			return resolver.update(getContetnUri(cxt, TB_NAME), values, where, null);
		}catch(Exception ex){
			logger.e(ex);
		}
		return 0;
	}

	public boolean isHasInfors(String uploadId){
		int count = 0;
		try{
			String where = new StringBuffer()
			.append(USER_ID).append(" = ")
			.append("'").append(getMyUserId()).append("'")
			.append(" and ").append(_ID).append("=")
			.append("'").append(uploadId).append("'")
			.toString();
			Cursor cur = resolver.query(
					getContetnUri(cxt, TB_NAME),
					new String[]{"count(*) AS count"}, where, null, null);
			cur.moveToFirst();
			count = cur.getInt(0);
			cur.close();
		}catch(Exception ex){
			logger.e(ex);
		}
		// A failed query leaves count at 0 and reads as "not present".
		return count>0;
	}

	/**
	 * Read on every call, so a change of signed-in user changes which rows all methods see.
	 */
	private String getMyUserId() {
		final PreferPJUtils pj = PreferPJUtils.getInstance(cxt);
		return pj.getRLUserId();
	}

	public List<String> queryAllUploadId() {
		List<String> uploadIds = new ArrayList<String>();
		Cursor cursor;
		try {
			StringBuilder sb = new StringBuilder("");
			// Same unfinished filter as queryAllUploadInfo(false), but only the ids are returned,
			// oldest first.
			sb.append(USER_ID).append(" = ").append("'").append(getMyUserId()).append("'").append(" and ")
					.append(STATES).append(" <> ").append("'").append(1).append("'");
			cursor = resolver.query(getContetnUri(cxt, TB_NAME),
					new String[] { _ID }, sb.toString(), null, CREATETIME
							+ " asc");
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					uploadIds.add(cursor.getString(0));
					cursor.move(1);
				} while (!cursor.isAfterLast());
			}
			cursor.close();
		} catch (Exception e) {
			logger.e(e);
		}
		// Empty when nothing matches. After a failure it may be empty or hold the ids read before
		// it.
		return uploadIds;
	}
}
