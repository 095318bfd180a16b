/*
 * Builds a tab container from the JSON string in the "extra_page_args" argument. Each item of its
 * "items" array becomes a TabBean carrying title, images, text colours, an action class resolved
 * through CIPluginXmlManager and string arguments for the child page. A FragmentPagerAdapter over
 * the shared tabBeans list creates each child fragment lazily and caches it on its bean, while the
 * TabLayout is linked to the ViewPager and then refilled with custom tab views. Setup runs in
 * onViewCreated, so selecting or reading a tab by id only works after that.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldavan.orm.base.prefer.PreferBadgedUtils;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.cibase.ui.TabBean;
import com.zaldavan.orm.lib.cibase.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标签容器
 */
public class TabCiFragment extends BaseFragment {

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    /**
     * Ordered tab data; a bean's index is both its pager position and its tab position, and the
     * adapter reads this list directly.
     */
    private List<TabBean> tabBeans = new ArrayList<TabBean>();
    private MyAdapter pagerAdapter = null;

    @Override
    public int getLayoutId() {
        return R.layout.orm_widget_tab_ci_main;
    }

    /**
     * Linear search for the first bean whose tabId matches, switching pages without animation; a
     * null or empty id or no match leaves the selection unchanged, and failures such as a call
     * before setup are logged.
     */
    public void setSelectedTabIndicator(String tabId) {
        try {
            if (StringUtils.isNull(tabId)) {
                return;
            }

            for (int i = 0; i < tabBeans.size(); i++) {
                String tabIdTemp = tabBeans.get(i).tabId;
                if (tabId.equals(tabIdTemp)) {
                    viewPager.setCurrentItem(i, false);
                    return;
                }
            }

        } catch (Exception e) {
            logger.e(e);
        }

    }

    /**
     * Returns "" when the lookup fails, e.g. before setup or with no tabs, where index 0 is out of
     * range.
     */
    public String getSelectedTabIndicator() {
        try {
            int selectTabIndex = viewPager.getCurrentItem();
            String tabId = tabBeans.get(selectTabIndex).tabId;
            return tabId;
        } catch (Exception e) {
            logger.e(e);
        }

        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        applyDefaultTopBarStyle();
    }

    /**
     * Pressed and selected both use the selected colour and the empty state set is the fallback;
     * it comes last because ColorStateList takes the first matching state. A null or invalid
     * colour string makes parseColor throw, so null is returned and the default text colour stays.
     */
    private final ColorStateList createTabTextColors(String selectTabTxtColor, String unselectTabTxtColor) {
        try {
            ColorStateList colorStateList = null;
            int textColorSelected = Color.parseColor(selectTabTxtColor);
            int textColorUnSelected = Color.parseColor(unselectTabTxtColor);
            int[] colors = new int[]{textColorSelected, textColorSelected, textColorUnSelected};
            int[][] states = new int[3][];
            states[0] = new int[]{android.R.attr.state_pressed};
            states[1] = new int[]{android.R.attr.state_selected};
            states[2] = new int[]{};
            colorStateList = new ColorStateList(states, colors);
            return colorStateList;
        } catch (Exception e) {
            logger.e(e);
            return null;
        }

    }

    private void applyDefaultTopBarStyle() {
        tabLayout = (TabLayout) mainView.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) mainView.findViewById(R.id.viewPager);
        // Cleared so rebuilding does not append duplicate tabs to earlier ones.
        tabBeans.clear();

        pagerAdapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager makes default tabs from the adapter; they are removed below and
        // replaced by custom views.
        tabLayout.setupWithViewPager(viewPager);

        try {
            // Missing arguments throw here and are caught by the outer catch, leaving an empty
            // pager.
            String page_args_str = getArguments().getString("extra_page_args");
            if (!StringUtils.isNull(page_args_str)) {
                JSONObject page_args = new JSONObject(page_args_str);

                // pageBundle gets the nested "args" string, or "" when there are no page args,
                // before initTopBarConfig runs.
                pageBundle = page_args.optString("args");
                initTopBarConfig();


                JsonUtils.getInt(page_args, "tabType");
                String tabTxtUnSelectColor = JsonUtils.getString(page_args, "tabTxtUnSelectColor");
                String tabTxtSelectColor = JsonUtils.getString(page_args, "tabTxtSelectColor");
                String tabSelectColor = JsonUtils.getString(page_args, "tabSelectColor");
                if (StringUtils.notNull(tabSelectColor)) {
                    tabLayout.setSelectedTabIndicatorColor(Color.parseColor(tabSelectColor));
                }
                // Indicator height is fixed at 3 dp converted to pixels.
                tabLayout.setSelectedTabIndicatorHeight(UIUtils.dipToPx(getRLActivity(), 3));


                JSONArray items = page_args.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject jo = items.optJSONObject(i);

                        TabBean tempTabBean = new TabBean();
                        tempTabBean.tabUnSelectImg = JsonUtils.getString(jo, "tabUnSelectImg");
                        tempTabBean.tabSelectImg = JsonUtils.getString(jo, "tabSelectImg");
                        tempTabBean.tabId = JsonUtils.getString(jo, "pageId");
                        tempTabBean.text = JsonUtils.getString(jo, "tabTxt");
                        tempTabBean.actionId = JsonUtils.getString(jo, "actionId");
                        // The action class name resolved from actionId is what the adapter later
                        // instantiates for this tab.
                        tempTabBean.action = CIPluginXmlManager.getInstance(getRLActivity()).getActionClassName(tempTabBean.actionId);
                        tempTabBean.tabTxtSelectColor = tabTxtSelectColor;
                        tempTabBean.tabTxtUnSelectColor = tabTxtUnSelectColor;


                        // Each item's "url" and "args" are passed to its child page under the
                        // extra_url and extra_page_args keys.
                        tempTabBean.bundleMap.put("extra_url", JsonUtils.getString(jo, "url"));
                        tempTabBean.bundleMap.put("extra_page_args", JsonUtils.getString(jo, "args"));

                        tabBeans.add(tempTabBean);
                    }
                }

