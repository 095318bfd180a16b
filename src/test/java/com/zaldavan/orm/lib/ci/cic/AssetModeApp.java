package com.zaldavan.orm.lib.ci.cic;

import android.app.Application;

import com.zaldavan.orm.lib.cibase.utils.ORMApp;

/**
 * The app as a caller that serves its H5 template from the assets starts the SDK (asset mode); the tests run as it
 * (robolectric.properties) unless they name another Application.
 */
public class AssetModeApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ORMApp.getInstance(this).onCreate(true);
    }
}
