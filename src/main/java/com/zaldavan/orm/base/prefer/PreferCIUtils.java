/*
 * Stores the app's configuration and startup state in one private SharedPreferences file, reached
 * through a single shared instance that has a getter and a committing setter for each key. Four
 * getters (root URL, check-update URL, channel and dev user) first read an X9X_ override. They use
 * it only when StringUtils.notNull accepts it and CIMUtil.hasEntry() returns true, and otherwise
 * fall back to the plain key or another source. Every setter calls commit(), so each write is
 * finished before it returns. clean() wipes the file but first reads a fixed set of values and
 * then writes them back. The static getHomeTabLocation checks PreferPJUtils before this file's
 * ci_value_ defaults.
 */
package com.zaldavan.orm.base.prefer;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaldavan.orm.base.RLConst;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.StringUtils;

public class PreferCIUtils {
    /**
     * Backing store for every key below; it is opened once in the constructor and shared by all
     * calls on the instance.
     */
    private SharedPreferences settings;
    /**
     * Used by getChannel and getUploadOrmLogUrl, which pass it to CIMUtil and RLConst; it is the
     * Context given to the first getInstance call.
     */
    private Context ctx;
    /**
     * Lazily created single instance; once it is set, later getInstance calls return it and ignore
     * their ctx argument.
     */
    private static PreferCIUtils prefer = null;

