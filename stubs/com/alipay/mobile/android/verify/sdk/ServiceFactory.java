/*
 * Stand-in for ServiceFactory of the Alipay identity verification SDK (not served by any registry
 * here). No verification is made and no Alipay app is opened: startService answers "9001", as the SDK
 * does when it hands the verification to the Alipay app, whose answer would come back later through
 * the app's scheme; getBizCode gives "FACE", the code for verifying in the Alipay app.
 */
package com.alipay.mobile.android.verify.sdk;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.android.verify.sdk.interfaces.ICallback;

import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {

    public static ServiceFactory build() {
        return new ServiceFactory();
    }

    public void startService(Activity activity, JSONObject request, ICallback callback) {
        Map<String, String> response = new HashMap<String, String>();
        response.put("resultStatus", "9001");
        callback.onResponse(response);
    }

    public String getBizCode(Activity activity) {
        return "FACE";
    }
}
