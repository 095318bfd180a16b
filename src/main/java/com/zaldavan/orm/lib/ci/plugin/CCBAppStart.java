/*
 * At application start, reads the value stored under cip_ccb_appid and, when present, initializes
 * the CCBWXPayAPI singleton with the application and that id; both callbacks return false.
 */
package com.zaldavan.orm.lib.ci.plugin;

import android.app.Application;

import com.ccb.ccbnetpay.platform.CCBWXPayAPI;
import com.zaldavan.orm.base.iapp.OnAppStartListener;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

public class CCBAppStart implements OnAppStartListener {
    @Override
    public boolean onAppStart(Application application) {

        String appid = CIMUtil.getRLMetaDataValue(application, "cip_ccb_appid");

        // With no usable app id the pay API is left uninitialized, and startup carries on without
        // error.
        if (StringUtils.notNull(appid)) {
            logger.d("CCBAppStart appid ====== >" + appid);
            CCBWXPayAPI.getInstance().init(application, appid);
        }
        return false;
    }

    @Override
    public boolean onAppOver(Application application) {
        return false;
    }
}
