/*
 * Runs the Alipay SDK's blocking pay and auth calls on a new thread and hands the raw result map
 * to the caller's handler. Each getInstance call creates a new object bound to one activity, and
 * no state is shared between calls.
 */
package com.zaldavan.orm.lib.ci.plugin.alipay;

import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;

import java.util.Map;

/**
 * 支付宝支付/授权：任务在子线程执行，结果 Map 以 what=1（支付）或 what=2（授权）发给 handler
 */
public class PFAlixpay {
	private final BaseFragmentActivity activity;

	private PFAlixpay(BaseFragmentActivity activity) {
		this.activity = activity;
	}

	public static PFAlixpay getInstance(BaseFragmentActivity activity) {
		return new PFAlixpay(activity);
	}

	public void pay(final String orderInfo, final Handler handler) {
		// The SDK call blocks until the user finishes, so it runs off the UI thread. The handler
		// then delivers the result on its own looper.
		new Thread() {
			@Override
			public void run() {
				Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
				// obj carries the result map, which the receiver casts to Map<String, String>.
				handler.sendMessage(Message.obtain(handler, 1, result));
			}
		}.start();
	}

	public void login(final String authInfo, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Map<String, String> result = new AuthTask(activity).authV2(authInfo, true);
				handler.sendMessage(Message.obtain(handler, 2, result));
			}
		}.start();
	}
}
