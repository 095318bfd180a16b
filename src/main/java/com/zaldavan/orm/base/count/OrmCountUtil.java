package com.zaldavan.orm.base.count;

import android.content.Context;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.StringUtils;

import java.util.HashMap;

/**
 * 功能：orm自动收集数据
 */
@SuppressWarnings("ALL")
public class OrmCountUtil {

    public final static int PAGE_TYPE_NATIVE = 1;
    public final static int PAGE_TYPE_H5 = 2;

    //1是第一次， 2需要和上一次比较
    public final static int IS_FIRST = 1;
    public final static int IS_NOT_FIRST = 2;

    // 1-页面创建 2-h5控制切换 3-h5切换完成 4-页面暂停 5-页面恢复 6-页面销毁 7-页面暂停未超过30秒后恢复，8-页面暂停超过30秒后恢复
    public final static int PAGE_CREATE = 1;
    public final static int PAGE_H5_START = 2;
    public final static int PAGE_H5_COMPLETE = 3;
    public final static int PAGE_PAUSE = 4;
    public final static int PAGE_RESUME = 5;
    public final static int PAGE_DISTORY = 6;
    public final static int PAGE_30 = 7;
    public final static int PAGE_30_AFTER = 8;
    //9 界面返回
    public final static int PAGE_RETURN = 9;

    /**
     * 1 点类型 (对应HashMap)
     */
    public final static int LOGTYPE_POINT = 1;
    /**
     * 2 段类型 (对应HashMap)
     */
    public final static int LOGTYPE_DUR = 2;

    public final static int LEVEL_EMERGENCY = 1;
    public final static int LEVEL_NORMAL = 2;

    public final static boolean needORMLog = false;

    /**
     * 保存pagename,如果一样，说明还在当前界面(兼容需要)
     */
    public static String pauseName;
    /**
     * Shared statics written on every PAGE_PAUSE, so only the latest pause is remembered.
     */
    public static long pauseTime;

    /**
     * 界面生命周期打点
     *
     * @param context
     * @param pauseName 当前界面的name，pause时保存，resume时与保存的比较
     * @param type      1为native类型的界面，2为h5类型的界面
     * @param sUrl      来源界面的url
     * @param cUrl      当前界面的url
     * @param first     1为第一个复用的界面，2为不是
     * @param cycle     界面生命周期
     * @param uuid      界面对应的id
     * @description
     */
    public static void ormPage(Context context, String pauseName, int type, String sUrl, String cUrl, int first, int cycle, String uuid) {
        //如果是pause，保存当前的名字和时间
        if (cycle == PAGE_PAUSE) {
            // Stores the page name and the time of this pause so the matching resume can measure
            // the gap.
            OrmCountUtil.pauseName = pauseName;
            pauseTime = System.currentTimeMillis();
        } else if (cycle == PAGE_RESUME) {
            //pause对应的界面等于当前界面
            if (!StringUtils.isNull(OrmCountUtil.pauseName)) {
                // A resume is compared with the pause only when the names match. Otherwise no 7 or
                // 8 event is sent.
                if (OrmCountUtil.pauseName.equals(pauseName)) {
                    //判断时间差
                    if ((System.currentTimeMillis() - pauseTime) >= 30 * 1000) {
                        // The nested call uses cycle 8, which is neither pause nor resume, so it
                        // only records the event.
                        ormPage(context, pauseName, type, sUrl, cUrl, first, PAGE_30_AFTER, uuid);
                        // End must come before start. ormEndApp reports the id stored by the
                        // previous ormStartApp, and ormStartApp then overwrites it.
                        ormEndApp(context, START_END_30);
                        ormStartApp(context, START_END_30);
                    } else {
                        //被中间件出来，没超过30秒
                        ormPage(context, pauseName, type, sUrl, cUrl, first, PAGE_30, uuid);
                    }
                }
            }
        }

        // Always reached, so a matched resume records two ormPage events: first 7 or 8, then 5.
        HashMap<String, String> ormPage = new HashMap<String, String>();
        ormPage.put("type", type + "");
        ormPage.put("sUrl", sUrl);
        ormPage.put("cUrl", cUrl);
        ormPage.put("first", first + "");
        ormPage.put("cycle", cycle + "");
        ormPage.put("id", uuid);
        // logType 1 is LOGTYPE_POINT. Page events pass 1 as the last argument, where the app
        // events below pass 2.
        OrmCountIml.getInstance(context).recorderEvent("ormPage", ormPage, 1, 0, 1);
    }

    /**
     * @param context
     * @description 创建界面
     */
    public static void onCreateFirst(Context context, String url, String id) {
        // The First variants send type 1 (native), first 1 (IS_FIRST) and an empty source url. The
        // url also serves as the pause name.
        ormPage(context, url, 1, "", url, 1, PAGE_CREATE, id);
    }

    /**
     * @param context
     * @description pause
     */
    public static void onPauseFirst(Context context, String url, String id) {
        ormPage(context, url, 1, "", url, 1, PAGE_PAUSE, id);
    }

    /**
     * @param context
     * @description resume
     */
    public static void onResumeFirst(Context context, String url, String id) {
        ormPage(context, url, 1, "", url, 1, PAGE_RESUME, id);
    }

