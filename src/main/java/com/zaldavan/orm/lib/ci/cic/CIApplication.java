/*
 * Application entry that hands process start and end to the ORMApp singleton. Its onCreate runs
 * after the framework's, and its onTerminate runs before super.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.app.Application;

import com.zaldavan.orm.lib.cibase.utils.ORMApp;

/**
 * 应用入口：启动sdk，H5模板从 assets 的 www.zip 解压安装，并从更新服务升级
 */
public class CIApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ORMApp.getInstance(this).onCreate(false);
    }

    @Override
    public void onTerminate() {
        ORMApp.getInstance(this).onTerminate();
        super.onTerminate();
    }
}
