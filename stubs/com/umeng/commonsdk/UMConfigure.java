/*
 * Stand-in for com.umeng.commonsdk.UMConfigure of the Umeng analytics SDK (com.umeng.umsdk:common),
 * which Maven Central does not serve. Only the members this project calls; it notes whether it got
 * an app key and sends nothing anywhere.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    /** true once init got an app key; MobclickAgent reports nothing before that. */
    public static boolean isInit = false;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        isInit = appkey != null && appkey.length() > 0;
    }
}
