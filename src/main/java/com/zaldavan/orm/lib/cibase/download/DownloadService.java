/*
 * Runs background downloads through the FileDownloader library, driven by intents whose action
 * selects create, start, pause, delete, stop or reload work. Each task's state is mirrored into a
 * DownloadResolver row keyed by the library task id. Creation saves that row, and the shared
 * taskListener turns library callbacks into status codes. onTaskStatusChanged then writes progress
 * into the row, drives the per-task notifications held in notificationMap and broadcasts
 * DOWNLOADCHANGE. Restarting a stored task rebuilds it from its URL and the folder chosen by
 * taskDir, so the rebuilt task gets the same id and its callbacks reach the same row.
 */
package com.zaldavan.orm.lib.cibase.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zaldavan.orm.base.dl.DownloadInfo;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.NotificationUtils;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {
    /**
     * 大文件下载路径
     */
    private static String downloadDir = DirUtils.getInstance().getBigFileDir() + "download";
    /**
     * 外存卡的视频文件路径
     */
    private String videoDir = null;
    /**
     * 存放数据层
     */
    private DownloadResolver downloadResolver = null;
    /**
     * 通知栏
     */
    private Map<String, NotificationUtils> notificationMap = new HashMap<>();

    /**
     * The resolver is built here because onStartCommand and every listener callback read it.
     * videoDir stays null when FileUtils reports no external card path, and that null is what
     * makes CREATE and taskDir fall back to downloadDir.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //初始化存储层
        downloadResolver = new DownloadResolver(this);
        String path = FileUtils.getExtSDCardPath();
        if (!StringUtils.isNull(path)) {
            //初始化外存卡视频文件夹
            videoDir = path + File.separator + "icourses/video/";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping marks every stored row paused, pauses the library and unbinds from its service,
        // so rows are not left marked as active after the service ends.
        stopAll();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // All work arrives through onStartCommand, so binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which is why
        // nothing is read before this check. The "info" extra is read for every action, even
        // though the STARTALL, PAUSEALL, DELETEALL, DELETEDELETEFILE, STOPALL and
        // CHANGE_DOWNLOAD_SIZE branches do not use it.
        if (intent != null) {
            String action = intent.getAction();
            DownloadInfo info = (DownloadInfo) intent.getSerializableExtra("info");
            if (DownloadManager.CREATE.equals(action)) {//创建并且开始
                // The task id depends on both URL and target folder, so downloadId is taken only
                // after setPath. The row is saved before start so the first callback already finds
                // it by task.getId(); otherwise onTaskStatusChanged would return early and drop
                // that update.
                BaseDownloadTask task = FileDownloader.getImpl().create(info.url);
                task.setListener(taskListener);
                // Only the stored value "1" enables the card folder, and only when onCreate found
                // a card; any other value, including none, uses downloadDir.
                String extStoreVideo = PreferPJUtils.getInstance(DownloadService.this).getKeyValue("downloadinext");
                //如果开启了外存卡缓存
                if ("1".equals(extStoreVideo) && videoDir != null) {
                    //视频并且有外存
                    task.setPath(videoDir, true);
                } else {
                    task.setPath(downloadDir, true);
                }
                //存数据库
                info.downloadId = task.getId();
                downloadResolver.saveInfo(info);
                task.start();
                //回调
                Intent intent1 = new Intent(DownloadManager.CALLBACK_CAREATE);
                intent1.putExtra("info", info);
                sendBroadcast(intent1);
            } else if (DownloadManager.START.equals(action)) {
                startTask(info.downloadId);
            } else if (DownloadManager.STARTALL.equals(action)) {
                startAll();
            } else if (DownloadManager.PAUSE.equals(action)) {
                logger.e("====>pause"+info.downloadId);
                // Pause goes straight to the library by id; the row becomes -2 only when the
                // paused callback arrives.
                FileDownloader.getImpl().pause(info.downloadId);
            } else if (DownloadManager.PAUSEALL.equals(action)) {
                FileDownloader.getImpl().pauseAll();
            } else if (DownloadManager.DELETE.equals(action)) {
                deleteTask(info.downloadId);
            } else if (DownloadManager.DELTETFILE.equals(action)) {
                deleteTaskAndFile(info.downloadId);
            } else if (DownloadManager.DELETEALL.equals(action)) {
                deleteAll();
            } else if (DownloadManager.DELETEDELETEFILE.equals(action)) {
                deleteAllFiles();
            } else if (DownloadManager.STOPALL.equals(action)) {
                stopAll();
            } else if (DownloadManager.CHANGE_DOWNLOAD_SIZE.equals(action)) {
                reloadAll();
            }
        }
        return START_STICKY;
    }

    /**
     * 删除所有下载任务以及对应的文件
     */
    private void deleteAllFiles() {
        //处理数据层
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread because it queries the resolver and deletes files for
                // every row; deleteTaskAndFile re-reads each row by id.
                List<DownloadInfo> list = downloadResolver.queryAllDownloadInfo();
                for (DownloadInfo info : list) {
                    deleteTaskAndFile(info.downloadId);
                }
            }
        }.start();
    }

    /**
     * 删除所有下载任务(不删除文件)
     */
    private void deleteAll() {
        //处理数据层
        new Thread() {
            @Override
            public void run() {
                // Same loop as deleteAllFiles, but deleteTask leaves downloaded files on disk.
                List<DownloadInfo> list = downloadResolver.queryAllDownloadInfo();
                for (DownloadInfo info : list) {
                    deleteTask(info.downloadId);
                }
            }
        }.start();
    }

    /**
     * 开始下载所有的任务
     */
    private void startAll() {
        //处理数据层
        new Thread() {
            @Override
            public void run() {
                List<DownloadInfo> list = downloadResolver.queryAllDownloadInfo(false);
                for (DownloadInfo info : list) {
                    // Each stored task is rebuilt from its URL and restarted into the folder it was created in.
                    BaseDownloadTask task = FileDownloader.getImpl().create(info.url);
                    task.setListener(taskListener);
                    task.setPath(taskDir(info), true);
                    task.start();
                }
            }
        }.start();
    }

    /**
     * 任务创建时所用的文件夹
     */
    private String taskDir(DownloadInfo info) {
        // A task created in videoDir has the id generateId(url, videoDir, true), so recomputing
        // that id and comparing it recovers the original folder. For example, a task created while
        // the card option was off got its id from downloadDir, so the comparison fails and
        // downloadDir is returned. With no card (videoDir null), downloadDir is always returned.
        if (videoDir != null && FileDownloadUtils.generateId(info.url, videoDir, true) == info.downloadId) {
            return videoDir;
        }
        return downloadDir;
    }

    /**
     * 暂停/停止所有的任务
     */
    private void stopAll() {
        // Rows are marked paused before the library pause, so the stored state does not depend on
        // paused callbacks arriving before unBindService.
        downloadResolver.updataAllPause();
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
    }


    /**
     * 应用线程数量
     */
    private void applyThreadCount() {
        int count = 0;
        try {
            // A missing or non-numeric setting throws, which leaves count at 0; the clamp below
            // then maps it to 1. For example, "0" or a failure gives 1, "3" gives 3 and "8" gives
            // 5, so the library always gets between 1 and 5 network threads.
            count = Integer.parseInt(PreferPJUtils.getInstance(this).getKeyValue("downloadingCount"));
        } catch (Exception e) {
            logger.e(e);
        }
        if (count <= 1) {
            count = 1;
        } else if (count >= 5) {
            count = 5;
        }
        logger.e("=====================>count:"+count);
        FileDownloader.getImpl().setMaxNetworkThreadCount(count);
    }


    /**
     * 重新加载下载任务
     */
    private void reloadAll() {
        // When the library service is connected, the matching rows are paused, the new thread
        // count is applied, and each task is rebuilt into its creation folder and started again
        // under the new limit. When it is not connected, a one-shot listener applies the thread
        // count once binding completes, and bindService starts that connection; this branch
        // restarts no tasks.
        if (FileDownloader.getImpl().isServiceConnected()) {
            //重启下载服务
            new Thread() {
                @Override
                public void run() {
                    //查询需要下载的任务
                    List<DownloadInfo> list = downloadResolver.queryDownloadInfoByStatus();
                    FileDownloader.getImpl().pauseAll();
                    //重新应用线程数量
                    applyThreadCount();
                    for (DownloadInfo info : list) {
                        BaseDownloadTask task = FileDownloader.getImpl().create(info.url);
                        task.setListener(taskListener);
                        task.setPath(taskDir(info), true);
                        task.start();
                    }
                }
            }.start();
        } else {
            //启动下载服务器
            FileDownloader.getImpl().addServiceConnectListener(new FileDownloadConnectListener() {
                @Override
                public void connected() {
                    // The listener removes itself first, so later reconnections do not apply the
                    // count again.
                    FileDownloader.getImpl().removeServiceConnectListener(this);
                    //重新应用线程数量
                    applyThreadCount();
                }

                @Override
                public void disconnected() {

                }
            });
            FileDownloader.getImpl().bindService();
        }
    }

    /**
     * 删除一个任务,不管是在哪个状态
     *
     * @param taskId
     */
    private void deleteTask(int taskId) {
        DownloadInfo info = downloadResolver.queryDownloadInfoById(taskId);
        if (info == null) {
            return;
        }
        // A task not yet completed (any status other than -3) is paused first so the library stops
        // writing. Then the library's stored data for the id and the resolver row are removed, and
        // any downloaded file stays on disk.
        if (info.status != -3) {
            FileDownloader.getImpl().pause(taskId);
        }
        FileDownloadServiceProxy.getImpl().clearTaskData(taskId);
        downloadResolver.deleteById(taskId);
    }

    /**
     * 删除一个任务连同对应的文件
     *
     * @param taskId
     */
    private void deleteTaskAndFile(int taskId) {
        DownloadInfo info = downloadResolver.queryDownloadInfoById(taskId);
        if (info == null) {
            return;
        }
        //清理已下载的文件
        if (info.status == -3) {
            if (!StringUtils.isNull(info.localPath)) {
                FileUtils.deleteFile(info.localPath);
            }
        } else {
            if (!StringUtils.isNull(info.localPath)) {
                FileUtils.deleteFile(info.localPath);
                FileUtils.deleteFile(info.localPath + ".temp");
            }
        }
        FileDownloadServiceProxy.getImpl().clearTaskData(taskId);
        downloadResolver.deleteById(taskId);
    }

    /**
     * 开始下载单个任务
     *
     * @param taskId
     */
    private void startTask(int taskId) {
        // The library derives the id from URL and folder, so the rebuilt task's id equals taskId
        // when taskDir returns the creation folder; the log line prints both for comparison. Its
        // callbacks then update the existing row.
        DownloadInfo info = downloadResolver.queryDownloadInfoById(taskId);
        if (info == null) {
            return;
        }
        //根据url创建下载任务
        final BaseDownloadTask task = FileDownloader.getImpl().create(info.url);
        task.setListener(taskListener);
        task.setPath(taskDir(info), true);
        logger.e("===>start  oldid" + taskId + "   newId:" + task.getId());
        task.start();
    }

    /**
     * Each library callback maps to one status code stored in the row: pending 1, connected 2,
     * progress 3, paused -2, completed -3, error -1, warn -4. These are the codes that the delete
     * methods and the list fragment test.
     */
    private FileDownloadListener taskListener = new FileDownloadListener() {

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            logger.d("===========pending===========id:" + task.getId() + " status:" + task.getStatus());
            onTaskStatusChanged(task, 1);
        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            logger.d("===========progress===========id:" + task.getId() + " status:" + task.getStatus() + " completeSize:" + task.getSmallFileSoFarBytes() + "  totalSize:" + task.getSmallFileTotalBytes());
            onTaskStatusChanged(task, 3);
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            logger.d("===========paused===========id:" + task.getId() + " status:" + task.getStatus());
            onTaskStatusChanged(task, -2);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            logger.d("===========completed===========id:" + task.getId() + " status:" + task.getStatus());
            onTaskStatusChanged(task, -3);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            logger.d("===========error===========id:" + task.getId() + " status:" + task.getStatus() + " error:" + e.getMessage());
            logger.e(e);
            onTaskStatusChanged(task, -1);

        }

        @Override
        protected void warn(BaseDownloadTask task) {
            logger.d("===========warn===========id:" + task.getId() + " status:" + task.getStatus());
            onTaskStatusChanged(task, -4);
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            super.connected(task, etag, isContinue, soFarBytes, totalBytes);
            logger.d("===========connected===========localPath:" + task.getTargetFilePath());
            //存数据库
            saveLocalPath(task);
            onTaskStatusChanged(task, 2);
        }
    };

    /**
     * 某一项下载任务状态改变
     *
     * @param task
     * @param status
     */
    private void onTaskStatusChanged(BaseDownloadTask task, int status) {
        logger.e("=======>" + task.getId() + "   status:" + task.getStatus()+"   filename:"+task.getFilename());
        if (task == null) {
            return;
        }
        // The row is re-read by task id on every callback, so callbacks for ids with no row,
        // whether deleted or never saved, change nothing.
        DownloadInfo info = downloadResolver.queryDownloadInfoById(task.getId());
        if (info == null) {
            return;
        }
        info.status = status;
        // The 100L factor keeps the multiplication in long arithmetic, and a zero total yields 0
        // instead of a division by zero. For example, 1,500,000,000 of 3,000,000,000 bytes gives
        // 50.
        info.progress = task.getLargeFileTotalBytes() == 0 ? 0 : (int) (task.getLargeFileSoFarBytes() * 100l / task.getLargeFileTotalBytes());
        info.speed = task.getSpeed();
        info.fileSize = task.getLargeFileTotalBytes();
        info.downloadSize = task.getLargeFileSoFarBytes();
        // On completion downloadSize is set to fileSize, so a finished row reads as fully
        // downloaded.
        if(status==-3){
            info.downloadSize=info.fileSize;
        }
        //通知栏操作
        if (info.getNotification()) {
            // Notifications are keyed by downloadId as a string. Status 2 creates one per task
            // only if none exists, status 3 updates its bar with the percentage, and -3 cancels
            // it. For fileType 6 the code then either installs the file at localPath directly or
            // reposts an auto-cancelling notification whose intent installs it. Paused, error and
            // warn codes leave the notification as it is.
            switch (info.status) {
                case 2:
                    if (!notificationMap.containsKey(info.downloadId + "")) {
                        NotificationUtils notify = new NotificationUtils(this, info.downloadId, ResUtils.getRes(DownloadService.this).getResDrawableID("orm_app_icon"), info.title, "");
                        Intent data = new Intent(this, DownloadActivity.class);
                        notify.notify(data);
                        notify.notifyProgress(100, 0, info.title, "");
                        notificationMap.put(info.downloadId + "", notify);
                    }
                    break;
                case 3:
                    NotificationUtils notify = notificationMap.get(info.downloadId + "");
                    if (notify != null) {
                        notify.notifyProgress(100, info.progress, info.title, "");
                    }
                    break;
                case -3:
                    NotificationUtils notification = notificationMap.get(info.downloadId + "");
                    if (notification != null) {
                        if (info.fileType == 6) {
                            if (info.getAutoInstallApk()) {
                                notification.cancel(info.downloadId);
                                FileUtils.installAPK(info.localPath, this);
                            } else {
                                notification.cancel(info.downloadId);
                                notification.getBuilder().setAutoCancel(true);
                                notification.getBuilder().setProgress(0, 0, false);
                                notification.getBuilder().setContentTitle(info.title);
                                notification.getBuilder().setContentText("点击安装");
                                notification.notify(FileUtils.getInstallApkIntent(info.localPath, this));
                            }
                        } else {
                            notification.cancel(info.downloadId);
                        }
                    }
                    break;
            }
        }
        //存数据
        downloadResolver.updateDownloadInfo(info.progress, info.speed, info.status, info.downloadId, info.fileSize, info.downloadSize);
        //为了显示效果，降低下载中的刷新比例
        if (((info.status == 3) && (info.progress % 2 == 0)) || (info.status != 3)) {
            Intent intent = new Intent(DownloadManager.DOWNLOADCHANGE);
            intent.putExtra("info", info);
            sendBroadcast(intent);
        }
    }


    /**
     * 保存本地路径
     *
     * @param task
     */
    private void saveLocalPath(BaseDownloadTask task) {
        if (task == null) {
            return;
        }
        DownloadInfo info = downloadResolver.queryDownloadInfoById(task.getId());
        if (info == null) {
            return;
        }
        info.localPath = task.getTargetFilePath();
        // Only the path column is updated, addressed by the row's downloadId.
        downloadResolver.updateDownloadLocalPath(info.localPath, info.downloadId);
    }
}
