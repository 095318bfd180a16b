/*
 * Hosts a set of fragment tabs inside the drawer layout of its parent activity. Subclasses fill
 * the tab map in initTabs. initTabActivity then rebuilds the tab host from that map, in insertion
 * order, with one custom indicator view per tab whose class loads. Tabs whose actionId is
 * "CIRoute" carry no fragment: selecting one snaps the host back to the previous tab, and
 * changeTab hands the tab's scheme to jumpOtherAppScheme. Badge counts reach the tabCountViews map
 * from three sources: stored preferences, local broadcasts and a content-observer handler.
 * onCreate registers the receivers and the observer, and onDestroy unregisters them under the same
 * conditions.
 */
package com.zaldavan.orm.lib.cibase.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zaldavan.orm.base.db.IContentObserver;
import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.prefer.PreferBadgedUtils;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DoubleClickListener;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StatusBarUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.ui.CIDrawerActivity;
import com.zaldavan.orm.lib.ci.cic.ui.CIFragment;
import com.zaldavan.orm.lib.cibase.widget.FragmentTabHost;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 底部tab的子
 * 
 */
public abstract class BaseTabFragActivity extends CIDrawerActivity {
	/**
	 * Read from the "extra_second" intent extra and applied to the host's background view after
	 * each tab rebuild.
	 */
	private String backgroundPath; // 从上一个界面传来的背景
	protected FragmentTabHost tabHost;
	/**
	 * 0 inflates the vertical tab layout; 1 and 2 inflate the left and right horizontal layouts,
	 * which also get fixed tab widths and fragment-driven bar colors.
	 */
	private int homeTabLocation = 0; // 底部Tab位置
	/**
	 * Keeps onResume from rebuilding the tabs again unless the stored change-main-tab flag asks
	 * for it.
	 */
	private boolean tabsInitialized = false;
	/**
	 * Last content height seen by the layout listener; 0 means the next layout pass only records a
	 * baseline.
	 */
	private int layoutHeight = 0;
	/**
	 * Reference height used to decide whether the tab widget is shown; a shrink of more than 120
	 * from this value hides it.
	 */
	private int baseLayoutHeight = 0;
	/**
	 * Last tab that was really switched to; route tabs never stay here, so the listener can
	 * restore it.
	 */
	protected String currentTabTag; // 当前选中tab的tag
	private LinearLayout contentLayout = null;
	private LocalBroadcastManager localBroadcastManager = null;
	/**
	 * Keyed by tabId. Holds only tabs with a nonzero countType; a rebuild overwrites entries that
	 * have the same key.
	 */
	private Map<String, TextView> tabCountViews = new HashMap<>();

	/**
	 * Map keys must equal each bean's tabId, because the tab spec is tagged with tabId while the
	 * listener and changeTab look beans up by tag.
	 */
	protected Map<String, TabBean> tabs = new LinkedHashMap<String, TabBean>();

