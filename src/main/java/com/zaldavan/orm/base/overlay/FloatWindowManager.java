/*
 * Lazily created singleton that reports whether this app may draw overlay windows. From API 23 the
 * answer comes from Settings.canDrawOverlays; on older releases it is always true.
 */
package com.zaldavan.orm.base.overlay;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗权限
 */
public class FloatWindowManager {
    private static FloatWindowManager instance = null;

    public static synchronized FloatWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    public boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
