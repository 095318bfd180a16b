/*
 * Base activity that gives its subclasses a shared status bar and title bar, a loading dialog, a
 * watermark overlay and transition animations. onCreate reads the screen-capture and
 * translucent-status preferences and creates the loading dialog. Each setContentView(int) then
 * applies the status-bar height and colors, the title-bar background, the title color and the back
 * icon from PreferCIUtils defaults, so these steps act only on views present in the inflated
 * layout. The watermark text and spacing live in the shared RLConst.waterMarkSet map, and onResume
 * redraws from it, so a watermark set in one activity reappears in later resumed activities.
 * startActivity, startActivityForResult and finish(boolean) wrap navigation in JumpMode calls, and
 * openAppScheme launches other apps through a prefix whitelist, falling back to a toast or an
 * install dialog.
 */
package com.zaldavan.orm.base.ui.page;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.RLConst;
import com.zaldavan.orm.base.fit.FitFactory;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.three.ICountFactory;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.ui.dialog.LoadingDialog;
import com.zaldavan.orm.base.ui.view.WaterMarkBg;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.JumpMode;
import com.zaldavan.orm.base.utils.OperateUtil;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StatusBarUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import org.json.JSONObject;

public class BaseFragmentActivity extends AppCompatActivity {
	/**
	 * Stays null until onCreate creates it, and also stays null when onCreate returns early, so
	 * showLoading and dismissLoading check for null and then do nothing.
	 */
	private LoadingDialog loadingDialog = null;
	protected Fragment currentFragment = null;
	/**
	 * Starts true but onCreate overwrites it with the translucent-status preference. When false,
	 * the steps for status-bar height, background color and text color are skipped, and
	 * setStatusBarExtend hides the hold view.
	 */
	protected boolean modifyStatusBar = true;
	private PermissionUtils.PermissionGrant permissionGrant;

