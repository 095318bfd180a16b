package com.zaldavan.orm.base.dl;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * 下载
 */
public interface IDownload {

	/**
	 * Interface fields are implicitly public static final. Positive codes run 0x01 to 0x06, with
	 * 0x0a and 0x0b kept apart. Negative codes are error, paused, completed and warn. Each value
	 * must stay unique.
	 */
	public byte INVALID_STATUS = 0x0;
	public byte pending = 0x01;
	public byte connected = 0x02;
	public byte progress = 0x03;
	public byte blockComplete = 0x04;
	public byte retry = 0x05;
	public byte error = -1;
	public byte paused = -2;
	public byte completed = -3;
	public byte warn = -4;
	
	public byte started = 0x06;
	/**
	 * 0x0a is 10 and 0x0b is 11, so the values 7 to 9 are unused.
	 */
	public byte toLaunchPool = 0x0a;
	public byte toFileDownloadService = 0x0b;
	
	/**
	 * position and title are passed through unchanged from DlFactory.openDownloadManager.
	 */
	public void openDownloadManager(Activity context, int position, String title);

	public void startAll();

	public void pauseAll();

	public void deleteAll();

	public void deleteAllFile();
	
	public void stopAll(Context context);

	/**
	 * 创建下载任务并加入队列
	 * 
	 * @param url
	 * @param title
	 * @param resId
	 * @param localPath
	 * @param fileType
	 *            0:视频 1:音频 2 ：pdf 3：office 4：图片 5:其它 6:安装包
	 * @param handleType
	 * @param groupId
	 * @param groupName
	 * @param groupPicUrl
	 * @param picUrl
	 * @param extend
	 */
	public void create(String url, String title, String resId, String localPath,
			int fileType, int handleType, String groupId, String groupName,
			String groupPicUrl, String picUrl, String... extend);

	/**
	 * 创建下载任务并加入队列
	 * 
	 * @param url
	 * @param title
	 * @param resId
	 * @param localPath
	 * @param fileType
	 *            0:视频 1:音频 2 ：pdf 3：office 4：图片 5:其它 6:安装包
	 * @param handleType
	 * @param groupId
	 * @param groupName
	 * @param groupPicUrl
	 * @param picUrl
	 */
	public void create(String url, String title, String resId, String localPath,
			int fileType, int handleType, String groupId, String groupName,
			String groupPicUrl, String picUrl);

	public void start(int downloadId);

	public void pause(int downloadId);

	public void delete(int downloadId);

	public void deleteFile(int downloadId);

	public void setDownloadingCount(int count);

	public DownloadInfo queryDownloadInfobyUrl(Context context, String url);
	
	/**
	 * 如果没有下载任务或没有找到该任务返回空
	 * @param context
	 * @param url
	 */
	public String queryDownloadItem(Context context, String url);

	/**
	 * 根据url查询数据库中是否存在此任务
	 * 
	 * @param context
	 * @param urls
	 */
	public String isExist(Context context, List<String> urls);

	/**
	 * 判断某个任务是否已经存在
	 * 
	 * @param context
	 * @param url
	 */
	public boolean isExist(Context context, String url);

	public String getAction_DOWNLOADCHANGE();

	/**
	 * DlFactory returns null from both action getters whenever this implementation is missing.
	 */
	public String getAction_CALLBACK_CAREATE();
}
