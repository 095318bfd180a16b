/*
 * Shows the version-check screen inside StartActivity: it picks a portrait or landscape
 * background, builds a CheckUpdate that starts checking on its own, and reacts to its callbacks.
 * When the check completes, or fails with any error code other than 6, bindTitleBarViews either
 * goes straight on (saved login status 0) or first runs the AppCheckFactory checks.
 * jumpToFirstPage keeps the page visible until at least 2000 ms after onViewCreated set startTime,
 * reports a checkUpdate statistics event tagged with this visit's uuid, then calls
 * StartActivity.goFirstPage. The host activity must be a StartActivity, because it is cast to one
 * before navigating.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldavan.orm.base.iapp.OnAllCheckOverListener;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.three.ICountFactory;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UserAgent;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.cibase.checkupdate.CheckUpdate;
import com.zaldavan.orm.lib.cibase.iapp.AppCheckFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** 检查更新页面 */
public class NewCheckAppFragment extends BaseFragment {

	// 页面开始检测的时间
	private long startTime = 0;

	/**
	 * Pending delayed navigation posted on handler; it is kept so that a newer jump or onDestroy
	 * can cancel it before it runs.
	 */
	private Runnable delayedJumpTask = null;
	/**
	 * Random id created in onViewCreated and sent with every statistics event from this visit, so
	 * all events from one visit share it.
	 */
	private String uuid ;
	private ResUtils res = null;

	private ImageView backgroundView = null;

	private TextView progressText = null;

	private String appUiUrl;// 应用背景竖屏地址
	private String appUiUrlLand;// 应用背景横屏地址
	/**
	 * Built in applyDefaultTopBarStyle and rebuilt on request code 1000; it is released before
	 * that rebuild and again in onDestroy.
	 */
	private CheckUpdate checkUpdate = null;

	/**
	 * Created on the thread that constructs the fragment, so the delayed jump runs on that
	 * thread's looper.
	 */
	private Handler handler = new Handler();

	/**
	 * Opens StartActivity, which hosts this fragment, instead of showing the fragment directly.
	 */
	public static void accessIn(Activity activity) {
		activity.startActivity(new Intent(activity, StartActivity.class));
	}

	/**
	 * 动态调整页面
	 */
	private void applyPageConfig() {
		// Needs mainView already inflated, so this runs from onViewCreated; backgroundView must be
		// found before updateBackground uses it.
		progressText = (TextView) mainView.findViewById(R.id.progressText);
		backgroundView = (ImageView) mainView.findViewById(R.id.background);
		int currentRotation = this.getResources().getConfiguration().orientation;
		updateBackground(currentRotation);
		backgroundView.setVisibility(View.VISIBLE);
	}

