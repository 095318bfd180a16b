/*
 * Runs app update checks as a started service: on request through startCheckUpdate and
 * onStartCommand, and on its own when an in-process "action.activity.show" broadcast arrives. Each
 * run builds a CheckUpdate whose listener shows a progress notification, may toast on error or
 * completion, and forwards every callback to the static statusListener. onCreate registers the
 * show/hide receiver, and onDestroy releases the most recent CheckUpdate and unregisters that
 * receiver.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.utils.ORM;

public class BackgroundCheckUpdateService extends Service {


    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Holds only the CheckUpdate from the latest run; each run overwrites it, so onDestroy
     * releases just that one.
     */
    CheckUpdate checkUpdate = null;
    long lastHideTime = 0;

    /**
     * Static, so whichever listener was last assigned gets the callbacks of every run; while it is
     * null, callbacks are handled only inside the service.
     */
    public static CheckUpdate.OnStatusChangeLinstener statusListener;

    private void runCheckUpdate(final boolean needToast) {
        final CheckUpdate.Builder builder = new CheckUpdate.Builder(this);
        builder.setIgnored(true);
        builder.setShowInstallDialog(true);
        builder.setListener(new CheckUpdate.OnStatusChangeLinstener() {
            // Kept per run, so each check owns at most one notification.
            NotificationHelper notificationHelper = null;

            @Override
            public void onStatus(int status, String message) {
                // Status 2 ends the progress notification and clears it, so a later status-1
                // progress call starts a new one.
                if (status == 2) {
                    if (notificationHelper != null) {
                        notificationHelper.cancel();
                        notificationHelper = null;
                    }
                }
                if (statusListener != null) {
                    statusListener.onStatus(status, message);
                }
            }

            @Override
            public void onProgress(int status, String title, int progress) {
                if (status == 1) {
                    // Created lazily on the first status-1 progress call; later calls only update
                    // the same notification.
                    if (notificationHelper == null) {
                        notificationHelper = new NotificationHelper(builder.context);
                        notificationHelper.show();
                    }
                    notificationHelper.updateProgress(progress);
                }
                if (statusListener != null) {
                    statusListener.onProgress(status, title, progress);
                }
            }

            @Override
            public void onError(int status, int errorCode, String errorDes) {
                // Broadcast-triggered runs pass false, so they stay silent on error and
                // completion.
                if (needToast) {
                    RLToast.showRLToast(BackgroundCheckUpdateService.this, getString(R.string.cw_check_app_error));
                }
                if (statusListener != null) {
                    statusListener.onError(status, errorCode, errorDes);
                }

            }

            @Override
            public void onCheckComplete() {
                if (needToast) {
                    RLToast.showRLToast(BackgroundCheckUpdateService.this, getString(R.string.cw_check_app_complete));
                }
                if (statusListener != null) {
                    statusListener.onCheckComplete();
                }
            }
        });
        checkUpdate = builder.build();
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.activity.show".equals(intent.getAction())) {
                String displayType = PreferCIUtils.getInstance(context).getDefaultValueByKey("defaultCheckUpdateType");
                // Automatic checks happen only when the "defaultCheckUpdateType" preference is
                // "1".
                if ("1".equals(displayType)) {
                    long currentTime = System.currentTimeMillis();
                    // The gap is 7,200,000 ms; since lastHideTime starts at 0, the first show
                    // after creation always passes.
                    if (currentTime - lastHideTime > 2 * 60 * 60 * 1000) {
                        runCheckUpdate(false);
                    }
                }
            } else if ("action.activity.hide".equals(intent.getAction())) {
                // Records when the UI was hidden, which gates the next automatic check.
                lastHideTime = System.currentTimeMillis();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is used only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //注册show和hide通知
        IntentFilter intentFilter = new IntentFilter("action.activity.show");
        intentFilter.addAction("action.activity.hide");
        // Uses LocalBroadcastManager, so only broadcasts sent within this process reach the
        // receiver.
        localBroadcastManager.registerReceiver(actionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The catch keeps a failure in release or unregistering from escaping onDestroy.
        try {
            if (checkUpdate != null) {
                checkUpdate.release();
            }
            if (actionReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart Android may deliver a null intent, which is skipped here,
        // so a restart alone starts no check.
        if (intent != null && "com.zaldavan.orm.CHECK_UPDATE".equals(intent.getAction())) {
            boolean needToast = intent.getBooleanExtra("needToast", false);
            runCheckUpdate(needToast);
        }
        return START_STICKY;
    }


    /**
     * Entry point for callers: starts the service through the application context with the
     * CHECK_UPDATE action and the toast flag.
     */
    public static final void startCheckUpdate(boolean needToast) {
        Intent serviceIntent = new Intent(ORM.getInstance().getApplication(), BackgroundCheckUpdateService.class);
        serviceIntent.putExtra("needToast", needToast);
        serviceIntent.setAction("com.zaldavan.orm.CHECK_UPDATE");
        ORM.getInstance().getApplication().startService(serviceIntent);
    }
}
