/*
 * Runs as a foreground service that posts a fixed-id notification on every start command and
 * removes it when destroyed; the notification shows the app name and a running message.
 * buildNotification creates the notification channel on Android 8 and later once per service
 * instance, and uses the older builder setup below that. It attaches a tap action when FitFactory
 * supplies a home intent. onBind returns an empty local binder.
 */
package com.zaldavan.orm.lib.cibase.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.zaldavan.orm.base.fit.FitFactory;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.ResUtils;

public class AppForegoundService extends Service {

	private NotificationManager notificationManager = null;
	/**
	 * Guards channel creation so it happens once per service instance; the channel id is the
	 * package name.
	 */
	boolean channelCreated = false;

	// 显示通知栏提示
	private Notification buildNotification() {
		Notification.Builder builder = null;
		Notification notification = null;
		if (Build.VERSION.SDK_INT >= 26) {
			//Android O上对Notification进行了修改，如果设置的targetSdkVersion>='26'就要使用如下新的方式,适配8.0系统需要创建NotificationChannel
			if (null == notificationManager) {
				notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			String channelId = this.getPackageName();
			if(!channelCreated) {
				NotificationChannel notificationChannel = new NotificationChannel(channelId,
						"BackgroundLocation", NotificationManager.IMPORTANCE_DEFAULT);
				notificationChannel.enableLights(true);
				notificationChannel.setLightColor(Color.BLUE);
				notificationChannel.setShowBadge(true);
				notificationChannel.enableVibration(false);
				// Sound and vibration are turned off on the channel, because from API 26 the
				// channel rather than the builder controls them.
				notificationChannel.setSound(null, null);
				notificationManager.createNotificationChannel(notificationChannel);
				channelCreated = true;
			}
			builder = new Notification.Builder(this.getApplicationContext(), channelId); //与channelId对应
		}
		else{
			builder = new Notification.Builder(this.getApplicationContext());
			//Android O以下的设置
			builder.setDefaults(Notification.DEFAULT_LIGHTS);
			builder.setSound(null);
			// The zero-length vibration pattern keeps older versions from vibrating.
			builder.setVibrate(new long[]{0, 0, 0, 0});
		}

		builder.setSmallIcon(ResUtils.getRes(this).getResDrawableID("orm_app_icon"))
				.setContentTitle( DeviceUtils.getAppName(this) )
				.setContentText(ResUtils.getRes(this).getString("cw_service_app_running"))
				.setWhen(System.currentTimeMillis());

		Intent intent = FitFactory.getInstance(this).getJumpHomeIntent(this);
		if( null != intent ) {
			int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23) {
				// FLAG_IMMUTABLE exists only from API 23, so it is added just where available;
				// apps targeting Android 12 must declare mutability on pending intents.
				pendingFlags |= PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);
			builder.setContentIntent(pendingIntent);
		}
		if (Build.VERSION.SDK_INT >= 16){
			notification = builder.build();
		} else{
			notification = builder.getNotification();
		}
		// The assignment replaces whatever flags build() set with auto-cancel alone.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		return notification;
	}
	public void startForegroundNotification(){
		// Calling this again with the same id 1 updates the one notification rather than adding
		// another.
		this.startForeground(1, buildNotification());
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also removes the notification.
		this.stopForeground(true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForegroundNotification();

		return super.onStartCommand(intent, flags, startId);
	}
	
	private final IBinder binder = new LocalBinder();
	public class LocalBinder extends Binder {
	}
}
