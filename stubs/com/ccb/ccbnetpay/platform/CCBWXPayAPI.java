/*
 * Stand-in for CCBWXPayAPI of the CCB payment SDK (not served by any registry here): registers the
 * app id for paying through WeChat. No payment is made here, so init does nothing.
 */
package com.ccb.ccbnetpay.platform;

import android.app.Application;

public class CCBWXPayAPI {
    private static final CCBWXPayAPI instance = new CCBWXPayAPI();

    public static CCBWXPayAPI getInstance() {
        return instance;
    }

    public void init(Application application, String appId) {
    }
}
