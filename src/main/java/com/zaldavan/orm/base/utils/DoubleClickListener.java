/*
 * Fires onDoubleClick on the second of two clicks that arrive less than 300 ms apart.
 */
package com.zaldavan.orm.base.utils;

import android.view.View;

/**
 * 300 毫秒内的第二次点击回调 onDoubleClick；子类重写 onClick 时先调 super
 */
public abstract class DoubleClickListener implements View.OnClickListener {
    private static final long DOUBLE_TIME = 300;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < DOUBLE_TIME) {
            // Resetting lets a third quick click start a new pair instead of firing again. For
            // example, clicks at 0, 200 and 400 ms give a single double click at 200.
            lastClickTime = 0;
            onDoubleClick(v);
        } else {
            lastClickTime = now;
        }
    }

    public abstract void onDoubleClick(View v);
}
