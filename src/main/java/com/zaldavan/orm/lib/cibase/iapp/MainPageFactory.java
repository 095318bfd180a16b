/*
 * Relays main page in, out and resume events from a BaseFragmentActivity to the listener classes
 * named by MainPageItem entries. Instances come from AppStartFactory.getListener with this class's
 * own cache, so one object per class name receives all three events across calls.
 */
package com.zaldavan.orm.lib.cibase.iapp;

import com.zaldavan.orm.base.iapp.MainPageItem;
import com.zaldavan.orm.base.iapp.OnMainPageListener;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知插件主界面的进入、离开与恢复（@ORMPluginMainPage 标记的 OnMainPageListener）
 */
public class MainPageFactory {

    /**
     * Event codes passed to notify. Any value other than IN or OUT is handled as RESUME.
     */
    private static final int IN = 0;
    private static final int OUT = 1;
    private static final int RESUME = 2;

    private static final Map<String, OnMainPageListener> listeners = new HashMap<String, OnMainPageListener>();

    public static void onMainPageIn(BaseFragmentActivity activity, List<MainPageItem> items) {
        notify(activity, items, IN);
    }

    public static void onMainPageOut(BaseFragmentActivity activity, List<MainPageItem> items) {
        notify(activity, items, OUT);
    }

    public static void onMainPageResume(BaseFragmentActivity activity, List<MainPageItem> items) {
        notify(activity, items, RESUME);
    }

    /**
     * Null items does nothing. A listener that cannot be created is skipped, and one that throws
     * is logged, so the others are still notified.
     */
    private static void notify(BaseFragmentActivity activity, List<MainPageItem> items, int event) {
        if (items == null) {
            return;
        }
        for (MainPageItem item : items) {
            OnMainPageListener listener = AppStartFactory.getListener(listeners, item.clazz);
            if (listener == null) {
                continue;
            }
            try {
                if (event == IN) {
                    listener.onMainPageIn(activity);
                } else if (event == OUT) {
                    listener.onMainPageOut(activity);
                } else {
                    listener.onMainPageResume(activity);
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }
}
