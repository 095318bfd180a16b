/*
 * Implements ICount with the MobclickAgent analytics SDK. init configures UMConfigure with an app
 * key read from metadata and the channel from CIMUtil. Every other override forwards to the
 * matching MobclickAgent call. The static UMENGFLAG switch is checked in each forwarding method at
 * call time, so setting it to false stops tracking without touching init.
 */
package com.zaldavan.orm.lib.ci.plugin.umeng;

import android.app.Activity;
import android.content.Context;

import com.zaldavan.orm.base.three.ICount;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class Umeng extends ICount {


    /**
     * Metadata key that CIMUtil.getRLMetaDataValue reads to find the app key.
     */
    public static final String cip_umeng_count_appkey = "cip_umeng_count_appkey";
    //友盟统计功能开启开关
    public static boolean UMENGFLAG = true;


    @Override
    public void init(Context context) {
        String appkey = CIMUtil.getRLMetaDataValue(context,cip_umeng_count_appkey);
        // Without an app key the SDK stays uninitialised and init returns after logging.
        if(StringUtils.isNull(appkey)){
            logger.e("----error----umeng appkey is null------");
            logger.e("----error----umeng appkey is null------");
            logger.e("----error----umeng appkey is null------");
            return;
        }
        // SDK logging follows the app's logger debug flag.
        UMConfigure.setLogEnabled(logger.debugFlag);
        UMConfigure.init(context, appkey,CIMUtil.getOrmChannel(context),
                UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    @Override
    public void onPause(Activity activity) {
        if(UMENGFLAG){
            MobclickAgent.onPause(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if(UMENGFLAG){
            MobclickAgent.onResume(activity);
        }
    }

    @Override
    public void setSessionContinueMillis(int time) {
        if(UMENGFLAG){
            MobclickAgent.setSessionContinueMillis(time);
        }
    }

    @Override
    public void onEvent(Context context, String eventId) {
        if(UMENGFLAG){
            MobclickAgent.onEvent(context, eventId);
        }
    }

    @Override
    public void onEvent(Context context, String eventId, String label) {
        if(UMENGFLAG){
            MobclickAgent.onEvent(context, eventId, label);
        }
    }

    @Override
    public void onEvent(Context context, String eventId, Map<String, String> map) {
        if(UMENGFLAG){
            MobclickAgent.onEvent(context, eventId, map);
        }
    }

    @Override
    public void onEvent(Context context, String eventId, Map<String, String> map, int du) {
        if(UMENGFLAG){
            // The int argument goes to onEventValue as the event's numeric value.
            MobclickAgent.onEventValue(context, eventId, map, du);
        }
    }

    @Override
    public void onKillProcess(Context context) {
        if(UMENGFLAG){
            MobclickAgent.onKillProcess(context);
        }
    }

}
