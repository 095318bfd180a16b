/*
 * Launch activity that first shows StartFragment and also hosts NewCheckAppFragment, then moves
 * the user on to the first page. onCreate rejects a relaunch that was brought to front and clears
 * the local data, the phone cache files and the watermark set. It optionally starts a foreground
 * service, shows StartFragment and, when CIMUtil.safeMode is on, exits the app on a rooted, hooked
 * or emulated device. goFirstPage, called by NewCheckAppFragment, handles the phone permission
 * according to the cip_phone_permission meta-data, then may clear the WebView cache, finishes and
 * hands off to CIGlobalXmlManager.jumpFirst. debugFlag decides whether onDestroy reports page
 * statistics.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.webkit.WebView;

import com.zaldavan.orm.base.RLConst;
import com.zaldavan.orm.base.count.OrmCountUtil;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.safe.CheckHook;
import com.zaldavan.orm.base.safe.CheckRoot;
import com.zaldavan.orm.base.safe.EmulatorDetector;
import com.zaldavan.orm.base.three.IPushFactory;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.LocalDataUtil;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.cibase.service.AppForegoundService;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import java.util.HashMap;

/**
 * 启动页面
 *
 */
public class StartActivity extends BaseFragmentActivity {
	

	// VPN请求码
	private static final int START_VPN = 4000;
	

	// Fragment的管理
	private StartFragment startFragment;
	/**
	 * Created in onCreate with the launch intent extras and shown when showFragment is called with
	 * haveStartFragment false.
	 */
	private NewCheckAppFragment checkAppFragment;


	// 统计标志位
	private boolean debugFlag = true;
	// 页面id
	private String pageId = "";

	/**
	 * Dialog shown when the phone permission is denied; it is built at the end of onCreate, and
	 * goFirstPage shows it only if it exists.
	 */
	private ChooseDialog dialog = null;

	// 广播接收器
	private BroadcastReceiver receiver = null;

	private boolean firstFlag = true;

	/**
	 * A throwaway WebView is created only to call clearCache(true), which clears the app's WebView
	 * cache, then destroyed; errors are logged and ignored.
	 */
	private void clearWebViewCache(){
		try{
			// 1:清除浏览器缓存
			if("1".equals(PreferCIUtils.getInstance(getRLActivity()).getDefaultValueByKey("defaultCleanBrowserCache"))) {
				WebView webView = new WebView(this);
				webView.clearCache(true);
				webView.removeAllViews();
				webView.destroy();
			}
		}catch (Exception e){
			logger.w(e);
		}
	}

	/**
	 * 清理缓存并跳转到首页
	 */
	private void requestOtherPermission() {
		// Finishes this activity first, then asks CIGlobalXmlManager to open the first page with
		// false as its flag.
		clearWebViewCache();
		finish();
		CIGlobalXmlManager.getInstance(getRLActivity()).jumpFirst(getRLActivity(), false);
	}

