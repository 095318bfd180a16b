/*
 * Runs the listed app checks one after another and reports one overall result to the listener.
 * Each check starts only after the previous one answers, so checks never overlap; a check the
 * lookup returns as null is skipped.
 */
package com.zaldavan.orm.lib.cibase.iapp;

import com.zaldavan.orm.base.iapp.AppCheckItem;
import com.zaldavan.orm.base.iapp.OnAllCheckOverListener;
import com.zaldavan.orm.base.iapp.OnAppCheckListener;
import com.zaldavan.orm.base.iapp.OnPluginCheckOverListener;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;

import java.util.List;

/**
 * 依次执行插件的应用检查（@ORMPluginAppCheck 标记的 OnAppCheckListener）：
 * 一项不通过即结束并返回失败；全部通过（或某项报告为最后一项）时返回成功
 */
public class AppCheckFactory {

    public static void init(BaseFragmentActivity activity, List<AppCheckItem> checks, OnAllCheckOverListener listener) {
        next(activity, checks, 0, listener);
    }

    private static void next(final BaseFragmentActivity activity, final List<AppCheckItem> checks, final int index,
                             final OnAllCheckOverListener listener) {
        // A null or empty list, or an index past the end, counts as every check passed and is
        // reported with an empty message.
        if (checks == null || index >= checks.size()) {
            listener.onAllCheckOver(true, "");
            return;
        }
        // 每次检查用新的对象
        OnAppCheckListener check = AppStartFactory.getListener(null, checks.get(index).clazz);
        if (check == null) {
            next(activity, checks, index + 1, listener);
            return;
        }
        check.onAppCheck(activity, new OnPluginCheckOverListener() {
            @Override
            public void onPluginCheckOver(boolean goon, boolean isLast, String msg) {
                // A refusal stops the run with that check's message; isLast reports success early,
                // so later checks never run.
                if (!goon) {
                    listener.onAllCheckOver(false, msg);
                } else if (isLast) {
                    listener.onAllCheckOver(true, msg);
                } else {
                    next(activity, checks, index + 1, listener);
                }
            }
        });
    }
}
