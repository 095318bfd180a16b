/*
 * Points only the calling thread's context class loader at the application's; other threads keep
 * theirs.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.app.Application;

/**
 * 让主线程按类名加载（插件、反射的实现类）时使用应用的ClassLoader
 */
public class OrmClassLoader {

    public static void init(Application application) {
        Thread.currentThread().setContextClassLoader(application.getClassLoader());
    }
}