	// 真正进入主页面逻辑
	public void goFirstPage() {
		// Meta-data value "2" skips the permission request entirely; for any other value the phone
		// permission is requested and the outcome decides the path.
		String phonePermissionEnable = CIMUtil.getRLMetaDataValue(getRLActivity(),"cip_phone_permission");
		if("2".equals(phonePermissionEnable)){
			requestOtherPermission();
			return;
		}
		requestPermission(new PermissionUtils.REQUESTCODE[] { PermissionUtils.REQUESTCODE.CODE_PHONE }, new PermissionUtils.PermissionGrant() {
			@Override
			public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
				requestOtherPermission();
			}

			@Override
			public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
				// On denial, meta-data "1" still continues; any other value shows the dialog,
				// whose buttons open settings or exit the app.
				String phonePermissionEnable = CIMUtil.getRLMetaDataValue(getRLActivity(),"cip_phone_permission");
				if("1".equals(phonePermissionEnable)){
					requestOtherPermission();
				}else {
					if(dialog!=null){
						dialog.show();
					}
				}
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the result on to both fragments; NewCheckAppFragment acts only on request code
		// 1000.
		if (checkAppFragment != null) {
			checkAppFragment.onActivityResult(requestCode, resultCode, data);
		}

		if (startFragment != null) {
			startFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so pressing back has no effect on this screen.
		logger.e("返回按键已屏蔽！！！！");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The caches and the watermark set are cleared after the base onCreate and after the
		// brought-to-front check, so a rejected relaunch leaves them untouched.
		super.onCreate(savedInstanceState);
		// 被带到前台的重复启动直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// Clearing debugFlag before finishing keeps onDestroy from reporting statistics for
			// this rejected instance.
			logger.e("---异常启动---异常启动--111-");
			debugFlag = false;
			finish();
			return;
		}
		// 删除application的本地缓存集合
		LocalDataUtil.getInstance().clean();
		// 删除缓存目录下的文件
		FileUtils.deleteDirFiles(DirUtils.getInstance().getPhoneCache());

		// 重置水印集合
		RLConst.waterMarkSet = new HashMap<>();
		setContentView(R.layout.orm_widget_l_n_start_main);

		// nanoTime gives an id for this page instance, used later by the statistics call in
		// onDestroy.
		pageId = "" + System.nanoTime();

		// 加载fragment
		startFragment = new StartFragment();
		checkAppFragment = new NewCheckAppFragment();

		// Both fragments get the same launch extras.
		startFragment.setArguments(getIntent().getExtras());
		checkAppFragment.setArguments(getIntent().getExtras());

		// 配置常驻服务时启动前台服务
		if ("true".equals(CIMUtil.getRLMetaDataValue(getRLActivity(), "cip_long_service"))) {
			startService(new Intent(this, AppForegoundService.class));
		}

		// 获取StartActivity的intent信息
		boolean messageData = true;
		if (getIntent() != null) {
			// A missing "data" extra counts as true.
			messageData = getIntent().getBooleanExtra("data", true);
		}

		// needX9X且data为true时不做统计
		if (CIMUtil.needX9X && messageData) {
			debugFlag = false;
		}

		// The first start is stored only when statistics are enabled for this launch.
		if (debugFlag && PreferCIUtils.getInstance(getRLActivity()).getFirstStart()) {// 第一次进入应用
			PreferCIUtils.getInstance(getRLActivity()).storeFirstStart();
		}
		// Shows StartFragment without animation.
		showFragment(true, false);

		// Each detection that fires calls exitApp and returns before the permission dialog is
		// built, so dialog stays null on those paths; a Wi-Fi proxy only shows a toast.
		if (CIMUtil.safeMode(getRLActivity())) {// 安全模式下检测设备环境

			if (CheckRoot.isDeviceRooted()) {// 检测进入应用是否为Root 手机
				logger.e("===>root");
				ORM.getInstance().exitApp();
				return;
			}

			if (CheckHook.isHook(getRLActivity())) {
				logger.e("===>hook");
				ORM.getInstance().exitApp();
				return;
			}

			if (EmulatorDetector.isEmulator(getRLActivity())) {
				logger.e("===>emulator");
				ORM.getInstance().exitApp();
				return;
			}

			if (DeviceUtils.isWifiProxy(getRLActivity())) {
				RLToast.showRLToast(getRLActivity(), ResUtils.getRes(this).getString("cw_sa_net_notice"));
			}
		}

		String message = String.format(getString(R.string.cw_permission_phone_content),DeviceUtils.getAppName(getRLActivity()));
		dialog = new ChooseDialog(getRLActivity(),message, getString(R.string.cw_permission_phone_title), getString(R.string.cw_permission_phone_shezhi), getString(R.string.cw_permission_phone_cancel));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setListener(new ChooseDialog.OnChooseDialogListener() {
			@Override
			public boolean onChooseDialog(ChooseDialog dialog, int button) {
				// Button 1 opens app settings and leaves the dialog up; any other button dismisses
				// it and exits the app.
				if(button == 1) {
					PermissionUtils.setting(getRLActivity());
				}else {
					dialog.dismiss();
					ORM.getInstance().exitApp();
				}
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 不支持计数的页面不走统计
		if (debugFlag) {
			// Reports destruction with the pageId from onCreate; it is skipped for rejected
			// relaunches and for needX9X launches with data true.
			OrmCountUtil.onDestoryFirst(this, StartActivity.class.getName(), pageId);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// 对第三方应用做pause的统计
		IPushFactory.getInstance(this).onPause(getRLActivity());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 对第三方应用做resume的统计
		IPushFactory.getInstance(this).onResume(getRLActivity());
		if (firstFlag) {
			firstFlag = false;
		}
	}
	

	public void showFragment(boolean haveStartFragment, boolean needAnim) {
		// Skips the transaction once the activity is finishing, for example after the relaunch
		// check in onCreate.
		if (isFinishing()) {
			return;
		}

		BaseFragment fragment = startFragment;
		if (!haveStartFragment) {// 检测页面
			fragment = checkAppFragment;
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (needAnim) {
			ft.setCustomAnimations(R.anim.orm_widget_fade_in, R.anim.orm_widget_hold_anim);
		}
		ft.replace(R.id.content_frame, fragment);
		// commitAllowingStateLoss lets the swap go through even after state has been saved, so it
		// can be lost if the activity is restored.
		ft.commitAllowingStateLoss();
	}

}
