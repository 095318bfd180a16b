/*
 * Keeps project and login state (push channel and alias, token, login status, user id,
 * yinsi_version, home-tab options and H5 key-value pairs) in its own private SharedPreferences
 * file through a single lazily created instance. Each getter returns a fixed default when its key
 * is missing, and each setter commits synchronously. Keys that share names with PreferCIUtils,
 * such as APP_HomeTabBg, jump_home_drawers and ci_value_ entries, live in a different file and do
 * not affect each other. clean() wipes everything except yinsi_version.
 */
package com.zaldavan.orm.base.prefer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存和项目相关的数据
 */
public class PreferPJUtils {
    /**
     * Opened once in the constructor; unlike PreferCIUtils, no Context is kept.
     */
    private SharedPreferences settings;
    /**
     * Set on the first getInstance call; later calls return it whatever ctx they pass.
     */
    private static PreferPJUtils prefer = null;

    private PreferPJUtils(Context ctx) {
        settings = ctx.getSharedPreferences("sys_2017_12", Context.MODE_PRIVATE);
    }

    public static PreferPJUtils getInstance(Context ctx) {
        if (prefer == null) {
            prefer = new PreferPJUtils(ctx);
        }

        return prefer;
    }

    /**
     * 检查隐私条款是否已经开始跟新了
     */
    public boolean checkYinsi(int version) {
        // The comparison is strictly greater. With nothing stored the value is -1, so any version
        // of 0 or more returns true. With 3 stored, version 4 returns true and version 3 returns
        // false.
        return version > getYinsiStart();
    }

    public String getPushChanel() {
        return settings.getString("Push_Chanel", "");
    }

    public void storePushChanel(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Push_Chanel", value);
        editor.commit();
    }

    public String getPushAlias() {
        return settings.getString("push_alias", "");
    }

    public void storePushAlias(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("push_alias", value);
        editor.commit();
    }

    public int getYinsiStart() {
        // Returns -1 when never stored, so checkYinsi(0) is already true.
        return settings.getInt("yinsi_version", -1);
    }

    public void storeYinsiStart(int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("yinsi_version", value);
        editor.commit();
    }

    public String getLogoutClear() {
        return settings.getString("logout_clear", "");
    }

    public void setLogoutClear(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("logout_clear", value);
        editor.commit();
    }


    public boolean getChangeMainTab() {
        return settings.getBoolean("change_main_tab", false);
    }

    public void storeChangeMainTab(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("change_main_tab", value);
        editor.commit();
    }

    public String getHomeTabLocation() {
        return settings.getString("APP_HomeTabLocation", "");
    }

    public void storeHomeTabLocation(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("APP_HomeTabLocation", value);
        editor.commit();
    }

    public String getHomeTabBg() {
        return settings.getString("APP_HomeTabBg", "");
    }

    public void storeHomeTabBg(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("APP_HomeTabBg", value);
        editor.commit();
    }

    public String getToken() {
        return settings.getString("X-TOKEN", "");
    }

    public void storeToken(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("X-TOKEN", value);
        editor.commit();
    }

    public int getLoginStatus() {
        return settings.getInt("_login_status", 0);
    }

    public void storeLoginStatus(int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("_login_status", value);
        editor.commit();
    }

    public String getRLUserId() {
        return settings.getString("rl_userId", "");
    }

    public void storeRLUserId(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("rl_userId", value);
        editor.commit();
    }

    public long getTimeDuration() {
        // Returns -1 when never stored, which is distinct from a stored zero.
        return settings.getLong("rl_TimeDuration", -1);
    }

    public void storeTimeDuration(long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("rl_TimeDuration", value);
        editor.commit();
    }

    public int getSaveLoginStatus() {
        return settings.getInt("save_login_status", 0);
    }

    public void storeSaveLoginStatus(int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("save_login_status", value);
        editor.commit();
    }

    public String getKeyValue(String key) {
        // The key is wrapped, so storeKeyValue("theme", v) writes h5_theme_local; a missing entry
        // gives an empty string.
        return settings.getString("h5_" + key + "_local", "");
    }

    public void storeKeyValue(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("h5_" + key + "_local", value);
        editor.commit();
    }

    public String getJumpHomeDrawers() {
        return settings.getString("jump_home_drawers", "");
    }

    public void storeJumpHomeDrawers(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("jump_home_drawers", value);
        editor.commit();
    }

    public String getMyJumpHomeArgs() {
        return settings.getString("my_jump_home_args", "");
    }

    public void storeMyJumpHomeArgs(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("my_jump_home_args", value);
        editor.commit();

    }

    public String getDefaultValueByKey(String key) {
        // Uses the same ci_value_ prefix as PreferCIUtils but in this file, so
        // PreferCIUtils.getHomeTabLocation never reads these entries.
        return settings.getString("ci_value_" + key, "");
    }

    public void storeDefaultValueByKey(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ci_value_" + key, value);
        editor.commit();
    }

    public void clean() {
        SharedPreferences.Editor editor = settings.edit();
        // The editor is taken before this read, but clear() takes effect only on commit, so the
        // read still sees the old value.
        int yinsi = getYinsiStart();
        editor.clear();
        editor.commit();
        // Restored with a second commit; if the value was never set, -1 is now stored explicitly,
        // which reads the same.
        storeYinsiStart(yinsi);
    }

}
