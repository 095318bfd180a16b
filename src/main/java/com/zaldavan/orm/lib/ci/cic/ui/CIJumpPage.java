/*
 * Turns page requests into intents for CIFragActivity or one of its orientation entries. Every
 * getJumpIntent overload ends in buildJumpIntent, which maps an actionId to a fragment class
 * through CIPluginXmlManager. It packs the URL, page arguments, drawers, last URL and orientation
 * as extras into a CIIntent with a jump mode. handleScheme runs three independent steps on an
 * incoming intent: call a handler registered for the link's host, open an actionId page, and
 * broadcast a query back inside the app. A null CIIntent means no page opens.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zaldavan.orm.base.CIIntent;
import com.zaldavan.orm.base.RLConst;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.ci.cic.model.JumpPageData;

import org.json.JSONObject;

/**
 * 页面跳转：由 actionId 找到页面类，生成打开 CIFragActivity（横屏、竖屏入口按页面参数 orientation）的 intent；
 * 处理从其他应用带入的 scheme 参数
 */
public class CIJumpPage {

    /**
     * 例：getJumpIntent(ctx, "CI", "citp://www/index.html", "{}", null)
     */
    public static CIIntent getJumpIntent(Context context, String actionId, String url, String pageArgs, String drawers) {
        // Here url comes before pageArgs, the reverse of the Activity overload. No base URL is
        // passed and the mode is 0.
        return buildJumpIntent(context, actionId, url, pageArgs, drawers, null, 0);
    }

    /**
     * js跳转：url 为相对地址时按 baseUri（当前页面的 document.baseURI）解析
     */
    public static CIIntent getJumpIntent(Activity activity, String actionId, String pageArgs, String url, String jumpMode, String baseUri) {
        // For example, jumpMode "2" gives mode 2, while missing or non-numeric text keeps 0 after
        // logging.
        int mode = 0;
        try {
            if (StringUtils.notNull(jumpMode)) {
                mode = Integer.parseInt(jumpMode);
            }
        } catch (NumberFormatException e) {
            logger.e(e);
        }
        // baseUri is not resolved here. It is passed on as the EXTRA_PAGE_LASTURL extra.
        return buildJumpIntent(activity, actionId, url, pageArgs, null, baseUri, mode);
    }

    public static CIIntent getJumpIntent(Activity activity, JumpPageData data) {
        return buildJumpIntent(activity, data.actionId, data.url, data.args, data.drawer, null, 0);
    }

