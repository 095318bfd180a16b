/*
 * Reads the bundled app.json once into persistent preferences and later uses the stored values to
 * decide which page the app opens first: welcome, login or home. getInstance or parse must run
 * before any jump method, because routing reads only what storeAppConfig wrote through
 * PreferCIUtils. Values from PreferPJUtils, such as a saved login status and per-user home tabs,
 * drawers and tab background, take priority over the app.json defaults. The home path turns the
 * stored tab array into TabBean objects and builds either a single-page intent or a CITabActivity
 * intent.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zaldavan.orm.base.CIIntent;
import com.zaldavan.orm.base.count.OrmCountIml;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.UserAgent;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage;
import com.zaldavan.orm.lib.ci.cic.ui.CITabActivity;
import com.zaldavan.orm.lib.ci.cic.ui.NotificationSettingActivity;
import com.zaldavan.orm.lib.cibase.checkupdate.BackgroundCheckUpdateService;
import com.zaldavan.orm.lib.cibase.player.vc.VideoCache;
import com.zaldavan.orm.lib.cibase.ui.TabBean;
import com.zaldavan.orm.lib.cibase.utils.UIUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析app.json配置，并负责欢迎页、登录页、首页的跳转
 */
public class CIGlobalXmlManager {

    /**
     * Context captured by the first constructor call; parseHomeArgs in buildJumpHomeIntent reads
     * preferences through it, not through the context passed to that method.
     */
    private Context context;

    private CIGlobalXmlManager(Context context) {
        this.context = context;
    }

    /**
     * Shared instance; getInstance creates it at most once, while parse replaces it on every call.
     */
    private static CIGlobalXmlManager instance;

    /**
     * Lazily creates the shared instance with the first caller's context, then parses app.json
     * only if the stored parsed flag is unset, so later calls return quickly. Not synchronized, so
     * concurrent first calls can each create an instance.
     */
    public static CIGlobalXmlManager getInstance(Context context) {
        if (instance == null) {
            instance = new CIGlobalXmlManager(context);
        }

        //第一次先解析app.json
        try {
            // The order matters: stored settings are cleared before new values are written, and
            // the parsed flag is set only after parseAppJsonStream returns without throwing.
            if (!PreferCIUtils.getInstance(context).isH5Parsed()) {
                PreferCIUtils.getInstance(context).clean();
                PreferCIUtils.getInstance(context).setH5Installed(true);
                // The citp scheme path is resolved by UrlChange into a stream over the packaged
                // configuration file; parseAppJsonStream closes it.
                InputStream is = UrlChange.getInputStream(context, "citp://www/config/app.json");
                parseAppJsonStream(is, context);
                PreferCIUtils.getInstance(context).setH5Parsed(true);
            }
        } catch (Exception e) {
            logger.e(e);
            // Wipes the partly stored settings, including the installed and parsed flags. JSON
            // syntax and read errors from parseAppJsonStream also reach this catch, so the file
            // is not marked as parsed.
            PreferCIUtils.getInstance(context).clean();
        }
        return instance;
    }
    /**
     * Forces a full re-read of app.json no matter what the parsed flag says, and always replaces
     * the shared instance with one bound to this context.
     */
    public static CIGlobalXmlManager parse(Context context) {
        instance = new CIGlobalXmlManager(context);
        try {
            // Same clean, mark installed, parse, mark parsed order as in getInstance, and a
            // failure also clears everything again.
            PreferCIUtils.getInstance(context).clean();
            PreferCIUtils.getInstance(context).setH5Installed(true);
            InputStream is = UrlChange.getInputStream(context, "citp://www/config/app.json");
            parseAppJsonStream(is, context);
            PreferCIUtils.getInstance(context).setH5Parsed(true);
        } catch (Exception e) {
            logger.e(e);
            PreferCIUtils.getInstance(context).clean();
        }

        return instance;
    }

