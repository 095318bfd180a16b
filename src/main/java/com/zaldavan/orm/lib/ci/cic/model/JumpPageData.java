/*
 * Data for a shortcut entry. CIJumpPage.getJumpIntent copies actionId, url, args and drawer into
 * the page intent.
 */
package com.zaldavan.orm.lib.ci.cic.model;

import android.graphics.drawable.Icon;

/**
 * 快捷入口对应的页面：名称、图标，以及跳转的 actionId、url、页面参数与抽屉配置
 */
public class JumpPageData {
    public String label;
    public Icon icon;
    public String actionId;
    public String url;
    public String args;
    public String drawer;
}
