/*
 * Drives one upload and keeps the database and a listener in step with it. startDownload runs an
 * IUploaderTask on a fresh thread. The handle methods act only when called on that thread, and
 * they write through the resolver before notifying the listener. Pausing, completing and failing
 * clear the volatile thread field, which silences that thread.
 */
package com.zaldavan.orm.lib.cibase.upload;

import com.zaldavan.orm.lib.cibase.upload.aidl.UploadInfo;

/**
 * 控制一个上传任务：启动/暂停 IUploaderTask，记录状态与进度，并通知 UploadListener<br>
 * 状态：1 已完成，3 上传中，4 暂停(排队续传)，5 用户暂停，-1 失败
 */
public class Uploader {

	public interface UploadListener {
		public void onProgress(UploadInfo info);

		public void onSuccess(UploadInfo info);

		public void onFailure(UploadInfo info);

		public void onStatusChanged(UploadInfo info);
	}

	private UploadInfoResolver resolver;
	private UploadInfo info;
	private String uploadId;
	private UploadListener listener;
	private IUploaderTask task;
	/**
	 * 当前任务所在线程，已暂停任务的迟到回调(断开连接引起的错误)不再处理
	 */
	private volatile Thread thread;

	public Uploader(UploadInfoResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * 新建的上传任务，库中没有记录时保存
	 */
	public Uploader(UploadInfoResolver resolver, UploadInfo info, String uploadId) {
		this.resolver = resolver;
		this.info = info;
		this.uploadId = uploadId;
		// A record is written only when none exists for this id, so building an Uploader for an
		// upload that is already stored does not overwrite its saved row.
		if (!resolver.isHasInfors(uploadId)) {
			resolver.saveUpload(info);
		}
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public void setInfo(UploadInfo info) {
		this.info = info;
	}

	public void setUploadListener(UploadListener listener) {
		this.listener = listener;
	}

	public void startDownload() {
		if (info == null) {
			return;
		}
		task = new IUploaderTask(this, info);
		// The field is set before start, so the task's first callback already passes isCurrent; a
		// second call retargets the field and mutes the older thread.
		thread = new Thread(task);
		thread.start();
	}

	public void pause() {
		stop(4);
	}

	public void userPause() {
		stop(5);
	}

	private void stop(int state) {
		// The field is cleared before cancelling, so an error the cancelled task raises while its
		// connection drops fails isCurrent and cannot overwrite state 4 or 5 with -1.
		thread = null;
		if (task != null) {
			task.cancelTask();
			task = null;
		}
		if (info != null) {
			info.setState(state);
			resolver.updataState(uploadId, state);
			if (listener != null) {
				listener.onStatusChanged(info);
			}
		}
	}

	private boolean isCurrent() {
		return thread != null && thread == Thread.currentThread();
	}

	public void handleStart() {
		if (!isCurrent()) {
			return;
		}
		info.setState(3);
		resolver.updataState(uploadId, 3);
		if (listener != null) {
			listener.onStatusChanged(info);
		}
	}

	public void handleProgress(long compeleteSize) {
		if (!isCurrent()) {
			return;
		}
		info.setCompeleteSize(compeleteSize);
		// A fileSize of 2000 with 500 done gives 25.0; a size of 0 or less gives 0 rather than
		// dividing by zero.
		info.setProgress(info.getFileSize() > 0 ? compeleteSize * 100f / info.getFileSize() : 0);
		resolver.updataInfos(compeleteSize, uploadId, info.getProgress());
		if (listener != null) {
			listener.onProgress(info);
		}
	}

	public void handleComplete() {
		if (!isCurrent()) {
			return;
		}
		// Clearing the field first means completion is reported once; any later progress or error
		// from this thread is dropped.
		thread = null;
		info.setState(1);
		info.setProgress(100);
		info.setCompeleteSize(info.getFileSize());
		resolver.updataInfos(info.getFileSize(), uploadId, 100);
		resolver.updataStateToFinish(uploadId);
		if (listener != null) {
			listener.onSuccess(info);
		}
	}

	public void handleError() {
		if (!isCurrent()) {
			return;
		}
		thread = null;
		info.setState(-1);
		info.setErrorFlag(UploadInfoResolver.FLAG_FAILURE);
		resolver.updataErrorStates(uploadId, UploadInfoResolver.FLAG_FAILURE);
		if (listener != null) {
			listener.onFailure(info);
		}
	}

	/**
	 * 服务端登记后返回的目标ID与文件大小
	 */
	public void updateInfo(String targetId, long fileSize) {
		resolver.uploadTargetIdAndFileSize(uploadId, targetId, fileSize);
	}
}
