/*
 * Guesses emulator execution from Build fields alone. Any one matching fingerprint, model,
 * manufacturer, hardware or product pattern returns true, as does brand and device both starting
 * with "generic". The check does no runtime probing, so its result is fixed for a given build.
 */
package com.zaldavan.orm.base.safe;

import android.content.Context;
import android.os.Build;

/**
 * 根据系统构建信息检测是否运行在模拟器中
 */
public class EmulatorDetector {

    public static boolean isEmulator(Context context) {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
