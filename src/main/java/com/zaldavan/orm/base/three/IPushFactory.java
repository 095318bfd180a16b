/*
 * Optional push integration. getInstance checks that the push plugin class can be found and loads
 * the push client class, keeping that Class object; if either lookup fails it logs and returns
 * null, so callers must null-check, and the next call tries again. start, onResume and onPause
 * reflectively call the client's public static method of the same name that takes a Context.
 */
package com.zaldavan.orm.base.three;

import android.app.Activity;
import android.content.Context;

import com.zaldavan.orm.base.utils.logger;

import java.lang.reflect.Method;

/**
 * 推送工厂：推送插件（cipJPush）存在时返回实例并经推送客户端工作，否则 getInstance 返回 null
 */
public final class IPushFactory {

    private static final String PUSH_PLUGIN = "com.zaldavan.orm.lib.ci.plugin.jpush.CIPJPush";
    private static final String PUSH_CLIENT = "cn.jpush.android.api.JPushInterface";

    private static IPushFactory instance = null;
    private Class<?> client;

    private IPushFactory(Class<?> client) {
        this.client = client;
    }

    public static synchronized IPushFactory getInstance(Context context) {
        if (instance == null) {
            try {
                ClassLoader loader = context.getClassLoader();
                // With initialize=false, the lookup only proves the plugin is present without
                // running its static initialisers; the client class is initialised, since its
                // methods are about to be called.
                Class.forName(PUSH_PLUGIN, false, loader);
                instance = new IPushFactory(Class.forName(PUSH_CLIENT, true, loader));
            } catch (Throwable e) {
                logger.myerror("push plugin not found");
            }
        }
        return instance;
    }

    /**
     * 启动推送客户端
     */
    public void start(Context context) {
        call("init", context.getApplicationContext());
    }

    public void onResume(Activity activity) {
        call("onResume", activity);
    }

    public void onPause(Activity activity) {
        call("onPause", activity);
    }

    // 推送客户端没有的方法不调用
    private void call(String name, Context context) {
        try {
            Method method = client.getMethod(name, Context.class);
            method.invoke(null, context);
        } catch (NoSuchMethodException e) {
            logger.d("push client has no " + name);
        } catch (Exception e) {
            logger.e(e);
        }
    }
}
