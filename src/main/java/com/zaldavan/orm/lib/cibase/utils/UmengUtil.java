/*
 * onEvent and reportUpdateEvent both forward unchanged to recordEvent, so callers may use either.
 * recordEvent packs the arguments, a timestamp and the user agent into one JSON object. A missing
 * counting backend or any exception ends the call quietly, so callers never see a failure.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.content.Context;

import com.zaldavan.orm.base.three.ICountFactory;
import com.zaldavan.orm.base.utils.UserAgent;
import com.zaldavan.orm.base.utils.logger;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 版本检测过程统计，经ICountFactory上报"checkUpdate"事件（同一次检测用同一个uuid）
 */
public class UmengUtil {

    public static void onEvent(Context context, String taskId, String event, String label, String msg) {
        recordEvent(context, taskId, event, label, msg);
    }

    public static void reportUpdateEvent(Context context, String taskId, String title, String result, String message) {
        recordEvent(context, taskId, title, result, message);
    }

    public static void recordEvent(Context context, String taskId, String title, String result, String error) {
        try {
            ICountFactory countFactory = ICountFactory.getInstance(context);
            // With no backend the event is dropped and nothing is logged.
            if (countFactory == null) {
                return;
            }
            JSONObject output = new JSONObject();
            output.put("title", title);
            output.put("uuid", taskId);
            output.put("result", result);
            output.put("error", error);
            // A new formatter on each call avoids sharing SimpleDateFormat across threads; it uses
            // the device's default time zone.
            output.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
            output.put("User-Agent", UserAgent.getInstance(context).getUserAgent());
            Map<String, String> map = new HashMap<String, String>();
            // The whole JSON travels as one string under the key data, because the map holds only
            // strings.
            map.put("data", output.toString());
            countFactory.onEvent(context, "checkUpdate", map);
        } catch (Exception e) {
            logger.e(e);
        }
    }
}
