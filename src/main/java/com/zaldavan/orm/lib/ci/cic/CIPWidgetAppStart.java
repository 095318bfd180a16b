/*
 * App-start hook for the cipWidget plugin that does no work at start or finish and returns true
 * from both callbacks.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.app.Application;

import com.zaldavan.orm.base.iapp.OnAppStartListener;

/**
 * cipWidget 的应用启动项（见 CIPWidget 的 ORMPluginAppStart）：核心插件启动与结束时没有额外工作
 */
public class CIPWidgetAppStart implements OnAppStartListener {

    @Override
    public boolean onAppStart(Application app) {
        return true;
    }

    @Override
    public boolean onAppOver(Application app) {
        return true;
    }
}
