/*
 * Hosts the download manager screen: a ViewPager with the unfinished list at index 0 and the
 * finished list at index 1, switched by two tab views whose highlight follows the current page. A
 * broadcast receiver is registered in onCreate and unregistered in onDestroy. It passes each
 * download-change DownloadInfo to every attached page through DownloadProgress. The starting page
 * and the title come from the launching intent's extras, and the left title-bar button finishes
 * the activity.
 */
package com.zaldavan.orm.lib.cibase.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zaldavan.orm.base.dl.DownloadInfo;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;

import java.util.ArrayList;

/**
 * 
 * 类描述：下载管理主页面
 * 
 * 功能详细描述：只做于两个子界面进行调度，tab切换，两个子界面的数据显示
 * 
 * 
 */
public class DownloadActivity extends BaseFragmentActivity {

	private ViewPager viewPager = null;
	private View tabOne;
	private View tabTwo;
	private ArrayList<Fragment> fragments;

	private FragPagerAdapter pagerAdapter = null;

	/**
	 * Every entry in fragments is cast to DownloadProgress, so any page added to that list must
	 * implement it; a failed cast or a throwing callback is caught and logged.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadInfo info = (DownloadInfo) intent
					.getSerializableExtra("info");
			try {
				if (fragments != null) {
					for (Fragment fragment : fragments) {
						// Unattached pages are skipped so none is called before it has set itself
						// up; DownloadFinishFragment, for example, only creates its resolver in
						// onActivityCreated.
						if (fragment.isAdded()) {
							((DownloadProgress) fragment).onDownloadChange(info);
						}
					}
				}
			} catch (Exception e) {
				logger.e(e);
			}

		}
	};

	/**
	 * 切换viewPager
	 */
	private android.view.View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Tab taps only move the pager; the highlight is updated by the page-change listener
			// installed in initStatusAndTitleBar.
			if (R.id.tab_1 == v.getId()) {
				viewPager.setCurrentItem(0);
			} else if (R.id.tab_2 == v.getId()) {
				viewPager.setCurrentItem(1);
			}
		}
	};
	private DownloadFinishFragment finishFragment = null;
	private DownloadUnFinishFragment unFinishFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orm_widget_download_main);
		tabOne = findViewById(R.id.tab_1);
		tabOne.setOnClickListener(tabClickListener);
		// Tab one starts highlighted to match page 0, the pager's initial item.
		tabOne.setSelected(true);

		tabTwo = findViewById(R.id.tab_2);
		tabTwo.setOnClickListener(tabClickListener);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Must run after viewPager is found and before the setCurrentItem below, because it
		// installs the adapter; without it the requested page would be set on a pager with no
		// pages.
		initStatusAndTitleBar();
		registerReceiver(downloadReceiver, new IntentFilter(
				DownloadManager.DOWNLOADCHANGE));
		// Any tab_type other than 1, including a missing extra (default 0), leaves the unfinished
		// page showing. Selecting page 1 fires onPageSelected, which moves the highlight to tab
		// two.
		int index = getIntent().getIntExtra("tab_type", 0);
		if (index == 1) {
			viewPager.setCurrentItem(1);
		}

		String title=getIntent().getStringExtra("tab_title");
        // When StringUtils.isNull reports the extra as null, the cw_download_title resource string
        // is used as the title instead.
        if(StringUtils.isNull(title))
        {
        	setRLTitle(ResUtils.getRes(this).getString("cw_download_title"));
        }
        else
        {
        	setRLTitle(title);
        }
        setLeftBtnShow(true);
        getLeftLayout().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getRLActivity().finish();
            }
        });
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(downloadReceiver);
	}

	/**
	 * Index 0 highlights tab one; any other index highlights tab two, which covers the only other
	 * page.
	 */
	private void updateTabSelection(int index) {
		if (index == 0) {
			tabOne.setSelected(true);
			tabTwo.setSelected(false);
		} else {
			tabTwo.setSelected(true);
			tabOne.setSelected(false);
		}
	}

	/**
	 * Fills the page list in the fixed order unfinished, then finished, matching tab one and tab
	 * two. The adapter is created only once and keeps this same list object, so clearing and
	 * refilling the list is what the adapter then serves.
	 */
	private void initStatusAndTitleBar() {
		if (fragments == null) {
			fragments = new ArrayList<Fragment>();
		} else {
			fragments.clear();
		}

		finishFragment = new DownloadFinishFragment();
		unFinishFragment = new DownloadUnFinishFragment();

		fragments.add(unFinishFragment);
		fragments.add(finishFragment);
		if (pagerAdapter == null) {
			pagerAdapter = new FragPagerAdapter(getSupportFragmentManager(),
					fragments);
		}
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				updateTabSelection(arg0);
			}
		});
	}

	/**
	 * fragment管理适配器
	 * 
	 * 
	 */
	class FragPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Holds a reference to the activity's list, not a copy, so getCount and getItem follow
		 * whatever that list currently contains.
		 */
		private ArrayList<Fragment> fragments;

		public FragPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragments.get(arg0);
		}
	}
}
