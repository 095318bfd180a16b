package com.zaldavan.orm.lib.ci.cic;

import android.app.Application;

import com.zaldavan.orm.lib.cibase.utils.ORMApp;

/**
 * 应用入口：启动sdk，H5模板从 assets 目录读取
 */
public class CIApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ORMApp.getInstance(this).onCreate(true);
    }

    @Override
    public void onTerminate() {
        ORMApp.getInstance(this).onTerminate();
        super.onTerminate();
    }
}