                // The adapter is notified before tabs are rebuilt so the pager count matches
                // tabBeans.
                pagerAdapter.notifyDataSetChanged();
                tabLayout.removeAllTabs();
                for (int i = 0; i < tabBeans.size(); i++) {
                    TabBean tempTabBean = tabBeans.get(i);
                    TabLayout.Tab tempTab = tabLayout.newTab();

                    View view = createTabView(getRLActivity(), tempTabBean);
                    tempTab.setCustomView(view);
                    tabLayout.addTab(tempTab);
                }

                // Up to five tabs share the width in fixed mode; six or more scroll.
                if (tabBeans.size() <= 5) {
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                } else {
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                }

            } else {
                pageBundle = "";
                initTopBarConfig();
            }


        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Returns null when either path is empty or loading fails; pressed and selected states show
     * the select image, any other state the unselected one.
     */
    private StateListDrawable setupLeftMenu(String selectImageUrl, String unSelectImageUrl) {
        try {

            if (StringUtils.isNull(selectImageUrl) || StringUtils.isNull(unSelectImageUrl)) {
                return null;
            }

            Drawable enabledDrawable = CIMUtil.getDrawableFromPath(getRLActivity(), selectImageUrl);
            Drawable disabledDrawable = CIMUtil.getDrawableFromPath(getRLActivity(), unSelectImageUrl);

            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, enabledDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, enabledDrawable);
            stateListDrawable.addState(new int[]{}, disabledDrawable);

            return stateListDrawable;
        } catch (Exception e) {
            logger.e(e);
        }

        return null;
    }

    private View createTabView(Context context, TabBean tabBean) {
        View customView = LayoutInflater.from(context).inflate(R.layout.orm_widget_ba_tab_item, null);


        TextView mark = (TextView) customView.findViewById(R.id.tab_text_2);
        // A nonzero countType stores itself as a tag on the badge view; type 1 uses 10 dp text,
        // any other type 1 dp text on the mark background.
        if (tabBean.countType != 0) {
            mark.setTag(R.string.aa_orm_tag_tag_bean, tabBean.countType);
            if (tabBean.countType == 1) {
                mark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            } else {
                mark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
                mark.setBackgroundResource(R.drawable.orm_widget_mark_s);
            }

            PreferBadgedUtils.getInstance(getRLActivity()).getBadgedCount(tabBean.tabId);
        }


        // The image shows only when both drawables were built, and text is 12 dp beside an image
        // or 16 dp when text stands alone.
        StateListDrawable stateListDrawable = setupLeftMenu(tabBean.tabSelectImg, tabBean.tabUnSelectImg);
        ColorStateList colorStateList = createTabTextColors(tabBean.tabTxtSelectColor, tabBean.tabTxtUnSelectColor);
        boolean enableTxtColors = true;
        if (colorStateList == null) {
            enableTxtColors = false;
        }

        ImageView img = (ImageView) customView.findViewById(R.id.tab_img);
        img.setVisibility(View.GONE);
        if (stateListDrawable != null) {
            img.setImageDrawable(stateListDrawable);
            img.setVisibility(View.VISIBLE);
        }


        TextView tv = ((TextView) customView.findViewById(R.id.tab_text));
        // An empty title hides the text view.
        if (StringUtils.isNull(tabBean.text)) {
            tv.setText(tabBean.text);
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(tabBean.text);
            tv.setVisibility(View.VISIBLE);
        }

        if (img.getVisibility() == View.VISIBLE) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        if (enableTxtColors && colorStateList != null) {
            tv.setTextColor(colorStateList);
        }


        return customView;
    }

    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            if (tabBeans == null) {
                return 0;
            }
            return tabBeans.size();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                TabBean tabBean = tabBeans.get(position);

                // Each child fragment is created once and reused from its bean; bundleMap values
                // are cast to String, and any failure is logged and answered with a plain Fragment
                // so the pager still has a page.
                if (tabBean.fragment == null) {
                    Bundle bundle = new Bundle();
                    if (tabBean.bundleMap != null && !tabBean.bundleMap.isEmpty()) {
                        for (String key : tabBean.bundleMap.keySet()) {
                            Object obj = tabBean.bundleMap.get(key);
                            bundle.putString(key, (String) obj);
                        }
                    }
                    bundle.putInt("extra_page_always_hidden", 1);// 一直隐藏
                    tabBean.fragment = Fragment.instantiate(getRLActivity(), tabBean.action, bundle);

                }

                return tabBean.fragment;
            } catch (Exception e) {
                logger.e(e);
            }

            return new Fragment();
        }
    }


}
