/*
 * Reaches WebView cookie helpers by looking up a class by name and invoking its static methods
 * through reflection, so there is no compile-time dependency on that class. Each call repeats the
 * lookup. When the class or method is missing, or the call throws, the error is logged; getCookie
 * then returns an empty string and the other two methods do nothing.
 */
package com.zaldavan.orm.base.http;

import android.content.Context;

import com.zaldavan.orm.base.utils.logger;

import java.lang.reflect.Method;

/**
 * 提供多个cookie操作接口的工具类.
 */
public class CookieUtil {

    /**
     * @param url 为完整的业务http地址
     */
    public static String getCookie(String url) {
        try {
            Class<?> cic = Class.forName("com.zaldavan.orm.lib.ci.cic.WebViewSdkCompat");
            if (cic != null) {
                Method method = cic.getMethod("getWebViewCookie", String.class);
                // A null receiver works only because the target is a static method; a non-null
                // result is turned into text with toString, while a null result gives an empty
                // string.
                Object value = method.invoke(null, url);
                if (value != null) {
                    return value.toString();
                }
                return "";
            }
        } catch (Exception e) {
            logger.myerror("class not found");
        }
        return "";
    }

    public static void clearCookie(Context ctx) {
        try {
            Class<?> cic = Class.forName("com.zaldavan.orm.lib.ci.cic.WebViewSdkCompat");
            if (cic != null) {
                Method method = cic.getMethod("clearCookie", Context.class);
                method.invoke(null, ctx);
            }
        } catch (Exception e) {
            logger.myerror("class not found");
        }
    }

    public static void syncCookie(Context ctx, String url, String cookie) {
        try {
            Class<?> cic = Class.forName("com.zaldavan.orm.lib.ci.cic.WebViewSdkCompat");
            if (cic != null) {
                Method method = cic.getMethod("syncCookieToWebView", Context.class, String.class, String.class);
                method.invoke(null, ctx, url, cookie);
            }
        } catch (Exception e) {
            logger.myerror("class not found");
        }
    }
}
