/*
 * Reads typed values from org.json objects with fallbacks instead of exceptions, and turns JSON
 * text into plain Java maps and lists. The single-value getters wrap the library's opt and get
 * accessors and give zero, false, an empty string or a caller default when the key is missing or
 * holds the wrong type. The parse methods recurse: parseJSON2List hands each array element to
 * parseJSON2Map, which converts nested arrays the same way.
 */
package com.zaldavan.orm.base.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * Returns the array's JSON text, or an empty string when the key is absent or holds a
     * non-array value.
     */
    public static String getArrayString(JSONObject json, String item) {
        try {
            JSONArray obj = json.optJSONArray(item);
            if (obj != null) {
                return obj.toString();
            }
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return "";
    }

    public static boolean getBoolean(JSONObject json, String item) {
        boolean result = false;
        try {
            result = json.optBoolean(item);
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return result;
    }

    /**
     * Unlike the two-argument form, this uses the throwing getBoolean, so a missing or non-boolean
     * value quietly yields defaultBool.
     */
    public static boolean getBoolean(JSONObject json, String item, boolean defaultBool) {
        boolean result = defaultBool;
        try {
            result = json.getBoolean(item);
        } catch (Exception e) {
            // do nothing;
        }
        return result;
    }

    /**
     * optDouble yields NaN, not 0, for a missing or non-numeric key; the 0 survives only when an
     * exception is thrown, for example on a null json.
     */
    public static double getDouble(JSONObject json, String item) {
        double result = 0;
        try {
            result = json.optDouble(item);
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return result;
    }

    public static float getFloat(JSONObject json, String item) {
        return (float) getDouble(json, item);
    }

    public static int getInt(JSONObject json, String item) {
        int result = 0;
        try {
            result = json.optInt(item, 0);
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return result;
    }

    public static long getLong(JSONObject json, String item) {
        Long result = Long.valueOf(0);
        try {
            result = json.optLong(item);
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return result.longValue();
    }

    public static String getString(JSONObject json, String item) {
        String result = "";
        try {
            // optString gives the text "null" for a JSON null value, so that text is mapped to an
            // empty string below; a missing key also ends as an empty string.
            result = json.optString(item);
            result = StringUtils.nullToString(result);
            if ("null".equals(result))
                result = "";
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return result;
    }

    public static String getString(JSONObject json, String item, String def) {
        String result = getString(json, item);
        return StringUtils.isNull(result) ? def : result;
    }

    /**
     * Only a null json is guarded here; optInt itself returns def for missing or unconvertible
     * values.
     */
    public static int getInt(JSONObject json, String item, int def) {
        return json == null ? def : json.optInt(item, def);
    }

    public static JSONArray getArray(JSONObject json, String item) {
        return json == null ? null : json.optJSONArray(item);
    }

    /**
     * Parses the text; anything unparsable gives an empty object.
     */
    public static JSONObject getFeatureJsonObject(String jsonStr) {
        try {
            return new JSONObject(jsonStr);
        } catch (Exception e) {
            logger.w(e.getMessage());
        }
        return new JSONObject();
    }


    /**
     * Accepts only an array of objects: non-array text, or any element that is not an object,
     * throws JSONException to the caller. Blank input, the two-character text "" and the word null
     * all give an empty list.
     */
    public static List<Map<String, Object>> parseJSON2List(String jsonStr) throws JSONException {
        JSONArray jsonArr;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        //判断json字符串是否有效
        if (!StringUtils.isNull(jsonStr) && !"\"\"".equals(jsonStr) && !"null".equals(jsonStr)) {
            jsonArr = new JSONArray(jsonStr);

            //将jsonarray转为list<map>
            for (int i = 0; i < jsonArr.length(); i++) {
                String str = jsonArr.getJSONObject(i).toString();
                list.add(parseJSON2Map(str));
            }

        }

        return list;
    }

    public static Map<String, Object> parseJSON2Map(String jsonStr) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        if (StringUtils.isNull(jsonStr) || "\"\"".equals(jsonStr) || "null".equals(jsonStr)) {
            return map;
        }
        //最外层解析
        JSONObject json = new JSONObject(jsonStr);
        //把json对象转为map格式
        for (Iterator<?> iter = json.keys(); iter.hasNext(); ) {
            Object key = iter.next();
            Object value = json.get(key.toString());
            //如果内部还是数组的话，继续解析
            if (value instanceof JSONArray) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                JSONArray arr = (JSONArray) value;
                for (int i = 0; i < arr.length(); i++) {
                    // Every element of a nested array must be an object; an array of numbers or
                    // strings makes getJSONObject throw JSONException.
                    String str = arr.getJSONObject(i).toString();
                    list.add(parseJSON2Map(str));
                }
                value = list;
            }
            map.put(key.toString(), value);
        }
        return map;
    }
}
