/*
 * Lazily created process-wide singleton that wraps one shared Gson instance and serialises any
 * object to a JSON string using Gson's default settings.
 */
package com.zaldavan.orm.base.json;

import com.google.gson.Gson;

/**
 * 对象转 JSON 字符串
 */
public class JsonFactory {
    private static JsonFactory instance = null;
    private final Gson gson = new Gson();

    public static synchronized JsonFactory getInstance() {
        if (instance == null) {
            instance = new JsonFactory();
        }
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
