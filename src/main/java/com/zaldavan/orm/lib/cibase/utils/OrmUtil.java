/*
 * Static helpers that wrap PreferPJUtils key/value storage and FitFactory page jumps, each using
 * the caller's Context. The shorter jumpPage overloads fill in defaults ("CI", empty params,
 * request code 1000) and route into the five-argument form, which passes an extra empty string on
 * to FitFactory.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.content.Context;

import com.zaldavan.orm.base.fit.FitFactory;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.StringUtils;

public class OrmUtil {


    /**
     * A key that fails StringUtils.notNull skips storage and yields the empty string, so callers
     * never need to handle a missing key separately.
     */
    public static String getKeyValue(Context context, String key) {
        String value = "";
        if (StringUtils.notNull(key)) {
            value = PreferPJUtils.getInstance(context).getKeyValue(key);
        }
        return value;
    }

    public static void jumpPage(Context context, String classz, String pageName, String params, int requestcode) {
        FitFactory.getInstance(context).jumpPage(context, classz, pageName, params, "", requestcode);
    }

    /**
     * A bad key is silently ignored, and a null value is stored as whatever
     * StringUtils.nullToString makes of it.
     */
    public static void storeKeyValue(Context context, String key, String value) {
        if (StringUtils.notNull(key)) {
            PreferPJUtils.getInstance(context).storeKeyValue(key, StringUtils.nullToString(value));
        }
    }

    public static void jumpPage(Context context, String classz, String pageName) {
        jumpPage(context, classz, pageName, "", 1000);
    }

    public static void jumpPage(Context context, String pagename) {
        jumpPage(context, "CI", pagename, "", 1000);
    }
}
