/*
 * Front for an optional download implementation. The constructor tries to load a fixed
 * implementation class by name and keeps it as an IDownload, and every public method forwards to
 * it. Each call is skipped when nothing was loaded, and any exception is caught and logged, so
 * callers never see an error. In that case, void calls do nothing and queries return a default
 * value. Callers use getInstance, which creates the single instance on first use; the Context
 * argument is not used by the constructor.
 */
package com.zaldavan.orm.base.dl;

import android.app.Activity;
import android.content.Context;

import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.util.List;

public final class DlFactory{
	private static DlFactory instance;
	private IDownload downloader;
	
	private DlFactory(Context context){
		try{
			if(!StringUtils.notNull("com.zaldavan.orm.lib.cibase.download.DownloadManager")){
				logger.e("--------------your project not implement IHttpExec--------------");
			}else{
				// A missing class, a failed construction or a failed cast to IDownload lands in
				// the catch and leaves downloader null, which makes every method below a no-op.
				Class<?> downloadCls = Class.forName("com.zaldavan.orm.lib.cibase.download.DownloadManager");
				downloader = (IDownload) downloadCls.newInstance();
			}
		}catch(Exception e){
			logger.myerror("class not found");
		}
	}
	
	public final static DlFactory getInstance(Context context){
		if(instance==null){
			instance=new DlFactory(context);
		}
		return instance;
	}
	
	/**
	 * With exactly ten arguments, Java picks this non-varargs overload, and it forwards to the
	 * ten-argument IDownload.create rather than the varargs one.
	 */
	public void create(String url, String title,String resId,
			String localPath, int fileType, int handleType, String groupId,
			String groupName, String groupPicUrl, String picUrl){
		try{
			if(downloader != null){
				downloader.create(url, title,resId,localPath, fileType, handleType, groupId, groupName, groupPicUrl, picUrl);
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	/**
	 * Reached only when at least one extend value is passed, because a ten-argument call resolves
	 * to the overload above; the extend array is passed through unchanged.
	 */
	public void create(String url, String title,String resId,
			String localPath, int fileType, int handleType, String groupId,
			String groupName, String groupPicUrl, String picUrl, String... extend){
		try{
			if(downloader != null){
				downloader.create(url, title,resId,localPath, fileType, handleType, 
						groupId, groupName, groupPicUrl, picUrl, extend);
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void delete(int downloadId){
		try{
			if(downloader != null){
				downloader.delete(downloadId);
			} 
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void deleteAll(){
		try{
			if(downloader != null){
				downloader.deleteAll();
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void deleteAllFile(){
		try{
			if(downloader != null){
				downloader.deleteAllFile();
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void deleteFile(int downloadId){
		try{
			if(downloader != null){
				downloader.deleteFile(downloadId);
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public String getAction_CALLBACK_CAREATE(){
		try{
			if(downloader != null){
				return downloader.getAction_CALLBACK_CAREATE();
			}
		}catch(Exception e){
			logger.e(e);
		}
		// Null means either no implementation was loaded or the call threw; the same holds for the
		// other String and DownloadInfo queries except queryDownloadItem.
		return null;
	}
	public String getAction_DOWNLOADCHANGE(){
		try{
			if(downloader != null){
				return downloader.getAction_DOWNLOADCHANGE();
			}
		}catch(Exception e){
			logger.e(e);
		}
		return null;
	}
	/**
	 * 根据url查询数据库中是否存在此任务
	 * @param context
	 * @param urls
	 */
	public String isExist(Context context, List<String> urls){
		try{
			if(downloader != null){
				return downloader.isExist(context, urls);
			}
		}catch(Exception e){
			logger.e(e);
		}
		return null;
	}
	
	/**
	 * 判断某个任务是否已经存在
	 * @param context
	 * @param url
	 */
	public boolean isExist(Context context, String url){
		try{
			if(downloader != null){
				return downloader.isExist(context, url);
			}
		}catch(Exception e){
			logger.e(e);
		}
		// False covers both a task that is not found and a downloader that is missing or failing,
		// so callers cannot tell these apart.
		return false;
	}
	
	public void openDownloadManager(Activity context, int position, String title){
		try{
			if(downloader != null){
				downloader.openDownloadManager(context, position, title);
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void pause(int downloadId){
		try{
			if(downloader != null){
				downloader.pause(downloadId);
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void pauseAll(){
		try{
			if(downloader != null){
				downloader.pauseAll();
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public DownloadInfo queryDownloadInfobyUrl(Context context, String url){
		try{
			if(downloader != null){
				return downloader.queryDownloadInfobyUrl(context, url);
			}
		}catch(Exception e){
			logger.e(e);
		}
		return null;
	}
	
	/**
	 * 如果没有下载任务或没有找到该任务返回空
	 * @param context
	 * @param url
	 */
	public String queryDownloadItem(Context context, String url){
		try{
			if(downloader != null){
				return downloader.queryDownloadItem(context, url);
			}
		}catch(Exception e){
			logger.e(e);
		}
		// Unlike the other queries, this falls back to an empty string rather than null.
		return "";
	}
	public void setDownloadingCount(int downloadingCount){
		try{
			if(downloader != null){
				downloader.setDownloadingCount(downloadingCount);
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void start(int downloadId){
		try{
			if(downloader != null){
				downloader.start(downloadId);
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void startAll(){
		try{
			if(downloader != null){
				downloader.startAll();
			}
		}catch(Exception e){
			logger.e(e);
		}
	}
	public void stopAll(Context context){
		try{
			if(downloader != null){
				downloader.stopAll(context);
			}
		}catch(Exception e){
			logger.e(e);
		}
	}

}
