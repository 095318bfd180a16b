/*
 * Process-wide facade over an optional analytics plugin. The constructor tries to load and
 * instantiate the class named by COUNT_CLASS and keeps it as an ICount. Any failure, such as a
 * missing class, a class that is not an ICount or one with no accessible no-argument constructor,
 * is logged and leaves count null, after which every forwarding method does nothing. The load is
 * tried once per process, when getInstance first runs.
 */
package com.zaldavan.orm.base.three;

import android.app.Activity;
import android.content.Context;

import com.zaldavan.orm.base.utils.logger;

import java.util.Map;

/**
 * 第三方统计工厂：按类名加载统计插件的 ICount 实现，没有该插件时所有调用都不做任何事
 */
public final class ICountFactory {

    private static final String COUNT_CLASS = "com.zaldavan.orm.lib.ci.plugin.umeng.Umeng";

    private static ICountFactory instance = null;
    private ICount count = null;

    private ICountFactory() {
        try {
            // A class that exists but does not extend ICount fails the cast with
            // ClassCastException, which the Throwable catch also handles.
            count = (ICount) Class.forName(COUNT_CLASS).newInstance();
        } catch (Throwable e) {
            logger.myerror("class not found : " + COUNT_CLASS);
        }
    }

    /**
     * Class.forName in the constructor resolves through the class loader of ICountFactory itself.
     */
    public static synchronized ICountFactory getInstance(Context context) {
        if (instance == null) {
            instance = new ICountFactory();
        }
        return instance;
    }

    public void init(Context context) {
        if (count != null) {
            count.init(context);
        }
    }

    public void onPause(Activity activity) {
        if (count != null) {
            count.onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        if (count != null) {
            count.onResume(activity);
        }
    }

    public void onEvent(Context context, String eventId) {
        if (count != null) {
            count.onEvent(context, eventId);
        }
    }

    public void onEvent(Context context, String eventId, String label) {
        if (count != null) {
            count.onEvent(context, eventId, label);
        }
    }

    public void onEvent(Context context, String eventId, Map<String, String> map) {
        if (count != null) {
            count.onEvent(context, eventId, map);
        }
    }

    public void onEvent(Context context, String eventId, Map<String, String> map, int du) {
        if (count != null) {
            count.onEvent(context, eventId, map, du);
        }
    }
}