    private PreferCIUtils(Context ctx) {
        this.ctx = ctx;
        // MODE_PRIVATE limits the file to this app; every read and write in this class goes
        // through this one file, which is separate from the file PreferPJUtils opens.
        settings = ctx.getSharedPreferences("cim_20180607", Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance on the first call only, so the Context passed that first time must be
     * usable, because the constructor calls getSharedPreferences on it.
     */
    public static PreferCIUtils getInstance(Context ctx) {
        if (prefer == null) {
            prefer = new PreferCIUtils(ctx);
        }

        return prefer;
    }

    public String getRootUrl() {
        String rootUrl = getX9XRootUrl();
        // The X9X value wins only when both checks pass. getX9XRootUrl defaults to null, so with
        // no override the stored root_url is returned, and with neither stored the result is an
        // empty string.
        if (StringUtils.notNull(rootUrl) && CIMUtil.hasEntry()) {
            return rootUrl;
        }
        return settings.getString("root_url", "");
    }

    public void storeRootUrl(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("root_url", value);
        // commit() writes synchronously and returns whether it succeeded; that result is dropped
        // here and in every other setter, so a failed write is not reported to the caller.
        editor.commit();
    }

    public int getNoActionDuration() {
        return settings.getInt("NoActionDuration", 0);
    }

    public void storeNoActionDuration(int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("NoActionDuration", value);
        editor.commit();
    }

    public int getDefaultNetTimeOut() {
        return settings.getInt("DefaultNetTimeOut", 0);
    }

    public void storeDefaultNetTimeOut(int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("DefaultNetTimeOut", value);
        editor.commit();
    }

    public String getDevUser() {
        String devUser = getX9XDevUser();
        if (StringUtils.notNull(devUser) && CIMUtil.hasEntry()) {
            return devUser;
        }
        // Unlike the other override getters there is no stored fallback: without an accepted
        // X9X_devUser and an entry, callers get an empty string.
        return "";
    }

    public String getChannel() {
        String channel = getX9XChannel();
        if (StringUtils.notNull(channel) && CIMUtil.hasEntry()) {
            return channel;
        }
        // The fallback comes from CIMUtil rather than this file, so no plain channel key is kept
        // here.
        return CIMUtil.getOrmChannel(ctx);
    }

    public String getCheckUpdateUrl() {
        String url = getX9XCheckUpdateUrl();
        if (StringUtils.notNull(url) && CIMUtil.hasEntry()) {
            return url;
        }
        // Same override rule as getRootUrl, falling back to CheckUpdate_url with an empty default.
        return settings.getString("CheckUpdate_url", "");
    }

    public void storeCheckUpdateUrl(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("CheckUpdate_url", value);
        editor.commit();
    }

    public String getDefaultStartUpPageTopBg() {
        return settings.getString("defaultStartUpPageTopBg", "");
    }

    //默认应用启动页顶部图片
    public void storeDefaultStartUpPageTopBg(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultStartUpPageTopBg", value);
        editor.commit();
    }

    public String getDefaultTitleBarBg() {
        // The default colour applies only when the key has never been stored; a stored empty
        // string comes back empty, not as the default.
        return settings.getString("DefaultTitleBarBg", "#249CD3");
    }

    //默认标题栏背景颜色
    public void storeDefaultTitleBarBg(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DefaultTitleBarBg", value);
        editor.commit();
    }

    public String getDefaultTitleBarTitleColor() {
        return settings.getString("defaultTitleBarTitleColor", "#ffffff");
    }

    //默认标题文字颜色
    public void storeDefaultTitleBarTitleColor(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultTitleBarTitleColor", value);
        editor.commit();
    }

    public String getDefaultHiddenTitleBar() {
        // Kept as a string rather than a boolean; "0" is returned until a value is stored.
        return settings.getString("defaultHiddenTitleBar", "0");
    }

    //默认隐藏标题栏
    public void storeDefaultHiddenTitleBar(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultHiddenTitleBar", value);
        editor.commit();
    }

    public String getDefaultTitleBarBackBtnImg() {
        return settings.getString("defaultTitleBarBackBtnImg", "");
    }

    //默认标题栏返回按钮图片
    public void storeDefaultTitleBarBackBtnImg(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultTitleBarBackBtnImg", value);
        editor.commit();
    }

    public String getDefaultSupportOrmLog() {
        return settings.getString("defaultSupportOrmLog", "0");
    }

    //默认是否支持ormlog
    public void storeDefaultSupportOrmLog(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultSupportOrmLog", value);
        editor.commit();
    }

    public String getDefaultStatusBarTxtColorType() {
        return settings.getString("defaultStatusBarTxtColorType", "0");
    }

    //默认状态栏内文字颜色
    public void storeDefaultStatusBarTxtColorType(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultStatusBarTxtColorType", value);
        editor.commit();
    }

    public String getDefaultStatusBarBgColor() {
        return settings.getString("defaultStatusBarBgColor", "");
    }

    //默认状态栏底色
    public void storeDefaultStatusBarBgColor(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultStatusBarBgColor", value);
        editor.commit();
    }

    public String getDefaultStatusBarExtend() {
        return settings.getString("defaultStatusBarExtend", "0");
    }

    //默认状态栏是否背景延伸到状态栏
    public void storeDefaultStatusBarExtend(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultStatusBarExtend", value);
        editor.commit();
    }

    public String getUploadOrmLogUrl() {
        String url = settings.getString("UploadOrmLog_url", "");
        // When StringUtils.isNull rejects the stored value (the default here is an empty string),
        // the URL is built by RLConst.getUrl from the context and a fixed path instead.
        if (StringUtils.isNull(url)) {
            return RLConst.getUrl(ctx, "sword/x/statistic/getData");
        }
        return url;
    }

    public void storeUploadOrmLogUrl(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("UploadOrmLog_url", value);
        editor.commit();
    }

    public String getErrorPageUrl() {
        return settings.getString("errorPageUrl2", "");
    }

    public void storeErrorPageUrl(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("errorPageUrl2", value);
        editor.commit();
    }

    public int getNoticeWhenExitApp() {
        return settings.getInt("noticeWhenExitApp", 0);
    }

    public void storeNoticeWhenExitApp(int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("noticeWhenExitApp", value);
        editor.commit();
    }

    public int getCheckAppUIType() {
        return settings.getInt("check_app_ui_type", 0);
    }

    public void storeCheckAppUIType(int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("check_app_ui_type", value);
        editor.commit();
    }

    public String getCheckAppUIUrl() {
        return settings.getString("check_app_ui_url", "");
    }

    public void storeCheckAppUIUrl(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("check_app_ui_url", value);
        editor.commit();
    }

    public String getCheckAppUIUrlLand() {
        return settings.getString("check_app_ui_url_land", "");
    }

    public void storeCheckAppUILandUrl(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("check_app_ui_url_land", value);
        editor.commit();
    }

    public String getDefaultSupportCachePlay() {
        // Unlike the other default flags, a missing entry returns an empty string rather than "0".
        return settings.getString("support_cache_play", "");
    }

    public void storeDefaultSupportCachePlay(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("support_cache_play", value);
        editor.commit();
    }

    /**
     * Static, so it fetches both singletons itself. The project file's APP_HomeTabLocation takes
     * precedence, and ci_value_homeTabLocation from this file is read only when StringUtils.isNull
     * rejects that value.
     */
    public static int getHomeTabLocation(Context ctx) {
        //先从pj找
        String location = PreferPJUtils.getInstance(ctx).getHomeTabLocation();
        if (StringUtils.isNull(location)) {
            location = PreferCIUtils.getInstance(ctx).getDefaultValueByKey("homeTabLocation");

        }

        // Only "1" and "2" map to themselves; anything else, including empty or "3", yields 0.
        // Example: with an empty project value and a stored default of "2", the result is 2.
        if ("1".equals(location)) {
            return 1;
        }
        if ("2".equals(location)) {
            return 2;
        }

        return 0;
    }

    public boolean getSupportStatusBarTranslucent() {
        // Returns true until false is explicitly stored.
        return settings.getBoolean("SupportStatusBarTranslucent", true);
    }

    public void storeSupportStatusBarTranslucent(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SupportStatusBarTranslucent", value);
        editor.commit();
    }

    public boolean getFirstStart() {
        // Returns true until storeFirstStart runs. clean() does not keep first_time, so after a
        // clean this reads true again.
        return settings.getBoolean("first_time", true);
    }

    /**
     * Takes no argument, so it can only set the flag to false.
     */
    public void storeFirstStart() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("first_time", false);
        editor.commit();
    }

    public boolean getDelayLoad() {
        // Defaults to true. clean() carries this value across the wipe, writing true explicitly if
        // it was never set.
        return settings.getBoolean("delay_load_appinit", true);
    }

    public void storeDelayLoad(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("delay_load_appinit", value);
        editor.commit();
    }

    public String getAppVersion() {
        return settings.getString("APP_Version2", "");
    }

    public void storeAppVersion(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("APP_Version2", value);
        editor.commit();
    }
    public String getFirst() {
        return settings.getString("APP_first", "");
    }

    public void storeFirst(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("APP_first", value);
        editor.commit();
    }
    public String getWelcomeVersion() {
        return settings.getString("welcome_version", "");
    }

    public void storeWelcomeVersion(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("welcome_version", value);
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

    public boolean isH5Installed() {
        // Defaults to false when never stored; clean() preserves it.
        return settings.getBoolean("isH5Installed", false);
    }

    public void setH5Installed(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isH5Installed", value);
        editor.commit();
    }

    public boolean isH5Parsed() {
        return settings.getBoolean("isH5Parsed", false);
    }

    public void setH5Parsed(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isH5Parsed", value);
        editor.commit();
    }

    public String getLastLat() {
        return settings.getString("lat", "");
    }

    public void storeLastLat(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lat", value);
        editor.commit();
    }

    public String getLastLong() {
        return settings.getString("lon", "");
    }

    public void storeLastLong(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lon", value);
        editor.commit();
    }

    public boolean getH5InstallAsset() {
        return settings.getBoolean("H5InstallAsset", false);
    }

    public void storeH5InstallAsset(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("H5InstallAsset", value);
        editor.commit();
    }

    public String getH5LastVersion() {
        return settings.getString("H5LastVersion", "");
    }

    public void storeH5LastVersion(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("H5LastVersion", value);
        editor.commit();
    }

    public String getH5Version() {
        return settings.getString("H5Version", "");
    }

    public void storeH5Version(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("H5Version", value);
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

    public String getJumpHomeArgs() {
        return settings.getString("jump_home_args", "");
    }

    public void storeJumpHomeArgs(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("jump_home_args", value);
        editor.commit();
    }

    public String getX9XRootUrl() {
        // The default is null rather than an empty string, so an unset override reaches
        // StringUtils.notNull as null.
        return settings.getString("X9X_root_url", null);
    }

    public void storeX9XRootUrl(String x9xUrl) {
        SharedPreferences.Editor editor = settings.edit();
        // Passing null removes the key under the SharedPreferences editor contract, which is how
        // clean() leaves an override unset when there was none.
        editor.putString("X9X_root_url", x9xUrl);
        editor.commit();
    }

    public String getX9XCertUrl() {
        return settings.getString("X9X_cert_url", null);
    }

    public void storeX9XCertUrl(String x9xUrl) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("X9X_cert_url", x9xUrl);
        editor.commit();
    }

    public String getX9XChannel() {
        return settings.getString("X9X_channel", null);
    }

    public void storeX9XChannel(String x9xUrl) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("X9X_channel", x9xUrl);
        editor.commit();
    }

    public String getX9XDevUser() {
        return settings.getString("X9X_devUser", null);
    }

    public void storeX9XDevUser(String x9xUrl) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("X9X_devUser", x9xUrl);
        editor.commit();
    }

