/*
 * Downloads an H5 template zip named by an UpdateModel, then verifies it and unpacks it into the
 * template directory, reporting each stage to an OnCheckH5AppListener on the main thread.
 * startUpdate decides what happens: with no download URL the listener gets onComplete at once,
 * with a URL but no description the download starts directly, and with both the CheckUpdate dialog
 * asks first. The download runs on its own thread and writes to a ".tmp" file, which is renamed to
 * the fixed zip path only after the whole body is written. installTemplate is a separate call that
 * reads that same fixed path, so it only has work to do after a finished download.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zaldavan.orm.base.http.HttpFactory;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.WWWZipUtil;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.RSAUtils;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.cibase.checkupdate.model.DialogInfo;
import com.zaldavan.orm.lib.cibase.utils.FileMD5Util;
import com.zaldavan.orm.lib.cibase.utils.ORM;
import com.zaldavan.orm.lib.cibase.utils.UmengUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckH5 {

    /**
     * Read both by startUpdate, to decide whether to update, and by the download thread, for the
     * URL it fetches and reports in errors.
     */
    private UpdateModel model;

    private Context context;
    private OnCheckH5AppListener listener = null;
    private Handler handler = null;
    private String pageName;
    private CheckUpdate checkUpdate = null;

    //检测H5模板是否有升级包（下载、安装动作）
    public CheckH5(Context context, CheckUpdate checkUpdate, UpdateModel model, String pageName, OnCheckH5AppListener listener) {
        this.context = context;
        this.model = model;
        this.listener = listener;
        this.pageName = pageName;
        this.checkUpdate = checkUpdate;
        // Bound to the main looper, so every listener callback posted from the download thread
        // runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * 更新H5模板
     */
    private void startDownload() {
        recordUmengEvent("开始模板升级","1","");
        // Network and file work run on a new thread. Each run posts onDownloadStart and then
        // either onDownloadComplete or onError with code 4, 5 or 3. A failure while closing the
        // body in the finally block posts one more onError(3).
        new Thread() {

            public void run() {
                Response response = null;
                try {
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadStart();
                            }
                        }
                    });
                    logger.d("download---start:" + model.h5DownUrl);
                    recordUmengEvent("模板升级地址:" + model.h5DownUrl,"1","");
                    final String downloadPath = getDownloadPath();
                    final File oldFile = new File(downloadPath);
                    // A finished zip left from an earlier run is removed first, so installTemplate
                    // cannot pick up an old package while the new one downloads or after it fails.
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                    // Bytes go to this side file, and the real path appears only through the
                    // rename after the full body is written, so a partial download never sits at
                    // the path installTemplate checks.
                    String tmpPath = downloadPath + ".tmp";
                    File newFile = new File(tmpPath);
                    if (newFile.exists()) {
                        newFile.delete();
                    }
                    OkHttpClient mClient = HttpFactory.getInstance(context).getClient(30, 60, 60);
                    if (mClient != null) {
                        Request.Builder mBuilder = new Request.Builder();
                        mBuilder.url(model.h5DownUrl);
                        // execute() blocks until the response headers arrive, which is why this
                        // runs on a worker thread rather than the caller's.
                        response = mClient.newCall(mBuilder.build()).execute();
                        if (response.isSuccessful()) {
                            writeResponseToFile(response, newFile);
                            recordUmengEvent("模板下载成功","1","");
                            logger.d("download---end:" + model.h5DownUrl);
                            FileUtils.renameFile(tmpPath, downloadPath);
                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onDownloadComplete(downloadPath);
                                    }
                                }
                            });
                        } else {
                            logger.e("----response--error--");
                            recordUmengEvent("模板下载失败","0",model.h5DownUrl+"请求失败");
                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        // Code 4 means the server answered with a status outside
                                        // the successful range.
                                        listener.onError(4, model.h5DownUrl);
                                    }
                                }
                            });
                        }
                    } else {
                        logger.e("----response--error--");
                        recordUmengEvent("下载模板失败","0","client失败");
                        handler.post(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    // Code 5 means HttpFactory returned no client, so no request
                                    // was sent.
                                    listener.onError(5, model.h5DownUrl);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Records the wrapped cause when there is one, otherwise the exception itself.
                    if(e.getCause()!=null){
                        recordUmengEvent("下载模板失败","0",e.getCause().toString());
                    }else{
                        recordUmengEvent("下载模板失败","0",e.toString());
                    }

                    logger.e(e);
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onError(3, model.h5DownUrl);
                            }
                        }
                    });
                } finally {
                    try {
                        // Runs on every path, including after an exception, so the response body
                        // is closed once a response exists.
                        if (response != null) {
                            if (response.body() != null) {
                                response.body().close();
                            }
                        }
                    } catch (Exception e) {
                        logger.e(e);
                        handler.post(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onError(3, model.h5DownUrl);
                                }
                            }
                        });
                    }
                }
            }
        }.start();

    }

    /**
     * Download and install both take their path from here, so the file written by startDownload is
     * the one installTemplate looks for.
     */
    private static String getDownloadPath() {
        return DirUtils.getInstance().getBigFileDir() + "h5_templete.zip";
    }

    //提示更新内容
    private void showUpdateDialog() {
        DialogInfo info = new DialogInfo();
        info.title = "";
        info.content = model.h5Desc;
        // Only the button text comes from resources; the dialog body is the server's h5Desc.
        info.comfirmBtn = ResUtils.getRes(context).getString("cw_ca_update");
        info.dialogListener = new ChooseDialog.OnChooseDialogListener() {

            @Override
            public boolean onChooseDialog(ChooseDialog dialog, int which) {

                // Only choice 1 starts the download; any other choice leaves this class silent, so
                // the listener gets no callback at all.
                if (which == 1) {
                    startDownload();
                }
                return false;
            }
        };
        this.checkUpdate.showDialog(info);
    }

    /**
     * Entry point after a version check. A non-empty h5DownUrl means an update exists, and h5Desc
     * only decides whether the user is asked first.
     */
    public void startUpdate() {
        if (StringUtils.notNull(model.h5DownUrl)) {//需要升级
            if (StringUtils.isNull(model.h5Desc)) {//不需要提示更新内容
                startDownload();
            } else {
                showUpdateDialog();
            }
        } else {
            //不需要升级
            if (listener != null) {
                listener.onComplete();
            }
        }
    }


    /**
     * 安装更新模板
     *
     * @param showDailog 模板文件不存在时是否通知监听器
     * @return 是否开始安装
     */
    public boolean installTemplate(boolean showDailog) {
        File templateFile = new File(getDownloadPath());
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // With no downloaded zip nothing is installed and false is returned. onComplete is sent
        // only when showDailog is true, so a caller passing false gets no callback.
        if (!templateFile.exists()) {
            if (showDailog) {
                if (this.listener != null) {
                    listener.onComplete();
                }
            }
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    recordUmengEvent("解压模板","1","");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onInstallStart();
                            }
                        }
                    });
                    // The signature check runs only when the orm_sign_key resource is non-empty;
                    // with an empty key the zip is unpacked without verification.
                    String signKey = ResUtils.getRes(ORM.getInstance().getApplication()).getString("orm_sign_key");
                    if (StringUtils.notNull(signKey)) {
                        String wwwMd5 = FileMD5Util.getFileMD5String(templateFile);
                        logger.e("==============>wwwmd5:" + wwwMd5);
                        // Verifies an RSA signature over the bytes of the file's MD5 string
                        // against the "wwwmd5" preference, which CheckHttp fills from the server's
                        // h5Version sign field.
                        if (!RSAUtils.verify(wwwMd5.getBytes(), signKey, PreferPJUtils.getInstance(ORM.getInstance().getApplication())
                                .getDefaultValueByKey("wwwmd5"))) {
                            logger.e("=============>:验签未通过");
                            // On a failed check both the zip and the stored signature are cleared,
                            // so a retry needs a new version check and download.
                            FileUtils.deleteFile(templateFile);
                            //删除wwwMD5
                            PreferPJUtils.getInstance(ORM.getInstance().getApplication())
                                    .storeDefaultValueByKey("wwwmd5", "");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onError(7, "");
                                    }
                                }
                            });
                            return;
                        }
                        logger.e("=============>:验签通过");
                    }
                    // Unpacks into the template directory and then deletes the zip, so a later
                    // installTemplate call returns false until a new download finishes.
                    WWWZipUtil.unZip(CheckH5.this.context, templateFile.getAbsolutePath(), DirUtils.getInstance().getTemplateDir());
                    FileUtils.deleteFile(templateFile.getAbsoluteFile());
                    logger.d("unzip---end:" + templateFile.getAbsolutePath());
                    //升级模板成功同时检测全局配置是否变化
                    CIGlobalXmlManager.parse(CheckH5.this.context);
                    //记录新的版本号
                    PreferCIUtils.getInstance(CheckH5.this.context).storeH5LastVersion(PreferCIUtils.getInstance(context).getH5Version());
                    recordUmengEvent("模板更新成功","1","");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    logger.e(e);
                    // Any failure in verification, unzip or config parsing deletes the zip and
                    // reports code 6.
                    templateFile.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onError(6, "");
                            }
                        }
                    });
                }
            }
        }.start();
        // Returns true as soon as the install thread starts; success or failure arrives later
        // through the listener.
        return true;
    }

    /**
     * Copies the body to file in 8 KB chunks, posting a percentage after each chunk.
     */
    private void writeResponseToFile(Response response, File file) throws Exception {
        InputStream in = response.body().byteStream();//获取输入流
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
        int len = 0;
        byte[] buffer = new byte[1024 * 8];
        long sum = 0;
        // Can be -1 when the server sends no length, which is why the progress step below guards
        // against it.
        long length = response.body().contentLength();
        while ((len = in.read(buffer, 0, buffer.length)) != -1) {
            out.write(buffer, 0, len);
            sum += len;
            int progress;
            // Unknown or zero length reports 0 for every chunk. Otherwise, for example, 250 bytes
            // of 1000 gives 250*100/1000 = 25.
            if (length <= 0) {
                progress = 0;
            } else {
                progress = (int) (sum * 100 / length);
            }
            final int progress1 = progress;
            // One post per chunk, so a large file queues many onProgress calls on the main thread.
            notifyProgress(progress1);
            out.flush();
        }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * progress is captured as final so the posted Runnable can read it later on the main thread.
     */
    private void notifyProgress(final int progress){
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        });
    }

    /**
     * Every event is tagged with the pageName passed to the constructor.
     */
    private void recordUmengEvent(String eventName,String state,String desc){
        UmengUtil.recordEvent(context,pageName,eventName,state,desc);
    }

    /**
     * Error codes used here: 3 for a download exception, 4 for an unsuccessful response, 5 for no
     * HTTP client, 6 for an install exception, 7 for a failed signature check.
     */
    public interface OnCheckH5AppListener {

        public void onComplete();

        public void onError(int code, String msg);

        public void onDownloadComplete(String filePath);

        public void onDownloadStart();

        public void onInstallStart();

        public void onProgress(int progress);
    }
}
