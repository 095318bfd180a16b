/*
 * Serializable record of one download task, with file-type constants, size and progress fields,
 * and free-form extension strings. Equality and the hash code use only downloadId, so two records
 * with the same id count as the same entry in sets and maps whatever their other fields hold.
 * extend9 and extend10 store the notification and auto-install flags as "1" or "0" behind boolean
 * getters and setters.
 */
package com.zaldavan.orm.base.dl;

import java.io.Serializable;

/**
 * 下载信息
 */
public class DownloadInfo implements Serializable {
	
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 4943584279013096540L;
	
	public static final int VIDEO = 0;
	public static final int AUDIO = 1;
	public static final int PDF = 2;
	public static final int OFFICE = 3;
	public static final int PIC = 4;
	public static final int OTHER = 5;
	public static final int APK = 6;
	
	public int fileType;// 下载类型 0：视频  1 ：音频	    2 ：pdf 	3 ：office	4 ：图片		5其它			6安装包
	public int taskId;
	public int downloadId;
	public long fileSize;
	public long downloadSize;
	
	public String title;
	public String url;
	public String localPath;//下载后文件路径
	public String tag;
	
	public int status;
	public int progress;
	public int speed;
	
	public int handleType;
	public String groupId;
	public String groupName;
	public String groupPicUrl;
	public String picUrl;
	
	public String extend1;
	public String extend2;
	public String extend3;
	public String resId;
	public String extend4;
	public String extend5;
	public String extend6;
	public String extend7;
	public String extend8;
	public String extend9;// 是否需要通知栏 
	public String extend10;//是否需要自动安装 
	
	@Override
	public boolean equals(Object o) {
		if(o==null){
			return false;
		}
		if(o instanceof DownloadInfo){
			DownloadInfo a = (DownloadInfo) o;
			return downloadId == a.downloadId;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Returns the id itself, which matches equals, since equal records share downloadId.
		return downloadId;
	}
	
	public boolean getNotification(){
		// Only the exact string "1" reads as true; null, "0", "true" or any other value reads as
		// false.
		if("1".equals(extend9)){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean getAutoInstallApk(){
		if("1".equals(extend10)){
			return true;
		}else{
			return false;
		}
	}
	public void setNotification(boolean b){
		extend9 = b ? "1" : "0";
	}
	
	public void setAutoInstallApk(boolean b){
		extend10 = b ? "1" : "0";
	}
}
