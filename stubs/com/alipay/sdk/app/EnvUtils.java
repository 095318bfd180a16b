/*
 * Stand-in for EnvUtils of the Alipay payment SDK (not served by any registry here): chooses the
 * environment the payment tasks would talk to. The stand-in tasks talk to none.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum {
        ONLINE
    }

    public static void setEnv(EnvEnum envEnum) {
    }
}
