package com.zaldavan.orm.lib.ci.plugin.alipay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * 处理 host 为 alipaycertify 的 scheme（见 CIPAliPay 的 ORMScheme）：把链接的参数作为 memo 交给等待认证结果的插件
 */
public class MyAppSchemeListener {
	/**
	 * 等待认证结果的插件，CIPAliPay 收到 "9001" 时设置
	 */
	public static CIPAliPay listener;

	public static void handleScheme(Activity activity, Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		if (listener != null && uri != null) {
			listener.setPendingResult(uri.getQuery() == null ? "" : uri.getQuery());
		}
	}
}