	@Override
	public int getLayoutId() {
		return R.layout.orm_widget_check_update_main;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Request code 1000 releases the current CheckUpdate and starts a fresh check by building
		// a new one.
		if (requestCode == 1000) {
			if (checkUpdate != null) {
				checkUpdate.release();
			}
			applyDefaultTopBarStyle();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the background again for the new orientation, using the URLs read in
		// onViewCreated; preferences are not read again here.
		updateBackground(newConfig.orientation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// res is needed by onViewCreated and updateBackground, so it must be set before the view
		// exists.
		res = ResUtils.getRes(getRLActivity());
	}

	@Override
	public boolean needCount() {
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Cancels a pending jump so goFirstPage is not called after the fragment is gone.
			if (delayedJumpTask != null) {
				handler.removeCallbacks(delayedJumpTask);
				delayedJumpTask = null;
			}
			if (null != checkUpdate) {
				checkUpdate.release();
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	@Override
	public void onViewCreated(View contentView, Bundle savedInstanceState) {
		super.onViewCreated(contentView, savedInstanceState);

		// 每次进入生成唯一标识，用于统计上报
		uuid = UUID.randomUUID().toString();
		// Order matters: the URLs must be loaded before applyPageConfig draws the background, and
		// startTime must be set before the check starts, since jumpToFirstPage measures the
		// minimum display time from it.
		setStatusBarHoldTxtColorType("1");
		setRLTitle(res.getString("cw_check_app_title"));
		this.appUiUrl = PreferCIUtils.getInstance(getRLActivity()).getCheckAppUIUrl();
		this.appUiUrlLand = PreferCIUtils.getInstance(getRLActivity()).getCheckAppUIUrlLand();
		applyPageConfig();
		startTime = System.currentTimeMillis();
		applyDefaultTopBarStyle();
	}

	/**
	 * 动态更新背景
	 */
	private void updateBackground(int currentRotation) {
		// Each orientation tries its saved image path first; if the path is empty or no drawable
		// loads, it falls back to orm_app_background, or to orm_app_start_background when that
		// resource id is 0. Any orientation other than portrait uses the landscape URL.
		if (currentRotation == Configuration.ORIENTATION_PORTRAIT) {
			if (StringUtils.notNull(appUiUrl)) {
				Drawable dr = CIMUtil.getDrawableFromPath(getRLActivity(), appUiUrl);
				if (dr != null) {
					backgroundView.setImageDrawable(dr);
				} else {
					if (res.getResDrawableID("orm_app_background") != 0) {
						backgroundView.setImageResource(res.getResDrawableID("orm_app_background"));
					} else {
						backgroundView.setImageResource(res.getResDrawableID("orm_app_start_background"));
					}
				}
			} else {
				if (res.getResDrawableID("orm_app_background") != 0) {
					backgroundView.setImageResource(res.getResDrawableID("orm_app_background"));
				} else {
					backgroundView.setImageResource(res.getResDrawableID("orm_app_start_background"));
				}
			}
		} else {
			if (StringUtils.notNull(appUiUrlLand)) {
				Drawable dr = CIMUtil.getDrawableFromPath(getRLActivity(), appUiUrlLand);
				if (dr != null) {
					backgroundView.setImageDrawable(dr);
				} else {
					if (res.getResDrawableID("orm_app_background") != 0) {
						backgroundView.setImageResource(res.getResDrawableID("orm_app_background"));
					} else {
						backgroundView.setImageResource(res.getResDrawableID("orm_app_start_background"));
					}
				}
			} else {
				if (res.getResDrawableID("orm_app_background") != 0) {
					backgroundView.setImageResource(res.getResDrawableID("orm_app_background"));
				} else {
					backgroundView.setImageResource(res.getResDrawableID("orm_app_start_background"));
				}
			}
		}
	}

	/**
	 * 初始化默认checkUpdate
	 */
	private void applyDefaultTopBarStyle() {

		// Building with setAutoCheck(true) is what starts the check here; the listener drives
		// every step after it.
		checkUpdate = new CheckUpdate.Builder(getRLActivity()).setIgnored(false)// 是否忽略版本号
				.setShowInstallDialog(false)// 安装完后是否显示安装完成dialog
				.setAutoCheck(true)// 自动检测
				.setListener(new CheckUpdate.OnStatusChangeLinstener() {
					@Override
					public void onStatus(int state, String message) {
						logger.e("------------state:" + state + " msg:" + message);
						// Shows each status message from the checker as the page's progress text.
						progressText.setText(message);
					}

					@Override
					public void onProgress(int state, String message, int progress) {
						logger.e("-------onFileDownloadProgress-----progress:" + progress);
					}

					@Override
					public void onError(int state, int errorCode, String errorMessage) {
						logger.e("-------onError-----errorCode:" + errorCode);
						// Error 6 clears the H5-installed flag and closes the activity. It then
						// restarts StartActivity unless defaultCheckUpdateType is empty or "0". No
						// jump to the first page happens on this path.
						if (errorCode == 6) {// 安装模板失败
							PreferCIUtils.getInstance(getRLActivity()).setH5Installed(false);// 若安装模板不成功，标记应用未安装模板
							RLToast.showRLToast(getRLActivity(), getRLActivity().getString(R.string.cw_install_template_error));
							getRLActivity().finish();
							// 检测类型不为0时，重新进入启动页面
							String type = PreferCIUtils.getInstance(getRLActivity()).getDefaultValueByKey("defaultCheckUpdateType");
							if (!StringUtils.isNull(type) && !type.equals("0")) {
								Intent intent = new Intent(getRLActivity(), StartActivity.class);
								getRLActivity().startActivity(intent);
							}
						} else {
							// 检测更新异常后，继续后续跳转
							bindTitleBarViews();
						}
					}

					@Override
					public void onCheckComplete() {
						logger.e("-------onComplete-----");
						// 检测更新完成后，继续后续跳转
						bindTitleBarViews();
					}
				}).build();

	}

	/**
	 * 根据登录状态进行应用检测，然后跳转到首页
	 */
	private void bindTitleBarViews() {
		// The step passed on goes into the statistics title and tells which path led to the jump:
		// 0 means no saved login, 1 means the checks passed, 2 means they failed.
		if (PreferPJUtils.getInstance(getRLActivity()).getSaveLoginStatus() == 0) {
			jumpToFirstPage(0);
		} else {
			AppCheckFactory.init(getRLActivity(), CIPluginXmlManager.getInstance(getRLActivity()).getAppCheckConfig(), new OnAllCheckOverListener() {
				@Override
				public void onAllCheckOver(boolean isCheckSuccess, String errMessage) {
					try {
						if (isCheckSuccess) {
							jumpToFirstPage(1);
						} else {
							RLToast.showRLToast(getRLActivity(), errMessage);
							// 检测失败后，清除登录状态并跳转页面
							PreferPJUtils.getInstance(getRLActivity()).storeLoginStatus(0);
							PreferPJUtils.getInstance(getRLActivity()).storeSaveLoginStatus(0);
							jumpToFirstPage(2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	// 跳转页面
	private void jumpToFirstPage(final int step) {
		// Milliseconds elapsed since onViewCreated recorded startTime.
		long currentTime = System.currentTimeMillis() - startTime;
		logger.e("================>currentTime:" + currentTime);
		// 启动页面至少显示2秒
		if (currentTime < 2000) {
			// Any jump already posted is cancelled, so only the latest step is reported and
			// goFirstPage is called only once.
			if (delayedJumpTask != null) {
				handler.removeCallbacks(delayedJumpTask);
				delayedJumpTask = null;
			}

			delayedJumpTask = new Runnable() {
				@Override
				public void run() {
					// Null check because the task may run after the fragment has lost its
					// activity.
					if (getRLActivity() != null) {
						setupBackButton("版本检测完成,跳转到首页,1,"+step, "1", "");
						((StartActivity) getRLActivity()).goFirstPage();
					}
				}
			};
			// Waits out the rest of the two seconds: with 700 ms elapsed, the task is posted 1300
			// ms later; at 2000 ms or more, the else branch navigates at once.
			currentTime = 2000 - currentTime;// 2000-loadtime,保证2秒钟都能看到
			logger.e("================>currentTime:" + currentTime);
			handler.postDelayed(delayedJumpTask, currentTime);
		} else {
			if (delayedJumpTask != null) {
				handler.removeCallbacks(delayedJumpTask);
				delayedJumpTask = null;
			}
			if (getRLActivity() != null) {
				setupBackButton("版本检测完成,跳转到首页,1,"+step, "1", "");
				((StartActivity) getRLActivity()).goFirstPage();
			}
		}
	}

	/** 上报版本检测统计事件 */
	private void setupBackButton(String title, String action, String error) {
		try {
			// Builds one JSON object with title, uuid, result, error, a millisecond timestamp and
			// the user agent, and sends it as the single "data" entry of a checkUpdate event; any
			// failure is logged and not rethrown.
			Map<String, String> map = new HashMap<String, String>();
			JSONObject output = new JSONObject();
			output.put("title", title);
			output.put("uuid", uuid);
			output.put("result", action);
			output.put("error", error);
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String date = sDateFormat.format(new Date(System.currentTimeMillis()));
			output.put("time", date);
			output.put("User-Agent", UserAgent.getInstance(getRLActivity()).getUserAgent());
			map.put("data", output.toString());
			ICountFactory.getInstance(getRLActivity()).onEvent(getRLActivity(), "checkUpdate", map);
		} catch (Exception e) {
			logger.e(e);
		}
	}

}
