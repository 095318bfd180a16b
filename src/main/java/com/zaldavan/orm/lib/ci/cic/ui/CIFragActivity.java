/*
 * Hosts one fragment whose class name arrives in the extra_frag_class extra, placing it in
 * content_frame and passing it every intent extra as its arguments. The extra_page_main flag is
 * read first in onCreate. It decides whether the page registers with MainPageFactory on create and
 * destroy, and whether back presses go through the exit handling in doCIPBack. Activity callbacks
 * such as results, new intents, app show and hide, and selection cancel are forwarded to the
 * hosted fragment. Most of them are forwarded only when that fragment is a BaseFragment.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.cibase.iapp.MainPageFactory;

import java.util.List;

public class CIFragActivity extends CIDrawerActivity {

	/**
	 * Set only by loadCenterFrag and left null if creating the fragment failed, which is why every
	 * forwarding method checks it first.
	 */
	Fragment newFragment = null;
	private boolean isMainPage = false;
	
	public Fragment getCFragment() {
		return newFragment;
	}

	@Override
	public void finish() {
		super.finish();
		logger.e("-------------finish-------------");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before anything else because onBackPressed and onDestroy branch on it; it is false
		// when the extra is absent.
		isMainPage = getIntent().getBooleanExtra("extra_page_main", false);
		setCIContentView();
		loadCenterFrag(savedInstanceState);
		CIMUtil.showBtn(getRLActivity());
		CIJumpPage.handleScheme(this, getIntent());
		// Looked up only after setCIContentView has set the content view; it stays null when that
		// layout has no drawer_layout, and back presses then skip the drawer checks.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		if (isMainPage) {
			MainPageFactory.onMainPageIn(this,
					CIPluginXmlManager.getInstance(this).getMainPages());
		}
	}

	private DrawerLayout drawerLayout = null;
	@Override
	public void onBackPressed() {
		// On a main page an open drawer is closed first, the start drawer before the end drawer,
		// and only with both closed does the press reach the exit handling; other pages use the
		// default back behavior.
		if (isMainPage) {
			if (drawerLayout != null) {
				if (drawerLayout.isDrawerOpen(Gravity.START)) {
					drawerLayout.closeDrawer(Gravity.START);
				} else if (drawerLayout.isDrawerOpen(Gravity.END)) {
					drawerLayout.closeDrawer(Gravity.END);
				} else {
					doCIPBack();
				}
			} else {
				doCIPBack();
			}
		} else {
			super.onBackPressed();
		}
		
		
	}
	
	/**
	 * 退出应用程序处理：弹框确认、双击退出或转入后台
	 */
	private long lastBackTime = 0;
	private void doCIPBack(){
		// The stored preference picks the exit style: 1 asks through the dialog built in
		// onCreateDialog, 2 needs a second press within 2000 ms, 3 moves the task to the
		// background without finishing, and any other value uses the default back behavior.
		if(PreferCIUtils.getInstance(this).getNoticeWhenExitApp()==1){
			showRlDialog(1001111,null);
		}else if(PreferCIUtils.getInstance(this).getNoticeWhenExitApp()==2){
			// lastBackTime starts at 0, so the first press always shows the toast. Example: a
			// press at 10000 ms shows it and stores 10000, and a press at 11500 ms is 1500 ms
			// later and finishes.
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
	
	private void loadCenterFrag(Bundle savedInstanceState) {
		try {
			String fragClz = getIntent().getStringExtra("extra_frag_class");
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// A missing extra makes Class.forName throw. So does a class that is not a Fragment or
			// has no public no-argument constructor, and every such failure finishes the activity.
			newFragment = (Fragment) Class.forName(fragClz).newInstance();
			currentFragment = newFragment;
			newFragment.setArguments(getIntent().getExtras());
			ft.replace(R.id.content_frame, newFragment ,"tag");
			ft.commit();
		} catch (Exception e) {
			logger.myerror("class not found");
			finish();
		}
	}

	@Override
	public boolean needChangeImage() {
		return false;
	}

	@Override
	public void showImageChangedCallback(List<String> aImages) {
		if (newFragment != null && newFragment instanceof BaseFragment) {
			((BaseFragment) newFragment).showImageChangedCallback(aImages);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isMainPage) {
			MainPageFactory.onMainPageOut(this, CIPluginXmlManager
					.getInstance(this).getMainPages());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.e("---------onActivityResult---------");
		super.onActivityResult(requestCode, resultCode, data);
		if (newFragment != null) {
			newFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (newFragment != null && newFragment instanceof BaseFragment) {
			((BaseFragment) newFragment).onNewIntent(intent);
		}
	}

	@Override
	public void onAppShow() {
		super.onAppShow();
		if (newFragment != null && newFragment instanceof BaseFragment) {
			((BaseFragment) newFragment).onAppShow();
		}
	}

	@Override
	public void onAppHide() {
		super.onAppHide();
		if (newFragment != null && newFragment instanceof BaseFragment) {
			((BaseFragment) newFragment).onAppHide();
		}
	}
	
	
	@Override
	public boolean supportHideStatusBar() {
		return true;
	}

	@Override
	public void onSelectCancel() {
		if (newFragment != null && newFragment instanceof BaseFragment) {
			((BaseFragment) newFragment).onSelectCancel();
		}
	}
	

	 /**
     * RLCV
     */
    @Override
    public int getRLCVLeftLayoutId() {
    	return R.layout.orm_widget_ba_ci_frame_drawer_left;
    }

    @Override
    public int getRLCVRightLayoutId() {
    	return R.layout.orm_widget_ba_ci_frame_drawer_right;
    }

    @Override
    public int getRLCVCenterLayoutId() {
    	return R.layout.orm_widget_ba_ci_frame;
    }

    @Override
    public int getRLCVAllLayoutId() {
    	return R.layout.orm_widget_ba_ci_frame_drawer_all;
    }
    
	/**
	 * Neither subclass adds behavior; each is a separate activity class running exactly the code
	 * above.
	 */
	public static class LandEntry extends CIFragActivity {

	}

	public static class PortraitEntry extends CIFragActivity {

	}

	@Override
	protected Dialog onCreateDialog(int which, Bundle args){
		// 1001111 is the id doCIPBack passes to showRlDialog, so this branch builds the exit
		// confirmation; other ids go to the inherited handler.
		if(which == 1001111){
			ChooseDialog chooseDialog = new ChooseDialog(this,ResUtils.getRes(this).getString("cw_exit_dialog_content"),ResUtils.getRes(this).getString("aa_orm_prompt"),
					ResUtils.getRes(this).getString("aa_orm_confirm"),ResUtils.getRes(this).getString("aa_orm_cancel"));
			chooseDialog.setListener(new ChooseDialog.OnChooseDialogListener() {
				@Override
				public boolean onChooseDialog(ChooseDialog chooseDialog1, int which) {
					// Only choice 1 finishes the activity; any other choice leaves it open.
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
