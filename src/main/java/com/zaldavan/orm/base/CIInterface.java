/*
 * Contract a plugin host page must fulfil so plugins can drive it: running JS in its WebView with
 * or without a result callback, starting activities, controlling the title bar, status bar,
 * refresh and load-more states, requesting permissions, and reporting WebView size and URLs.
 * CIPlugin reaches the page only through this interface, forwarding its JS, activity, permission,
 * notice-filter and error calls here. Results of JS come back through JsCallback.onReceiveValue.
 */
package com.zaldavan.orm.base;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.PermissionUtils;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

public interface CIInterface {
	/**
	 * 执行Webview传方法
	 * 
	 * @param ciArgs
	 *            本次执行控件
	 * @param args
	 *            参数，具体参数需要与Web约定
	 */
	void execJs(CIArgs ciArgs, String... args);
	
	/**
	 * 执行Webview传方法，有回调处理
	 *
	 * @param ciArgs
	 *            本次执行控件
	 * @param args
	 *            参数，具体参数需要与Web约定
	 */
	void execJs(CIArgs ciArgs, JsCallback callback, String... args);
	
	/**
	 * 执行Webview传方法
	 *
	 * @param msg
	 *            需要执行的js
	 */
	void execJsString(String msg);

	/**
	 * 执行Webview传方法，支持返回值
	 *
	 * @param msg
	 *            需要执行的js
	 */
	void execJsString(String msg, JsCallback callback);
	
	
	
	/**
	 * 执行Webview传方法
	 * 
	 * @param onFailureCallback
	 *            回调
	 * @param args
	 *            参数，具体参数需要与Web约定
	 * @deprecated
	 */
	@Deprecated
	void execJs( String onFailureCallback,String... args);

	/**
	 * 回调页面上名为 id 的函数：id(status, msg, data)
	 */
	void callback(String id, String status, String msg, String data);
	

	BaseFragmentActivity getCIActivity();

	ViewGroup getRLTitleMainLayout();

	ExecutorService getThreadPool();

	boolean isActivityPaused();

	/**
	 * 设置返回是否关闭页面
	 * 
	 * @param flag
	 */
	void setMode(int flag);

	void jumpCorpImageActivity(CIPlugin p, String title, double lat, boolean showMore, int cb);

	/**
	 * 调用第三方开启其他应用
	 * 
	 * @param context
	 * @param name
	 * @param platform
	 * @param appId
	 */
	void jumpOtherAppScheme(Context context, String name, String platform, String appId);


	void startActivity(Intent intent);

	void startActivity(Intent intent, int requestCode);

	/**
	 * CIPlugin passes itself as p, together with its own request code, when it starts an activity
	 * for a result.
	 */
	void startActivityForResult(CIPlugin p, Intent intent, int requestCode);

	void startActivityForResult(CIPlugin p, Intent intent, int requestCode,
			int mode);

	void showCiLeftMenu(String title, String format);

	void hiddenCiLeftMenu();

	void setCiNavBackBtnImg(String format);


	void setStatusBarHoldBgColor(String color);

	void setStatusBarHoldTxtColorType(String color);

	void setStatusBarExtend(boolean isExtend);

	void setTitleTextSize(String color);

	void setCiNavMenu(String title, String format);

	void setCiTitle(String title, String format);

	void syncWebviewTitle(String format);

	void startRefreshUpdate();

	void stopRefreshUpdate();

	void startLoadmore();

	void stopLoadmore();

	void webViewDownLoad(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength);

	void bindButton(String id);
	void setCiNavButtons(JSONArray buttons);
	int getBackToClose();

	void setActivityResultCallback(CIPlugin p);

	int getWebViewHeight();

	int getWebViewContentHeight();

	float getWebViewScale();

	int getWebViewWidth();

	ViewGroup getWebView();

	String getSourceUrl();

	String getPageBundle();

	String getPageId();

	String getSelectedTab();

	void setSelectedTab(String format);

	void setCiTitleBarBg(String format);

	/**
	 * CIPlugin's single-request overload wraps its code into a one-element array before calling
	 * this.
	 */
	void requestPermission(PermissionUtils.REQUESTCODE[] requests,
			PermissionUtils.PermissionGrant paramPermissionGrant);

	/**
	 * CIPlugin's two-argument overload passes its method name in the pluginName position and null
	 * as methodName.
	 */
	void setNoticeFilter(String pluginName, String methodName, boolean flag);

	/**
	 * Plugins whose holdBackBtnPress returns true are expected to call this themselves to carry
	 * out the back action.
	 */
	void doClickBackBtnBeforeFinish(String ciObj, int code);

	String getWebViewUrl();


	String getSelectedTabIndicator();

	void setSelectedTabIndicator(String selectedTabIndicator);

	void showCiBufferDialog();

	void dismissCiBufferDialog();

	void setCiNavBackBtn(String format);


    Object onMessage(String key, Object value);

    /**
     * CIPlugin.errorCallback sends "plugin.method : " as methodName and the raw message as msg,
     * after logging both.
     */
    void execJsError(String methodName, String msg);

    void logout(int forcelogout);

	void showCiTitleBar(String format);


    String getCcUrl();

    String getErroUrl();
}
