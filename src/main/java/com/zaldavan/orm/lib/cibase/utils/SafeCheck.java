/*
 * Only when safe mode is on, runs the root, hook and emulator checks, then logs the combined
 * result and records it as one event; it blocks nothing.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.app.Application;

import com.zaldavan.orm.base.safe.CheckHook;
import com.zaldavan.orm.base.safe.CheckRoot;
import com.zaldavan.orm.base.safe.EmulatorDetector;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.logger;

/**
 * 安全检测：安全模式下在sdk初始化时记录设备环境（root、hook、模拟器），拦截在启动页进行
 */
public class SafeCheck {

    public static void check(Application application) {
        if (!CIMUtil.safeMode(application)) {
            return;
        }
        // All three checks run on every call in safe mode; the result reads like
        // root:false,hook:false,emulator:true.
        String result = "root:" + CheckRoot.isDeviceRooted()
                + ",hook:" + CheckHook.isHook(application)
                + ",emulator:" + EmulatorDetector.isEmulator(application);
        logger.e("SafeCheck " + result);
        CIMUtil.recordEvent(application, "", "SafeCheck", "check", result);
    }
}
