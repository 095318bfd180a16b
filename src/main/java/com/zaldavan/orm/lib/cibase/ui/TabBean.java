/*
 * Holds one tab's display and click settings plus its fragment, with equality decided by tabId
 * alone and sort order by index ascending.
 */
package com.zaldavan.orm.lib.cibase.ui;

import android.support.v4.app.Fragment;

import com.zaldavan.orm.base.utils.logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 公共界面Tab类
 */

public class TabBean implements Comparable<TabBean>, Serializable {
	private static final long serialVersionUID = -8321961610124540326L;

	/** 排列顺序 */
	public int index;
	/** 是否固定 1.固定 0.不固定 */
	public int fixed;
	/** 角标 正值表示显示 0.可设置为红点 负值表示不显示 */
	public int count;
	/** 角标类型 1.红点 2.数字 */
	public int countType;
	/** Tab需要显示的文字 */
	public String text;
	/** Tab 点击动作栏目 */
	public String action;
	/** tab点击动作参数 */
	public String actionId;
	/** 参数 */
	public Map<String, String> bundleMap = new HashMap<String, String>();
	/** TabId栏目Id */
	public String tabId;
	/** 图片 过滤点击时 */
	public String tabSelectImg;
	/** 字体和标识颜色 点击时 */
	public String tabTxtSelectColor;
	/** 字体和标识颜色 */
	public String tabTxtUnSelectColor;
	/** 图片 没点击时 */
	public String tabUnSelectImg;
	/** 模块fragment */
	public Fragment fragment;

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// A non-TabBean argument or a null tabId on the other bean throws here, and the exception
		// is logged and the result is false.
		try {
			TabBean item = (TabBean) o;
			if (item.tabId.equals(tabId)) {
				return true;
			}
		} catch (Exception e) {
			logger.e(e);
		}
		return false;
	}

	@Override
	public int compareTo(TabBean another) {
		// A null argument compares as smaller, so nulls sort first.
		if (another == null) {
			return 1;
		}
		try {
			// This orders by index ascending: with index 2 against another's 5 it returns -1, with
			// 5 against 5 it returns 0, and otherwise it returns 1.
			if (another.index > index) {
				return -1;
			}
			if (another.index == index) {
				return 0;
			}
		} catch (Exception e) {
			logger.e(e);
			return 0;
		}
		return 1;
	}

}
