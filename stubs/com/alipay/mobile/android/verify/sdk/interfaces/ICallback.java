/*
 * Stand-in for ICallback of the Alipay identity verification SDK (not served by any registry here):
 * the answer of a verification, with its "resultStatus".
 */
package com.alipay.mobile.android.verify.sdk.interfaces;

import java.util.Map;

public interface ICallback {
    void onResponse(Map<String, String> response);
}