	/**
	 * 改变tab
	 * 
	 * @param tag
	 *            页面tag
	 * @param map
	 *            tab数据
	 */
	public void changeTab(String tag, Bundle map) {
		// Does nothing for a null tabHost, an empty or unknown tag, or the tag already shown. Any
		// exception is printed and dropped.
		try {
			if (tabHost != null && StringUtils.notNull(tag) && tabs.containsKey(tag)) {
				if (tag.equals(tabHost.getCurrentTabTag())) { // 切换后的tab和首页要切换的为同一个tab，则不用去切换
					logger.e("---------do not need change tab ,the same tab now!-------------------");
					return;
				}
				TabBean bean = tabs.get(tag);
				// A route tab is never selected. Its JSON arguments and "extra_url" drive an
				// external jump instead.
				if (!isCIRouteAction(bean.actionId)) {// 如果不是路由
					currentTabTag = tag;
					tabHost.setCurrentTabByTag(tag);
					// 发布当前页面有刷新信息
					if (map != null) {
						// map arrives from the broadcast extras; the refresh is forwarded only
						// when the current tab view's context is a BaseFragmentActivity.
						Context context = tabHost.getCurrentView().getContext();
						if (context instanceof BaseFragmentActivity) {
							((BaseFragmentActivity) context).refreshDataOnTabSelect(map);
						}
					}
				} else {// 处理路由的情况
					// These defaults survive when "extra_page_args" is missing or is not JSON, in
					// which case openInApp stays false.
					String fail_toast = ResUtils.getRes(this).getString("cw_btfa_app_not_install");
					String url = "";// 如果未安装，则跳转的路由地址
					String psk = "";// 前缀
					boolean openInApp = false;// 默认跳转的是App应用市场

					try {
						JSONObject jo = new JSONObject(bean.bundleMap.get("extra_page_args"));
						fail_toast = JsonUtils.getString(jo, "routeFailToast");
						url = JsonUtils.getString(jo, "routeInstallUrl");
						String partKey = JsonUtils.getString(jo, "routePartKey"); // 前缀
						String tempOpenInApp = JsonUtils.getString(jo, "openInApp");
						if (StringUtils.notNull(partKey)) {
							// The partKey names a stored preference whose value becomes the prefix
							// passed to the jump.
							psk = PreferPJUtils.getInstance(this).getKeyValue(partKey);
						}
						// 未配置或配置为"1"时在应用内打开
						if (StringUtils.isNull(tempOpenInApp) || ("1".equals(tempOpenInApp))) {
							// Any other configured value, for example "0", leaves openInApp false.
							openInApp = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					String scheme = bean.bundleMap.get("extra_url");
					// 第三方服务
					jumpOtherAppScheme(getRLActivity(), scheme, fail_toast, url, psk, openInApp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doBack(View view) {
		logger.e("-------2--------");
		// Back closes this activity directly rather than delegating to the parent's handling.
		finish();
	}

	/**
	 * 获取当前页面tabSpec
	 * 
	 * @return
	 */
	public String getCurrentTabSelect() {
		try {
			if (tabHost != null) {
				// Null is returned when onCreate has not yet created the host or the lookup
				// throws.
				return tabHost.getCurrentTabTag();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public int getRLCVAllLayoutId() {
		return R.layout.orm_widget_ba_tab_farg_main_drawer_all;
	}

	@Override
	public int getRLCVCenterLayoutId() {
		return R.layout.orm_widget_ba_tab_farg_main;
	}

	@Override
	public int getRLCVLeftLayoutId() {
		return R.layout.orm_widget_ba_tab_farg_main_drawer_left;
	}

	@Override
	public int getRLCVRightLayoutId() {
		return R.layout.orm_widget_ba_tab_farg_main_drawer_right;
	}

	protected TabHost getRLTabHost() {
		// Exposes the host only as the plain TabHost type.
		return tabHost;
	}

	@Override
	public ImageView getRightImage() {
		// Looked up on every call, so it returns null whenever the current layout lacks this id.
		return (ImageView) findViewById(R.id.rl_right_menu_image);
	}

	@Override
	public TextView getRightText() {
		return (TextView) findViewById(R.id.rl_right_menu_text);
	}

	public void initTabActivity() {
		// Runs on the first call from onCreate, and later from onResume only when the stored
		// change-main-tab flag is true.
		if (!tabsInitialized || PreferPJUtils.getInstance(this).getChangeMainTab()) {
			logger.e("----------initTabActivity----------");
			try {
				if (tabHost.getChildCount() > 0) {
					// Existing tabs are removed first so a rebuild does not append duplicates.
					tabHost.clearAllTabs();
				}
				// 重置Tab数据. 若之前存在数据，则先清除掉
				tabs.clear();
				// The subclass repopulates the emptied map; removeWatermark then turns each entry
				// into a tab.
				initTabs(tabs);
				logger.e("-------init main tabs-------");
				removeWatermark();
				// Keeps the inherited currentFragment in step with whichever tab the rebuilt host
				// now shows.
				currentFragment = tabHost.currentTab == null ? null : tabHost.currentTab.fragment;

				// The first build takes the host's initial tab; later rebuilds keep the tag chosen
				// before.
				if (!tabsInitialized) {
					currentTabTag = tabHost.getCurrentTabTag();
				}
			} catch (Exception e) {
				logger.e(e);
			}

			// Both flags are set even when the rebuild threw, so a failed build is not retried
			// until the preference flag is stored as true again.
			tabsInitialized = true;
			PreferPJUtils.getInstance(this).storeChangeMainTab(false);

			// 左右横向模式tab改变width
			if (homeTabLocation == 1 || homeTabLocation == 2) {
				// Only indicator views whose id is tab_layout get the fixed side-bar width and a
				// wrap-content height.
				int count = tabHost.getTabWidget().getChildCount();

				for (int i = 0; i < count; i++) {
					View child = tabHost.getTabWidget().getChildTabViewAt(i);
					if (child.getId() == R.id.tab_layout) {
						ViewGroup.LayoutParams params1 = child.getLayoutParams();
						params1.width = (int) getResources().getDimension(R.dimen.orm_widget_tabhost_h_width);
						params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					}
				}

			}
		}
	}

	/**
	 * Fill the map in the desired display order, using each TabBean's tabId as its key.
	 */
	public abstract void initTabs(Map<String, TabBean> tabs);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.e("---------onActivityResult---------");
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// The fragment is looked up by the current tab tag and receives the result after the
			// activity's own handling.
			String tag = tabHost.getCurrentTabTag();
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		super.onChildTitleChanged(childActivity, title);
		logger.e("----onChildTitleChanged----");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 当横屏或者竖屏发生时也要设置布局和状态栏修改的大小
		int ori = newConfig.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
			// Resetting layoutHeight makes the next layout pass record a fresh height without
			// toggling the tabs, since the baseline was set just below.
			layoutHeight = 0;
			contentLayout.getLayoutParams().height = screenWidth;
			baseLayoutHeight = contentLayout.getLayoutParams().height;

		} else if (ori == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
			layoutHeight = 0;
			if (modifyStatusBar) {
				// With a modified status bar, portrait height adds the status bar height to
				// screenHeight. Other orientations leave both heights untouched.
				contentLayout.getLayoutParams().height = screenHeight + StatusBarUtil.getStatusBarHeight(getRLActivity());
			} else {
				contentLayout.getLayoutParams().height = screenHeight;
			}
			baseLayoutHeight = contentLayout.getLayoutParams().height;
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		logger.e("----onContentChanged----");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view must be set before perLayout is looked up below.
		super.onCreate(savedInstanceState);
		backgroundPath = getIntent().getStringExtra("extra_second");
		homeTabLocation = PreferCIUtils.getHomeTabLocation(this);

		setCIContentView();
		CIMUtil.showBtn(this);

		try {
			// An observer exists only when a subclass returns a non-null Uri; its onChange is
			// invoked once directly right after registration.
			if (getObserverUri() != null) {
				contentObserver = new IContentObserver(this, observerHandler);
				getContentResolver().registerContentObserver(getObserverUri(), true, contentObserver);
				contentObserver.onChange(true);
			}
		} catch (Exception e) {
			logger.e(e);
		}

		// 动态注册本地广播
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// All three actions are handled by uiChangeReceiver, which onDestroy unregisters.
		IntentFilter intentFilter = new IntentFilter("com.zaldavan.orm.change_status_bar_color");
		intentFilter.addAction("com.zaldavan.orm.change_title_view_color");
		intentFilter.addAction("badged_change_action");
		localBroadcastManager.registerReceiver(uiChangeReceiver, intentFilter);

		contentLayout = (LinearLayout) findViewById(R.id.perLayout);

		// Any other location value inflates no tab layout into contentLayout.
		if (homeTabLocation == 0) {
			// tabhost为tabwidget
			LayoutInflater.from(this).inflate(R.layout.orm_widget_ba_tab_vertical, contentLayout);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
		} else if (homeTabLocation == 1) {
			// tabhost为tabwidget
			LayoutInflater.from(this).inflate(R.layout.orm_widget_ba_tab_left, contentLayout);
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		} else if (homeTabLocation == 2) {
			// tabhost为tabwidget
			LayoutInflater.from(this).inflate(R.layout.orm_widget_ba_tab_right, contentLayout);
			contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		}

		tabHost = (FragmentTabHost) contentLayout.findViewById(android.R.id.tabhost);
		// Fragments for the tabs are placed in the realtabcontent container.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.getTabWidget().setDividerDrawable(android.R.color.transparent);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tag) {

				// Selecting a route tab runs changeTab twice. The first call returns to
				// currentTabTag, which fires this listener again for the old tab. The second call
				// now finds a different current tab and performs the route jump. The route tab
				// therefore never remains selected, and currentFragment is cleared.
				TabBean tabBean = tabs.get(tag);
				if (tabBean != null) {
					if (isCIRouteAction(tabBean.actionId)) {
						changeTab(currentTabTag, null);
						changeTab(tabBean.tabId, null);
						currentFragment = null;
					} else {
						currentTabTag = tabBean.tabId;
						currentFragment = tabHost.currentTab == null ? null : tabHost.currentTab.fragment;
					}
				}

				// In the side layouts, the title and status bars take the colors of the newly
				// shown BaseFragment.
				if (homeTabLocation == 2 || homeTabLocation == 1) {
					FragmentTabHost.TabInfo currentTab = tabHost.currentTab;
					if (currentTab != null) {
						Fragment fragment = currentTab.fragment;
						if (fragment != null && (fragment instanceof BaseFragment)) {
							BaseFragment baseFragment = (BaseFragment) fragment;
							// 横向模式下标题栏和状态栏使用当前fragment的颜色
							if (tabHost.getTitleView() != null) {
								CIMUtil.setViewBackground(getRLActivity(), tabHost.getTitleView(),
										baseFragment.getTitleBarBg());
							}
							if (tabHost.getStatusBar() != null) {
								tabHost.getStatusBar().setBackgroundColor(baseFragment.getStatusBarBgColor());
							}
						}
					}
				}
			}
		});

		// Fires on every layout pass of contentLayout, for example when a soft keyboard resizes
		// it.
		contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				initStatusAndTitleBar();
			}
		});
		logger.e("---activity--onCreate----");
		initTabActivity();

		// 最终，注册获取系统消息广播
		IntentFilter filter = new IntentFilter("com.zaldavan.orm.lib.cibase.ui.action.change.tabitem");
		// A system-wide broadcast, unlike the local ones above; its extras become the refresh map
		// in changeTab.
		registerReceiver(receiver, filter);
		// 是否监听网络状态变化
		if (CIMUtil.safeMode(getRLActivity())) {
			try {
				registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 注销本地广播接收器
		localBroadcastManager.unregisterReceiver(uiChangeReceiver);
		try {
			if (getObserverUri() != null) {
				getContentResolver().unregisterContentObserver(contentObserver);
			}
		} catch (Exception e) {
			logger.e(e);
		}

		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			logger.e(e);
		}
		// 是否监听网络状态变化
		if (CIMUtil.safeMode(getRLActivity())) {
			try {
				unregisterReceiver(networkReceiver);
			} catch (Exception e) {
				logger.e(e);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		logger.e("---onPause----");
	}

	@Override
	protected void onResume() {
		super.onResume();
		logger.e("---onResume--1--");

		// Rebuilds tabs only when initTabActivity's guard allows it.
		initTabActivity();
		logger.e("---onResume--2--");
	}

	@Override
	public boolean needChangeImage() {
		return false;
	}

	@Override
	public void onSelectCancel() {
		// 提交到子fragment处理具体搜索
		String tag = null;
		try {
			// Forwarded only when the current tab's fragment is a CIFragment.
			tag = tabHost.getCurrentTabTag();
			Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && (f instanceof CIFragment)) {
				((CIFragment) f).onSelectCancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setOrmBottomShow(boolean isShow) {
		if (isShow) {
			// This hides the whole host, content included, while the layout listener hides only
			// the tab widget.
			tabHost.setVisibility(View.VISIBLE);
		} else {
			tabHost.setVisibility(View.GONE);
		}
	}

	@Override
	public void setRLTitle(String title) {
		TextView tv_title = (TextView) findViewById(R.id.rl_title);
		if (tv_title != null) {
			tv_title.setText(title);
		}
	}

	@Override
	public void setRightBtnShow(boolean isShow) {
		setRightBtnShow(isShow, 1);
	}

	public void setTabCounts(int type, int count) {
		// The key is the decimal string of type: type 1 looks up the tab whose tabId is "1".
		// Unlike the String overload, the count is shown without a 99+ cap.
		TextView tv = tabCountViews.get("" + type);
		if (tv != null) {
			tv.setText("" + count);
			if (count <= 0) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void showImageChangedCallback(List<String> imagePathList) {
		try {
			String tag = tabHost.getCurrentTabTag();
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null && (fragment instanceof CIFragment)) {
				((CIFragment) fragment).showImageChangedCallback(imagePathList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// tab自定义字体颜色
	private static final ColorStateList createTabTextColor(Context context, String tabTxtSelectColor,
			String tabTxtUnSelectColor) {
		// Pressed and selected share the select color. The first matching state wins, and the
		// empty state set is the fallback. A color string that does not parse, or a null one,
		// makes this return null, so the title keeps its default color.
		try {
			int pressColor = Color.parseColor(tabTxtSelectColor);
			int selectColor = Color.parseColor(tabTxtSelectColor);
			int normalColor = Color.parseColor(tabTxtUnSelectColor);

			int colors[] = { pressColor, selectColor, normalColor };
			int states[][] = new int[3][];
			states[0] = new int[] { android.R.attr.state_pressed };
			states[1] = new int[] { android.R.attr.state_selected };
			states[2] = new int[] {};
			ColorStateList list = new ColorStateList(states, colors);
			return list;
		} catch (Exception e) {
			logger.e(e);
		}

		return null;
	}

	@Override
	public void setRightBtnShow(boolean isShow, int tag) {
		View container = findViewById(R.id.rl_right_menu_layout);
		if (container != null) {
			if (isShow) {
				container.setVisibility(View.VISIBLE);
				// 3:图片和文字 2:仅图片 其他:仅文字
				if (tag == 3) {
					this.getRightImage().setVisibility(View.VISIBLE);
					this.getRightText().setVisibility(View.VISIBLE);
				} else if (tag == 2) {
					this.getRightImage().setVisibility(View.VISIBLE);
					this.getRightText().setVisibility(View.GONE);
				} else {
					this.getRightImage().setVisibility(View.GONE);
					this.getRightText().setVisibility(View.VISIBLE);
				}
			} else {
				container.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * 根据布局高度的变化显示或隐藏tab栏
	 */
	private void initStatusAndTitleBar() {

		try {
			// Example: a first pass with height 1800 sets both heights to 1800. A keyboard then
			// shrinks the height to 1100; 1800 − 1100 = 700 > 120 hides the tabs, and returning to
			// 1800 shows them again. A height larger than the base always shows them.
			int height = contentLayout.getHeight();
			// A zero height returns before either stored height is touched.
			if (height == 0) { // 防止在被杀死时出现调用高度为0的情况
				return;
			}
			boolean layoutChanged = false;
			if (layoutHeight == 0) {
				layoutHeight = height;

				if (baseLayoutHeight == 0) {
					baseLayoutHeight = height;
				}
			} else if (layoutHeight != height) {
				layoutHeight = height;
				layoutChanged = true;
			}

			// 横平竖直状态均有隐藏tab
			if (layoutChanged) {
				boolean needShowTabs = (baseLayoutHeight == height || baseLayoutHeight - height <= 120);
				// 布局高度比初始高度低出120以上时隐藏tab
				if (needShowTabs) {
					tabHost.getTabWidget().setVisibility(View.VISIBLE);
				} else {
					tabHost.getTabWidget().setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
			logger.e(e);
		}

	}

	@Override
	public void setRLTitle(int resInt) {
		TextView tv_title = (TextView) findViewById(R.id.rl_title);
		if (tv_title != null) {
			tv_title.setText(resInt);
		}
	}

	public void setTabCounts(String extra_page_type, int count) {
		TextView tv = tabCountViews.get(extra_page_type);
		if (tv != null) {
			// A missing tag unboxes null, which throws; the exception is caught and type stays 1.
			int type = 1;
			try {
				type = (Integer) tv.getTag(R.string.aa_orm_tag_tag_bean);
			} catch (Exception e) {
				logger.e(e);
			}

			if (count <= 0) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
				// Type 1 shows the number, with 150 displayed as "99+". Other types only toggle
				// visibility, which leaves the small marker background as a dot.
				if (type == 1) {
					if (count > 99) {
						tv.setText("99+");
					} else {
						tv.setText("" + count);
					}
				}
			}
		}
	}

	// 初始化每个tab页
	@SuppressWarnings("unchecked")
	private void removeWatermark() {
		// Every bundleMap entry becomes a string argument of the tab's fragment.
		if (tabs.size() > 0) {
			int index = 0;
			for (TabBean bean_tab : tabs.values()) { // 循环TAB页面
				logger.v(bean_tab.action);
				Bundle bundle = new Bundle();
				Map<String, String> bundleMap = bean_tab.bundleMap;
				if (bundleMap != null && !bundleMap.isEmpty()) {
					for (String key : bean_tab.bundleMap.keySet()) {
						bundle.putString(key, bean_tab.bundleMap.get(key));
					}
				}

				Class<Fragment> fragmentClass = null;
				try {
					// A route tab gets a null fragment class. When Class.forName fails, the
					// exception skips addTabItem, so that tab is left out and index does not
					// advance.
					if (!isCIRouteAction(bean_tab.actionId)) {// fragmentClass为null的时候，获取真实的是路由Action。到时候要处理的
						fragmentClass = (Class<Fragment>) Class.forName(bean_tab.action);
					}
					addTabItem(bean_tab, fragmentClass, bundle, index);
					index++;
				} catch (Exception e) {
					logger.myerror("class not found");
				}

			}
		}
		// The background is applied even when the map is empty.
		CIMUtil.setViewBackground(this, this.tabHost.getBgView(), backgroundPath);
	}

	// 添加tab按钮
	private void addTabItem(TabBean tabBean, Class<Fragment> fragmentClass, Bundle bundle, int id) {
		View item_layout = createTabView(tabHost.getContext(), tabBean);
		// The spec tag is tabId, which is also the tag getSupportFragmentManager lookups use
		// elsewhere.
		TabHost.TabSpec spec = tabHost.newTabSpec(tabBean.tabId).setIndicator(item_layout);

		tabHost.addTab(spec, fragmentClass, bundle);

	}

	// 生成tab页面
	private View createTabView(Context context, TabBean tabBean) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent; the host attaches it as the indicator.
		View tabHostFlagView = inflater.inflate(R.layout.orm_widget_ba_tab_item, null);
		// 会触发监听事件
		tabHostFlagView.findViewById(R.id.tab_ll).setOnClickListener(new DoubleClickListener() {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				try {
					// tab_ll consumes the click, so the click is passed to the parent to keep
					// normal tab selection working.
					if (v.getParent() != null) {
						((View) v.getParent()).performClick();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onDoubleClick(View v) {
				try {
					// The cast throws when the current fragment is not a BaseFragment, and the
					// double click is then only logged.
					BaseFragment fragment = (BaseFragment) tabHost.currentTab.fragment;
					if (fragment != null) {
						fragment.onTabButtonDoubleClick(v);
					}
				} catch (Exception e) {
					logger.w(e);
				}
			}
		});
		// 只显示具体类型的错误提示数
		TextView tv_count = (TextView) tabHostFlagView.findViewById(R.id.tab_text_2);
		int ct = tabBean.countType;
		// countType 0 means no badge view is registered. Type 1 gets readable 10dip text; other
		// types get 1dip text over the marker drawable, acting as a dot.
		if (ct != 0) {
			tabCountViews.put(tabBean.tabId, tv_count);
			tv_count.setTag(R.string.aa_orm_tag_tag_bean, tabBean.countType);
			if (tabBean.countType == 1) {
				tv_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			} else {
				tv_count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
				tv_count.setBackgroundResource(R.drawable.orm_widget_mark_s);
			}
			// The stored badge count for this tabId is restored when the view is created.
			int count = PreferBadgedUtils.getInstance(this).getBadgedCount(tabBean.tabId);
			setTabCounts(tabBean.tabId, count);
		}

		boolean createTextColor = false;
		StateListDrawable drawable = createTabDrawable(this, tabBean.tabSelectImg,
				tabBean.tabUnSelectImg);
		ColorStateList tabTextColor = createTabTextColor(this, tabBean.tabTxtSelectColor,
				tabBean.tabTxtUnSelectColor);
		if (tabTextColor != null) {
			createTextColor = true;
		}

		ImageView icon = (ImageView) tabHostFlagView.findViewById(R.id.tab_img);
		icon.setVisibility(View.GONE);
		// The icon stays GONE when neither image path is set.
		if (drawable != null) {// 有可能不需要背景
			icon.setImageDrawable(drawable);
			icon.setVisibility(View.VISIBLE);
		}

		TextView title = (TextView) tabHostFlagView.findViewById(R.id.tab_text);

		// An empty text hides the title but still sets it.
		if (StringUtils.isNull(tabBean.text)) {
			title.setText(tabBean.text);
			title.setVisibility(View.GONE);
		} else {
			title.setText(tabBean.text);
			title.setVisibility(View.VISIBLE);
		}

		if (createTextColor && tabTextColor != null) {
			title.setTextColor(tabTextColor);
		}

		return tabHostFlagView;
	}

	// tab创建背景图片
	private static final StateListDrawable createTabDrawable(Context context, String selectImgPath,
			String defaultImgPath) {
		try {
			// Null is returned only when both paths are empty; a single path still builds a
			// drawable.
			if (StringUtils.isNull(selectImgPath) && StringUtils.isNull(defaultImgPath)) {
				return null;
			}
			// 加载选中的图片
			Drawable mDrawableSelected = CIMUtil.getDrawableFromPath(context, selectImgPath);
			// 加载未被选中的图片
			Drawable mDrawableNormal = CIMUtil.getDrawableFromPath(context, defaultImgPath);

			StateListDrawable stateListDrawable = new StateListDrawable();
			/**
			 * 这里注意添加的顺序，由于selected和pressed是互斥的，所以在按下时会自动获得鼠标焦点，但是在离开时却不会自动失去焦点
			 * 所以，我们这里将pressed状态priority设置在最前面
			 */
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, mDrawableSelected);
			// Pressed is added before selected so that a pressed tab matches first.
			stateListDrawable.addState(new int[] { android.R.attr.state_selected }, mDrawableSelected);
			stateListDrawable.addState(new int[] {}, mDrawableNormal);

			return stateListDrawable;
		} catch (Exception e) {
			logger.e(e);
		}

		return null;
	}

	/**
	 *
	 * @description ：是否为路由动作，这个动作为tab每个跳转作用对象
	 */
	public boolean isCIRouteAction(String action) {
		// The match is exact and case-sensitive; a null action gives false.
		boolean isCI = "CIRoute".equals(action);
		return isCI;
	}

	private BroadcastReceiver uiChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "count" defaults to 0, which hides the badge of the tab named by "tabId".
			if ("badged_change_action".equals(intent.getAction())) {
				String extra_group = intent.getStringExtra("tabId");
				int count = intent.getIntExtra("count", 0);
				setTabCounts(extra_group, count);

			} else if ("com.zaldavan.orm.change_status_bar_color".equals(intent.getAction())) {
				// A missing color defaults to 0, a fully transparent status bar.
				int statusColor = intent.getIntExtra("color", 0);
				if (tabHost.getStatusBar() != null) {
					tabHost.getStatusBar().setBackgroundColor(statusColor);
				}
			} else if ("com.zaldavan.orm.change_title_view_color".equals(intent.getAction())) {
				String color = intent.getStringExtra("color");
				if (tabHost.getTitleView() != null) {
					CIMUtil.setViewBackground(context, tabHost.getTitleView(), color);
				}

			}
		}
	};

	/**
	 *
	 * 提供查询行数的uri
	 */
	public Uri getObserverUri() {
		// Returning null, as here, disables the content observer; subclasses override this
		// together with getObserverCount.
		return null;
	}

	/**
	 *
	 * 提供查询计数的数据库query的方法
	 */
	public int getObserverCount() {
		// Read through observerHandler and shown on the badge of the tab keyed "1".
		return 0;
	}

	private IContentObserver contentObserver;
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				// 获取网络的连接状态
				NetworkUtil.getNetworkInfo(context);
				if (NetworkUtil.getIS_CONNECTED()) {
					// 连接网络
					RLToast.showRLToast(getRLActivity(), ResUtils.getRes(BaseTabFragActivity.this).getString(
							"cw_btfa_net_connect"));
				} else {
					// 断开网络
					RLToast.showRLToast(getRLActivity(), ResUtils.getRes(BaseTabFragActivity.this).getString(
							"cw_btfa_net_not_connect"));
				}
			}
		}
	};
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.zaldavan.orm.lib.cibase.ui.action.change.tabitem".equals(intent.getAction())) {
				// The "tag" extra names the tab; all extras are forwarded as the refresh map.
				String tag = intent.getStringExtra("tag");
				changeTab(tag, intent.getExtras());
			}
		}

	};
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * constructs the activity.
	 */
	private Handler observerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 1 refreshes the count; other values are ignored.
			if (msg.what == 1) {
				setTabCounts(1, getObserverCount());
			}
		}
	};
}
