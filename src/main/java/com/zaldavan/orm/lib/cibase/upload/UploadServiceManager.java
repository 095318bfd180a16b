/*
 * Keeps one shared instance that binds to UploadService when created and forwards each call to the
 * IUploadService binder. Until onServiceConnected runs, uploadService is null. A call made before
 * then throws inside its try block, is logged, and returns false, null or nothing. When the
 * service disconnects, the binder is cleared and the manager binds again.
 */
package com.zaldavan.orm.lib.cibase.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService;
import com.zaldavan.orm.lib.cibase.upload.aidl.UploadInfo;
import com.zaldavan.orm.lib.cibase.upload.aidl.UploadService;

import java.util.List;

public class UploadServiceManager {
	private Context context;
	private IUploadService uploadService;
	private static UploadServiceManager manager;
	private UploadServiceManager(Context context) {
		this.context  = context;
		Intent service =new Intent(context,UploadService.class);
		// Binding completes later, so methods called right after construction can still find
		// uploadService null.
		context.bindService(service, sConnect, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Only the first caller's context is kept; later calls ignore their argument.
	 */
	public static UploadServiceManager getInstance(Context context){
		if(manager == null){
			manager = new UploadServiceManager(context);
		}
		return manager;
	}
	/**
	 * upload catches its own errors, so true means only that addUpload did not throw.
	 */
	public boolean createUploadInfo(UploadInfo info){
		try {
			uploadService.addUpload(info);
			upload(info.getUploadId());
			return true;
		} catch (Exception e) {
			logger.e(e);
		}
		return false;
	}
	public void delete(String uploadId){
		try {
			uploadService.deleteUpload(uploadId);
		} catch (Exception e) {
			logger.e(e);
		}
	}
	public void deleteAll(){
		try {
			uploadService.deleteAll();
		} catch (Exception e) {
			logger.e(e);
		}
	}
	public UploadInfo getUploadInfo(String id){
		try {
			return uploadService.getUploadInfo(id);
		} catch (Exception e) {
			logger.e(e);
			return null;
		}
	}
	public List<UploadInfo> getUploadInfoList(){
		try {
			return uploadService.getAllUploadInfos();
		} catch (Exception e) {
			logger.e(e);
			// Failure gives null rather than an empty list.
			return null;
		}
	}
	
	public boolean hasUpLoading(){
		try {
			return uploadService.isUploading();
		} catch (Exception e) {
			logger.e(e);
			return false;
		}
	}
	public boolean isUpLoading(String uploadId){
		try {
			return uploadService.isCurrentUpload(uploadId);
		} catch (Exception e) {
			logger.e(e);
			return false;
		}
	}
	public void pause(String uploadId,boolean b){
		try {
			uploadService.setUploadPaused(uploadId, b);
		} catch (Exception e) {
			logger.e(e);
		}
	}
	public void pauseAllUpload(boolean b){
		try {
			uploadService.setAllPaused(b);
		} catch (Exception e) {
			logger.e(e);
		}
	}
	public boolean startAllUpload(){
		try {
			uploadService.startAllUpload();
			return true;
		} catch (Exception e) {
			logger.e(e);
			return false;
		}
	}
	public void upload (String uploadId){
		try {
			uploadService.startUpload(uploadId);
		} catch (Exception e) {
			logger.e(e);
		}
	}
	private ServiceConnection sConnect = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			logger.e("onServiceDisconnected() called");
			uploadService = null;
			// Unbinds, then binds with a fresh intent, so the service is started again under
			// BIND_AUTO_CREATE and onServiceConnected restores uploadService.
			context.unbindService(sConnect);
			context.bindService(new Intent(context, UploadService.class), sConnect, Context.BIND_AUTO_CREATE);
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			logger.e("onServiceConnected() called");
			uploadService = IUploadService.Stub.asInterface(service);
		}
	};
}
