/*
 * A WebChromeClient for the app's WebView that does four jobs. It shows the page's alert, confirm
 * and prompt calls as ChooseDialogs. It turns prompts that start with "ORM_onJsParse:" into calls
 * on native plugins through the view's CIManager, passing the plugin's return value back to
 * JavaScript. It moves fullscreen video into the parent FrameLayout and changes orientation and
 * system UI around it. It answers file uploads with either a photo/video action sheet driven by
 * plugins or a file explorer activity. Upload state spans calls: openChooser stores the page's
 * ValueCallback and sets hookOnResult and mediaType, and onActivityResult later uses them to pick
 * a handler and deliver exactly one result before clearing the callback.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.ui.dialog.ActionSheetListDialog;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CI的WebView使用的WebChromeClient
 */
public class CIChromeClient extends WebChromeClient {

	/**
	 * The WebView this client serves; its CIManager supplies the plugins used by bridge calls, the
	 * media picker and onActivityResult.
	 */
	protected CIWebView ciWebView;

	/**
	 * 100 * 1024 * 1024 = 104,857,600 bytes, handed to every quota updater in
	 * onExceededDatabaseQuota whatever size was requested.
	 */
	private long maxDatabaseQuota = 100 * 1024 * 1024L;// 最大存储空间100M

	/**
	 * Host interface that supplies the activity, the title layout, the paused state and the title
	 * sync.
	 */
	protected CIInterface ciInterface;
	/**
	 * The WebView's grandparent, looked up once in the constructor; it stays null if that lookup
	 * fails, and then fullscreen video is never added to the layout.
	 */
	private FrameLayout contentParent;// 视频屏界面

	/** 视频View */
	private View customView;
	/** 视频View显示前，标题显示状态 */
	private int titleVisibility = View.VISIBLE;

	/**
	 * Callback handed over by onShowCustomView; it is told when the video view is hidden.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Inflated on first request and returned again on every later call.
	 */
	private View loadingView;

	/**
	 * Captured once at construction and later used as the fullscreen video size, so a rotation
	 * after construction does not update them.
	 */
	private int screenHeight = 0;
	private int screenWidth = 0;

	/**
	 * At most one pending result is kept per dialog kind; a newer call cancels the older one so
	 * its JavaScript call still returns.
	 */
	private JsResult alertResult = null;
	private JsResult confirmResult = null;
	private JsResult promptResult = null;
	// js对话框.
	private ChooseDialog alertDialog = null;
	private ChooseDialog confirmDialog = null;
	private ChooseDialog promptDialog = null;
	/**
	 * Created on first use and reused; each picker request replaces its data and listener.
	 */
	private ActionSheetListDialog actionSheetDialog = null;// 选择照片Dialog
	// 文件选择回调.
	public ValueCallback<Uri> mUploadMessage;
	// 5.0及以上文件选择回调.
	ValueCallback<Uri[]> filePathCallback;
	// 是否拦截onActivityResult.
	private boolean hookOnResult = false;
	// 上传的文件类型(0-图片，1-相册图片，2-视频，3-相册视频)
	private int mediaType = 0;
	/**
	 * Whether the activity was already landscape when video went fullscreen; when true, neither
	 * enterFullscreen nor exitFullscreen changes the orientation.
	 */
	private boolean landscape = false;// 是否横屏

	public CIChromeClient(CIInterface ciInterface, CIWebView ciWebView) {
		super();

		this.ciInterface = ciInterface;
		this.ciWebView = ciWebView;
		
		contentParent = null;
		try {
			// If a parent is null or the grandparent is not a FrameLayout, the exception is
			// swallowed and contentParent stays null.
			contentParent = (FrameLayout) ciWebView.getParent().getParent();
		} catch (Exception e) {
		}

		DisplayMetrics dm = new DisplayMetrics();
		ciInterface.getCIActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;
	}

	@Override
	public View getVideoLoadingProgressView() {
		if (loadingView == null) {
			loadingView = LayoutInflater.from(ciInterface.getCIActivity()).inflate(
					R.layout.orm_base_dialog_loading, null);
		}
		return loadingView;
	}

	/**
	 * True from the moment a picker activity is launched until onActivityResult finishes.
	 */
	public boolean isHookOnResult() {
		return this.hookOnResult;
	}

