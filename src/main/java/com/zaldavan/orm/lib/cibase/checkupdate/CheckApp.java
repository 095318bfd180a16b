/*
 * Decides, from a fetched UpdateModel, whether the server's version is newer than the installed
 * version code and, if so, asks CheckUpdate to show a dialog. An http(s) URL gets the download
 * dialog and any other URL gets the market dialog; otherwise the listener only hears
 * onCheckFinished. All of this starts in the constructor. Confirming a download streams the APK on
 * a worker thread into a ".tmp" file, renames it to a fixed path, and posts progress, success or
 * failure (status 3) to the listener through the handler; a cancel reports status 1.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.zaldavan.orm.base.http.HttpFactory;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.checkupdate.model.DialogInfo;
import com.zaldavan.orm.lib.cibase.utils.ORM;
import com.zaldavan.orm.lib.cibase.utils.UmengUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckApp {
    private CheckUpdate checkUpdate;
    private UpdateModel updateModel;
    private DialogInfo marketDialog, downloadDialog;
    private OnCheckAppListener listener;
    private Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs CheckApp, so that
     * thread needs a Looper; every listener call from the download thread is posted back to it.
     */
    private Handler handler = new Handler();
    private String pageName;

    public CheckApp(CheckUpdate checkUpdate, Context context, UpdateModel updateModel, String pageName, OnCheckAppListener listener) {
        this.checkUpdate = checkUpdate;
        this.updateModel = updateModel;
        this.listener = listener;
        this.context = context;
        this.pageName = pageName;
        // Dialogs must exist before handleUpdateCheck, because it passes them to
        // checkUpdate.showDialog.
        buildDialogs();
        handleUpdateCheck();
    }

    private void buildDialogs() {
        // The default text comes from the "cw_update_force" resource and is replaced by appDesc
        // when that is set.
        String content = ResUtils.getRes(context).getString("cw_update_force");
        if (StringUtils.notNull(updateModel.appDesc)) {
            content = updateModel.appDesc;
        }
        downloadDialog = new DialogInfo();

        downloadDialog.title = "";
        downloadDialog.content = content;
        downloadDialog.comfirmBtn = ResUtils.getRes(context).getString("cw_ca_update");
        downloadDialog.nagBtn = ResUtils.getRes(context).getString("aa_orm_cancel");
        downloadDialog.dialogListener = new ChooseDialog.OnChooseDialogListener() {
            @Override
            public boolean onChooseDialog(ChooseDialog dialog, int which) {
                // Button 1 confirms: install type 0 downloads here, and any other type hands the
                // remote URL straight to onDownloadSuccess instead of a file path. The boolean
                // goes back to ChooseDialog and is true only for install type 1 with force type 1.
                if (which == 1) {
                    if (updateModel.appInstallType == 0) {
                        startDownload();
                    } else {
                        listener.onDownloadSuccess(updateModel.appDownUrl);
                        if (updateModel.appInstallType == 1 && updateModel.appForceType == 1) {
                            return true;
                        }
                    }
                } else {
                    // Any other button reports status 1 with no message.
                    if (listener != null) {
                        listener.onStatusChanged(1, null);
                    }
                }
                return false;
            }
        };

        marketDialog = new DialogInfo();
        marketDialog.title = "";
        marketDialog.content = content;
        marketDialog.comfirmBtn = ResUtils.getRes(context).getString("cw_update_market");
        marketDialog.nagBtn = ResUtils.getRes(context).getString("aa_orm_cancel");
        marketDialog.dialogListener = new ChooseDialog.OnChooseDialogListener() {
            @Override
            public boolean onChooseDialog(ChooseDialog dialog, int which) {
                if (which == 1) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(updateModel.appDownUrl));
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        // The app exits only after startActivity succeeds; if no activity can
                        // handle the URI, the catch shows the market-error toast and returns true
                        // instead.
                        ORM.getInstance().exitApp();
                    } catch (Exception e) {
                        RLToast.showRLToast(context, ResUtils.getRes(context).getString("cw_error_market"));
                        return true;
                    }
                } else {
                    if (listener != null) {
                        listener.onStatusChanged(1, null);
                    }
                }
                return false;
            }
        };

    }

    private void handleUpdateCheck() {
        if (isNewerVersion(updateModel.appVerCode)) {
            if (!StringUtils.isNull(updateModel.appDownUrl)) {
                // Any URL starting with "http", including https, gets the download dialog; any
                // other non-empty URL gets the market dialog.
                if (updateModel.appDownUrl.startsWith("http") || updateModel.appDownUrl.startsWith("https")) {
                    checkUpdate.showDialog(downloadDialog);
                } else {
                    checkUpdate.showDialog(marketDialog);
                }

            } else {
                // A newer version without a download URL is reported the same way as no update.
                if (listener != null) {
                    listener.onCheckFinished();
                }
            }
        } else {
            if (listener != null) {
                listener.onCheckFinished();
            }
        }
    }

    /**
     * Removes the APK left at getApkPath; any exception is only logged.
     */
    public static void deleteOldApk() {
        try {
            File file = new File(getApkPath());
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            logger.w(e);
        }
    }

    public static String getApkPath() {
        // The file name is fixed, so each download replaces the previous APK.
        return DirUtils.getInstance().getBigFileDir() + "orm_app_update.apk";
    }

    /**
     * 开始下载文件
     */
    private void startDownload() {

        // Start and 0% are reported synchronously on the caller's thread, before the worker thread
        // runs.
        if (listener != null) {
            listener.onDownloadStart();
            listener.onDownloadProgress(0);
        }
        reportUmeng("开始下载apk", "1", "");
        new Thread() {
            @Override
            public void run() {
                Response response = null;
                try {
                    String path = getApkPath();
                    File downloadedFile = new File(path);
                    // Both the final file and the temp file are deleted first, so no earlier
                    // partial download is appended to or reused.
                    if (downloadedFile.exists()) {
                        downloadedFile.delete();
                    }
                    String cachePath = path + ".tmp";
                    File cacheFile = new File(cachePath);
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                    OkHttpClient okHttpClient = HttpFactory.getInstance(context).getClient(30L, 60L, 60L);
                    // A null client is treated as a failed download: status 3 and a failure
                    // report.
                    if (okHttpClient != null) {
                        Request.Builder builder = new Request.Builder();
                        builder.url(updateModel.appDownUrl);
                        response = okHttpClient.newCall(builder.build()).execute();
                        if (response.isSuccessful()) {
                            // The download goes to the temp file first, and the final path is
                            // renamed into place only after the whole body has been copied.
                            writeResponseToFile(response, cacheFile);
                            logger.d("download---success :" + updateModel.appDownUrl);
                            FileUtils.renameFile(cachePath, path);
                            logger.d("rename---success :" + path);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // 文件下载成功，通知监听器
                                    if (listener != null) {
                                        listener.onDownloadSuccess("file://" + path);
                                    }
                                }
                            });
                            reportUmeng("下载apk成功", "1", "");
                        } else {
                            logger.e("----response--error--");
                            notifyStatus(3, "");
                            reportUmeng("下载apk失败", "0", updateModel.appDownUrl + "请求失败");
                        }
                    } else {
                        logger.e("----response--error--");
                        notifyStatus(3, "");
                        reportUmeng("下载apk失败", "0", "client失败");
                    }
                } catch (Exception e) {
                    // The report uses the exception's cause when there is one, otherwise the
                    // exception itself; either way the listener gets status 3.
                    if (e.getCause() != null) {
                        reportUmeng("下载apk失败", "0", e.getCause().toString());
                    } else {
                        reportUmeng("下载apk失败", "0", e.toString());
                    }
                    logger.e(e);
                    notifyStatus(3, "");
                } finally {
                    try {
                        // The response body is closed on every path, including failures, once a
                        // response exists.
                        if (response != null && response.body() != null) {
                            response.body().close();
                        }
                    } catch (Exception e) {
                        logger.e(e);
                    }
                }
            }
        }.start();

    }

    /**
     * 将网络数据写入文件
     */
    private void writeResponseToFile(Response response, File file) throws Exception {
        InputStream is = null;
        BufferedOutputStream bos = null;
        byte[] buf = new byte[8192];
        int len = 0;
        is = response.body().byteStream();
        bos = new BufferedOutputStream(new FileOutputStream(file));
        long currentSize = 0;
        // OkHttp returns -1 when the length is unknown; progress then stays 0 and is reported
        // once.
        long sumSize = response.body().contentLength();
        int p = -1;
        while ((len = is.read(buf, 0, buf.length)) != -1) {
            bos.write(buf, 0, len);
            currentSize += len;
            int progress = 0;
            if (sumSize > 0) {
                progress = (int) (currentSize * 100 / sumSize);
            }
            // Reports only multiples of 5 that differ from the last one sent; e.g. with sumSize
            // 1,000,000, after seven 8192-byte reads (57,344 bytes) progress is 5 and is posted. A
            // read that jumps from 4 to 6 posts nothing.
            if (progress % 5 == 0 && progress != p) {
                p = progress;
                notifyProgress(progress);
            }
            bos.flush();
        }
        bos.close();
        is.close();
    }

    /**
     * Posts to the handler thread so the listener never runs on the download thread.
     */
    private void notifyStatus(final int status, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStatusChanged(status, message);
                }
            }
        });
    }

    private void notifyProgress(final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDownloadProgress(progress);
                }
            }
        });
    }

    private void reportUmeng(String title, String result, String message) {
        logger.e("===更新==>title:" + title + "  result:" + result);
        UmengUtil.reportUpdateEvent(context, pageName, title, result, message);
    }

    /**
     * Only the last dot-separated part is compared with the installed version code: "2.5.130"
     * gives 130, which is newer than 125. An empty or unparsable value yields false.
     */
    private boolean isNewerVersion(String newVersion) {
        boolean hasNewVersion = false;
        if (StringUtils.notNull(newVersion)) {
            try {
                String[] strArray = newVersion.split("\\.");
                int maxVer = Integer.parseInt(strArray[strArray.length - 1]);

                int versionCode = DeviceUtils.getAppVersionCode(context);
                if (maxVer > versionCode) {
                    hasNewVersion = true;
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
        return hasNewVersion;
    }

    /**
     * onStatusChanged receives 1 when the user cancels and 3 when the download fails.
     */
    public interface OnCheckAppListener {
        void onDownloadStart();

        /**
         * @param progress 0 - 100
         */
        void onDownloadProgress(int progress);

        void onDownloadSuccess(String apkPath);

        void onCheckFinished();

        void onStatusChanged(int status, String message);
    }


}