    public String getX9XCheckUpdateUrl() {
        return settings.getString("X9X_checkupdate_url", null);
    }

    public void storeX9XCheckUpdateUrl(String x9xUrl) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("X9X_checkupdate_url", x9xUrl);
        editor.commit();
    }

    public String getDefaultValueByKey(String key) {
        // Keys get a ci_value_ prefix, so homeTabLocation reads ci_value_homeTabLocation; a
        // missing entry gives an empty string.
        return settings.getString("ci_value_" + key, "");
    }

    public void storeDefaultValueByKey(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ci_value_" + key, value);
        editor.commit();
    }

    public long getLastOperTime() {
        // A missing entry reads as Long.MAX_VALUE, not 0. clean() rereads and stores this value,
        // so after a clean the key exists even if it was never set.
        return settings.getLong("lastOperTime", Long.MAX_VALUE);
    }

    public void storeLastOperTime(long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastOperTime", value);
        editor.commit();
    }

    public long getStartAppId() {
        return settings.getLong("startAppId", 0);
    }

    public void storeStartAppId(long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("startAppId", value);
        editor.commit();
    }

    /**
     * Removes every key in the file with no exceptions; being private, it is called only from
     * clean(), after the values that must survive have been saved.
     */
    private void cleanCI() {
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    public void clean() {
        //保存X9X的URL信息
        String keepRootUrl = getX9XRootUrl();
        String keepCheckUpdateUrl = getX9XCheckUpdateUrl();
        String keepdevUser = getX9XDevUser();
        String keepChannel = getX9XChannel();
        String keepCertUrl = getX9XCertUrl();
        String keepWcVersion = getWelcomeVersion();
        //允许清的情况下：第一次安装，该值为false
        boolean keepH5Install = isH5Installed();
        String keepAppVersion = getAppVersion();
        long lastOperTime = getLastOperTime();
        boolean isDelay = getDelayLoad();
        // Each restore below is its own commit, so ten separate writes follow the clear.
        cleanCI();
        // X9X values that were absent come back as null and so stay absent, while the long and
        // boolean values are written with their getter defaults.
        storeX9XRootUrl(keepRootUrl);
        storeX9XCheckUpdateUrl(keepCheckUpdateUrl);
        storeX9XDevUser(keepdevUser);
        storeX9XChannel(keepChannel);
        storeX9XCertUrl(keepCertUrl);
        setH5Installed(keepH5Install);
        storeAppVersion(keepAppVersion);
        storeWelcomeVersion(keepWcVersion);
        storeLastOperTime(lastOperTime);
        storeDelayLoad(isDelay);
    }
}
