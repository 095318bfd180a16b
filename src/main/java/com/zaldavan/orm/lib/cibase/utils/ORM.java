/*
 * Acts as the SDK's single entry point: it tracks every activity through lifecycle callbacks,
 * tells foreground from background, keeps an in-memory cache and installs the HTML templates. init
 * stores the Application, resets the template-installed flag when the install mode changes, and
 * then runs initSdk. initSdk registers the callbacks that push and pop the synchronized activity
 * stack and count started activities. Those callbacks drive AtyModule's background-toast tasks and
 * the inactivity jump to the login page, which ORMApp's timer requests through
 * doTimeOutJumpToFirst. loadTemplate only works after init; it reports 0 before that and otherwise
 * reports 1 or 0 from a worker thread.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.zaldavan.orm.base.dl.DlFactory;
import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.three.ICountFactory;
import com.zaldavan.orm.base.three.IPushFactory;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.JumpMode;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.WWWZipUtil;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.CIPluginXmlManager;
import com.zaldavan.orm.lib.ci.cic.ui.CIFragActivity;
import com.zaldavan.orm.lib.ci.cic.ui.StartActivity;
import com.zaldavan.orm.lib.cibase.download.DownloadManager;
import com.zaldavan.orm.lib.cibase.iapp.AppStartFactory;
import com.zaldavan.orm.lib.cibase.player.vc.VideoCache;
import com.zaldavan.orm.lib.cibase.upload.UploadServiceManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// sdk主入口：页面栈管理、sdk初始化、内部缓存、模板加载
public class ORM {
    /**
     * Created inside the synchronized getInstance, so concurrent first calls share one instance.
     */
    private static ORM instance;

    private Application application = null;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped; 0 means no activity is visible,
     * which is how foreground and background are told apart.
     */
    private int activityStartCount = 0; // 已启动的页面数量
    /**
     * A synchronized list uses itself as its lock, so getTopActivity's synchronized block makes
     * size-then-get atomic; activities are pushed on create and removed on destroy or finish.
     */
    private List<Activity> activityStack = Collections
            .synchronizedList(new LinkedList<Activity>());
    /**
     * Not cleared on pause, so when the app-hide broadcast fires it still names the last page the
     * user saw.
     */
    private Activity resumedActivity; // onResume 的页面
    /**
     * Maps a type name to its own key/value map; a plain HashMap with no locking.
     */
    private Map<String, HashMap<String, Object>> innerCache = new HashMap<String, HashMap<String, Object>>();
    /**
     * Set at the start of initSdk; loadTemplateAsync reports failure until it is true.
     */
    private boolean initialized = false;
    private boolean assetHtml5 = true; // 是否使用asset目录的html模板
    /**
     * Set when a timeout happens while nothing is started; consumed by the next onActivityResumed.
     */
    private boolean needJumpToFirst = false; // 是否需要跳转主页
    /**
     * Prevents repeated logouts; cleared once two activities have been created since the last
     * reset.
     */
    private boolean jumpedToFirst = false; // 是否跳转过主页
    /**
     * Counts onActivityCreated calls since resetLoginActivityStatus.
     */
    private int loginActivityCount = 0; // 上次重置后创建的页面数量

    // 管理plugins.xml和global.xml中的信息
    private CIPluginXmlManager pluginXmlManager;

    private ORM() {
    }

    //---------------->  单例 <------------------
    public static synchronized ORM getInstance() {
        if (instance == null) {
            instance = new ORM();
        }
        return instance;
    }

    /**
     * Returns the newest stack entry, or null when the stack is empty; unlike getTopActivity it
     * reads without holding the list's lock.
     */
    public Activity currentActivity() {
        if (activityStack == null || activityStack.isEmpty()) {
            return null;
        } else {
            return activityStack.get(activityStack.size() - 1);
        }
    }

    public void deleteAllInner() {
        innerCache.clear();
    }

    // 清除某一类缓存数据，例如：用户相关的缓存数据
    public void deleteInnerByType(String type) {
        // Swaps in an empty map instead of removing the key, so getInnerByType returns an empty
        // map afterwards rather than null.
        innerCache.put(type, new HashMap<String, Object>());
    }

    /**
     * 超时跳转：有已启动的页面时立即跳转，否则标记在页面恢复时跳转
     */
    public void doTimeOutJumpToFirst() {
        // Example: if the timer fires while the app is visible (count at least 1), the jump
        // happens now; in the background (count 0) it waits for the next resume.
        if (activityStartCount != 0) {
            jumpToFirstPage();
            needJumpToFirst = false;
        } else {
            needJumpToFirst = true;
        }
    }

    public void exitApp() {
        // Each step below has its own try, so a failed service stop or process kill still reaches
        // System.exit.
        finishAllActivity(); // 关闭所有页面
        try {
            CIMUtil.stopAllRunningService(getApplication());
        } catch (Exception e) {
            logger.e(e);
        }
        try {
            ActivityManager am = (ActivityManager) getApplication()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(getApplication().getPackageName());
        } catch (Exception e) {
            logger.e(e);
        }
        try {
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从页面堆栈中找出Activity
     *
     * @param cls
     * @return
     */
    public Activity findActivity(Class<?> cls) {
        if (activityStack != null) {
            // Walks from the oldest entry and matches the exact class, not subclasses, so the
            // oldest instance of cls is returned.
            for (Activity activity : activityStack) {
                if (activity.getClass().equals(cls)) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * 关闭某个Activity, 并移出栈
     *
     * @param activity
     */
    public void finishActivity(Activity activity) {
        if (activityStack == null || activityStack.isEmpty() || activity == null) {
            return;
        }
        // Removing before finish() means the stack stops listing the activity right away; the
        // later onActivityDestroyed removal then finds nothing.
        activityStack.remove(activity);
        activity.finish();
    }

    // --------------------------> api start <----------------------------------------

    /**
     * 关闭所有Activity，并清空栈
     */
    public void finishAllActivity() {
        logger.e("关闭所有页面，清空页面栈");
        if (activityStack != null) {
            // 从栈顶开始逐个关闭
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                try {
                    Activity activity = activityStack.get(i);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // finishAndRemoveTask exists from API 21 and also removes the task from
                        // the recents list.
                        activity.finishAndRemoveTask();
                    } else {
                        activity.finish();
                    }
                    JumpMode.out(activity, -1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared at once rather than waiting for each onActivityDestroyed, so currentActivity
            // returns null straight after this call.
            activityStack.clear();
        }
    }

    /**
     * 关闭当前Activity，并移出栈
     */
    public void finishCurrentActivity() {
        if (activityStack == null || activityStack.isEmpty()) {
            return;
        }
        // finishActivity does both the removal and the finish.
        Activity activity = activityStack.get(activityStack.size() - 1);
        finishActivity(activity);
    }

    public Application getApplication() {
        return application;
    }

    // -------------------------> inner cache <-------------------------------------

    public HashMap<String, Object> getInnerByType(String type) {
        // Returns null for a type that was never set or deleted with deleteAllInner.
        return innerCache.get(type);
    }

    /**
     * Gives null both when the type is missing and when the key is missing from an existing type.
     */
    public Object getInnerKeyValue(String type, String key) {
        if (innerCache.containsKey(type)) {
            return innerCache.get(type).get(key);
        }
        return null;
    }

    public String getPackageName() {
        // Needs init to have run; before that the application field is null.
        return getApplication().getPackageName();
    }

    public Activity getTopActivity() {
        synchronized (activityStack) { // 为了线程安全，这里加个synchronized
            // top is -1 on an empty stack, which gives null.
            int top = activityStack.size() - 1;
            if (top < 0) {
                return null;
            }
            return activityStack.get(top);
        }
    }

    public String getTopActivityName() {
        Activity act;
        synchronized (activityStack) {
            int top = activityStack.size() - 1;
            if (top < 0) {
                return null;
            }
            act = activityStack.get(top);
        }
        // The class name is read outside the lock because act is already a local reference.
        String clsName = act.getClass().getName();
        return clsName;
    }

    /**
     * 初始化sdk，默认使用asset目录的html模板
     */
    public void init(Application app) {
        // Defaults to loading the HTML templates from the asset directory.
        this.init(app, true);
    }

    public boolean isAssetHtml5() {
        return assetHtml5;
    }

    //---------------->  load template <------------------

    /**
     * 加载模板
     *
     * @param listener
     */
    public void loadTemplate(OnLoadTemplateListener listener) {
        // Unlike the two-argument overload, this keeps the installed flag, so an already installed
        // template is reused.
        loadTemplateAsync(listener);
    }

    //----------------->  生命周期 <-------------------

    public void onTerminate() {
        try {
            // The download module starts with the delayed modules only.
            if (!PreferCIUtils.getInstance(application).getDelayLoad())
                DlFactory.getInstance(getApplication()).stopAll(getApplication());
            // Runs whatever the delay-load setting is; any exception from either step is printed
            // and termination continues.
            AppStartFactory.onAppOver(getApplication(), pluginXmlManager.getAppStartInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetLoginActivityStatus() {
        // After this, the second activity created sets loginActivityCount to 2 and allows the jump
        // again.
        loginActivityCount = 0;
    }

    public void setInnerKeyValue(String type, String key, String value) {
        // The per-type map is created lazily on the first write; values are stored as String
        // although the map holds Object.
        if (!innerCache.containsKey(type)) {
            innerCache.put(type, new HashMap<String, Object>());
        }
        innerCache.get(type).put(key, value);
    }

    private void initSdk() {

        // Set before the try, so loadTemplateAsync treats the SDK as initialized even if a later
        // step throws.
        initialized = true;
        try {

            // Registered first, so activities created from this point on are tracked in the stack.
            registerActivityCallbacks();

            // log标志初始化
            logger.debugFlag = "true".equals(CIMUtil.getRLMetaDataValue(getApplication(), "cip_log_flag"));

            // 安全检测
            SafeCheck.check(application);

            // 是否需要使用x9
            CIMUtil.needX9X = CIMUtil.supportX9X();

            // Must be assigned before initDelayedModules, which reads getAppStartInfo from it.
            pluginXmlManager = CIPluginXmlManager.getInstance(getApplication());

            NetworkUtil.getNetworkInfo(getApplication()); // 初始化网络状态

            // 初始化ClassLoader
            OrmClassLoader.init(getApplication());

            // Runs last because it needs pluginXmlManager and logger.debugFlag, which initBugly
            // passes as the debug flag, both set above.
            initDelayedModules();

        } catch (Exception e) {
            // A failure in any step logs the error and skips the steps after it.
            logger.e(e);
        }
    }

    private void jumpToFirstPage() {
        try {
            logger.e("noActionDuration-jumpToFirst");
            boolean isLogin = false;
            // Only a stored login status of 1 counts as logged in.
            if (PreferPJUtils.getInstance(getApplication()).getLoginStatus() == 1) {
                isLogin = true;
            }
            logger.e("noActionDuration jumpToFirst 当前登录状态 : " + isLogin);

            // loginUrl marks the login page; an empty value turns the jump off.
            String homeUrl = PreferCIUtils.getInstance(getApplication()).getDefaultValueByKey("loginUrl");
            if (activityStack != null && !jumpedToFirst && isLogin && StringUtils.notNull(homeUrl)) {
                // 防止重复跳转，只跳转一次
                if (activityStack.size() == 1) {
                    Activity act = activityStack.get(0);
                    // A lone StartActivity means launch is still in progress, so nothing happens
                    // and jumpedToFirst stays false.
                    if (act instanceof StartActivity) {
                        return;
                    } else if (act instanceof CIFragActivity) {
                        CIFragActivity ciFragActivity = (CIFragActivity) act;
                        // Example: a lone CIFragActivity whose fragment's ccUrl equals loginUrl is
                        // already the login page and returns without logout; any other URL logs
                        // out, and a fragment that is not a BaseFragment also returns.
                        if (ciFragActivity.getCFragment() instanceof BaseFragment
                                && (!(((BaseFragment) ciFragActivity.getCFragment()).getCcUrl().equals(PreferCIUtils.getInstance(getApplication()).getDefaultValueByKey("loginUrl"))))) {
                            UIUtils.logout(activityStack.get(0), 4);
                            jumpedToFirst = true;
                        }
                        return;
                    } else {
                        // Any other single activity logs out and marks the jump as done.
                        UIUtils.logout(activityStack.get(0), 4);
                        jumpedToFirst = true;
                    }
                } else {
                    logger.e("==========jumpToFirst=============>");
                    // With several activities, logout starts from the oldest entry at the bottom
                    // of the stack.
                    UIUtils.logout(activityStack.get(0), 4);
                    jumpedToFirst = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 注册Activity的生命周期回调
    private void registerActivityCallbacks() {
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activityStack == null) {
                    return;
                }
                // 页面入栈
                loginActivityCount++;
                // Example: after a reset, the first created activity makes the count 1 and leaves
                // jumpedToFirst alone; the second makes it 2 and clears it, so a later timeout can
                // log out again.
                if (loginActivityCount >= 2) {
                    jumpedToFirst = false;
                }
                logger.e("页面入栈");
                activityStack.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                activityStartCount++;
                // Example: when A opens B, B starts (count 2) before A stops (count 1), so the
                // show and hide broadcasts fire only on the 0-to-1 and 1-to-0 changes.
                if (activityStartCount == 1) {
                    // app show
                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(new Intent("action.activity.show"));
                    if (resumedActivity != null && resumedActivity instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) resumedActivity).onAppShow();
                    }
                }
                // Every start pops the newest background-toast task, which is usually the one
                // queued by the previous activity's pause.
                AtyModule.getInstance().cancelLastTask();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStartCount--;
                // Only the last stop schedules the background task, keyed to the activity that
                // stopped last.
                if (activityStartCount == 0) {
                    // app hide
                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(new Intent("action.activity.hide"));
                    if (resumedActivity != null && resumedActivity instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) resumedActivity).onAppHide();
                    }
                    AtyModule.getInstance().replaceTaskForActivity(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
                // isTimeout also resets the stored operation time when it returns true, so one
                // timeout is acted on once.
                if (ORMApp.getInstance(application).isTimeout()) {
                    needJumpToFirst = true;
                }
                // Handles both the flag deferred by doTimeOutJumpToFirst and a timeout found just
                // above.
                if (needJumpToFirst) {
                    jumpToFirstPage();
                    needJumpToFirst = false;
                }
                // Resume pops the newest task, normally the one this activity's own pause queued.
                AtyModule.getInstance().removeLastTask();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Every pause queues a task; if no start or resume pops it within one second, the
                // toast shows.
                AtyModule.getInstance().addTaskForActivity(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activityStack == null && activityStack.isEmpty()) {
                    return;
                }
                // 页面出栈
                logger.e("页面出栈");
                // Has no effect if finishActivity or finishAllActivity has already removed the
                // activity.
                activityStack.remove(activity);
            }
        });
    }

    /**
     * 初始化sdk
     * <p>
     * 第1个参数，传application
     * 第2个参数，是否使用asset目录的html模板
     */
    public void init(Application app, boolean assetHtml5) {
        // Set first because every step below reads the Application.
        this.application = app;
        this.assetHtml5 = assetHtml5;

        // 初始化路径
        DirUtils.initDirUtils(app, assetHtml5);

        // 如果html模板的安装方式变了，就需要重新解压安装模板
        if (PreferCIUtils.getInstance(app).getH5InstallAsset() != assetHtml5) {
            PreferCIUtils.getInstance(app).setH5Installed(false);
        }
        // Stored so that the next init can compare against it.
        PreferCIUtils.getInstance(app).storeH5InstallAsset(assetHtml5);

        //初始化sdk
        initSdk();
    }

    /**
     * 加载模板
     *
     * @param listener
     */
    public void loadTemplate(boolean isFirstSdkInit, OnLoadTemplateListener listener) {
        // 为true时清除H5模板已经安装的标识，以便重新安装模板
        if (isFirstSdkInit) {
            PreferCIUtils.getInstance(getApplication()).setH5Installed(false);
        }
        loadTemplateAsync(listener);
    }

    private void initBugly() {
        String pkgName = application.getPackageName();
        // Holds the process name, not a numeric id; it is null when /proc cannot be read.
        String pid = ORMApp.getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(application);
        // Example channel value: the package name, an underscore, then the stored channel.
        strategy.setAppChannel(pkgName + "_" + PreferCIUtils.getInstance(application).getChannel());
        // Uploads from the main process, or when the name is unknown; a subprocess such as
        // pkg:remote does not upload.
        strategy.setUploadProcess(pid == null || pid.equals(pkgName));
        // Example: version name 2.3.1 with code 45 gives "2.3.1(build:45)".
        strategy.setAppVersion(DeviceUtils.getAppVersionName(application) + "(build:" + DeviceUtils.getAppVersionCode(application) + ")");
        String apiKey = CIMUtil.getRLMetaDataValue(application, "orm_app_bugly_apikey");
        // A fixed literal key is used when the manifest metadata is empty.
        apiKey = StringUtils.isNull(apiKey) ? "YOUR_BUGLY_APP_ID" : apiKey;
        // 第二个参数是APPID，第三个参数是调试标记
        CrashReport.initCrashReport(application, apiKey, logger.debugFlag, strategy);
        // The user id has its own try, so a failure here only skips the user id; crash reporting
        // is already set up.
        try {
            String dlVersion = CIMUtil.getRLMetaDataValue(application, "cip_widget_version");
            String h5Version = PreferCIUtils.getInstance(application).getH5Version();
            // Example: user 42, widget version 3.1 and H5 version 7 give "42|3.1_7".
            String rluserId = PreferPJUtils.getInstance(application).getRLUserId() + "|" + dlVersion + "_" + h5Version;
            CrashReport.setUserId(application, rluserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 初始化其他启动项
    public void initDelayedModules() {
        // 判断是否延时加载其他启动项
        if (!PreferCIUtils.getInstance(application).getDelayLoad()) {
            // Start time for the elapsed milliseconds logged at the end.
            long start = System.currentTimeMillis();
            logger.e("开始加载其他启动项。。。");

            // 初始化下载模块
            DownloadManager.init(getApplication());

            // 通知应用启动 AppStartFactory
            AppStartFactory.onAppStart(getApplication(), pluginXmlManager.getAppStartInfo());

            //初始化计数同步factory
            ICountFactory.getInstance(getApplication()).init(getApplication());

            // 视频播放缓存
            VideoCache.getInstance(getApplication()).init();

            // 初始化上传
            UploadServiceManager.getInstance(getApplication());

            // 启动推送
            IPushFactory mipush = IPushFactory.getInstance(getApplication());
            // Push starts only when the factory returns an instance.
            if (mipush != null) {
                mipush.start(getApplication());
            }

            // 初始化bugly
            initBugly();

            // Logs the time taken by all the start-up steps above.
            logger.e("完成加载其他启动项。。。，耗时（毫秒）：" + (System.currentTimeMillis() - start));
        }
    }

    /**
     * 关闭指定的全部Activity
     *
     * @param cls
     */
    public void finishActivity(Class<?> cls) {
        if (activityStack != null && !activityStack.isEmpty()) {
            // Walks from the top because finishActivity removes entries; going downward keeps the
            // indices not yet visited valid, and every instance of the exact class is finished.
            for (int i = activityStack.size() - 1; i >= 0; i--) {
                Activity activity = activityStack.get(i);
                if (activity.getClass().equals(cls)) {
                    finishActivity(activity);
                }
            }
        }
    }

    private void loadTemplateAsync(final OnLoadTemplateListener listener) {
        // With a null listener nothing is loaded and no callback is made.
        if (listener == null) {
            logger.e("ORMSDK", "===========>OnLoadTemplateListener obj is null");
            return;
        }
        if (!initialized) {
            logger.e("ORMSDK", "===========>没有调用Orm.getInstance().init()方法");
            // Reported synchronously on the caller's thread, before any worker thread exists.
            listener.onLoadTemplate(0);
            return;
        }
        // Every other result is reported from this worker thread, so the listener runs off the
        // main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    logger.e("---start TemplateDir--- : " + DirUtils.getInstance().getTemplateDir());
                    // 使用asset目录下的模板
                    if ("file:///android_asset/".equals(DirUtils.getInstance().getTemplateDir())) {
                        CIPluginXmlManager.getInstance(getApplication());
                        CIGlobalXmlManager.parse(getApplication());
                        listener.onLoadTemplate(1);
                        return;
                    }
                    // The plugin manager is created on both the asset path and the unzip path.
                    CIPluginXmlManager.getInstance(getApplication());

                    // Once installed, the unpacked files are reused without extracting again.
                    if (PreferCIUtils.getInstance(getApplication()).isH5Installed()) {
                        listener.onLoadTemplate(1);
                        return;
                    }
                    // 删除所有缓存
                    DirUtils.getInstance().cleanAllTemplate();
                    // Old template files and the WebView cache are removed so the new template
                    // starts from empty directories.
                    DirUtils.getInstance().deleteWebviewCache();

                    // 把assets中压缩包解压到template下
                    try {
                        // The installed flag is set only after the unzip succeeds, so a failed
                        // unzip is tried again on the next load.
                        WWWZipUtil.unZipFromAsset(getApplication(), "www.zip", DirUtils.getInstance().getTemplateDir());
                        PreferCIUtils.getInstance(getApplication()).setH5Installed(true);
                        CIGlobalXmlManager.parse(getApplication());
                        // Records the current H5 version as the last installed one.
                        PreferCIUtils.getInstance(getApplication()).storeH5LastVersion(PreferCIUtils.getInstance(getApplication()).getH5Version());
                    } catch (Exception e) {
                        logger.e(e);
                        // A failure in the unzip, the parse or the version store reports 0, and
                        // the return stops a second report of 1.
                        listener.onLoadTemplate(0);
                        return;
                    }
                    listener.onLoadTemplate(1);
                } catch (Exception e) {
                    // Any other exception, such as one from cleaning the directories, reports 0.
                    listener.onLoadTemplate(0);
                }
            }
        }.start();
    }

    /**
     * 加载模板回调
     */
    public interface OnLoadTemplateListener {
        /**
         * 1 成功，0 失败
         *
         * @param status
         */
        void onLoadTemplate(int status);
    }
}
