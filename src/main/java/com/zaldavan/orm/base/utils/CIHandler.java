/*
 * Runs plugin callbacks on the given looper's thread. Each message goes to the CIPlugin carried in
 * its obj field, and messages with any other obj are dropped silently.
 */
package com.zaldavan.orm.base.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaldavan.orm.base.CIPlugin;

/**
 * 插件消息：msg.obj 为发送消息的插件，交给它的 onHandleMessage
 */
public class CIHandler extends Handler {

    public CIHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj instanceof CIPlugin) {
            ((CIPlugin) msg.obj).onHandleMessage(msg);
        }
    }
}
