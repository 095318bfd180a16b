package com.zaldavan.orm.lib.ci.cic;

import android.webkit.JavascriptInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 页面中的 cipOrmJSBridge 对象：插件调用的参数先经 addMessage 存入（js桥线程），
 * 随后的 prompt 在界面线程按 id 取出
 */
public class JBrideJavascriptInterface {

    public static Map<String, String> argsCache = new ConcurrentHashMap<String, String>();

    @JavascriptInterface
    public void addMessage(String id, String json) {
        if (id != null && json != null) {
            argsCache.put(id, json);
        }
    }
}
