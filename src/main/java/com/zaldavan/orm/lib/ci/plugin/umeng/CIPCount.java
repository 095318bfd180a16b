/*
 * Provides two plugin methods marked @ORMPluginInteface, onEvent and onEventDuration, that pass
 * counting events to the ICount returned by ICountFactory for the plugin's activity. Arguments
 * arrive as a string array, and attribute strings are parsed from a JSON object into a string map.
 * For the duration event, bad arguments are logged and reported through errorCallback, while
 * onEvent failures are only logged. The lifecycle hooks do nothing and return false.
 */
package com.zaldavan.orm.lib.ci.plugin.umeng;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.three.ICountFactory;
import com.zaldavan.orm.base.utils.logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CIPCount extends CIPlugin {
    public CIPCount(CIInterface cipContext) {
        super(cipContext);
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public boolean onResume() {
        return false;
    }

    @Override
    public boolean onPause() {
        return false;
    }

    @Override
    public boolean onDestroy() {
        return false;
    }

    @Override
    public String getPluginName() {
        return "cipCount";
    }


    /**
     * 解析Json字符串{xx:xx,xxx:xxx} -> Map<String,String>["xx","xx",...]
     *
     * @param jsonStr Json字符串/K-V对
     * @return Map<String   ,   String>
     */
    private Map<String, String> parseJsonToMap(String jsonStr) throws JSONException {
        JSONObject json;
        Map<String, String> map = new HashMap<>();
        // A string that is not a JSON object throws JSONException here, and the caller handles it.
        json = new JSONObject(jsonStr);
        for (Iterator iterator = json.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            Object obj = json.get(key);
            // Every value is stored in its string form, so {"a":1,"b":{"c":2}} gives a→"1" and
            // b→"{"c":2}".
            map.put(key.toString(), obj.toString());
        }
        return map;
    }

    /**
     * 自定义事件，支持 duration
     *
     * @param args [eventId,attributes Json字符串, duration(Number)]
     */
    private void handleEventDuration(String[] args) {
        // All three entries are required: event id, attributes JSON and duration.
        if (args == null || args.length < 3) {
            errorCallback("onEventDuration", "args error!");
            return;
        }

        try {
            // A non-integer duration such as "1.5" throws NumberFormatException, which is reported
            // as "args error!" just like invalid JSON.
            int duration = Integer.parseInt(args[2]);
            ICountFactory.getInstance(cipCxt.getCIActivity()).onEvent(cipCxt.getCIActivity(),
                    args[0], parseJsonToMap(args[1]), duration);
        } catch (Exception e) {
            logger.e(e);
            errorCallback("onEventDuration", "args error!");
        }

    }

    /**
     * 计数事件
     * <p>
     * @param args [eventId, attributes Json字符串或label]/[eventId]
     */
    private void handleEvent(String[] args) {
        try {
            if (args == null || args.length < 1) {
                errorCallback("onEvent", "args error!");
                return;
            }

            // Example: ["buy", "{\"sku\":\"a1\"}"] is sent with an attribute map, while ["buy",
            // "vip"] fails JSON parsing and is sent again with "vip" as a label.
            if (args.length > 1) {
                try {
                    ICountFactory.getInstance(cipCxt.getCIActivity()).onEvent(cipCxt.getCIActivity(),
                            args[0], parseJsonToMap(args[1]));

                } catch (Exception e) {
                    ICountFactory.getInstance(cipCxt.getCIActivity()).onEvent(cipCxt.getCIActivity(),
                            args[0], args[1]);
                }
            } else {
                ICountFactory.getInstance(cipCxt.getCIActivity()).onEvent(cipCxt.getCIActivity(), args[0]);
            }
        } catch (Exception e) {

            // Failures here are only logged; apart from the empty-args check, onEvent never calls
            // errorCallback.
            logger.e(e);
        }

    }


    @ORMPluginInteface
    public void onEvent(String[] args, CIArgs cipArgs) {
        handleEvent(args);
    }

    @ORMPluginInteface
    public void onEventDuration(String[] args, CIArgs cipArgs) {
        handleEventDuration(args);
    }

}