    /**
     * 读取app.json并保存其中的配置
     *
     * @param is app.json的输入流
     */
    private static void parseAppJsonStream(InputStream is, Context context) throws Exception {
        // Logged at error level so the parse timing shows up with the rest of the error-level
        // output.
        logger.e("-------parse app.json------");
        long start = System.currentTimeMillis();

        BufferedReader bufferedReader = null;
        try {
            // Decodes with the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer stringBuffer = new StringBuffer();
            String str = "";
            // Lines are joined without separators; JSON treats newlines as whitespace, and string
            // values cannot hold raw newlines, so the parsed result is unchanged.
            while ((str = bufferedReader.readLine()) != null) {
                stringBuffer.append(str);
            }

            // Throws on malformed JSON. The exception is rethrown below, so the timing lines after
            // the try only run on success.
            JSONObject jb = new JSONObject(stringBuffer.toString());
            storeAppConfig(jb, context);
        } catch (Exception e) {
            logger.e(e);
            throw e;
        } finally {
            // Closes the stream whether or not parsing succeeded. A parse exception is logged
            // above and then propagates to the caller.
            is.close();
        }

        logger.e("------------------------------------");
        logger.e("app.json 解析时间: " + (System.currentTimeMillis() - start) + "毫秒");
        logger.e("------------------------------------");
    }

