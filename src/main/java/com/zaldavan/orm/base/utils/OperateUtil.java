/*
 * Holds one process-wide listener for user-operation events. Setting a listener replaces the
 * previous one, and the getter returns null until one is set.
 */
package com.zaldavan.orm.base.utils;

import android.content.Context;

/**
 * 用户操作监听（无操作超时计时用）
 */
public class OperateUtil {
    private static OperateUtil instance = null;
    private OnOperateLinstener linstener = null;

    public static synchronized OperateUtil getInstance(Context context) {
        if (instance == null) {
            instance = new OperateUtil();
        }
        return instance;
    }

    public OnOperateLinstener getLinstener() {
        return linstener;
    }

    public void setOnOperateLinstener(OnOperateLinstener linstener) {
        this.linstener = linstener;
    }

    public interface OnOperateLinstener {
        void onOper();
    }
}
