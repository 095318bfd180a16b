/*
 * Stand-in for AuthTask of the Alipay payment SDK (not served by any registry here). No sign-in is
 * made: authV2 answers as the SDK does when the user cancels, resultStatus "6001".
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        return PayTask.cancelled();
    }
}
