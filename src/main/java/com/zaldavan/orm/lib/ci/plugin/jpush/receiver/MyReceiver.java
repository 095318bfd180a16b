package com.zaldavan.orm.lib.ci.plugin.jpush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.plugin.jpush.CallBack;
import com.zaldavan.orm.lib.ci.plugin.jpush.db.DBFunction;
import com.zaldavan.orm.lib.ci.plugin.jpush.db.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收推送广播。页面显示时交给页面的插件（callBack）；否则暂存到 cipJPush.db 并置 hasStored，
 * 页面 onResume 时由 CIPJPush 重新发送，发送完后以 BROADCAST_DELETE_INTENTS_IN_DB 通知这里删除。
 */
public class MyReceiver extends BroadcastReceiver {

	private static final String ACTION_DELETE_INTENTS = "com.zaldavan.orm.cipjpush.BROADCAST_DELETE_INTENTS_IN_DB";

	/**
	 * 显示中的页面的插件，CIPJPush 在 onResume 时设置，onPause 时清除
	 */
	public static CallBack callBack;
	/**
	 * 有暂存的广播（或 openedIntent）时不为 null
	 */
	public static Boolean hasStored;
	/**
	 * 页面不在时被打开的通知，页面 onResume 时送达
	 */
	public static Intent openedIntent;

	private static final String[][] KEYS = {
			{JPushInterface.EXTRA_REGISTRATION_ID, "registrationId"},
			{JPushInterface.EXTRA_CONNECTION_CHANGE, "connected"},
			{JPushInterface.EXTRA_MSG_ID, "msgId"},
			{JPushInterface.EXTRA_TITLE, "title"},
			{JPushInterface.EXTRA_MESSAGE, "message"},
			{JPushInterface.EXTRA_NOTIFICATION_ID, "notificationId"},
			{JPushInterface.EXTRA_NOTIFICATION_TITLE, "title"},
			{JPushInterface.EXTRA_ALERT, "alert"},
			{JPushInterface.EXTRA_EXTRA, "extras"}};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_DELETE_INTENTS.equals(action)) {
			DBHelper helper = new DBHelper(context, "cipJPush.db", null, 1);
			DBFunction.deleteAll(helper.getWritableDatabase());
			helper.close();
			hasStored = null;
			return;
		}
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			// 打开应用
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (launch != null) {
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(launch);
			}
			if (callBack == null) {
				openedIntent = intent;
				hasStored = Boolean.TRUE;
				return;
			}
		}
		deliver(context, intent);
	}

	/**
	 * 把推送交给页面；页面不在时暂存
	 */
	public static void deliver(Context context, Intent intent) {
		CallBack callBack = MyReceiver.callBack;
		if (callBack == null) {
			DBHelper helper = new DBHelper(context, "cipJPush.db", null, 1);
			DBFunction.insertIntent(helper.getWritableDatabase(), new Intent(intent).setPackage(context.getPackageName()));
			helper.close();
			hasStored = Boolean.TRUE;
			return;
		}
		String action = intent.getAction();
		String result = toJson(intent.getExtras());
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action)) {
			callBack.onMessageReceived(result);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
			callBack.onNotificationReceived(result);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
			callBack.onNotificationOpened(result);
		} else if (JPushInterface.ACTION_REGISTRATION_ID.equals(action)) {
			callBack.onRegistrationReceived(result);
		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(action)) {
			callBack.onConnectionChanged(result);
		}
	}

	private static String toJson(Bundle extras) {
		JSONObject json = new JSONObject();
		if (extras != null) {
			for (String[] key : KEYS) {
				if (extras.containsKey(key[0])) {
					try {
						json.put(key[1], extras.get(key[0]));
					} catch (JSONException e) {
						logger.e(e);
					}
				}
			}
		}
		return json.toString();
	}
}
