/*
 * Runs upload tasks one at a time inside an Android Service and exposes control of them through
 * the IUploadService binder. It shares three pieces of state: a map from upload id to Uploader,
 * the id currently running, and a wait queue of ids whose front entry is started next. On creation
 * it restores stored uploads from UploadInfoResolver. Binder calls add, start, pause and delete
 * entries. The listener turns Uploader callbacks into broadcasts and notifications, and after each
 * success or failure it starts the next queued upload. Unbinding pauses whatever is running.
 */
package com.zaldavan.orm.lib.cibase.upload.aidl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Pair;
import android.widget.RemoteViews;

import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.upload.UploadInfoResolver;
import com.zaldavan.orm.lib.cibase.upload.Uploader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadService extends Service {
	public final static String ACTION_UPLOAD_PROGRESS = "com.zaldavan.orm.lib.cibase.action.upload.progress";
	public final static String ACTION_UPLOAD_STATUS = "com.zaldavan.orm.lib.cibase.action.upload.status";

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Replaced in onCreate with a synchronized HashMap holding one Uploader per upload id.
	 */
	private Map<String, Uploader> map = null;
	/**
	 * Id of the single running upload, or null. startUpload uses it to keep at most one upload
	 * active.
	 */
	private String currentUploadId = null;
	/**
	 * Pending ids in start order. startAllUpload takes index 0, and pause pushes an interrupted id
	 * back to index 0.
	 */
	private List<String> wait = null;
	private UploadInfoResolver resolver = null;
	private NotificationManager nm = null;
	/**
	 * Notifications keyed by the hash of the upload id, kept so progress updates reuse the same
	 * Notification object.
	 */
	private Map<Integer, Notification> nMap = new HashMap<Integer, Notification>();

	@Override
	public void onCreate() {
		super.onCreate();
		nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		resolver = new UploadInfoResolver(this);
		map = Collections.synchronizedMap(new HashMap<String, Uploader>());
		currentUploadId = null;
		wait = Collections.synchronizedList(new ArrayList<String>());
		init();
	}

	/**
	 * Registers an Uploader for every stored id. Only ids whose pair.second is false are queued,
	 * so the rest are not picked up by startAllUpload.
	 */
	private void init() {
		List<String> list = resolver.queryAllUploadId();
		for (String uploadId : list) {
			Uploader uploader = new Uploader(resolver);
			Pair<UploadInfo, Boolean> pair = resolver
					.initUploadInfoByUploadId(uploadId);
			uploader.setUploadId(uploadId);
			uploader.setInfo(pair.first);
			uploader.setUploadListener(listener);
			if (!pair.second) {
				wait.add(uploadId);
			}
			map.put(uploadId, uploader);
		}
	}

	/**
	 * Acts only when uploadId is the running one; otherwise it does nothing. The id moves to the
	 * front of the queue. For example, with A running and wait [B, C], pause(A) leaves nothing
	 * running and wait [A, B, C].
	 */
	private void pause(String uploadId) {
		if (currentUploadId != null && currentUploadId.equals(uploadId)) {
			if (map.containsKey(uploadId)) {
				map.get(uploadId).pause();
			}
			currentUploadId = null;
			if (wait.contains(uploadId)) {
				wait.remove(uploadId);
			}
			wait.add(0, uploadId);
		}
	}

	/**
	 * Like pause, but the id is removed from the queue rather than put back, so startAllUpload
	 * will not resume it.
	 */
	private void userPause(String uploadId) {
		if (currentUploadId != null && currentUploadId.equals(uploadId)) {
			if (map.containsKey(uploadId)) {
				map.get(uploadId).userPause();
			}
			currentUploadId = null;
			if (wait.contains(uploadId)) {
				wait.remove(uploadId);
			}
		}
	}

	/**
	 * Removing the id from wait keeps a later startAllUpload from starting it again.
	 */
	private void startOnTask(String uploadId) {
		currentUploadId = uploadId;
		if (map.containsKey(uploadId)) {
			map.get(uploadId).startDownload();
		}
		if (wait.contains(uploadId)) {
			wait.remove(uploadId);
		}
	}

	/**
	 * Returns false when offline or when the id is already running. A different running upload is
	 * preempted: with A running, startUpload(B) pauses A to the queue front and runs B.
	 */
	private synchronized boolean startUpload(String uploadId) {
		if (!NetworkUtil.getIS_CONNECTED()) {
			return false;
		}
		if (currentUploadId == null) {
			startOnTask(uploadId);
			return true;
		} else if (!currentUploadId.equals(uploadId)) {
			pause(currentUploadId);
			startOnTask(uploadId);
			return true;
		} else {
			logger.d("current upload now !!!!!");
			return false;
		}
	}

	/**
	 * Queues the new upload at the back without starting it. A repeated id replaces its map entry
	 * and is appended to the queue again.
	 */
	private void createUpload(UploadInfo info) {
		Uploader anUpload = new Uploader(resolver, info, info.getUploadId());
		anUpload.setUploadListener(listener);
		map.put(info.getUploadId(), anUpload);
		wait.add(info.getUploadId());
	}

	/**
	 * How many queued uploads one startAllUpload call tries to start; with 1, at most one.
	 */
	private static final int SIZE = 1;

	private void startAllUpload() {
		logger.e("---wait.size()----" + wait.size());
		if (!NetworkUtil.getIS_CONNECTED()) {
			return;
		}
		if (wait.size() > 0) {
			// The loop stops at the first startUpload that returns false, such as when the front
			// id is already running.
			for (int i = 0; i < SIZE; i++) {
				if (wait.size() > 0) {
					if (!startUpload(wait.get(0))) {
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	private Uploader.UploadListener listener = new Uploader.UploadListener() {

		@Override
		public void onProgress(UploadInfo info) {
			logger.e(info.getProgress());
			// Only uploads with showNotify equal to 1 get a progress notification.
			if (info.getShowNotify() == 1) {
				showNotification(getBaseContext(), info);
			}
			Intent i = new Intent(ACTION_UPLOAD_PROGRESS);
			i.setPackage(getPackageName());
			i.putExtra("extra_object", UploadInfo.marshall(info));
			sendBroadcast(i);
		}

		@Override
		public void onSuccess(UploadInfo info) {
			logger.e("-----upload-----success------");
			// Clearing the running id first matters. Otherwise startAllUpload would see it still
			// running and pause it, pushing the finished id back onto the queue.
			if (currentUploadId != null
					&& currentUploadId.equals(info.getUploadId())) {
				currentUploadId = null;
			}
			if (info.getShowNotify() == 1) {
				dismissNotification(info.getUploadId());
			}
			Intent i = new Intent(ACTION_UPLOAD_STATUS);
			i.setPackage(getPackageName());
			i.putExtra("extra_object", UploadInfo.marshall(info));
			sendBroadcast(i);
			// Moves on to the next queued upload after this one ends.
			startAllUpload();
		}

		@Override
		public void onFailure(UploadInfo info) {
			logger.e("-----upload-----faild------");
			if (info.getShowNotify() == 1) {
				dismissNotification(info.getUploadId());
			}
			if (currentUploadId != null
					&& currentUploadId.equals(info.getUploadId())) {
				currentUploadId = null;
			}
			Intent i = new Intent(ACTION_UPLOAD_STATUS);
			i.setPackage(getPackageName());
			i.putExtra("extra_object", UploadInfo.marshall(info));
			sendBroadcast(i);
			startAllUpload();
		}

		@Override
		public void onStatusChanged(UploadInfo info) {
			Intent i = new Intent(ACTION_UPLOAD_STATUS);
			i.setPackage(getPackageName());
			i.putExtra("extra_object", UploadInfo.marshall(info));
			sendBroadcast(i);
		}
	};

	/**
	 * Builds the notification once per id, then only updates its title and progress bar. The bar
	 * spans 0 to 100, and the cast to int drops any fraction before display.
	 */
	private void showNotification(Context baseContext, UploadInfo info) {
		Notification notify = nMap.get(info.getUploadId().hashCode());
		if (notify == null) {
			int icon = R.drawable.orm_app_icon;
			notify = new Notification(icon, info.getUploadName(),
					System.currentTimeMillis());
			// --layout
			RemoteViews view = new RemoteViews(getPackageName(),
					R.layout.orm_widget_v_notify_progress_layout);
			view.setImageViewResource(R.id.image, R.drawable.orm_app_icon);
			notify.contentView = view;
			notify.flags |= Notification.FLAG_AUTO_CANCEL;
			// Tapping the notification sends an ACTION_CANCEL_NOTICE broadcast.
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0.
			Intent intent = new Intent(ACTION_CANCEL_NOTICE);
			PendingIntent pi = PendingIntent.getBroadcast(baseContext, 0,
					intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notify.contentIntent = pi;
			nMap.put(info.getUploadId().hashCode(), notify);
		}
		notify.contentView.setTextViewText(R.id.title, info.getUploadName());
		int progress = (int) (info.getProgress());
		notify.contentView.setProgressBar(R.id.progressBar, 100, progress,
				false);
		nm.notify(info.getUploadId().hashCode(), notify);
	}

	/**
	 * Dropping the cached notification makes the next showNotification for this id build a new
	 * one.
	 */
	private void dismissNotification(String uploadId) {
		nMap.remove(uploadId.hashCode());
		nm.cancel(uploadId.hashCode());
	}

	@Override
	public boolean onUnbind(Intent intent) {
		pauseAll();
		return super.onUnbind(intent);
	}

	/**
	 * With nothing running, currentUploadId is null and pause's guard makes this a no-op.
	 */
	private void pauseAll() {
		pause(currentUploadId);
	}

	private void userPauseAll() {
		userPause(currentUploadId);
	}

	/**
	 * Pausing first stops a running Uploader. The id pause puts back on the queue is then removed
	 * again below, so a deleted id is never restarted.
	 */
	private void delete(String uploadId) {
		pause(uploadId);
		try {
			if (map.containsKey(uploadId)) {
				map.remove(uploadId);
			}
			if (uploadId != null && uploadId.equals(currentUploadId)) {
				currentUploadId = null;
			}
			if (wait.contains(uploadId)) {
				wait.remove(uploadId);
			}
			resolver.delete(uploadId);
		} catch (Exception e) {
			logger.e(e);
		}
	}

	private void deleteAll() {
		pauseAll();
		try {
			map.clear();
			currentUploadId = null;
			wait.clear();
			resolver.deleteAll();
		} catch (Exception e) {
			logger.e(e);
		}
	}

	/**
	 * Each binder method delegates to the service's private state and methods above.
	 */
	private IUploadService.Stub mBinder = new IUploadService.Stub() {

		@Override
		public void addUpload(UploadInfo info) throws RemoteException {
			createUpload(info);
		}

		@Override
		public void startUpload(String uploadId) throws RemoteException {
			UploadService.this.startUpload(uploadId);

		}

		@Override
		public void startAllUpload() throws RemoteException {
			UploadService.this.startAllUpload();
		}

		@Override
		public UploadInfo getUploadInfo(String uploadId) throws RemoteException {
			// Any exception from the resolver is swallowed and reported to the caller as a null
			// result.
			try {
				return resolver.queryUploadInfoByUploadId(uploadId);
			} catch (Exception e) {

			}
			return null;
		}

		@Override
		public List<UploadInfo> getAllUploadInfos() throws RemoteException {
			return resolver.queryAllUploadInfo(false);
		}

		@Override
		public void deleteAll() throws RemoteException {
			UploadService.this.deleteAll();
		}

		@Override
		public boolean isUploading() throws RemoteException {
			return currentUploadId != null;
		}

		@Override
		public void deleteUpload(String uploadId) throws RemoteException {
			delete(uploadId);
		}

		@Override
		public boolean isCurrentUpload(String uploadId) throws RemoteException {
			logger.e("---------------------www--------------------------------------"
					+ currentUploadId);
			return currentUploadId != null
					&& currentUploadId.equals(uploadId);
		}

		@Override
		public void setUploadPaused(String uploadId, boolean doubleClick)
				throws RemoteException {
			// true calls userPause, which drops the id from the queue. false calls pause, which
			// requeues the id at the front.
			if (doubleClick) {
				userPause(uploadId);
			} else {
				pause(uploadId);
			}
		}

		@Override
		public void setAllPaused(boolean doubleClick) throws RemoteException {
			if (doubleClick) {
				userPauseAll();
			} else {
				pauseAll();
			}
		}
	};

	public static final String ACTION_CANCEL_NOTICE = "com.zaldavan.orm.lib.cibase.action_cancel_notice";

}
