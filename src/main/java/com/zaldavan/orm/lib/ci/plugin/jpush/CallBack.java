package com.zaldavan.orm.lib.ci.plugin.jpush;

/**
 * 推送事件回调，MyReceiver 把收到的推送（JSON 字符串）交给当前页面的插件
 */
public interface CallBack {

	void onMessageReceived(String result);

	void onConnectionChanged(String result);

	void onRegistrationReceived(String result);

	void onNotificationReceived(String result);

	void onNotificationOpened(String result);
}
