/*
 * Dispatches app start and app over events to listener classes named by AppStartItem entries. Each
 * class name becomes one instance through getListener, which creates it by reflection and caches
 * it, so the same object receives both the start and the over call. MainPageFactory shares
 * getListener with its own cache.
 */
package com.zaldavan.orm.lib.cibase.iapp;

import android.app.Application;

import com.zaldavan.orm.base.iapp.AppStartItem;
import com.zaldavan.orm.base.iapp.OnAppStartListener;
import com.zaldavan.orm.base.utils.logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知插件应用的启动与结束（@ORMPluginAppStart 标记的 OnAppStartListener）
 */
public class AppStartFactory {

    // 同一个类的启动与结束通知给同一个对象
    private static final Map<String, OnAppStartListener> listeners = new HashMap<String, OnAppStartListener>();

    public static void onAppStart(Application app, List<AppStartItem> items) {
        notify(app, items, true);
    }

    public static void onAppOver(Application app, List<AppStartItem> items) {
        notify(app, items, false);
    }

    /**
     * Null items does nothing. Items whose class cannot be created are skipped, and an exception
     * from one listener is logged so the remaining listeners are still notified.
     */
    private static void notify(Application app, List<AppStartItem> items, boolean start) {
        if (items == null) {
            return;
        }
        for (AppStartItem item : items) {
            OnAppStartListener listener = getListener(listeners, item.clazz);
            if (listener == null) {
                continue;
            }
            try {
                if (start) {
                    listener.onAppStart(app);
                } else {
                    listener.onAppOver(app);
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * 按类名创建（并缓存）插件的监听对象，类不存在时为 null
     */
    @SuppressWarnings("unchecked")
    static synchronized <T> T getListener(Map<String, T> cache, String clazz) {
        // A null cache still creates an instance but keeps none. A failed creation is not cached,
        // so each call tries it again. The method is synchronized on AppStartFactory, so both
        // factories fill their caches under one lock.
        T listener = cache == null ? null : cache.get(clazz);
        if (listener == null) {
            try {
                listener = (T) Class.forName(clazz).newInstance();
                if (cache != null) {
                    cache.put(clazz, listener);
                }
            } catch (Throwable e) {
                logger.myerror("class not found : " + clazz);
            }
        }
        return listener;
    }
}
