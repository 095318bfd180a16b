/*
 * Shows one progress notification for an APK download and updates it in steps. show builds the
 * notification once and posts it under a fixed id; on Android O and later it uses a low-importance
 * channel "0" without lights or vibration. updateProgress then reposts it with new text and a 0 to
 * 100 bar, and cancel removes it so the next show builds it again.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zaldavan.orm.lib.ci.R;

public class NotificationHelper {
    /**
     * A fixed id, so each notify replaces the same notification and cancel removes it.
     */
    private final int id = 10;
    private Context context;
    NotificationCompat.Builder notificationBuilder = null;
    NotificationManager notificationManager = null;

    private String downloadTextFormat;
    private boolean paused = false;
    private boolean cancelled = false;

    private int lastProgress = 0;

    private boolean shown = false;

    public NotificationHelper(Context context) {
        this.context = context;
        lastProgress = 0;
    }

    private NotificationCompat.Builder createBuilder() {
        // Channel creation is repeated on every createBuilder; the platform treats creating an
        // existing channel with the same values as no change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "0";
            String channelName = "ALLEN_NOTIFICATION";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // 设置通知出现时的闪灯（如果 android 设备支持的话）
            channel.enableLights(false);
            channel.setLightColor(Color.RED);

            // 设置通知出现时的振动（如果 android 设备支持的话）
            channel.enableVibration(false);
            //最后在notificationManager中创建该通知渠道
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "0");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.orm_app_icon);
        builder.setContentTitle(context.getString(R.string.cip_app_name));
        builder.setTicker(context.getString(R.string.cw_check_app_downloading));
        // Kept in a field so updateProgress formats later percentages with the same text.
        downloadTextFormat = context.getString(R.string.cw_check_app_download_apk);
        builder.setContentText(String.format(downloadTextFormat, 0));
        return builder;
    }

    public void updateProgress(int progress) {
        // Reposts only after progress rises more than 5 above the last posted value: from 10, 15
        // is skipped and 16 is shown. Before show, or after cancel, nothing is posted.
        if (shown && progress - lastProgress > 5 && !paused && !cancelled) {
            notificationBuilder.setContentIntent(null);
            notificationBuilder.setContentText(String.format(downloadTextFormat, progress));
            // A maximum of 100 means progress is read as a percentage.
            notificationBuilder.setProgress(100, progress, false);
            notificationManager.notify(id, notificationBuilder.build());
            // lastProgress is reset to 0 when show posts a new notification.
            lastProgress = progress;
        }
    }

    public void show() {
        this.paused = false;
        this.cancelled = false;
        // A repeated show while already shown only clears the paused and cancelled flags.
        if (!shown) {
            notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = createBuilder();
            lastProgress = 0;
            notificationManager.notify(id, notificationBuilder.build());
            shown = true;
        }
    }

    public void cancel() {
        // Does nothing before the first show, because the manager is only fetched there.
        if (notificationManager != null) {
            shown = false;
            notificationManager.cancel(id);
        }
    }
}
