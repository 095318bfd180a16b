/*
 * Builds one user-agent string per process and caches it. Construction and resetUserAgent both run
 * test-mode detection and then string assembly. That order matters, because the detected flag is
 * embedded in the string. resetUserAgent rebuilds the string from the current client version and
 * the stored H5 version.
 */
package com.zaldavan.orm.base.utils;

import android.content.Context;
import android.os.Build;

import com.zaldavan.orm.base.prefer.PreferCIUtils;

public class UserAgent {

    private static UserAgent instance;
    private Context context;
    private String userAgent;
    private String testType  = "2";


    private UserAgent(Context context) {
        this.context = context;
        resetUserAgent();
        // Logging only happens when logger.debugFlag is true.
        logger.e("-UA-" + userAgent);
    }

    /**
     * 是否是测试模式 1测试 2非测试
     */
    private void detectTestMode() {
        // Starts at "2" (non-test). Any exception thrown while checking the package leaves this
        // default in place.
        String detect = "2";
        try {
            if (DeviceUtils.isAppInstalled(context, "com.zaldavan.orm.debug110")) {
                detect = "1";

                logger.e("----------warn-------warn---------test---mode-----------");
                logger.e("----------warn-------warn---------test---mode-----------");
                logger.e("----------warn-------warn---------test---mode-----------");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        testType = detect;
    }

    private void buildUserAgent() {
        // Example with flag "2": prefix/clientVersion/h5Version/2(MANUFACTURER MODEL;Android
        // osVersion).
        String ua = "OriginalM/" + DeviceUtils.getUpdateClientVersion(context) + "/" + PreferCIUtils.getInstance(context).getH5Version() + "/"+testType+"(" + Build.MANUFACTURER + " "
                + Build.MODEL + ";Android " + DeviceUtils.getOSVersion() + ")";

        userAgent = ua;

    }

    public static UserAgent getInstance(Context context) {
        // Lazy and unsynchronized. The Context given by the first caller is kept for every later
        // call.
        if (instance == null) {
            instance = new UserAgent(context);
        }
        return instance;
    }

    public String getTestType() {
        return testType;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void resetUserAgent() {
        detectTestMode();
        buildUserAgent();
    }

}
