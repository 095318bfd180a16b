/*
 * Stand-in for com.umeng.analytics.MobclickAgent of the Umeng analytics SDK (com.umeng.umsdk:analytics),
 * which Maven Central does not serve. Only the members this project calls; after UMConfigure.init each
 * call is written to the log (tag "MobclickAgent") instead of being sent to Umeng.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private static void report(String text) {
        if (UMConfigure.isInit) {
            Log.i(TAG, text);
        }
    }

    public static void onResume(Context context) {
        report("onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        report("onPause " + context.getClass().getName());
    }

    public static void setSessionContinueMillis(long interval) {
        report("setSessionContinueMillis " + interval);
    }

    public static void onEvent(Context context, String eventId) {
        report("onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        report("onEvent " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        report("onEvent " + eventId + " " + map);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int du) {
        report("onEventValue " + eventId + " " + map + " " + du);
    }

    public static void onKillProcess(Context context) {
        report("onKillProcess");
    }
}