    /**
     * Copies top-level app.json fields into preferences one by one. For most keys JsonUtils
     * getString or getInt provides the value even when the key is absent, and that value is stored
     * as is. Nested sections are written only when they are present.
     */
    private static void storeAppConfig(JSONObject jb, Context context) {
        String rootUrl = JsonUtils.getString(jb, "rootUrl");
        // Only a non-empty rootUrl is stored; an absent or empty one leaves the stored root URL
        // untouched.
        if (StringUtils.notNull(rootUrl)) {
            PreferCIUtils.getInstance(context).storeRootUrl(rootUrl);
        }
        PreferCIUtils.getInstance(context).storeErrorPageUrl(JsonUtils.getString(jb, "errorPageUrl"));
        PreferCIUtils.getInstance(context).storeCheckUpdateUrl(JsonUtils.getString(jb, "checkUpdateUrl"));

        PreferCIUtils.getInstance(context).storeUploadOrmLogUrl(JsonUtils.getString(jb, "uploadOrmLogUrl"));//upload log address

        PreferCIUtils.getInstance(context).storeDefaultValueByKey("defaultTitleTextSize", JsonUtils.getString(jb, "defaultTitleTextSize"));
        //设置默认的标题背景颜色
        PreferCIUtils.getInstance(context).storeDefaultTitleBarBg(JsonUtils.getString(jb, "defaultTitleBarBg"));

        //设置默认的标题是否隐藏
        PreferCIUtils.getInstance(context).storeDefaultHiddenTitleBar(JsonUtils.getString(jb, "defaultHiddenTitleBar"));

        //设置默认的标题字体颜色
        PreferCIUtils.getInstance(context).storeDefaultTitleBarTitleColor(JsonUtils.getString(jb, "defaultTitleBarTitleColor"));

        //设置默认的标题后退按钮图片
        PreferCIUtils.getInstance(context).storeDefaultTitleBarBackBtnImg(JsonUtils.getString(jb, "defaultTitleBarBackBtnImg"));

        PreferCIUtils.getInstance(context).storeH5Version(JsonUtils.getString(jb, "h5Version"));

        PreferCIUtils.getInstance(context).storeDefaultValueByKey("h5Channel", JsonUtils.getString(jb, "h5Channel"));

        PreferCIUtils.getInstance(context).storeDefaultValueByKey("privacy", JsonUtils.getString(jb, "privacy"));

        PreferCIUtils.getInstance(context).storeNoActionDuration(JsonUtils.getInt(jb, "noActionDuration"));
        UserAgent.getInstance(context).resetUserAgent();

        // An absent or empty background is stored as the empty string, and a present one is first
        // rewritten by UrlChange.formatURL.
        String startUpPageTopBg = JsonUtils.getString(jb, "defaultStartUpPageTopBg");
        if (StringUtils.notNull(startUpPageTopBg)) {
            startUpPageTopBg = UrlChange.formatURL(startUpPageTopBg);
        } else {
            startUpPageTopBg = "";
        }
        PreferCIUtils.getInstance(context).storeDefaultStartUpPageTopBg(startUpPageTopBg);

        PreferCIUtils.getInstance(context).storeDefaultStatusBarTxtColorType(JsonUtils.getString(jb, "defaultStatusBarTxtColorType"));

        PreferCIUtils.getInstance(context).storeDefaultStatusBarBgColor(JsonUtils.getString(jb, "defaultStatusBarBgColor"));

        PreferCIUtils.getInstance(context).storeDefaultStatusBarExtend(JsonUtils.getString(jb, "defaultStatusBarExtend"));

        // Stored as a boolean: only the exact string "1" enables it, so "true" or "yes" are stored
        // as false.
        String defaultSupportStatusBarTranslucent = JsonUtils.getString(jb, "defaultSupportStatusBarTranslucent");
        PreferCIUtils.getInstance(context).storeSupportStatusBarTranslucent("1".equals(defaultSupportStatusBarTranslucent));

        String defaultNavButtons = JsonUtils.getString(jb, "defaultNavButtons");
        PreferCIUtils.getInstance(context).storeDefaultValueByKey("defaultNavButtons", defaultNavButtons);

        String httpSecurity = JsonUtils.getString(jb, "httpSecurity");
        PreferCIUtils.getInstance(context).storeDefaultValueByKey("httpSecurity", httpSecurity);

        //defaultSupportOrmLog
        if (jb.has("defaultSupportOrmLog")) {
            String defaultSupportOrmLog = JsonUtils.getString(jb, "defaultSupportOrmLog");
            PreferCIUtils.getInstance(context).storeDefaultSupportOrmLog(defaultSupportOrmLog);
            OrmCountIml.getInstance(context).updateOrmLogFlag();
        }

        // Present key: the raw string is stored, and the video cache is initialized right away
        // only when the value equals "1".
        if (jb.has("defaultSupportCachePlay")) {
            String isCache = JsonUtils.getString(jb, "defaultSupportCachePlay");
            boolean isSupportCachePlay = "1".equals(isCache);
            PreferCIUtils.getInstance(context).storeDefaultSupportCachePlay(isCache);
            if (isSupportCachePlay) {
                VideoCache.getInstance(context).init();
            }
        }

        // optJSONObject returns null when checkApp is missing or not an object, and in that case
        // none of the three check-app values are written.
        JSONObject checkAppObject = jb.optJSONObject("checkApp");
        if (checkAppObject != null) {
            PreferCIUtils.getInstance(context).storeCheckAppUIType(JsonUtils.getInt(checkAppObject , "checkAppType"));
            PreferCIUtils.getInstance(context).storeCheckAppUIUrl(JsonUtils.getString(checkAppObject, "checkAppUrl"));
            PreferCIUtils.getInstance(context).storeCheckAppUILandUrl(JsonUtils.getString(checkAppObject, "checkAppUrlLand"));
        }

        // Read by routeFirstPage; only "login" and "home" are routed, and any other value,
        // including absent, shows an error toast.
        PreferCIUtils.getInstance(context).storeFirst(JsonUtils.getString(jb, "first"));

        PreferCIUtils.getInstance(context).storeNoticeWhenExitApp(JsonUtils.getInt(jb, "noticeWhenExitApp"));

        PreferCIUtils.getInstance(context).storeDefaultNetTimeOut(JsonUtils.getInt(jb, "defaultNetTimeOut"));

        String defaultSafeMode = JsonUtils.getString(jb, "defaultSafeMode");
        PreferCIUtils.getInstance(context).storeDefaultValueByKey("defaultSafeMode", defaultSafeMode);

        String defaultFollowSystemFont = JsonUtils.getString(jb, "defaultFollowSystemFont");
        PreferCIUtils.getInstance(context).storeDefaultValueByKey("defaultFollowSystemFont", defaultFollowSystemFont);

        String defaultCleanBrowserCache = JsonUtils.getString(jb, "defaultCleanBrowserCache");
        PreferCIUtils.getInstance(context).storeDefaultValueByKey("defaultCleanBrowserCache", defaultCleanBrowserCache);
        // 检测是否需要清除缓存
        if ("1".equals(defaultCleanBrowserCache)) {
            DirUtils.getInstance().cleanAllFile(4);
        }

        // 设置自动检查更新
        String defaultAutoCheckUpdate = JsonUtils.getString(jb, "defaultCheckUpdateType");
        PreferCIUtils.getInstance(context).storeDefaultValueByKey("defaultCheckUpdateType", defaultAutoCheckUpdate);

        // 设置截屏
        String defaultForbiddenScreenCap = JsonUtils.getString(jb, "defaultForbiddenScreenCap");
        PreferCIUtils.getInstance(context).storeDefaultValueByKey("defaultForbiddenScreenCap", defaultForbiddenScreenCap);

        // 适应屏幕开关
        String defaultWideViewPort = JsonUtils.getString(jb, "defaultWideViewPort");
        PreferCIUtils.getInstance(context).storeDefaultValueByKey("defaultWideViewPort", defaultWideViewPort);

        // The welcome keys are stored under generic default-value keys that routeFirstPage and
        // startWelcomePage read back by the same names.
        JSONObject welcome = jb.optJSONObject("welcome");
        if (welcome != null) {
            String welcomeUrl = JsonUtils.getString(welcome, "pageUrl");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("welcomeUrl", welcomeUrl);

            String welcomeArgs = JsonUtils.getString(welcome, "pageArgs");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("welcomeArgs", welcomeArgs);

            String welcomeVersion = JsonUtils.getString(welcome, "version");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("welcomeVersion", welcomeVersion);

            String returnType = JsonUtils.getString(welcome, "pageActionId");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("welcomeActionId", returnType);

            String alwaysShow = JsonUtils.getString(welcome, "alwaysShow");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("alwaysShow", alwaysShow);
        }

        // Without a login section, loginUrl stays empty and startLoginPage shows an error toast
        // instead of navigating.
        JSONObject login = jb.optJSONObject("login");
        if (login != null) {
            String loginUrl = JsonUtils.getString(login, "pageUrl");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("loginUrl", loginUrl);

            String loginArgs = JsonUtils.getString(login, "pageArgs");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("loginArgs", loginArgs);

            String returnType = JsonUtils.getString(login, "pageActionId");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("loginActionId", returnType);
        }

        // homeArgs is the JSON tab array later parsed by parseHomeTabs, and drawers is passed on
        // unparsed to the home intent.
        JSONObject home = jb.optJSONObject("home");
        if (home != null) {
            String home_tab_bg = JsonUtils.getString(home, "homeTabBg");
            PreferCIUtils.getInstance(context).storeHomeTabBg(home_tab_bg);

            String home_tab_loc = JsonUtils.getString(home, "homeTabLocation");
            PreferCIUtils.getInstance(context).storeDefaultValueByKey("homeTabLocation", home_tab_loc);

            String home_arg = JsonUtils.getString(home, "homeArgs");
            PreferCIUtils.getInstance(context).storeJumpHomeArgs(home_arg);

            String home_drawers = JsonUtils.getString(home, "drawers");
            PreferCIUtils.getInstance(context).storeJumpHomeDrawers(home_drawers);
        }
    }

