/*
 * Builds one drawer entry from JSON into public fields, reading each value through JsonUtils.
 */
package com.zaldavan.orm.lib.cibase.ui;

import com.zaldavan.orm.base.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 抽屉配置（app.json home.drawers 的一项）：type 1 为左侧、其他为右侧，width 为屏幕短边的百分比
 */
public class Drawer {
    public int type;
    public int width;
    public String pageActionID;
    public String pageUrl;
    public String pageArgs;

    public static Drawer parse(JSONObject json) {
        Drawer drawer = new Drawer();
        drawer.type = JsonUtils.getInt(json, "type");
        // Width falls back to 80 only when the key is missing; a key that is present is read as
        // given.
        drawer.width = json.has("width") ? JsonUtils.getInt(json, "width") : 80;
        drawer.pageActionID = JsonUtils.getString(json, "pageActionID");
        drawer.pageUrl = JsonUtils.getString(json, "pageUrl");
        drawer.pageArgs = JsonUtils.getString(json, "pageArgs");
        return drawer;
    }
}
