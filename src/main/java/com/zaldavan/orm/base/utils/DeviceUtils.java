/*
 * Static helpers that read app, OS and locale details, plus a per-install identifier kept in
 * shared preferences. The version lookups share one private PackageInfo query and yield 0 or ""
 * instead of failing.
 */
package com.zaldavan.orm.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

public class DeviceUtils {

    /**
     * Windows 上的安卓子系统
     */
    public static boolean isWin11Android() {
        // Detection rests only on the device model string; a null model gives false.
        return Build.MODEL != null && Build.MODEL.contains("Subsystem for Android");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // An unknown package makes getPackageInfo throw NameNotFoundException, which lands
            // here and returns false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.e(e);
        }
        return null;
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * 升级检测用的客户端版本：版本名.版本号（检测结果的最后一段与版本号比较）
     */
    public static String getUpdateClientVersion(Context context) {
        return getAppVersionName(context) + "." + getAppVersionCode(context);
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Gives a tag such as "zh-CN", or just the language such as "en" when the country is
        // blank.
        return StringUtils.isNull(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * 首次生成后保存的设备标识
     */
    public static String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("orm_device", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", "");
        // A new identifier is generated only when none is stored. commit writes synchronously, so
        // later calls read the same value until the app's data is cleared.
        if (StringUtils.isNull(uuid)) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    public static boolean isWifiProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        // A proxy counts as set only when both system properties are non-blank and the port is not
        // "-1".
        return StringUtils.notNull(host) && StringUtils.notNull(port) && !"-1".equals(port);
    }
}