    /**
     * @param context
     * @description 界面销毁
     */
    public static void onDestoryFirst(Context context, String url, String id) {
        ormPage(context, url, 1, "", url, 1, PAGE_DISTORY, id);
    }

    /**
     * @param context
     * @description 创建界面
     */
    public static void onCreate(Context context, String url, String id) {
        // Same as the First variants except first is 2 (IS_NOT_FIRST).
        ormPage(context, url, 1, "", url, 2, PAGE_CREATE, id);
    }

    /**
     * @param context
     * @description pause
     */
    public static void onPause(Context context, String url, String id) {
        ormPage(context, url, 1, "", url, 2, PAGE_PAUSE, id);
    }

    /**
     * @param context
     * @description resume
     */
    public static void onResume(Context context, String url, String id) {
        ormPage(context, url, 1, "", url, 2, PAGE_RESUME, id);
    }

    /**
     * @param context
     * @description 界面销毁
     */
    public static void onDestory(Context context, String url, String id) {
        ormPage(context, url, 1, "", url, 2, PAGE_DISTORY, id);
    }

    /**
     * web进入
     *
     * @param context
     * @param sUrl
     * @param cUrl
     * @param type
     * @param id
     * @description 创建界面
     */
    public static void onCICreate(Context context, String sUrl, String cUrl, int type, String id) {
        // The CI variants use cUrl as the pause name and pass the caller's page type through.
        ormPage(context, cUrl, type, sUrl, cUrl, 2, PAGE_CREATE, id);
    }

    /**
     * pause
     *
     * @param context
     * @param sUrl
     * @param cUrl
     * @param type
     * @param id
     * @description pause
     */
    public static void onCIPause(Context context, String sUrl, String cUrl, int type, String id) {
        ormPage(context, cUrl, type, sUrl, cUrl, 2, PAGE_PAUSE, id);
    }

    /**
     * resume
     *
     * @param context
     * @param sUrl
     * @param cUrl
     * @param type
     * @param id
     * @description resume
     */
    public static void onCIResume(Context context, String sUrl, String cUrl, int type, String id) {
        ormPage(context, cUrl, type, sUrl, cUrl, 2, PAGE_RESUME, id);
    }

    /**
     * 界面销毁
     *
     * @param context
     * @param sUrl
     * @param cUrl
     * @param type
     * @param id
     * @description 界面销毁
     */
    public static void onCIDestory(Context context, String sUrl, String cUrl, int type, String id) {
        ormPage(context, cUrl, type, sUrl, cUrl, 2, PAGE_DISTORY, id);
    }

    /**
     * 返回，其实也是被killApp
     *
     * @param context
     * @param sUrl
     * @param cUrl
     * @param type
     * @param id
     * @description 界面返回，其实也是被killapp
     */
    public static void killApp(Context context, String sUrl, String cUrl, int type, String id) {
        // Sent with cycle 9 (PAGE_RETURN), so no pause or resume bookkeeping happens.
        ormPage(context, cUrl, type, sUrl, cUrl, 2, PAGE_RETURN, id);
    }

    public final static int START_END_NORMAL = 1;
    public final static int START_END_30 = 2;

    /**
     * 应用启动
     *
     * @param context
     * @description HashMap 应用启动
     */
    public static void ormStartApp(Context context, int type) {
        HashMap<String, String> ormStartApp = new HashMap<String, String>();
        //  1 正常 2 暂停超过30秒
        ormStartApp.put("type", "" + type);

        // The start time in milliseconds doubles as the session id. It is stored so the matching
        // ormEndApp reports the same id.
        long sis = System.currentTimeMillis();
        //存id
        PreferCIUtils.getInstance(context).storeStartAppId(sis);

        ormStartApp.put("id", "" + sis);

        OrmCountIml.getInstance(context).recorderEvent("ormStartApp", ormStartApp, 1, 0, 2);
    }

    /**
     * 应用退出
     *
     * @param context
     * @description HashMap 应用退出
     */
    public static void ormEndApp(Context context, int type) {
        HashMap<String, String> ormEndApp = new HashMap<String, String>();
        //  1 正常 2 暂停超过30秒
        ormEndApp.put("type", "" + type);
        //ormStartApp的id
        ormEndApp.put("id", "" + PreferCIUtils.getInstance(context).getStartAppId());

        OrmCountIml.getInstance(context).recorderEvent("ormEndApp", ormEndApp, 1, 0, 2);
    }

    /**
     * 首次应用启动
     *
     * @param context
     * @description 首次应用启动
     */
    public static void ormFirstStart(Context context) {
        // Sent with no parameter map.
        OrmCountIml.getInstance(context).recorderEvent("ormFirstStart", null, 1, 0, 2);
    }

    /**
     * ormAjax对应的Id的数据
     *
     * @param context
     * @description HashMap 各个状态对应码值
     */
    public static void ormAjax(Context context, String url, String id, int status, String desc) {
        HashMap<String, String> ormAjax = new HashMap<String, String>();
        ormAjax.put("url", url);
        ormAjax.put("id", id);
        ormAjax.put("status", status + "");
        ormAjax.put("desc", desc);
        OrmCountIml.getInstance(context).recorderEvent("ormAjax", ormAjax, 1, 0, 2);
    }

}
