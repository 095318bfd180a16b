/*
 * Builds one notification under a fixed id on a shared low-importance channel, then posts it
 * either with a tap action or as a progress bar. Every post is built from the same builder, so
 * text set by one call carries into later posts.
 */
package com.zaldavan.orm.base.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * 一个 id 对应的一条通知（下载进度等）
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "orm_notification";

    private Context context;
    private int id;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;

    public NotificationUtils(Context context, int id, int icon, String title, String content) {
        this.context = context;
        this.id = id;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8.0. Creating an existing channel id again leaves
            // that channel as it is, so repeated construction adds no extra channels.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    DeviceUtils.getAppName(context), NotificationManager.IMPORTANCE_LOW));
        }
        // An icon value of 0 falls back to the application icon. With setOnlyAlertOnce, only the
        // first post alerts, and later progress updates under the same id replace it silently.
        builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setOnlyAlertOnce(true);
    }

    public NotificationCompat.Builder getBuilder() {
        return builder;
    }

    /**
     * 点击通知时打开 intent 指向的页面
     */
    public void notify(Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The notification id doubles as the request code, so different ids keep separate pending
        // intents. FLAG_UPDATE_CURRENT refreshes the extras for the same id, and Android 12
        // requires a mutability flag such as FLAG_IMMUTABLE.
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, flags));
        manager.notify(id, builder.build());
    }

    public void notifyProgress(int max, int progress, String title, String content) {
        builder.setProgress(max, progress, false).setContentTitle(title).setContentText(content);
        manager.notify(id, builder.build());
    }

    public void cancel(int id) {
        manager.cancel(id);
    }
}
