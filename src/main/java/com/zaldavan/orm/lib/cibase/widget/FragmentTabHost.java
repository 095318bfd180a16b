/*
 * Pairs each TabHost tab with a Fragment shown in one container. addTab records a TabInfo and
 * gives TabHost an empty placeholder view. When a tab is selected, showTab hides the current
 * fragment and shows or lazily creates the new one in a single transaction. setup must run before
 * any addTab. The host keeps itself as TabHost's change listener and relays changes to the
 * listener that callers set.
 */
package com.zaldavan.orm.lib.cibase.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import com.zaldavan.orm.lib.ci.R;

import java.util.ArrayList;

/**
 * 以Fragment为内容的TabHost: 切换时隐藏/显示Fragment(不销毁，保留页面状态)
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * Tabs in the order they were added; showTab searches this list by tag.
     */
    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private FragmentManager fragmentManager;
    private int containerId;
    private OnTabChangeListener onTabChangeListener;
    /**
     * The tab whose fragment is shown; it is null before the first display and after clearAllTabs,
     * which lets addTab show the first tab itself.
     */
    public TabInfo currentTab;

    public static final class TabInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;
        public Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        this.fragmentManager = manager;
        this.containerId = containerId;
        // Registered through super because this class overrides setOnTabChangedListener to store
        // outside listeners instead.
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        // onTabChanged calls this listener after the page has switched.
        onTabChangeListener = l;
    }

    /**
     * clss为null的tab(路由)不显示页面
     */
    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        // TabHost needs content for each tab, but the real page lives in the fragment container,
        // so an empty View is given.
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(getContext());
            }
        });
        TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
        // 恢复现场时已有的Fragment先隐藏，选中时再显示
        info.fragment = fragmentManager.findFragmentByTag(info.tag);
        if (info.fragment != null && !info.fragment.isHidden()) {
            fragmentManager.beginTransaction().hide(info.fragment).commit();
        }
        tabs.add(info);
        addTab(tabSpec);
        // 首个tab加入时若未收到切换回调，在此显示其页面
        if (currentTab == null && tabs.size() == 1) {
            showTab(info.tag);
        }
    }

    @Override
    public void clearAllTabs() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (TabInfo info : tabs) {
            if (info.fragment != null) {
                ft.remove(info.fragment);
            }
        }
        // 立即移除，随后以同样的tag重新加入的tab不再找到旧页面
        ft.commitNow();
        tabs.clear();
        currentTab = null;
        super.clearAllTabs();
    }

    @Override
    public void onTabChanged(String tabId) {
        showTab(tabId);
        if (onTabChangeListener != null) {
            onTabChangeListener.onTabChanged(tabId);
        }
    }

    private void showTab(String tabId) {
        TabInfo newTab = null;
        // There is no break, so with repeated tags the last match wins.
        for (TabInfo info : tabs) {
            if (info.tag.equals(tabId)) {
                newTab = info;
            }
        }
        // Nothing happens for an unknown tag, a tab without a class, or the tab already shown; a
        // class-less tab leaves the old page visible.
        if (newTab != null && newTab.clss != null && newTab != currentTab) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (currentTab != null && currentTab.fragment != null) {
                ft.hide(currentTab.fragment);
            }
            if (newTab.fragment == null) {
                // The fragment is created on first selection and added under its tag, which is how
                // findFragmentByTag in addTab finds it after state restore.
                newTab.fragment = Fragment.instantiate(getContext(), newTab.clss.getName(), newTab.args);
                ft.add(containerId, newTab.fragment, newTab.tag);
            } else {
                ft.show(newTab.fragment);
            }
            currentTab = newTab;
            ft.commit();
        }
    }

    /**
     * 左右tab栏顶部与页面标题栏对齐的标题区，底部tab时为null
     */
    public View getTitleView() {
        return findViewById(R.id.titleBarHold);
    }

    public View getStatusBar() {
        return findViewById(R.id.statusBarHold);
    }

    /**
     * tab栏背景
     */
    public View getBgView() {
        View bar = findViewById(R.id.tab_bar);
        // Layouts without a tab_bar view fall back to the TabWidget.
        return bar != null ? bar : getTabWidget();
    }
}
