/*
 * Static cookie helpers over the process-wide CookieManager. After each write, flush uses
 * CookieManager.flush on API 21 and later and CookieSyncManager on older versions.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * WebView的cookie操作，base.http.CookieUtil按类名反射调用这里的静态方法
 */
public class WebViewSdkCompat {

    public static String getWebViewCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public static void clearCookie(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            // removeAllCookies runs asynchronously, and the null callback means no completion
            // notice.
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
        flush(context);
    }

    public static void syncCookieToWebView(Context context, String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
        flush(context);
    }

    private static void flush(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }
}
