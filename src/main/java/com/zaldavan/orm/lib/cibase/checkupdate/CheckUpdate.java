/*
 * Runs one update check at a time for the app's H5 template and APK, and reports each step to a
 * listener. Builder.build keeps a single static CheckUpdate and starts check() only when that
 * instance has status -1 or 7. check() either installs or fetches the template through CheckH5, or
 * goes to the network, where CheckHttp leads to CheckApp and, once CheckApp finishes, to an online
 * CheckH5 update. The status field is the shared progress marker: 0 for the HTTP check, 1 and 2
 * for the APK, 3 to 6 for H5 and 7 when finished. finishCheck and notifyError end a run by
 * dropping the static instance, so the next build creates a new one with a new taskId, while
 * dialogs from showDialog either open UpdateActivity or wait for a local show broadcast.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.checkupdate.model.DialogInfo;
import com.zaldavan.orm.lib.cibase.utils.ORM;
import com.zaldavan.orm.lib.cibase.utils.OrmUtil;
import com.zaldavan.orm.lib.cibase.utils.UIUtils;
import com.zaldavan.orm.lib.cibase.utils.UmengUtil;

import java.util.UUID;

/**
 * 版本检测API
 *
 */
public class CheckUpdate {

    /**
     * Collects the options for a check. The static instance field holds the one CheckUpdate shared
     * by all builders, and each build that starts a check hands the newest Builder to it. The
     * install dialog, however, is made only from the Builder that created the instance.
     */
    public static class Builder {
        private static CheckUpdate instance = null;
        boolean showInstallDialog = false;// 是否显示安装过H5的提示dialog
        /**
         * Selects the path in check(): with it the template is handled first, and a build during a
         * running check gets onCheckComplete at once; without it only the network check runs and a
         * 1001 reply becomes an error.
         */
        boolean autoCheck = false;
        OnStatusChangeLinstener listener = null;
        Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setIgnored(boolean ignored) {
            return this;
        }

        public Builder setShowInstallDialog(boolean showInstallDialog) {
            this.showInstallDialog = showInstallDialog;
            return this;
        }

        public Builder setAutoCheck(boolean autoCheck) {
            this.autoCheck = autoCheck;
            return this;
        }

        public Builder setListener(OnStatusChangeLinstener listener) {
            this.listener = listener;
            return this;
        }

        public CheckUpdate build() {
            // The existing instance is reused; a new one is made only after a finished or failed
            // run has set instance back to null.
            if (Builder.instance == null) {
                Builder.instance = new CheckUpdate(this);
            }
            // When the ORM singleton reports asset H5, no check runs and the listener is told the
            // check is complete at once.
            if (ORM.getInstance().isAssetHtml5()) {
                listener.onCheckComplete();
                return instance;
            }
            // 未开始(-1)或已完成(7)时才重新检测
            if (Builder.instance.getStatus() == -1 || Builder.instance.getStatus() == 7) {

                Builder.instance.builder = this;
                Builder.instance.check();
            } else {
                // A check is already running, and it keeps the Builder it started with: with
                // autoCheck this caller is released through onCheckComplete, without it the call
                // returns and nothing is reported.
                if (autoCheck) {
                    listener.onCheckComplete();
                }
            }
            return instance;
        }

    }

    /**
     * 检测过程变化处理,其中当发生Dialog提示时，需要结合CheckUpdate.getStatus()来提供监听
     *
     */
    public interface OnStatusChangeLinstener {
        /**
         * 检测过程中的状态变化回调
         *
         * @param status
         * @param progressMessage
         */
        void onStatus(int status, String progressMessage);

        /**
         * 下载过程中的进度回调
         *
         * @param status          下载过程中的状态（1：下载APK，3：下载H5）
         * @param progressMessage 进度提示消息
         * @param progress        下载进度
         */
        void onProgress(int status, String progressMessage, int progress);

        /**
         * 检测过程中出现的错误回调
         *
         * @param status
         * @param errorcode
         * @param message
         */
        void onError(int status, int errorcode, String message);

        /**
         * 检测完成后的回调
         */
        void onCheckComplete();
    }