    /**
     * Returns the home intent without the new-task flags that startHomePage adds, or null when no
     * usable home tab is configured.
     */
    public Intent getJumpHomeIntent(Context context) {
        return buildJumpHomeIntent(context);
    }

    /**
     * The single-argument jump methods all pass true for the finish flag.
     */
    public void jumpFirst(Activity context) {
        jumpFirst(context, true);
    }

    public void jumpHome(Activity context) {
        jumpHome(context, true);
    }

    public void jumpLogin(Activity context) {
        jumpLogin(context, true);
    }

    public void jumpWelcome(Activity context, String fromType) {
        jumpWelcome(context, fromType, true);
    }


    /**
     * The finish flag only picks the overload of startActivityForResult used by the page methods;
     * nothing in this class finishes the activity.
     */
    public void jumpFirst(final Activity context, boolean finishcontext) {
        routeFirstPage(context, finishcontext);
    }

    /**
     * Schedules the update check before starting home, so the check still runs after the home page
     * opens.
     */
    public void jumpHome(final Activity context, boolean finishContext) {
        /**检查更新APP**/
        String defaultCheckUpdateType = PreferCIUtils.getInstance(context).getDefaultValueByKey("defaultCheckUpdateType");
        // Only the exact value "1" enables the automatic background update check.
        if (!StringUtils.isNull(defaultCheckUpdateType) && defaultCheckUpdateType.equals("1")) {
            // Must be called on a thread with a Looper, such as the main thread. The Runnable
            // keeps the activity until it runs about 2000 ms later, even if the activity has
            // already been left.
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the background check starts, the notification settings page opens only
                    // when notifications are disabled for the app.
                    BackgroundCheckUpdateService.startCheckUpdate(false);
                    if (!UIUtils.areNotificationsEnabled()){
                        // 通知栏关闭了，打开通知设置页
                        NotificationSettingActivity.start(context);
                    }
                }
            },2000);
        }

        /**跳转到首页**/
        startHomePage(context, finishContext);
    }

    /**
     * Unlike startHomePage, the login intent gets no task flags, so the calling activity stays on
     * the back stack.
     */
    public void jumpLogin(Activity context, boolean finishcontext) {
        startLoginPage(context, finishcontext);
    }

    public void jumpWelcome(Activity context, String fromType, boolean finishcontext) {
        startWelcomePage(context, fromType, finishcontext);
    }


    /**
     * 第一个页面的跳转路由
     * 1、跳转到欢迎页面
     * 2、跳转到登录页面
     * 3、跳转到首页
     */
    private void routeFirstPage(Activity context, boolean finishcontext) {
        // Decides the first page. The welcome page wins when it is configured and is either forced
        // or has a version the device has not yet shown. Otherwise a saved login goes home, and
        // otherwise the first value chooses.
        try {
            //跳转到欢迎页面
            String welcomeUrl = PreferCIUtils.getInstance(context).getDefaultValueByKey("welcomeUrl");
            String welcomeVersion = PreferCIUtils.getInstance(context).getDefaultValueByKey("welcomeVersion");
            // A missing configured version counts as "0", so stored "0" and absent compare equal.
            if (StringUtils.isNull(welcomeVersion)) {
                welcomeVersion = "0";
            }
            String alwaysShow = PreferCIUtils.getInstance(context).getDefaultValueByKey("alwaysShow");
            String localVersion = PreferCIUtils.getInstance(context).getWelcomeVersion();
            // Example: config version "3" and local version "2" show welcome; local "3" skips it
            // unless alwaysShow is "1"; a never-stored local version always shows it. An empty
            // welcomeUrl skips welcome entirely.
            if (StringUtils.notNull(welcomeUrl) && ("1".equals(alwaysShow) || StringUtils.isNull(localVersion) || !localVersion.equals(welcomeVersion))) {
                jumpWelcome(context, "first", finishcontext);
            } else {
                //normal first route
                //已保存登录状态时直接进入首页
                if (1 == PreferPJUtils.getInstance(context).getSaveLoginStatus()) {
                    jumpHome(context, finishcontext);
                } else {
                    // Reached only when welcome is skipped and no saved login status equal to 1
                    // exists.
                    String first = PreferCIUtils.getInstance(context).getFirst();
                    if ("login".equals(first)) {
                        jumpLogin(context, finishcontext);
                    } else if ("home".equals(first)) {
                        jumpHome(context, finishcontext);
                    } else {
                        logger.e("----------------------------------------------");
                        logger.e("-----first--- is error in -----app.json-----");
                        logger.e("----------------------------------------------");

                        // clean
                        PreferCIUtils.getInstance(context).storeH5Version("");
                        // Before this toast the stored h5Version is blanked and no page is
                        // started, so the caller remains on screen.
                        RLToast.showRLToast(context, ResUtils.getRes(context).getString("cw_error_propety"));
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 根据app.json中welcome的配置跳转到欢迎页面
     */
    private void startWelcomePage(Activity context, String fromType, boolean finishcontext) {
        // Builds the welcome arguments, starts the page, and records the version only after a
        // valid intent exists. This keeps a failed launch from marking the welcome as seen.
        try {
            String welcomeUrl = PreferCIUtils.getInstance(context).getDefaultValueByKey("welcomeUrl");
            String welcomeArgs = PreferCIUtils.getInstance(context).getDefaultValueByKey("welcomeArgs");
            String welcomeActionId = PreferCIUtils.getInstance(context).getDefaultValueByKey("welcomeActionId");
            String welcomeVersion = PreferCIUtils.getInstance(context).getDefaultValueByKey("welcomeVersion");

            // Same "0" default as in routeFirstPage, so the stored local version matches what the
            // next comparison uses.
            if (StringUtils.isNull(welcomeVersion))
                welcomeVersion = "0";

            try {
                // Example: empty welcomeArgs and fromType "first" give
                // {"fromType":"first","hiddenBackBtn":1}; existing args keep their keys and gain
                // or overwrite fromType. A null or empty fromType leaves the args unchanged.
                if (StringUtils.notNull(fromType)) {
                    if (StringUtils.isNull(welcomeArgs)) {
                        JSONObject object = new JSONObject();
                        object.put("fromType", fromType);
                        if ("first".equals(fromType)) {
                            object.put("hiddenBackBtn", 1);
                        }
                        welcomeArgs = object.toString();
                    } else {
                        // If the stored args are not valid JSON, the inner catch keeps the
                        // original string and the page still opens.
                        JSONObject object = new JSONObject(welcomeArgs);
                        object.put("fromType", fromType);
                        if ("first".equals(fromType)) {
                            object.put("hiddenBackBtn", 1);
                        }
                        welcomeArgs = object.toString();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // CIJumpPage resolves the action id and URL into an intent. A null result or intent
            // means nothing starts and the version is not stored.
            CIIntent cii = CIJumpPage.getJumpIntent(context, welcomeActionId, welcomeUrl, welcomeArgs, null);
            if (cii != null && cii.intent != null) {
                //更新当前的版本号
                PreferCIUtils.getInstance(context).storeWelcomeVersion(welcomeVersion);
                // BaseFragmentActivity callers that pass false use its three-argument overload;
                // every other case uses the plain Activity call with the same request code.
                if (context instanceof BaseFragmentActivity && !finishcontext) {
                    ((BaseFragmentActivity) context).startActivityForResult(cii.intent, 54700, -1);
                } else {
                    context.startActivityForResult(cii.intent, 54700);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Unlike welcome and home, a missing login URL is checked up front and reported with a toast
     * instead of attempting the jump.
     */
    private void startLoginPage(Activity context, boolean finishcontext) {
        String loginUrl = PreferCIUtils.getInstance(context).getDefaultValueByKey("loginUrl");
        String loginArgs = PreferCIUtils.getInstance(context).getDefaultValueByKey("loginArgs");
        String loginActionId = PreferCIUtils.getInstance(context).getDefaultValueByKey("loginActionId");
        if (StringUtils.isNull(loginUrl)) {
            logger.e("-------------------------------------------------");
            logger.e("---not config login tpurl--  in -----app.json---");
            logger.e("-------------------------------------------------");
            RLToast.showRLToast(context, ResUtils.getRes(context).getString("cw_error_propety"));
        } else {

            try {
                // The login args are passed exactly as stored, with no fromType added.
                CIIntent cii = CIJumpPage.getJumpIntent(context, loginActionId, loginUrl, loginArgs, null);
                if (cii != null && cii.intent != null) {
                    if (context instanceof BaseFragmentActivity && !finishcontext) {
                        ((BaseFragmentActivity) context).startActivityForResult(cii.intent, 54700, -1);
                    } else {
                        context.startActivityForResult(cii.intent, 54700);
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    /**
     * 根据当前Activity跳转到首页
     */
    private void startHomePage(Activity context, boolean finishcontext) {

        // A null intent means no home tab could be resolved; the error toast is shown and nothing
        // is started.
        try {
            Intent intent = getJumpHomeIntent(context);
            if (intent != null) {
                // NEW_TASK with CLEAR_TASK makes home the root of a fresh task and removes
                // existing activities, including the caller, from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // With CLEAR_TASK already set, the finish flag only chooses which
                // startActivityForResult overload is used.
                if (context instanceof BaseFragmentActivity && !finishcontext) {
                    ((BaseFragmentActivity) context).startActivityForResult(intent, 54700, -1);
                } else {
                    context.startActivityForResult(intent, 54700);
                }
            } else {
                logger.e("-------------------------------------------------");
                logger.e("-----pageType--- is error in -----app.json-----");
                logger.e("-------------------------------------------------");

                RLToast.showRLToast(context, ResUtils.getRes(context).getString("cw_error_propety"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records where the jump came from, then picks the home form from the tab count: one tab opens
     * that page directly, two or more open CITabActivity, and zero returns null.
     */
    private Intent buildJumpHomeIntent(Context context) {
        try {
            String sourceUrl = "";
            // Source priority: the current BaseFragment's getCcUrl value, else the fragment's
            // class name, else the activity's class name.
            if (context instanceof BaseFragmentActivity) {
                Fragment fragment = ((BaseFragmentActivity) context).getCurrentFragment();
                if (fragment != null && fragment instanceof BaseFragment){
                    sourceUrl = ((BaseFragment) fragment).getCcUrl();
                }else if (fragment != null){
                    sourceUrl = fragment.getClass().getName();
                }else {
                    sourceUrl = context.getClass().getName();
                }
            } else {
                sourceUrl = context.getClass().getName();
            }


            // Tabs are read through the stored constructor context, not the method argument, so
            // they come from the first context the manager was built with.
            List<TabBean> tabs = parseHomeArgs(this.context);
            if (tabs != null && tabs.size() > 0) {
                Intent intent;
                // Single tab: its action, URL and args go straight to CIJumpPage together with the
                // drawers, so no tab bar is shown.
                if (tabs.size() == 1) {
                    TabBean tab = tabs.get(0);
                    CIIntent cii = CIJumpPage.getJumpIntent(context, tab.actionId, tab.bundleMap.get("extra_url"), tab.bundleMap.get("extra_page_args"), getHomeDrawers(context));
                    if (cii != null && cii.intent != null) {
                        intent = cii.intent;
                        intent.putExtra("extra_page_main", true);
                        intent.putExtra("extra_source_url", sourceUrl);
                        return intent;
                    } else {
                        logger.e("app.json 未知错误");
                    }
                } else {
                    // The tab activity gets no tab list here, only drawers, background and source,
                    // so it must read the tabs from preferences itself.
                    intent = new Intent(context, CITabActivity.class);
                    intent.setPackage(context.getPackageName());

                    String drawers = getHomeDrawers(context);
                    String tabBg = resolveHomeTabBg(context);

                    intent.putExtra("extra_frag_drawer", drawers);
                    intent.putExtra("extra_second", tabBg);
                    intent.putExtra("extra_source_url", sourceUrl);
                    intent.putExtra("extra_page_main", true);
                    return intent;
                }
            } else {
                logger.e("app.json 没有配置首页信息");
            }
        } catch (Exception e) {
            logger.e(e);
        }

        // Reached when there are no tabs, when the single tab does not resolve, or when an
        // exception was caught.
        return null;

    }

    /**
     * Per-user drawers from PreferPJUtils override the app.json value and fall back to it only
     * when empty.
     */
    private String getHomeDrawers(Context context) {
        String drawers = PreferPJUtils.getInstance(context).getJumpHomeDrawers();
        if (StringUtils.isNull(drawers)) {
            drawers = PreferCIUtils.getInstance(context).getJumpHomeDrawers();
        }
        return drawers;
    }

    /**
     * Public entry for the tab list; despite the throws clause, parsing errors are caught inside
     * and only shorten the returned list.
     */
    public static final List<TabBean> parseHomeArgs(Context context) throws Exception {
        return parseHomeTabs(context);
    }

    /**
     * Never returns null. A parse error stops the loop and returns the tabs collected before it,
     * so a malformed array gives an empty or partial list.
     */
    private static final List<TabBean> parseHomeTabs(Context context) throws Exception {
        long start = System.currentTimeMillis();
        List<TabBean> tabList = new ArrayList<TabBean>();
        try {
            // User tabs win unless they are null, empty or the literal "[]"; in those cases the
            // app.json tabs are used.
            String myArgs = PreferPJUtils.getInstance(context).getMyJumpHomeArgs();
            String home;
            if (StringUtils.isNull(myArgs) || "[]".equals(myArgs)) {
                home = PreferCIUtils.getInstance(context).getJumpHomeArgs();
            } else {
                home = myArgs;
            }
            tabList.clear();

            // An empty or non-array home value throws here, and the catch below turns that into an
            // empty list, which buildJumpHomeIntent reports as missing home configuration.
            JSONArray array = new JSONArray(home);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json_0 = array.getJSONObject(i);
                TabBean tabBean = new TabBean();
                if (json_0.has("pageId")) {
                    tabBean.tabId = JsonUtils.getString(json_0, "pageId");
                }

                //pageActionID

                boolean hasPageActionId = json_0.has("pageActionID");
                if (hasPageActionId) {
                    tabBean.actionId = JsonUtils.getString(json_0, "pageActionID");
                    // The action is looked up before the CloseAppCI check, so skipped tabs still
                    // cause that lookup. Example: three entries with the middle one CloseAppCI
                    // give two tabs, and buildJumpHomeIntent then takes the multi-tab path.
                    tabBean.action = CIPluginXmlManager.getInstance(context).getAction(tabBean.actionId);

                    // 跳过关闭微应用的tab
                    if ("CloseAppCI".equals(tabBean.actionId)) {
                        continue;
                    }
                }

                // Each key is optional, and an absent key leaves the TabBean default; URL and args
                // go into bundleMap under the keys buildJumpHomeIntent reads back.
                if (json_0.has("pageUrl")) {
                    tabBean.bundleMap.put("extra_url", JsonUtils.getString(json_0, "pageUrl"));
                }

                if (json_0.has("pageArgs")) {
                    tabBean.bundleMap.put("extra_page_args", JsonUtils.getString(json_0, "pageArgs"));
                }

                if (json_0.has("tabTxt")) {
                    tabBean.text = CIMUtil.textIdToString(context, JsonUtils.getString(json_0, "tabTxt"));
                }

                if (json_0.has("showbadged")) {
                    tabBean.countType = JsonUtils.getInt(json_0, "showbadged");
                }

                if (json_0.has("tabSelectImg")) {
                    tabBean.tabSelectImg = JsonUtils.getString(json_0, "tabSelectImg");
                }

                if (json_0.has("tabUnSelectImg")) {
                    tabBean.tabUnSelectImg = JsonUtils.getString(json_0, "tabUnSelectImg");
                }

                if (json_0.has("tabTxtUnSelectColor")) {
                    tabBean.tabTxtUnSelectColor = JsonUtils.getString(json_0, "tabTxtUnSelectColor");
                }

                if (json_0.has("tabTxtSelectColor")) {
                    tabBean.tabTxtSelectColor = JsonUtils.getString(json_0, "tabTxtSelectColor");
                }

                // Tabs keep their array order, minus the skipped CloseAppCI entries.
                tabList.add(tabBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        logger.e("parseHomeArgs time: " + (System.currentTimeMillis() - start));
        return tabList;
    }

    /**
     * Same override order as getHomeDrawers: the per-user background is used when present,
     * otherwise the value stored from app.json.
     */
    private String resolveHomeTabBg(Context context) {
        String homeTabBg = PreferPJUtils.getInstance(context).getHomeTabBg();
        if (StringUtils.isNull(homeTabBg)) {
            homeTabBg = PreferCIUtils.getInstance(context).getHomeTabBg();
        }

        return homeTabBg;
    }

}