	/**
	 * Runs from setContentView(int) because it looks up views in the layout just inflated. Any
	 * exception stops the remaining steps and is only printed.
	 */
	private void initStatusAndTitleBar(){
		try{
			logger.e("00000900000");
			if(modifyStatusBar){
				// Created only in translucent mode; onConfigurationChanged checks for null before
				// using it.
				bug5497Workaround = new AndroidBug5497Workaround(this);
			}
			
			adjustStatusBarHeight();
			//设置状态条、标题栏背景及字体颜色
			setStatusBarExtend("0".equals(PreferCIUtils.getInstance(this).getDefaultStatusBarExtend()));
			setStatusBarHoldBgColor(PreferCIUtils.getInstance(this).getDefaultStatusBarBgColor());
			setStatusBarHoldTxtColorType(PreferCIUtils.getInstance(this).getDefaultStatusBarTxtColorType());
			
			View titleMain = getRLTitleMainLayout();
			if(titleMain != null){
				CIMUtil.setViewBackground(getRLActivity(), titleMain, PreferCIUtils.getInstance(this).getDefaultTitleBarBg());
			}
			setRLTitleColor(PreferCIUtils.getInstance(getRLActivity()).getDefaultTitleBarTitleColor());
			
			//设置左侧图标
			setBackBtnImg(PreferCIUtils.getInstance(getRLActivity()).getDefaultTitleBarBackBtnImg());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void openAppScheme(Context context, String url, String notInstallTip, String downloadUrl,
			String extraData, boolean needFit){
		try{
			if(StringUtils.notNull(url) && url.startsWith("{") && url.endsWith("}")){
				JSONObject urlJson = new JSONObject(url);
				url = JsonUtils.getString(urlJson, "android");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}
		
		try{
			// Same unwrapping for the download address, but a parse failure is only printed and
			// the raw value is kept.
			if(StringUtils.notNull(downloadUrl) && downloadUrl.startsWith("{") && downloadUrl.endsWith("}")){
				JSONObject urlJson = new JSONObject(downloadUrl);
				downloadUrl = JsonUtils.getString(urlJson, "android");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		try{
			if(StringUtils.notNull(url)){
				boolean allowed = true;
				//传递JSON格式串，不进行白名单检查
				if(!url.startsWith("{")){
					String appList = CIMUtil.getRLMetaDataValue(context, "cip_appwhite_key");
					// An empty whitelist allows every url. A non-empty one denies the url until
					// one of its entries is a prefix of it.
					if(StringUtils.notNull(appList)){
						allowed = false;
						if(appList.contains(",")){
							String[] arrayAppList = appList.split(",");
							for(String app : arrayAppList){
								if(url.startsWith(app)){
									allowed = true;
									break;
								}
							}
						}else{
							if(url.startsWith(appList)){
								allowed = true;
							}
						}
					}
				}

				// market, http and https urls are opened even when the whitelist rejects them.
				if(allowed || url.startsWith("market://")
						|| url.startsWith("http://") || url.startsWith("https://")){
					try{
						if(url.startsWith("{")){
							JSONObject jsonParams = new JSONObject(url);
							String packageName = JsonUtils.getString(jsonParams, "packageName");
							String clazzName = JsonUtils.getString(jsonParams, "clazzName");
							Intent intent = new Intent();
							// A new-task flag lets the launch work when the passed context is not
							// an Activity.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setComponent(new ComponentName(packageName, clazzName));
							context.startActivity(intent);
						}else{
							url = url + extraData;
							logger.e(url);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							context.startActivity(intent);
						}
					}catch(Exception ex){
						logger.e(ex);
						if(StringUtils.isNull(notInstallTip)){
							notInstallTip = ResUtils.getRes(this).getString("cw_bfa_app_not_install");
						}
						if(StringUtils.isNull(downloadUrl)){
							RLToast.showRLToast(context, notInstallTip);
						}else{
							// Only one install dialog is tracked; a visible earlier one is
							// dismissed before the new one replaces it.
							if(chooseDialog != null && chooseDialog.isShowing()){
								chooseDialog.dismiss();
								chooseDialog = null;
							}
							chooseDialog = new ChooseDialog(getRLActivity(), notInstallTip, ResUtils.getRes(this).getString("orm_widget_app_not_install_title"), getString(R.string.aa_orm_install));
							chooseDialog.setCancelable(false);
							final String fianlDownloadUrl = downloadUrl;
							final boolean fianlNeedFit = needFit;
							chooseDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
								@Override
								public boolean onChooseDialog(ChooseDialog chooseDialog, int type) {
									// Only choice type 1 opens the download address; every other
									// type does nothing here. The listener always returns false.
									switch (type) {
									case 1:
										try{
											// Without needFit the address opens through this
											// activity's startActivity, so it also gets the
											// default JumpMode transition. With needFit it goes to
											// FitFactory.jumpPage instead.
											if(!fianlNeedFit){
												Intent intent = new Intent();
												intent.setAction(Intent.ACTION_VIEW);
												Uri content_url = Uri.parse(fianlDownloadUrl);
												intent.setData(content_url);
												startActivity(intent);
											}else{
												FitFactory.getInstance(BaseFragmentActivity.this).jumpPage(BaseFragmentActivity.this, "CI", fianlDownloadUrl, "{\"backToClose\":1}", "", 1000);
												
											}
										}catch(Exception ex){
											ex.printStackTrace();
										}
										break;
									default:
										break;
									}
									return false;
								}
							});
							chooseDialog.show();
						}
					}
				}else{
					// Reached when the whitelist rejects the url and it is not a market or web
					// url. An error toast is shown.
					logger.e("-------------不支持打开的应用scheme--url : " + url);
					RLToast.showRLToast(context, ResUtils.getRes(this).getString("cw_bfa_error_oper"));
				}
			}else{
				logger.e("----------url 不能为空！");
			}
		}catch(Exception ex){
			logger.e(ex);
		}
	}
	/**
	 * The install dialog currently tracked; it is cleared in onDestroy.
	 */
	ChooseDialog chooseDialog = null;
	
	/**
	 * The text currently drawn, compared so identical content is not redrawn.
	 */
	private String watermarkText = "";
	private AndroidBug5497Workaround bug5497Workaround = null;
	private ImageView watermarkView;

	/**
	 * Redraws only when the text changes, so new spacing with the same text keeps the old drawing.
	 * Empty content removes an existing overlay. The shared map is written every time, which makes
	 * activities resumed later pick up the value.
	 */
	private void updateWatermark(String content, String spaceWidth, String spaceHeight){
		if(!StringUtils.isNull(content)){
			if(!content.equals(watermarkText)){
				drawWatermark(content, spaceWidth, spaceHeight);
			}
		}else{
			if(!StringUtils.isNull(watermarkText)){
				removeWatermark();
			}
		}
		watermarkText = content;
		RLConst.waterMarkSet.put("mark", content);
		RLConst.waterMarkSet.put("space_width", spaceWidth);
		RLConst.waterMarkSet.put("space_height", spaceHeight);
	}

	/**
	 * showType 2 shows only the image, 3 shows image and text, and any other value shows only the
	 * text. Hiding uses INVISIBLE, so the layout keeps its space.
	 */
	private void setLeftLayoutShow(boolean show, int showType){
		View leftLayout = getLeftLayout();
		if(leftLayout != null){
			if(show){
				leftLayout.setVisibility(View.VISIBLE);
				if(showType == 3){
					getLeftImage().setVisibility(View.VISIBLE);
				}else{
					if(showType == 2){
						getLeftImage().setVisibility(View.VISIBLE);
						getLeftText().setVisibility(View.GONE);
						// Returns early so the text, already hidden, is not made visible again
						// below.
						return;
					}else{
						getLeftImage().setVisibility(View.GONE);
					}
				}
				getLeftText().setVisibility(View.VISIBLE);
			}else{
				leftLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void removeWatermark(){
		if(watermarkView != null){
			logger.e("removeWatermark");
			// Detaches the overlay from the parent that addContentView placed it in.
			ViewGroup parent = (ViewGroup)watermarkView.getParent();
			parent.removeView(watermarkView);
			watermarkView = null;
		}
	}
	
	private void drawWatermark(String content, String spaceWidth, String spaceHeight){
		// Removing first keeps at most one overlay. The new one is added through addContentView
		// with full-size parameters over the existing content.
		removeWatermark();
		watermarkView = new ImageView(this);
		watermarkView.setImageDrawable(new WaterMarkBg(this, content, spaceWidth, spaceHeight));
		logger.e("drawWatermark");
		watermarkView.bringToFront();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(watermarkView, params);
	}

	/**
	 * 动态设置状态栏高度
	 */
	private void adjustStatusBarHeight(){
		try{
			if(modifyStatusBar){
				View holdView = this.findViewById(R.id.statusBarHold);
				if(holdView != null){
					ViewGroup.LayoutParams statusParams = holdView.getLayoutParams();
					// Sizes the hold view to the status-bar height reported by StatusBarUtil, so
					// it fills the area behind the translucent bar.
					statusParams.height = StatusBarUtil.getStatusBarHeight(getRLActivity());
					logger.e("---status bar height--" + statusParams.height);
					holdView.setLayoutParams(statusParams);
					holdView.invalidate();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Default false; nothing in this class reads it.
	 */
	public boolean isNeedBarExtend(){
		return false;
	}
	
	/**
	 * 隐藏、关闭转圈
	 */
	public void dismissLoading(){
		try{
			// Only hides the dialog; the same object is reused by the next showLoading.
			if(loadingDialog != null){
				if(loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}else{
					logger.e("loading dialog not show!!!");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * 隐藏对话框
	 * 
	 */
	public void dismissRlDialog(int dlgId){
		try{
			// Drops the managed dialog so a later showDialog with the same id builds it again.
			removeDialog(dlgId);
		}catch(Exception ex){
			logger.e(ex);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try{
			// Every event except ACTION_UP, including each move, notifies the OperateUtil
			// listener, so one gesture can notify many times. Errors are only printed, so normal
			// dispatch still runs.
			if(ev.getAction() != MotionEvent.ACTION_UP){
				if(OperateUtil.getInstance(this).getLinstener() != null){
					OperateUtil.getInstance(this).getLinstener().onOper();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return super.dispatchTouchEvent(ev);
	}

	public void doBack(View view){
		logger.e("-------3--------");
		// The clicked view is ignored; the page closes with the exit animation.
		finish(true);
	}
	
	public void doWatermark(String content, String spaceWidth, String spaceHeight){
		updateWatermark(content, spaceWidth, spaceHeight);
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	/**
	 * The exit value is read from JumpMode before finishing and passed to JumpMode.out afterwards.
	 * setOrmBottomShow is an empty hook here that subclasses may override.
	 */
	public void finish(boolean needAnim){
		if(needAnim){
			int outPre = JumpMode.outPre(this);
			finish();
			JumpMode.out(this, outPre);
		}else{
			finish();
		}
		setOrmBottomShow(true);
	}

	/**
	 * 返回当前Fragment
	 * 
	 * @return fragment
	 */
	public Fragment getCurrentFragment() {
		return currentFragment;
	}
	
	/**
	 * 返回左上按钮控件
	 * 
	 * @return ImageView
	 */
	public ImageView getLeftImage(){
		// These lookups run findViewById on each call and return null when the layout lacks the
		// id.
		return (ImageView)this.findViewById(R.id.rl_left_image);
	}
	
	/**
	 * 返回左上按钮布局控件
	 * 
	 * @return View
	 */
	public View getLeftLayout(){
		return this.findViewById(R.id.rl_left_layout);
	}

	/**
	 * 返回左上按钮文字
	 * 
	 * @return TextView
	 */
	public TextView getLeftText(){
		return (TextView)this.findViewById(R.id.rl_left_text);
	}
	
	public Activity getRLActivity(){
		return this;
	}

	/**
	 * 返回标题栏控件
	 */
	public View getRLTitleMainLayout(){
		return this.findViewById(R.id.rl_titlebar_main);
	}
	
	/**
	 * 返回右上按钮控件
	 * 
	 * @return ImageView
	 */
	public ImageView getRightImage(){
		return (ImageView)this.findViewById(R.id.rl_right_menu_image);
	}
	
	/**
	 * 返回右上按钮布局控件
	 * 
	 * @return View
	 */
	public View getRightLayout(){
		return this.findViewById(R.id.rl_right_menu_layout);
	}
	
	/**
	 * 返回右上按钮文字
	 * 
	 * @return TextView
	 */
	public TextView getRightText(){
		return (TextView)this.findViewById(R.id.rl_right_menu_text);
	}

	/**
	 * 打开其他app
	 * 
	 * @param context
	 *  上下文
	 * @param appScheme
	 * 其他app的scheme，用app白名单控制
	 * @param notInstallTip
	 * 未安装时的提示
	 * @param downloadUrl
	 * app下载地址
	 * @param extraData
	 * 拼接在scheme之后的数据
	 */
	public void jumpOtherAppScheme(Context context, String appScheme, String notInstallTip, String downloadUrl, String extraData){
		// Delegates with needFit false, so a download address always opens as a plain view intent.
		openAppScheme(context, appScheme, notInstallTip, downloadUrl, extraData, false);
	}
	
	/**
	 * 打开其他app
	 * 
	 * @param context
	 *  上下文
	 * @param appScheme
	 * 其他app的scheme，用app白名单控制
	 * @param notInstallTip
	 * 未安装时的提示
	 * @param downloadUrl
	 * app下载地址
	 * @param extraData
	 * 拼接在scheme之后的数据
	 * @param needFit
	 * 是否通过框架打开下载地址
	 */
	public void jumpOtherAppScheme(Context context, String appScheme, String notInstallTip, String downloadUrl, String extraData, boolean needFit){
		openAppScheme(context, appScheme, notInstallTip, downloadUrl, extraData, needFit);
	}
	
	/**
	 * App切后台
	 * 
	 */
	public void onAppHide(){
		
	}
	
	/**
	 * App切前台
	 * 
	 */
	public void onAppShow(){
		
	}

	@Override
	public void onBackPressed() {
		logger.e("onBackPressed-------");
		finish(true);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(bug5497Workaround != null){
			bug5497Workaround.resizeChildOfContent(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Removing the saved fragment state before super.onCreate stops the fragment manager from
		// restoring old fragments after the process is recreated.
		if(savedInstanceState != null){
			savedInstanceState.remove("android:support:fragments");
			savedInstanceState.remove("android:fragments");
		}
		super.onCreate(savedInstanceState);
		try{
			// A launcher intent arriving on an existing task where this activity is not the root
			// finishes it at once. A null action throws inside endsWith; the exception is caught
			// and creation goes on.
			if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
					&& Intent.ACTION_MAIN.endsWith(getIntent().getAction())) {
				finish();
				return;
			}
		}catch(Exception ex){
			logger.e(ex);
		}
		
		// The window is marked secure, which blocks screenshots, only when the preference equals
		// "1".
		if("1".equals(PreferCIUtils.getInstance(getRLActivity()).getDefaultValueByKey("defaultForbiddenScreenCap"))){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		/**
		 * 判断是否支持透明状态栏
		 */
		modifyStatusBar = PreferCIUtils.getInstance(this).getSupportStatusBarTranslucent();
		if(modifyStatusBar){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		loadingDialog = new LoadingDialog(this);
	}
	
	@Override
	protected void onDestroy() {
		dismissLoading();
		super.onDestroy();
		if(chooseDialog != null){
			if(chooseDialog.isShowing()){
				chooseDialog.dismiss();
			}
			chooseDialog = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The counter factory may be null, so pause and resume reporting is skipped then.
		ICountFactory icountFactory = ICountFactory.getInstance(this);
		if(icountFactory != null){
			icountFactory.onPause(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ICountFactory icountFactory = ICountFactory.getInstance(this);
		if(icountFactory != null){
			icountFactory.onResume(this);
		}
		
		// Redraws from the shared map, so a watermark changed in another activity shows up here.
		// When the map lacks a key, get passes null.
		doWatermark(RLConst.waterMarkSet.get("mark"), RLConst.waterMarkSet.get("space_width"), RLConst.waterMarkSet.get("space_height"));
	}

	public void refreshDataOnTabSelect(Bundle bundle) {
		logger.e(bundle);
	}
	
	public void requestPermission(PermissionUtils.REQUESTCODE[] requestCode, PermissionUtils.PermissionGrant permissionGrant){
		// Keeps the callback in a field and passes it on to PermissionUtils.
		this.permissionGrant = permissionGrant;
		PermissionUtils.requestPermission(this, requestCode, permissionGrant);
	}
	
	public void setBackBtnImg(String resId) {
		try{
			if(StringUtils.isNull(resId)){
				resId = PreferCIUtils.getInstance(this).getDefaultTitleBarBackBtnImg();
			}
			if(resId != null){
				if(resId.startsWith("citp://")){
					setLeftImg(CIMUtil.getDrawableFromPath(getRLActivity(), resId));
				}else{
					logger.e("error backbtn img : " + resId);
				}
			}
		}catch(Exception e){
			logger.e(e);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initStatusAndTitleBar();
	}

	public void setLeftBtnShow(boolean show){
		// Defaults to type 2, image only.
		setLeftBtnShow(show, 2);
	}
	
	public void setLeftBtnShow(boolean show, int showType){
		setLeftLayoutShow(show, showType);
	}
	
	/**
	 * 设置左侧按钮图标
	 * 
	 */
	public void setLeftImg(Drawable img){
		if(getLeftImage() != null && img != null){
			getLeftImage().setImageDrawable(img);
		}
	}
	
	/**
	 * 改变底部生态框展示
	 * 
	 */
	public void setOrmBottomShow(boolean show){
		
	}

	/**
	 * 设置标题栏标题
	 * 
	 * @param title 标题
	 */
	public void setRLTitle(int title){
		TextView titleTxt = (TextView)this.findViewById(R.id.rl_title);
		if(titleTxt != null){
			titleTxt.setText(title);
		}
	}
	
	/**
	 * 设置标题栏标题
	 * 
	 * @param title 标题
	 */
	public void setRLTitle(String title){
		TextView titleTxt = (TextView)this.findViewById(R.id.rl_title);
		if(titleTxt != null){
			titleTxt.setText(title);
		}
	}
	
	/**
	 * 设置标题栏标题颜色
	 * 
	 */
	public void setRLTitleColor(String color){
		try{
			setRLTitleColor(color, (TextView)this.findViewById(R.id.rl_title));
		}catch(Exception ex){
			logger.e(ex);
		}
	}
	
	/**
	 * 设置标题栏标题颜色
	 * 
	 * @param color 颜色
	 */
	public void setRLTitleColor(String color, TextView titleTxt){
		// The color falls back from the argument to the stored default and then to "#ffffff". An
		// unparsable color is logged and the text color stays unchanged.
		if(titleTxt != null){
			try{
				if(StringUtils.isNull(color)){
					color = PreferCIUtils.getInstance(this).getDefaultTitleBarTitleColor();
					if(StringUtils.isNull(color)){
						color = "#ffffff";
					}
				}
				titleTxt.setTextColor(Color.parseColor(color));
			}catch(Exception ex){
				logger.e(ex);
			}
		}
	}
	
	/**
	 * 显示|隐藏右上按钮
	 * 
	 */
	public void setRightBtnShow(boolean show){
		// Defaults to type 1, text only. The show types match the left button.
		setRightBtnShow(show, 1);
	}

	public void setRightBtnShow(boolean show, int showType){
		View rightLayout = getRightLayout();
		if(rightLayout != null){
			if(show){
				rightLayout.setVisibility(View.VISIBLE);
				if(showType == 3){
					getRightImage().setVisibility(View.VISIBLE);
				}else{
					if(showType == 2){
						getRightImage().setVisibility(View.VISIBLE);
						getRightText().setVisibility(View.GONE);
						return;
					}else{
						getRightImage().setVisibility(View.GONE);
					}
				}
				getRightText().setVisibility(View.VISIBLE);
			}else{
				rightLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 设置状态条扩展或隐藏
	 * 
	 * @param extend
	 */
	public void setStatusBarExtend(boolean extend){
		try{
			View statusBarHold = findViewById(R.id.statusBarHold);
			if(statusBarHold != null){
				// The hold view is hidden on devices flagged by DeviceUtils.isWin11Android, when
				// translucent mode is off, or when supportHideStatusBar is true and extend is
				// false. Otherwise it is shown.
				if(DeviceUtils.isWin11Android()){
					statusBarHold.setVisibility(View.GONE);
				}else{
					//处理支持隐藏状态条且支持标题栏扩展
					if(!modifyStatusBar || (supportHideStatusBar()&&!extend)){
						logger.e("隐藏");
						statusBarHold.setVisibility(View.GONE);
					}else{
						logger.e("显示");
						statusBarHold.setVisibility(View.VISIBLE);
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * 
	 * 设置状态栏颜色
	 * 
	 * @param color
	 */
	public void setStatusBarHoldBgColor(String color){
		if(modifyStatusBar){
			try{
				View statusBarHold = findViewById(R.id.statusBarHold);
				if(statusBarHold != null){
					// An empty color leaves the current background; an unparsable one is printed.
					if(StringUtils.notNull(color)){
						statusBarHold.setBackgroundColor(Color.parseColor(color));
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * 
	 * 设置状态条文字色
	 * 
	 * @param type
	 */
	public void setStatusBarHoldTxtColorType(String type){
		try{
			if(modifyStatusBar){
				// Type "2" passes one value to StatusBarUtil.addTranslucentView, and every other
				// type passes 0.
				if("2".equals(type)){
					StatusBarUtil.addTranslucentView(getRLActivity(), 48);
				}else{
					StatusBarUtil.addTranslucentView(getRLActivity(), 0);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void showLoading(){
		showLoading(true);
	}
	
	/**
	 * 弹出转圈
	 */
	public void showLoading(boolean cancelable){
		try{
			if(loadingDialog != null){
				// Cancel settings apply only when the dialog is not already showing. The flag
				// controls both back-key and outside-touch cancelling.
				if(!loadingDialog.isShowing()){
					loadingDialog.setCancelable(cancelable);
					/**
					 * 点击其他地方是否取消dialog显示
					 */
					loadingDialog.setCanceledOnTouchOutside(cancelable);
					loadingDialog.show();
				}else{
					logger.e("loading dialog is show!!!");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public void showRLTitleBar(boolean show){
		try{
			// The title-bar hold view is looked up; if it is missing, the exception is caught and
			// printed.
			View statusBarHold = findViewById(R.id.titleBarHold);
			if(show){
				statusBarHold.setVisibility(View.VISIBLE);
			}else{
				statusBarHold.setVisibility(View.GONE);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void showRlDialog(int dlgId, Bundle args){
		try{
			// Removing first makes showDialog build a fresh dialog that receives the new args.
			dismissRlDialog(dlgId);
			showDialog(dlgId, args);
		}catch(Exception ex){
			logger.e(ex);
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Routes plain startActivity calls, including those made in this class, through jump mode
		// 0.
		startActivity(intent, 0);
	}
	
	public void startActivity(Intent intent, int jumpMode){
		// JumpMode.inPre gets the intent before the null check. The fragment tagged "tag" is cast
		// to BaseFragment, and its class name is added as extra_source_url unless the name ends
		// with "CIFragment".
		JumpMode.inPre(intent, jumpMode);
		if(intent != null){
			BaseFragment beforeFragment = (BaseFragment)getSupportFragmentManager().findFragmentByTag("tag");
			if(beforeFragment != null){
				if(!beforeFragment.getClass().getName().endsWith("CIFragment")){
					intent.putExtra("extra_source_url", beforeFragment.getClass().getName());
				}
			}
		}
		super.startActivity(intent);
		JumpMode.in(this, jumpMode);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode, 0);
	}
	
	public void startActivityForResult(Intent intent, int requestCode, int jumpMode){
		// Same JumpMode wrapping as startActivity, but without recording the source fragment.
		JumpMode.inPre(intent, jumpMode);
		super.startActivityForResult(intent, requestCode);
		JumpMode.in(this, jumpMode);
	}
	
	public boolean supportHideStatusBar(){
		// Default false. setStatusBarExtend reads it, so an override returning true lets
		// extend=false hide the hold view.
		return false;
	}
}
