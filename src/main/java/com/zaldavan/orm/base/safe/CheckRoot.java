/*
 * Treats the device as rooted if the build tags contain "test-keys" or any listed su path exists
 * on disk, and it stops at the first match. A null Build.TAGS counts as not test-signed.
 */
package com.zaldavan.orm.base.safe;

import android.os.Build;

import java.io.File;

/**
 * 检测设备是否已root：测试签名的系统，或常见位置存在su
 */
public class CheckRoot {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"};

    public static boolean isDeviceRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