    /**
     * scheme参数：@ORMScheme 按 host 处理链接；extra_schemeActionId 打开对应页面；
     * extra_schemeQuery（或链接的query）经广播 <包名>.action.loadAppResult 交回发起 loadApp 的页面
     */
    public static void handleScheme(Activity activity, Intent intent) {
        if (intent == null) {
            return;
        }
        // One try covers all three steps, so an exception in the scheme handler skips the actionId
        // and query steps too.
        try {
            Uri uri = intent.getData();
            if (uri != null) {
                String clazz = CIPluginXmlManager.getInstance(activity).getSchemeClass(uri.getHost());
                if (clazz != null) {
                    // The handler class needs a public static handleScheme(Activity, Intent)
                    // method, because invoke is called with a null target.
                    Class.forName(clazz).getMethod("handleScheme", Activity.class, Intent.class).invoke(null, activity, intent);
                }
            }

            String actionId = intent.getStringExtra(RLConst.EXTRA_SCHEMEACTIONID);
            if (StringUtils.notNull(actionId)) {
                // Five arguments select the Context overload, so the extras map to url, pageArgs
                // and drawers in that order, with mode 0.
                CIIntent cii = getJumpIntent(activity, actionId, intent.getStringExtra(RLConst.EXTRA_SCHEMEURL),
                        intent.getStringExtra(RLConst.EXTRA_SCHEMEARGS), intent.getStringExtra(RLConst.EXTRA_SCHEMEDRAWERS));
                if (cii != null) {
                    // cii is null when the actionId has no page or is the close-app id.
                    activity.startActivity(cii.intent);
                }
            }

            String query = intent.getStringExtra(RLConst.EXTRA_SCHEMEQUERY);
            // The explicit extra wins over the link's query. A link without a query gives null,
            // and then nothing is broadcast.
            if (query == null && uri != null) {
                query = uri.getQuery();
            }
            if (query != null) {
                Intent result = new Intent(activity.getPackageName() + RLConst.LOADAPP_ACTION_END);
                // setPackage keeps the broadcast inside this app.
                result.setPackage(activity.getPackageName());
                result.putExtra(RLConst.EXTRA_SCHEMEQUERY, query);
                activity.sendBroadcast(result);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    private static CIIntent buildJumpIntent(Context context, String actionId, String url, String pageArgs,
                                            String drawers, String lastUrl, int jumpMode) {
        if (StringUtils.isNull(actionId)) {
            // A null or empty actionId falls back to DEFAULT_ACTION_ID.
            actionId = RLConst.DEFAULT_ACTION_ID;
        }
        if (RLConst.ACTION_ID_CloseAppCI.equals(actionId)) {
            // 关闭微应用的入口没有页面
            return null;
        }
        if (RLConst.ACTION_ID_CIRoute.equals(actionId)) {
            // Route requests skip the plugin action table.
            return buildRouteIntent(context, url, jumpMode);
        }
        String fragClass = CIPluginXmlManager.getInstance(context).getAction(actionId);
        if (StringUtils.isNull(fragClass)) {
            // An unregistered actionId is logged and yields null.
            logger.e("no page for actionId : " + actionId);
            return null;
        }

        String orientation = "";
        try {
            if (StringUtils.notNull(pageArgs)) {
                // Invalid JSON leaves orientation empty after logging. Only the exact portrait or
                // landscape constant picks an entry class, and any other value keeps
                // CIFragActivity.
                orientation = JsonUtils.getString(new JSONObject(pageArgs), "orientation");
            }
        } catch (Exception e) {
            logger.e(e);
        }
        Class<?> host = CIFragActivity.class;
        if (RLConst.bc_orientation_portrait.equals(orientation)) {
            host = CIFragActivity.PortraitEntry.class;
        } else if (RLConst.bc_orientation_landscape.equals(orientation)) {
            host = CIFragActivity.LandEntry.class;
        }

        Intent intent = new Intent(context, host);
        intent.putExtra(RLConst.EXTRA_PAGE_FRAG, fragClass);
        intent.putExtra(RLConst.EXTRA_PAGE_ACTION, actionId);
        intent.putExtra(RLConst.EXTRA_PAGE_URL, url);
        intent.putExtra(RLConst.EXTRA_PAGE_ARGS, pageArgs);
        intent.putExtra(RLConst.EXTRA_PAGE_DRAWER, drawers);
        intent.putExtra(RLConst.EXTRA_PAGE_LASTURL, lastUrl);
        intent.putExtra(RLConst.EXTRA_PAGE_ORIENTATION, orientation);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context, such as the Application, requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return new CIIntent(intent, jumpMode);
    }

    /**
     * CIRoute：url 为 home、login 或 welcome，打开 app.json 中对应的页面
     */
    private static CIIntent buildRouteIntent(Context context, String route, int jumpMode) {
        if ("home".equals(route)) {
            Intent intent = CIGlobalXmlManager.getInstance(context).getJumpHomeIntent(context);
            // "home" uses CIGlobalXmlManager's home intent, and a null intent there gives null.
            return intent == null ? null : new CIIntent(intent, jumpMode);
        }
        if ("login".equals(route) || "welcome".equals(route)) {
            PreferCIUtils prefer = PreferCIUtils.getInstance(context);
            // For example, "login" reads the loginActionId, loginUrl and loginArgs defaults and
            // goes back into buildJumpIntent with no drawers or last URL, keeping jumpMode.
            return buildJumpIntent(context, prefer.getDefaultValueByKey(route + "ActionId"),
                    prefer.getDefaultValueByKey(route + "Url"), prefer.getDefaultValueByKey(route + "Args"),
                    null, null, jumpMode);
        }
        // Any other route, including null, yields null.
        logger.e("unknown route : " + route);
        return null;
    }
}