	// 系统相机/相册回调.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 12658 is the code openChooser uses to start the file explorer. Any other
		// code counts as a plugin result and is routed by mediaType, which the action sheet set;
		// for example, mediaType 1 runs cipImage.handleImageIntent, which returns a list of paths.
		try {
			if (requestCode == 12658) {
				if (resultCode == Activity.RESULT_OK && data != null) {
					String path = data.getStringExtra("returnExplorerPath");
					// The explorer returns a single path in the "returnExplorerPath" extra, so it
					// is wrapped as a one-element list.
					List<String> files = new ArrayList<>(Arrays.asList(path));
					showImageChangedCallback(files);
				} else {
					showImageChangedCallback(new ArrayList<>());
				}
			} else {
				// A cancel is assumed only when the result is not OK and there is no data; an OK
				// result without data, or a failed result with data, still goes to the plugin
				// handler.
				if (resultCode != Activity.RESULT_OK && data == null) {
					cancelFileChooser();
				} else {
					CIManager m = ciWebView.getCIManager();
					if (m == null) {
						cancelFileChooser();
					} else {
						// mediaType 0 is the camera; its handler returns a single file name, and a
						// null or empty name counts as a cancel.
						if (mediaType == 0) {
							CIPlugin cipCamera = m.getCIPlugin("cipCamera", true);
							if (cipCamera == null) {
								cancelFileChooser();
							} else {
								String fileName = (String) invokeIntentHandler(cipCamera, "handleCameraIntent", data);
								if (!StringUtils.isNull(fileName)) {
									List<String> files = Arrays.asList(fileName);
									showImageChangedCallback(files);
								} else {
									cancelFileChooser();
								}
							}
						} else if (mediaType == 1) {
							CIPlugin cipImage = m.getCIPlugin("cipImage", true);
							if (cipImage == null) {
								cancelFileChooser();
							} else {
								List<String> files = (List<String>) invokeIntentHandler(cipImage, "handleImageIntent", data);
								showImageChangedCallback(files);
							}
						} else if (mediaType == 2) {
							CIPlugin cipFile = m.getCIPlugin("cipVideo", true);
							if (cipFile == null) {
								cancelFileChooser();
							} else {
								String fileName = (String) invokeIntentHandler(cipFile, "handleVideoIntent", data);
								if (StringUtils.isNull(fileName)) {
									cancelFileChooser();
								} else {
									// A recorded video is passed on only if the file exists on
									// disk; otherwise the chooser is cancelled.
									File file = new File(fileName);
									if (file.exists()) {
										List<String> files = Arrays.asList(fileName);
										showImageChangedCallback(files);
									} else {
										cancelFileChooser();
									}
								}
							}
						} else if (mediaType == 3) {
							CIPlugin cipImage = m.getCIPlugin("cipImage", true);
							if (cipImage == null) {
								cancelFileChooser();
							} else {
								// mediaType 3, picking from the video album, reuses the cipImage
								// plugin, this time through its handleVideoIntent.
								List<String> files = (List<String>) invokeIntentHandler(cipImage, "handleVideoIntent", data);
								showImageChangedCallback(files);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure cancels the chooser so the page's upload callback is not left pending.
			cancelFileChooser();
			logger.w(e);
		}
		// Cleared on every path, including after an exception, so later activity results are no
		// longer treated as picker results.
		hookOnResult = false;
	}

	// 处理返回键事件
	public boolean onCCBackPressed() {
		// Returns true only when a fullscreen video was showing and the back press was used to
		// leave it.
		if (customView != null) {
			onHideCustomView();// 隐藏视频View
			this.customView = null;
			return true;
		}
		return false;
	}

	// 停止时隐藏视频View
	public void onCCStop() {
		// Only notifies the callback and drops the reference; unlike onHideCustomView, it does not
		// remove the view or restore the title, orientation or WebView visibility.
		if (customView != null) {
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
			}
			this.customView = null;// 显示的View释放了
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		// This legacy overload logs only on API 7; on every other level it does nothing, and the
		// ConsoleMessage overload handles logging.
		if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			// 控制台输出
			StringBuffer fullMsg = new StringBuffer();
			fullMsg.append("\n");
			fullMsg.append("文件: ").append(sourceID).append("\n");
			fullMsg.append("行号: ").append(lineNumber).append("\n");
			fullMsg.append("错误: ").append(message);

			// Adds a hint for three known message patterns: an argument mismatch, a missing method
			// and an undefined object.
			if ("Uncaught Error: Error calling method on NPObject.".equals(message)) {
				fullMsg.append("\n");
				fullMsg.append("原因: ").append("方法参数不匹配！");
			} else if (null != message && message.contains("has no method")) {
				fullMsg.append("\n");
				fullMsg.append("原因: ").append("方法不存在！");
			} else if (null != message && message.contains("is not defined")) {
				fullMsg.append("\n");
				fullMsg.append("原因: ").append("对象未定义！");
			}

			logger.e(fullMsg.toString());
			super.onConsoleMessage(message, lineNumber, sourceID);
		}
	}

	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long quota, long estimatedDatabaseSize, long totalQuota,
			WebStorage.QuotaUpdater quotaUpdater) {

		// This sum is only logged; the quota granted below does not depend on it.
		long storage = estimatedDatabaseSize + quota + totalQuota;
		logger.d(Long.valueOf(storage));
		quotaUpdater.updateQuota(maxDatabaseQuota);// 将数据库的最大存储空间设为100M
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		super.onGeolocationPermissionsShowPrompt(origin, callback);
		// Grants location to any origin that asks; retain is false, so the grant is not remembered
		// for the next request.
		callback.invoke(origin, true, false);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onHideCustomView() {
		logger.i("---onHideCustomView-----");
		// Does nothing when no video view is showing.
		if (customView == null) return;
	
		// Must run before customView is nulled, because exitFullscreen clears the system UI flags
		// on that view.
		exitFullscreen();// 退出全屏显示
		if (contentParent != null){
			customView.setVisibility(View.GONE);
			contentParent.removeView(customView);// 移除自定义View
		}
		customView = null;
		// The callback is notified after the view is removed, and then the WebView is shown again.
		customViewCallback.onCustomViewHidden();
		ciWebView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		// 你自己定义的对话框
		// 这里点击确定后继续执行
		logger.i("--------111---------" + url);
		// While the activity is paused no dialog is shown; the result is cancelled at once so the
		// page's alert() returns.
		if (ciInterface.isActivityPaused()) {
			logger.i("-onJsAlert--false--paused--");
			result.cancel();
			return true;
		}

		// 如果之前有没有处理的信息先cancel掉
		if (alertResult != null) {
			alertResult.cancel();
		}
		alertResult = result;

		// 若之前已创建了对话框,则关闭掉.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		String title = ciInterface.getCIActivity().getString(R.string.aa_orm_prompt);
		alertDialog = new ChooseDialog(ciInterface.getCIActivity(), StringUtils.nullToString(message), title);
		alertDialog.setCancelable(false);
		alertDialog.getContentTxt().setGravity(Gravity.CENTER);
		// Hiding the cancel button and its divider leaves a single confirm button, as an alert
		// needs.
		alertDialog.getCancelTxt().setVisibility(View.GONE);
		alertDialog.getLineView().setVisibility(View.GONE);
		alertDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
			@Override
			public boolean onChooseDialog(ChooseDialog dialog, int which) {
				// which == 1 is taken as confirm and any other value as cancel; nulling the result
				// keeps dismissAllDialogs from cancelling it a second time.
				if (which == 1) {
					alertResult.confirm();
					alertResult = null;
				} else {
					alertResult.cancel();
					alertResult = null;
				}
				return false;
			}
		});

		// Also cancels the result when the dialog is cancelled some other way, so the JavaScript
		// call returns.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				alertResult.cancel();
				alertResult = null;
			}
		}); 
		
		alertDialog.show();

		// Returning true tells the WebView that this client shows the dialog and will complete the
		// result.
		return true;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
		logger.i(url);
		return super.onJsBeforeUnload(view, url, message, result);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		logger.i("--------111---------" + url);
		// The same flow as onJsAlert, but both buttons stay visible, so the user's choice decides
		// confirm() against cancel().
		if (ciInterface.isActivityPaused()) {
			logger.e("-onJsAlert--false--paused--");
			result.cancel();
			return true;
		}

		// 如果之前有没有处理的信息先cancel掉
		if (confirmResult != null) {
			confirmResult.cancel();
		}
		confirmResult = result;

		// 若之前已创建了对话框,则关闭掉.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		String title = ciInterface.getCIActivity().getString(R.string.aa_orm_prompt);
		confirmDialog = new ChooseDialog(ciInterface.getCIActivity(), StringUtils.nullToString(message), title);
		confirmDialog.setCancelable(false);
		confirmDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
			@Override
			public boolean onChooseDialog(ChooseDialog dialog, int which) {
				if (which == 1) {
					confirmResult.confirm();
					confirmResult = null;
				} else {
					confirmResult.cancel();
					confirmResult = null;
				}
				return false;
			}
		});

		confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				confirmResult.cancel();
				confirmResult = null;
			}
		}); 
		
		confirmDialog.show();

		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, JsPromptResult result) {
		// Bridge calls arrive as prompt(message) with this prefix; 14 is the length of
		// "ORM_onJsParse:", so payload is the JSON text that follows it.
		if (message != null && message.startsWith("ORM_onJsParse:")) {
			// 返回字符串以复载的prompt(message, "ORM_onJsParse:" + payload)形式
			String payload = message.substring(14);
			// No dialog is shown for bridge calls; handleJsBridgeCall may confirm the prompt with
			// the plugin's return value, and the result is then cancelled.
			handleJsBridgeCall(result, view, payload); // 这个方法里回调代码
			result.cancel();// js的对话框被拦截了.
		} else {
			logger.i("--------111---------" + url);
	
			if (ciInterface.isActivityPaused()) {
				logger.e("-onJsAlert--false--paused--");
				result.cancel();
				return true;
			}

			// 如果之前有没有处理的信息先cancel掉
			if (promptResult != null) {
				promptResult.cancel();
			}
			promptResult = result;

			// The older dialog is only dismissed here, because the field is replaced on the next
			// line.
			if(promptDialog!=null && promptDialog.isShowing()) {
				promptDialog.dismiss();
			}
	
			// Shows only the message with no title and no input; confirm() is called without a
			// value.
			promptDialog=new ChooseDialog(ciInterface.getCIActivity(),StringUtils.nullToString(message)); 
			promptDialog.setCancelable(false);
			promptDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
				@Override
				public boolean onChooseDialog(ChooseDialog dialog, int which) {
					if (which == 1) {
						promptResult.confirm();
						promptResult = null;
					} else {
						promptResult.cancel();
						promptResult = null;
					}
					return false;
				}
			});
			
			promptDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			    @Override
			    public void onCancel(DialogInterface arg0) {
			    	arg0.dismiss();
					promptResult.cancel();
					promptResult = null;
			    } 
			});
			
			promptDialog.show();
		}
		
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		logger.i("onShowCustomView per : " + newProgress);
		super.onProgressChanged(view, newProgress);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		logger.e(" html title : " + title);
		// Passes the page title to the host so it can show it in its own title bar.
		if(ciInterface!=null) {
			ciInterface.syncWebviewTitle(title);
		}
	}

	@Override
	public void onReceivedTouchIconUrl(WebView view, String url,
			boolean precomposed) {
		logger.i(url);
		super.onReceivedTouchIconUrl(view, url, precomposed);
	}

	/**
	 * 文件上传选择图片取消.
	 */
	public void onSelectCancel() {
		try {
			logger.e("file select is cancel");
			// Passes null to whichever callback type matches the API level, then clears it so it
			// is used once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if(filePathCallback != null) {
					filePathCallback.onReceiveValue(null);
					filePathCallback = null;
				}

			} else {
				if(mUploadMessage != null) {
					mUploadMessage.onReceiveValue(null);
					mUploadMessage = null;
				}

			}
		}catch(Exception e) {
			e.printStackTrace();
		}


	}

	// 播放网络视频时全屏会被调用的方法
	@Override
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		logger.e("-----onShowCustomView---"+view.getClass().getName());
		// Only one video view at a time: a second request is told at once that its view is hidden.
		if (this.customView != null) {// 已存在自定义view，取消默认流程
			callback.onCustomViewHidden();
			return;
		}
		
		// Saved so that leaving fullscreen restores the title only if it was visible before.
		titleVisibility = ciInterface.getRLTitleMainLayout().getVisibility();// 隐藏标题等内容
		landscape = ciInterface.getCIActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;//是否横屏
		
		FrameLayout.LayoutParams params = null;
		// In portrait the sizes are swapped because enterFullscreen rotates to landscape; a
		// 1080×1920 portrait screen gives params of 1920 wide and 1080 high.
		if (landscape){// 横屏全屏
			params = new FrameLayout.LayoutParams(screenWidth, screenHeight);
		}else {// 竖屏全屏
			params = new FrameLayout.LayoutParams(screenHeight, screenWidth);
		}
		params.gravity = Gravity.TOP;
		
		// The view is stored even when there is no parent to add it to, so hiding it still runs
		// the callback.
		if(contentParent!=null) {
			contentParent.addView(view, params);
		}
		this.customView = view;
		this.customViewCallback = callback;

		// customView has to be set first, because enterFullscreen sets system UI flags on it.
		enterFullscreen();// 进入全屏显示
		ciWebView.setVisibility(View.GONE);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
									 FileChooserParams fileChooserParams) {
		// The array callback is stored for showImageChangedCallback or onSelectCancel; returning
		// true commits this client to answering it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.filePathCallback = filePathCallback;
			String[] acceptTypes = fileChooserParams.getAcceptTypes();
			openChooser(acceptTypes);
		}
		return true;
	}

	/**
	 * Legacy entry point with a single-Uri callback; the capture argument is not used.
	 */
	public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
		try {
			this.mUploadMessage = uploadFile;
			String[] acceptTypes = splitAcceptTypes(acceptType);
			openChooser(acceptTypes);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Delivers at most one file: from ["a.jpg", "b.jpg"] only a.jpg's Uri is sent. A null or empty
	 * list sends an empty array on API 21+ or Uri.EMPTY on older levels, and the callback is then
	 * cleared.
	 */
	public void showImageChangedCallback(List<String> files) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (filePathCallback != null) {
					if (files != null && files.size() > 0)
						filePathCallback.onReceiveValue(new Uri[]{Uri.fromFile(new File(files.get(0)))});
					else {
						logger.e("file is null");
						filePathCallback.onReceiveValue(new Uri[]{});
					}
					filePathCallback = null;
				}
			} else {
				if (mUploadMessage != null) {
					if (files != null && files.size() > 0) {
						mUploadMessage.onReceiveValue(Uri.fromFile(new File(files.get(0))));
					} else {
						logger.e("file is null");
						mUploadMessage.onReceiveValue(Uri.EMPTY);
					}
					mUploadMessage = null;
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	// 点击取消选择视频、照片等，解除阻塞
	private void cancelFileChooser() {
		// null goes through the empty-result branch of showImageChangedCallback, which unblocks
		// the page's file input.
		showImageChangedCallback(null);
	}

	// 设置全屏（视频的状态.）
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enterFullscreen() {
		// true here means fullscreen, which hides the title bar.
		setTitleVisible(true);// 隐藏标题
		// 隐藏底部按钮.
		ciInterface.getCIActivity().setOrmBottomShow(false);
		// Rotates to landscape only if the activity was not landscape already.
		if (!landscape) ciInterface.getCIActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);// 设置全屏
		
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        // The flags go on the video view, so they apply while that view is visible.
        customView.setSystemUiVisibility(uiOptions);
	}

	// 退出全屏（视频的状态.）
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void exitFullscreen() {
		ciInterface.getCIActivity().setOrmBottomShow(true);// 显示底部按钮
		setTitleVisible(false);// 显示标题
		// Always returns to portrait rather than to any earlier portrait variant; skipped if the
		// activity was landscape at entry.
		if (!landscape) ciInterface.getCIActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	/**
	 * 取消未处理的js对话框结果，并关闭已显示的对话框
	 */
	public void dismissAllDialogs() {
		// Pending results are cancelled before their dialogs close, so every waiting JavaScript
		// call returns; a dialog that is not showing keeps its reference.
		if (alertResult != null) {
			alertResult.cancel();
			alertResult = null;
		}
		// 若之前已创建了对话框,则关闭掉.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		if (confirmResult != null) {
			confirmResult.cancel();
			confirmResult = null;
		}

		// 若之前已创建了对话框,则关闭掉.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		if (promptResult != null) {
			promptResult.cancel();
			promptResult = null;
		}

		// 若之前已创建了对话框,则关闭掉.
		if (promptDialog != null && promptDialog.isShowing()) {
			promptDialog.dismiss();
			promptDialog = null;
		}
	}

	@SuppressWarnings("rawtypes")
	protected void openFileChooser(ValueCallback uploadFile, String acceptType){
		try {
			this.mUploadMessage = uploadFile;
			String[] acceptTypes = splitAcceptTypes(acceptType);
			openChooser(acceptTypes);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	protected void openFileChooser(ValueCallback<Uri> uploadFile) {
		try {
			this.mUploadMessage = uploadFile;
			// With no accept types, openChooser falls back to the file explorer.
			openChooser(null);
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	@TargetApi(8)
	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		// Every non-null message is logged; the three known error patterns go at error level with
		// a hint and the rest at debug. super is always called.
		if (cm.message() != null) {

			// 控制台输出
			StringBuffer fullMsg = new StringBuffer();
			fullMsg.append("\n");
			fullMsg.append("文件: ").append(cm.sourceId()).append("\n");
			fullMsg.append("行号: ").append(cm.lineNumber()).append("\n");
			fullMsg.append("提示: ").append(cm.message());

			if ("Uncaught Error: Error calling method on NPObject.".equals(cm.message())) {
				fullMsg.append("\n");
				fullMsg.append("原因: ").append("方法参数不匹配！");
				logger.e(fullMsg.toString());
			} else if (null != cm.message() && cm.message().contains("has no method")) {
				fullMsg.append("\n");
				fullMsg.append("原因: ").append("方法不存在！");
				logger.e(fullMsg.toString());
			} else if (null != cm.message() && cm.message().contains("is not defined")) {
				fullMsg.append("\n");
				fullMsg.append("原因: ").append("对象未定义！");
				logger.e(fullMsg.toString());
			} else {
				logger.d(fullMsg.toString());
			}
		}
		return super.onConsoleMessage(cm);
	}

	/*
	 * 处理js中ORM插件中参数及方法回调
	 */
	private void handleJsBridgeCall(JsPromptResult result, WebView view, String payload) {

		try {
			// A non-CIWebView caller returns without confirming, so onJsPrompt's cancel ends the
			// prompt.
			if (!(view instanceof CIWebView)) {
				return;
			}

			// 从返回message中获取插件名、方法及回调标识
			String cipName = null;
			String method = null;
			String callback = null;
			String argcKey = null;
			String argc = null;
			JSONArray argv = null;
			JSONArray type = null;

			JSONObject payloadCmd = new JSONObject(payload);
			cipName = payloadCmd.optString("cipName");
			method = payloadCmd.optString("method");
			callback = payloadCmd.optString("callback");
			argcKey = payloadCmd.optString("args");
			// Arguments are passed on the side, in JBrideJavascriptInterface.argsCache under the
			// key in "args"; remove means each entry can be read only once.
			argc = JBrideJavascriptInterface.argsCache.remove(argcKey);
			if (StringUtils.isNull(argc)) {
				argv = new JSONArray();
			} else {
				argv = new JSONArray(argc);
			}
			// getJSONArray throws if "types" is missing, and type.getString throws if types is
			// shorter than args; both land in the catch below.
			type = payloadCmd.getJSONArray("types");

			// The event is recorded before the plugin is looked up, so calls to plugins that do
			// not exist are recorded too.
			CIMUtil.recordEvent(ORM.getInstance().getApplication(), "1", cipName, method,
                    payload + "\n\n参数args:" + argc);

			// 得到方法的参数
			String[] params = new String[argv.length()];

			// A JSON null inside argv reads back as the string "null". It becomes Java null only
			// when its type is "undefined": types ["undefined"] with args [null] gives [null],
			// while types ["string"] gives ["null"].
			for (int i = 0, length = argv.length(); i < length; i++) {
				String t = type.getString(i);
				String p = argv.getString(i);
				if ("undefined".equals(t) && "null".equals(p)) {
					params[i] = null;
				} else {
					params[i] = p;
				}
			}

			CIWebView ciWeb = (CIWebView) view;
			CIManager m = ciWeb.getCIManager();
			if (null == m) return;

			// get the plugin Obj
			CIPlugin abstractPlugin = m.getCIPlugin(cipName);

			if (null == abstractPlugin) {
				logger.e("[error]--plugin : " + cipName + "not exist...");
				return;
			}
			CIArgs ciArgs = new CIArgs();
			ciArgs.taskId = callback;
			ciArgs.cipName = cipName;
			ciArgs.method = method;
			// The callback id travels as taskId in CIArgs together with the plugin and method
			// names.
			Object ret = m.callMethod(abstractPlugin, method, params, ciArgs);// call the method
			if (null != ret) {
				// toString of the returned value becomes the return value of the page's prompt();
				// with a null return nothing is confirmed.
				result.confirm(ret.toString());
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	/**
	 * 设置标题是否显示
	 * 
	 * @param showFullIcon
	 *            是否全屏，true为全屏，false为普通模式
	 */
	private void setTitleVisible(boolean showFullIcon) {
		if (showFullIcon) {
			ciInterface.getRLTitleMainLayout().setVisibility(View.GONE);
		} else {
			// Restores the title only if it was visible before fullscreen began.
			if (titleVisibility == View.VISIBLE) ciInterface.getRLTitleMainLayout().setVisibility(View.VISIBLE);
		}
	}

	private String[] splitAcceptTypes(String acceptType){
		String[] acceptTypes = null;
		if(!StringUtils.isNull(acceptType)){
			if(acceptType.contains(",")){
				acceptTypes = acceptType.split(",");
			}else{
				acceptTypes = new String[]{acceptType};
			}
		}
		return acceptTypes;
	}

	private void openChooser(String[] acceptTypes){
		// 1-图片，0x10-视频
		int pickerType = 0;
		if (acceptTypes != null) {
			for (String acceptType : acceptTypes) {
				if (acceptType.startsWith("image")) {
					pickerType |= 1;
				} else if (acceptType.startsWith("video")) {
					pickerType |= 0x10;
				}
			}
		}

		if (pickerType != 0) {
			showMediaPickerDialog(pickerType);
		} else {
			//调出本地文件浏览器
			Bundle b=new Bundle();
			b.putString("path", DirUtils.getSDcardPath());
			b.putBoolean("flag", false);
			b.putString("ends", "");	
			String action = "com.zaldavan.orm.file.explorer";
			Intent intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Setting the package limits resolution to this app's own explorer activity; if none
			// resolves, the chooser is cancelled at once.
			intent.setPackage(ORM.getInstance().getPackageName());
			intent.putExtras(b);
			ComponentName resInfo = intent.resolveActivity(ciInterface.getCIActivity().getPackageManager());
			if (resInfo != null) {
				ciInterface.getCIActivity().startActivityForResult(intent, 12658);
				// Set only after the explorer has started, so onActivityResult treats its result
				// as a picker result.
				hookOnResult = true;
			} else {
				cancelFileChooser();
			}
		}
	}

	/*
	 * 显示手机相册或拍摄选择弹出框
	 *
	 * @param pickerType 上传的文件类型(1-图片，0x10-视频)
	 */
	private void showMediaPickerDialog(int pickerType) {
		try {
			JSONObject configNow = new JSONObject();
			JSONObject cancel = new JSONObject();
			cancel.put("title", ciInterface.getCIActivity().getString(R.string.aa_orm_cancel));
			cancel.put("color", "#aaaaaa");
			configNow.put("cancel", cancel);
			configNow.put("canceledOnTouchOutside", 1);
			JSONArray items = new JSONArray();
			//判断是否包含图像格式
			if ((pickerType & 1) == 1) {
				JSONObject camera = new JSONObject();
				camera.put("title", ciInterface.getCIActivity().getString(R.string.picker_take_photo));
				camera.put("color", "#000000");
				items.put(camera);

				JSONObject photoAblum = new JSONObject();
				photoAblum.put("title", ciInterface.getCIActivity().getString(R.string.picker_phone_album));
				photoAblum.put("color", "#000000");
				items.put(photoAblum);
			}
			//判断是否包含视频格式
			if ((pickerType & 0x10) == 0x10) {
				JSONObject video = new JSONObject();
				video.put("title", ciInterface.getCIActivity().getString(R.string.picker_record_video));
				video.put("color", "#000000");
				items.put(video);

				JSONObject videoAlbum = new JSONObject();
				videoAlbum.put("title", ciInterface.getCIActivity().getString(R.string.picker_phone_video));
				videoAlbum.put("color", "#000000");
				items.put(videoAlbum);
			}
			configNow.put("item", items);
			if(actionSheetDialog == null) {
				actionSheetDialog = new ActionSheetListDialog(ciInterface.getCIActivity());
			}
			actionSheetDialog.setData(configNow, ciInterface.getCIActivity().getString(R.string.picker_switch_media));
			actionSheetDialog.setOnItemClickListener(new ActionSheetListDialog.OnItemClickListener() {
				@Override
				public void onItemClickListener(String title, int position) {
					// A position of -1 is treated as a cancel.
					if (position != -1) {
						CIManager m = ciWebView.getCIManager();
						if (m == null) {
							cancelFileChooser();
						} else {
							// Items are matched by comparing their title text with the same string
							// resources used to build them, so each title must match exactly.
							if (title.equals(ciInterface.getCIActivity().getString(R.string.picker_take_photo))) {
								CIPlugin cipCamera = m.getCIPlugin("cipCamera", true);
								if (cipCamera != null) {
									CIArgs cia = new CIArgs();
									cia.taskId = "";
									cia.cipName = "cipCamera";
									cia.method = "open";
									// hookOnResult and mediaType are set before the plugin call so
									// that onActivityResult can route the result to the matching
									// handler.
									hookOnResult = true;
									mediaType = 0;
									m.callMethod(cipCamera, "open", new String[]{}, cia);
								}
							} else if (title.equals(ciInterface.getCIActivity().getString(R.string.picker_phone_album))) {
								CIPlugin cipImage = m.getCIPlugin("cipImage", true);
								if (cipImage != null) {
									CIArgs cia = new CIArgs();
									cia.taskId = "";
									cia.cipName = "cipImage";
									cia.method = "openPicker";
									hookOnResult = true;
									mediaType = 1;
									m.callMethod(cipImage, "openPicker", new String[]{"1", "1"}, cia);
								}
							} else if (title.equals(ciInterface.getCIActivity().getString(R.string.picker_record_video))) {
								CIPlugin cipFile = m.getCIPlugin("cipVideo", true);
								if (cipFile != null) {
									CIArgs cia = new CIArgs();
									cia.taskId = "";
									cia.cipName = "cipVideo";
									cia.method = "recordNative";
									hookOnResult = true;
									mediaType = 2;
									m.callMethod(cipFile, "recordNative", new String[]{"{}"}, cia);
								}
							} else if (title.equals(ciInterface.getCIActivity().getString(R.string.picker_phone_video))) {
								CIPlugin cipImage = m.getCIPlugin("cipImage", true);
								if (cipImage != null) {
									CIArgs cia = new CIArgs();
									cia.taskId = "";
									cia.cipName = "cipImage";
									cia.method = "openVideoPicker";
									hookOnResult = true;
									mediaType = 3;
									m.callMethod(cipImage, "openVideoPicker", new String[]{"0"}, cia);
								}
							} else {
								cancelFileChooser();
							}
						}
					} else {
						cancelFileChooser();
					}
				}
			});
			actionSheetDialog.show();
		} catch (Exception e) {
			// If building or showing the sheet fails, the chooser is cancelled so the page's
			// callback is answered.
			logger.e(e);
			cancelFileChooser();
		}
	}

	private Object invokeIntentHandler(CIPlugin cip, String methodName, Intent data) {
		try {
			// getDeclaredMethod searches only the plugin's own class for a method taking one
			// Intent. Any reflection failure, such as a missing or inaccessible method, is logged
			// and returns null, which the callers turn into a cancel or an empty result.
			Method getCameraPath = cip.getClass().getDeclaredMethod(methodName, Intent.class);
			if (getCameraPath != null) {
				return getCameraPath.invoke(cip, data);
			} else {
				return null;
			}
		} catch (Exception e) {
			logger.e(e);
			return null;
		}
	}
}
