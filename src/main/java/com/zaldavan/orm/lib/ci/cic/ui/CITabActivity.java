/*
 * Runs the tab-based main page. Tabs parsed by CIGlobalXmlManager.parseHomeArgs are handed to the
 * inherited tab setup through initTabs, each tagged with the launching intent's extra_source_url.
 * The page reports to MainPageFactory on create, resume and destroy, and it stops all DlFactory
 * work on destroy. Back presses close an open drawer first and otherwise follow the exit style
 * stored in PreferCIUtils.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.zaldavan.orm.base.dl.DlFactory;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.cibase.iapp.MainPageFactory;
import com.zaldavan.orm.lib.cibase.ui.BaseTabFragActivity;
import com.zaldavan.orm.lib.cibase.ui.TabBean;

import java.util.List;
import java.util.Map;

public class CITabActivity extends BaseTabFragActivity {

	private List<TabBean> tabBeans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Parsed before super.onCreate; if parsing throws, tabBeans stays null and initTabs
			// then finishes the activity.
			tabBeans = CIGlobalXmlManager.parseHomeArgs(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
		CIJumpPage.handleScheme(this, getIntent());
		MainPageFactory.onMainPageIn(this, CIPluginXmlManager
				.getInstance(this).getMainPages());
		// Null when the content has no drawer_layout, in which case back presses go straight to
		// doCIPBack.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	}

	private DrawerLayout drawerLayout = null;
	@Override
	public void onBackPressed() {
		if (drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
			} else if (drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.closeDrawer(Gravity.END);
			} else {
				doCIPBack();
			}
		}else{
			doCIPBack();
		}
	}
	
	/**
	 * 退出应用程序处理：弹框确认、双击退出或转入后台
	 */
	private long lastBackTime = 0;
	private void doCIPBack(){
		// Exit style: 1 shows the confirmation dialog, 2 needs a second press within 2000 ms of
		// the first (a first press at 10000 ms followed by one at 11500 ms finishes), 3 moves the
		// task to the background, and any other value uses the default back handling.
		if(PreferCIUtils.getInstance(this).getNoticeWhenExitApp()==1){
			showRlDialog(1001111,null);
		}else if(PreferCIUtils.getInstance(this).getNoticeWhenExitApp()==2){
			if (System.currentTimeMillis() - lastBackTime > 2000) {
				RLToast.showRLToast(this, getString(R.string.cw_cfa_exit_app));
				lastBackTime = System.currentTimeMillis();
			} else {
				finish();
			}
		}else if(PreferCIUtils.getInstance(this).getNoticeWhenExitApp()==3){
			super.moveTaskToBack(true);
		}else{
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
		logger.e("-------------finish-------------");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopAll runs on every destroy, whether from finish or from the system.
		DlFactory.getInstance(this).stopAll(this);
		MainPageFactory.onMainPageOut(this, CIPluginXmlManager
				.getInstance(this).getMainPages());
	}

	@Override
	public void initTabs(Map<String, TabBean> navTabs) {
		if (tabBeans != null && tabBeans.size() > 0) {

			// Tabs are keyed by tabId, so a repeated tabId keeps the last bean; clearing the list
			// afterwards means the parsed beans are handed over once.
			for (TabBean tab : tabBeans) {
				tab.bundleMap.put("extra_source_url",
						getIntent().getStringExtra(
								"extra_source_url"));
				navTabs.put(tab.tabId, tab);
			}
			tabBeans.clear();
		} else {
			// An empty or missing tab list leaves nothing to show, so the activity finishes.
			logger.e("----------------------------------------------");
			logger.e("-----page--- is empty in -----app.json-----");
			logger.e("----------------------------------------------");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainPageFactory.onMainPageResume(this, CIPluginXmlManager
				.getInstance(this).getMainPages());
	}

	@Override
	public void onAppShow() {
		super.onAppShow();
		// Only the current tab's fragment, when it is a BaseFragment, is told the app was shown or
		// hidden.
		if (currentFragment != null && currentFragment instanceof BaseFragment) {
			((BaseFragment) currentFragment).onAppShow();
		}
	}

	@Override
	public void onAppHide() {
		super.onAppHide();
		if (currentFragment != null && currentFragment instanceof BaseFragment) {
			((BaseFragment) currentFragment).onAppHide();
		}
	}

	@Override
	public boolean supportHideStatusBar() {
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int which, Bundle args){
		// 1001111 matches the id doCIPBack passes to showRlDialog; only choice 1 finishes the
		// activity.
		if(which == 1001111){
			ChooseDialog chooseDialog = new ChooseDialog(this,ResUtils.getRes(this).getString("cw_exit_dialog_content"),ResUtils.getRes(this).getString("aa_orm_prompt"),
					ResUtils.getRes(this).getString("aa_orm_confirm"),ResUtils.getRes(this).getString("aa_orm_cancel"));
			chooseDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
				@Override
				public boolean onChooseDialog(ChooseDialog chooseDialog, int which) {
					if(which == 1){
						finish();
					}
					return false;
				}
			});
			return chooseDialog;
		}
		return super.onCreateDialog(which,args);
	}

}