    /**
     * Progress marker set by notifyStatus, notifyProgress and finishCheck; -1 means no run and is
     * restored by release.
     */
    int status = -1;
    // 先声明一组唯一的任务ID，用于记录整个检测状态的统计
    private String taskId = UUID.randomUUID().toString();
    Builder builder;
    /**
     * Each dialog is built once per instance: installDialog in the constructor, exitDialog on the
     * first 1001 reply.
     */
    private DialogInfo exitDialog = null, installDialog = null;
    /**
     * Holds only the latest dialog asked for while the app was not showing; a second request
     * replaces the first.
     */
    private DialogInfo pendingDialog = null;
    private boolean registered = false;
    /**
     * Shows and clears the pending dialog when a local action.activity.show broadcast arrives; it
     * is registered in the constructor and unregistered by finishCheck or release.
     */
    private BroadcastReceiver showReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.activity.show".equals(intent.getAction())) {
                if (pendingDialog != null) {
                    showDialog(pendingDialog);
                    pendingDialog = null;
                }
            }
        }
    };

    /**
     * Turns CheckH5 events into statuses 3 to 6, and ends the run on complete through finishCheck
     * or on error through notifyError.
     */
    private CheckH5.OnCheckH5AppListener h5Listener = new CheckH5.OnCheckH5AppListener() {

        @Override
        public void onProgress(int progress) {
            String tip = String.format(ResUtils.getRes(builder.context).getString("cw_check_app_download_h5"),
                    progress);
            notifyStatus(3, tip);
            notifyProgress(3, tip, progress);
        }

        @Override
        public void onDownloadStart() {
            // Download start reuses the progress text with a fixed "0", so the listener sees
            // status 3 before any progress value arrives.
            String tip = String.format(ResUtils.getRes(builder.context).getString("cw_check_app_download_h5"), "0");
            notifyStatus(3, tip);
        }

        @Override
        public void onInstallStart() {
            notifyStatus(5, ResUtils.getRes(builder.context).getString("cw_check_app_update_h5"));
        }

        @Override
        public void onDownloadComplete(String path) {
            notifyStatus(4, ResUtils.getRes(builder.context).getString("cw_check_app_download_h5_complete"));
            // After the download, either the install dialog is shown, whose choice 1 restarts the
            // app, or checkH5(false) runs installTemplate right away.
            if (builder.showInstallDialog) {
                showDialog(installDialog);
            } else {
                checkH5(false);
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            notifyError(3, errorCode, message);
        }

        @Override
        public void onComplete() {
            // Status 6 is reported first, then finishCheck moves it to 7 and calls
            // onCheckComplete.
            notifyStatus(6, ResUtils.getRes(builder.context).getString("cw_check_app_start_check_complete"));
            finishCheck();
        }
    };

    /**
     * Builds the install dialog only when the creating Builder asks for it, and registers
     * showReceiver, so every instance starts with registered set to true.
     */
    public CheckUpdate(Builder builder) {
        this.builder = builder;
        if (builder.showInstallDialog) {
            installDialog = createDialog(ResUtils.getRes(builder.context).getString("cw_check_app_install_h5_dialog"),
                    ResUtils.getRes(builder.context).getString("cw_check_app_install_h5_dialog_next"),
                    ResUtils.getRes(builder.context).getString("cw_check_app_install_h5_dialog_now"),

                    new ChooseDialog.OnChooseDialogListener() {

                        @Override
                        public boolean onChooseDialog(ChooseDialog dialog, int which) {
                            // Choice index 1 restarts the app; other choices do nothing here.
                            if (which == 1) {
                                UIUtils.restartApp(builder.context);
                            }
                            return false;
                        }
                    });
        }
        IntentFilter filter = new IntentFilter("action.activity.show");
        LocalBroadcastManager.getInstance(builder.context).registerReceiver(showReceiver, filter);
        registered = true;
    }

    /**
     * Runs the HTTP check only when connected and no run is active; when offline, the run ends
     * with status -1 and error code 0.
     */
    private void checkNetwork() {
        NetworkUtil.getNetworkInfo(builder.context);
        // 判断是否有网络
        if (NetworkUtil.getIS_CONNECTED()) {
            // 检测是否已经在检测过程中
            if (status == -1 || status == 7) {
                startHttpCheck();
            }
        } else {
            // Clears Builder.instance and unregisters the receiver.
            notifyError(-1, 0, "");
        }
    }

    /**
     * Marks the run finished (7), tells the listener, unregisters showReceiver and drops the
     * static instance, so the next build gets a new CheckUpdate with a new taskId.
     */
    private void finishCheck() {
        status = 7;
        if (this.builder.listener != null) {
            this.builder.listener.onCheckComplete();
        }
        // A failure to unregister is only logged; registered is cleared in finally in either case.
        try {
            if (builder.context != null)
                LocalBroadcastManager.getInstance(builder.context).unregisterReceiver(showReceiver);
        } catch (Exception e) {
            logger.e(e);
        } finally {
            registered = false;
        }
        Builder.instance = null;
    }

    private void startHttpCheck() {
        CheckApp.deleteOldApk();

        notifyStatus(0, ResUtils.getRes(this.builder.context).getString("cw_check_app_start_check"));
        new CheckHttp(this.builder.context, taskId, new CheckHttp.OnHttpListener() {

            @Override
            public void onSuccess(UpdateModel updateModel) {
                // A successful response moves on to CheckApp with the returned model.
                startAppCheck(updateModel);
            }

            @Override
            public void onFailed(String code, String message) {
                // 1001 blocks use of the app: the only way out is the exit button. A check without
                // autoCheck reports it as an error instead, so the next build checks again.
                if ("1001".equals(code)) {
                    umengEvent("版本检测HTTP请求成功，状态1001", "1", "");
                    // The exit dialog is made on the first 1001 reply and then kept, so later 1001
                    // replies on the same instance show the first message.
                    if (exitDialog == null) {
                        exitDialog = createDialog(message, "",
                                builder.context.getResources().getString(R.string.aa_orm_exit), new ChooseDialog.OnChooseDialogListener() {

                                    @Override
                                    public boolean onChooseDialog(ChooseDialog dialog, int which) {
                                        if (which == 1) {
                                            ORM.getInstance().exitApp();
                                        }
                                        return false;
                                    }
                                });
                    }
                    if (builder.autoCheck) {
                        showDialog(exitDialog);
                    } else {
                        notifyError(0, 1001, message);
                    }
                } else {
                    // Any other failure shows the server message, or a default text when it is
                    // empty, and ends the run normally through onCheckComplete, not onError.
                    if (!StringUtils.isNull(message))
                        RLToast.showRLToast(builder.context, message);
                    else
                        RLToast.showRLToast(builder.context, ResUtils.getRes(builder.context).getString("cw_caf_update_error"));
                    finishCheck();
                }
            }
        });
    }

    /**
     * Resets status to -1 and unregisters showReceiver, only while registered is true;
     * Builder.instance is cleared by the caller notifyError, not here.
     */
    public void release() {
        if (registered) {
            try {
                status = -1;
                if (builder != null && builder.context != null) {
                    LocalBroadcastManager.getInstance(builder.context).unregisterReceiver(showReceiver);
                }
            } catch (Exception e) {
                logger.e(e.getMessage());
            }
        }
    }

    /**
     * Dialog listeners read this to tell which step raised a dialog.
     */
    public int getStatus() {
        return status;
    }

    /**
     * 开始执行H5在线检测
     */
    private void startH5Check(UpdateModel updateModel) {
        // Online H5 update using the model from the HTTP check; CheckH5 reports through
        // h5Listener, whose onComplete ends the run.
        new CheckH5(this.builder.context, this, updateModel, taskId, h5Listener).startUpdate();
    }

    /**
     * <p>
     * 检测顺序：<br>
     * ①.检测是否需要更新H5<br>
     * ②.检测是否有新版本APP<br>
     * ③.进入系统，初始化H5<br>
     * ④.后台检测，后台在线更新H5<br>
     * </p>
     */
    public void check() {
        // 自动检测
        if (builder.autoCheck) {
            // An empty value or "0" means the local template comes first. Any other value fetches
            // the template from the network and skips the APK check altogether.
            String ch = PreferCIUtils.getInstance(builder.context).getDefaultValueByKey("defaultCheckUpdateType");
            if (StringUtils.isNull(ch) || ch.equals("0")) {
                // 第一步：优先判断是否更新H5（即检测模版是否有更新）
                if (!checkH5(false)) {
                    // 第二步：检测是否有新版本APP（H5在服务端更新过，则不检测服务端）
                    checkNetwork();
                }
            } else {
                checkH5(true);
            }
        } else {
            // 检测是否有新版本APP
            checkNetwork();
        }
    }

    /**
     * 通知状态，不含进度通知
     *
     * @param tmpstatus
     * @param progressMessage
     */
    private void notifyStatus(int tmpstatus, String progressMessage) {
        // status changes before the listener is called, so getStatus inside onStatus already
        // returns the new value.
        status = tmpstatus;
        if (this.builder.listener != null) {
            this.builder.listener.onStatus(tmpstatus, progressMessage);
        }
    }

    /**
     * 通知错误代码
     *
     * @param status
     * @param errorcode
     * @param message
     */
    private void notifyError(int status, int errorcode, String message) {
        // Errors end the run: the listener gets onError, then release resets status to -1 and the
        // static instance is dropped, so the next build starts over.
        if (this.builder.listener != null) {
            this.builder.listener.onError(status, errorcode, message);
        }
        release();
        Builder.instance = null;
    }

    /**
     * 发送进度消息
     *
     * @param progressStatus
     * @param progress
     */
    private void notifyProgress(int progressStatus, String progressMessage, int progress) {
        status = progressStatus; // 为了保证status实时
        if (this.builder.listener != null) {
            this.builder.listener.onProgress(progressStatus, progressMessage, progress);
        }
    }

    /**
     * 启动APP检测
     */
    private void startAppCheck(final UpdateModel updateModel) {
        // With install type 0, APK download progress is reported as status 1. A finished download
        // goes to a permission screen or a link, and onCheckFinished continues with the online H5
        // update.
        new CheckApp(this, builder.context, updateModel, taskId, new CheckApp.OnCheckAppListener() {

            @Override
            public void onDownloadProgress(int progress) {
                if (updateModel.appInstallType == 0) {
                    String progress_msg = String
                            .format(ResUtils.getRes(builder.context).getString("cw_check_app_download_apk"), progress);
                    notifyStatus(1, progress_msg);
                    notifyProgress(1, progress_msg, progress);
                }
            }

            @Override
            public void onDownloadStart() {
                if (updateModel.appInstallType == 0) {
                    notifyStatus(1, ResUtils.getRes(builder.context).getString("cw_check_app_download_apk"));
                }
            }

            @Override
            public void onDownloadSuccess(String uri) {
                if (uri.startsWith("file://")) {// 本地下载,通知系统安装
                    UpdatePermissionActivity.chooseListener = new ChooseDialog.OnChooseDialogListener() {

                        @Override
                        public boolean onChooseDialog(ChooseDialog dialog, int which) {
                            if (which == 0) {
                                onStatusChanged(1, null);
                            }
                            return false;
                        }
                    };
                    Intent intent = new Intent(builder.context, UpdatePermissionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("forceType", updateModel.appForceType);
                    intent.putExtra("filePath", uri);
                    builder.context.startActivity(intent);
                    notifyStatus(2,
                            ResUtils.getRes(builder.context).getString("cw_check_app_download_apk_complete"));
                } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    notifyStatus(2,
                            ResUtils.getRes(builder.context).getString("cw_check_app_title"));
                    if (updateModel.appInstallType == 2) {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        builder.context.startActivity(intent1);
                        ORM.getInstance().exitApp();
                    } else {
                        OrmUtil.jumpPage(builder.context, uri);
                    }

                }

            }

            @Override
            public void onStatusChanged(int status, String message) {
                // Status 2 carries a URI in message, and status 1 exits the app under force type
                // 1; every other case ends the run with an error. For example, choice 0 on the
                // permission screen with force type 0 gives onError(1, 1, ...).
                if (status == 2) {
                    openUri(message);
                } else if (status == 1) {
                    // 强制更新时直接退出应用
                    if (updateModel.appForceType == 1) {
                        ORM.getInstance().exitApp();
                    } else {
                        notifyError(1, status,
                                ResUtils.getRes(builder.context).getString("cw_check_app_download_apk_complete"));
                    }
                } else {
                    notifyError(1, status,
                            ResUtils.getRes(builder.context).getString("cw_check_app_download_apk_complete"));
                }
            }

            @Override
            public void onCheckFinished() {
                // 开始更新H5
                startH5Check(updateModel);
            }
        });

    }

    /**
     * Posts to the main looper so the view intent and exitApp run on the UI thread, whatever
     * thread the callback came from; if startActivity throws, the error is logged and the app is
     * not exited.
     */
    private void openUri(final String uri) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    Uri parsedUri = Uri.parse(uri);
                    Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    builder.context.startActivity(intent);
                    ORM.getInstance().exitApp();
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });

    }

    /**
     * 检测H5是否更新
     */
    public boolean checkH5(boolean getFromNet) {
        // Uses no update model. In check(), a true result from installTemplate skips the network
        // check, and false lets it run.
        return new CheckH5(builder.context, this, null, taskId, h5Listener).installTemplate(getFromNet);
    }

    /**
     * 弹窗
     *
     * @param message
     * @param nagavicetext
     * @param positivetext
     * @param change
     */
    private DialogInfo createDialog(String message, String nagavicetext, String positivetext, ChooseDialog.OnChooseDialogListener change) {
        // Takes the negative text before the positive one, but passes them to DialogInfo with the
        // positive text first.
        return new DialogInfo(message, positivetext, nagavicetext, change);
    }

    /**
     * 友盟统计
     *
     * @param event
     * @param eventLabel
     * @param msg
     */
    private void umengEvent(String event, String eventLabel, String msg) {
        UmengUtil.onEvent(builder.context, taskId, event, eventLabel, msg);
    }

    /**
     * When the app's package is showing, UpdateActivity starts with the DialogInfo as extra
     * "dialog_extar" and its listener in the static UpdateActivity.dialogListener; otherwise the
     * dialog waits in pendingDialog. A null info fails inside the try and is only logged when the
     * app is showing; when it is not, the null is stored and the receiver's null check skips it.
     */
    public void showDialog(DialogInfo info) {
        try {
            if (UIUtils.isApplicationShowing(ORM.getInstance().getApplication().getPackageName(), builder.context)) {
                Intent dialogIntent = new Intent(builder.context, UpdateActivity.class);
                UpdateActivity.dialogListener = info.dialogListener;
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("dialog_extar", info);
                builder.context.startActivity(dialogIntent);
            } else {
                pendingDialog = info;
            }
        } catch (Exception e) {
            logger.e(e.getMessage());
        }
    }
}
