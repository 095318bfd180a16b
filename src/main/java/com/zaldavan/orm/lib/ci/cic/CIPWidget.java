/*
 * Implements the native actions that page script calls by name. Each action takes a positional
 * string array and a CIArgs handle, and works through the host context cipCxt to change the title
 * bar, menus, status bar, tabs, refresh state, toasts and page navigation. Values read back for
 * script are usually returned and also pushed through execJs with the same args. Three flows reach
 * past a single call: jumpPage keeps its args in jumpArgs until onActivityResult sees request code
 * 54700; loadApp keeps its args in the static ciLoadAppArgs until a broadcast receiver replies;
 * checkUpdate installs a listener on BackgroundCheckUpdateService that drives a download dialog.
 * onDestroy unregisters the receiver, dismisses the dialog and detaches the listener.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIIntent;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.JsCallback;
import com.zaldavan.orm.base.annotation.GlobalPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginAction;
import com.zaldavan.orm.base.annotation.ORMPluginAppStart;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.annotation.OpenPlugin;
import com.zaldavan.orm.base.count.OrmCountIml;
import com.zaldavan.orm.base.prefer.PreferBadgedUtils;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.DocumentUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.model.JumpPageData;
import com.zaldavan.orm.lib.ci.cic.ui.CIArrayFragment;
import com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage;
import com.zaldavan.orm.lib.ci.cic.ui.CIMultiFragment;
import com.zaldavan.orm.lib.ci.cic.ui.MyDownloadDialog;
import com.zaldavan.orm.lib.cibase.checkupdate.BackgroundCheckUpdateService;
import com.zaldavan.orm.lib.cibase.checkupdate.CheckUpdate;
import com.zaldavan.orm.lib.cibase.utils.UIUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 核心功能插件
 */
@GlobalPlugin
@OpenPlugin
@ORMPluginAction.Actions({
        // Each entry pairs an action id with the fully qualified name of a fragment class, given
        // as a plain string, so the class name has to stay in step with the real class if that
        // class is moved or renamed.
        @ORMPluginAction(actionId = "CI", actionValue = "com.zaldavan.orm.lib.ci.cic.ui.CIFragment"),
        @ORMPluginAction(actionId = "MultiCI", actionValue = "com.zaldavan.orm.lib.ci.cic.ui.CIMultiFragment"),
        @ORMPluginAction(actionId = "TabCI", actionValue = "com.zaldavan.orm.lib.ci.cic.ui.TabCiFragment"),
        @ORMPluginAction(actionId = "CIImage", actionValue = "com.zaldavan.orm.lib.cibase.image.PreImageViewFragment"),
        @ORMPluginAction(actionId = "ArrayCI", actionValue = "com.zaldavan.orm.lib.ci.cic.ui.CIArrayFragment")
})
@ORMPluginAppStart(clazz = "com.zaldavan.orm.lib.ci.cic.CIPWidgetAppStart", uuid = "CIPWidget")
public class CIPWidget extends CIPlugin {

    // Static, so the receiver built in loadApp reaches the pending handle through the class. Each
    // loadApp call sets it, and the receiver clears it after the first delivered reply, so a later
    // broadcast with no new loadApp call produces no script callback.
    public static CIArgs ciLoadAppArgs;
    // Handle of the latest jumpPage call, written inside the baseURI callback just before the
    // activity starts. onActivityResult answers through it and does nothing while it is null. It
    // is not cleared after use, so a later result with code 54700 answers this same handle until
    // another jumpPage replaces it.
    private CIArgs jumpArgs;
    // At most one receiver is registered per instance, because loadApp unregisters the old one
    // before it registers a new one, and onDestroy removes the last one.
    private BroadcastReceiver loadAppReceiver;
    // Created lazily by the update listener and set back to null after every dismiss, so the next
    // status 1 or 3 builds a new dialog instead of reusing a closed one.
    private MyDownloadDialog downloadDialog = null;
    // Kept so that onDestroy can detach it from BackgroundCheckUpdateService only while the
    // service still holds this exact listener.
    private CheckUpdate.OnStatusChangeLinstener updateStatusListener;

    // Every action below reaches the activity, the title bar and the web page through the cipCxt
    // handed to CIPlugin here.
    public CIPWidget(CIInterface cipCxt) {
        super(cipCxt);
    }

    // Turns a short icon name from setShortcut's JSON into a drawable id by adding the prefix
    // orm_widget_shortcut_, so "scan" looks up orm_widget_shortcut_scan. It returns -1 when
    // StringUtils.notNull rejects the name or when the lookup throws; what finder returns for a
    // name it cannot find is decided by finder.
    private int getShortcutIconId(String iconResName) {
        int iconId = -1;
        try {
            if (StringUtils.notNull(iconResName)) {
                String resName = "orm_widget_shortcut_" + iconResName;
                iconId = finder.getResDrawableID(resName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iconId;
    }

    /**
     * 控制外置选项按钮
     */
    @ORMPluginInteface
    public void bindButton(final String[] params, CIArgs args) {
        // Script arguments arrive by position in params. For a null or too-short array this
        // action, like most here, reports through errorCallback with its own name instead of
        // throwing.
        if (null == params || params.length < 1) {
            errorCallback("bindButton", "error: no args ");
            return;
        }
        final String buttonId = params[0];
        cipCxt.bindButton(buttonId);
    }

    /**
     * 调用多页面中的js
     */
    @ORMPluginInteface
    public void callToMultiPageJs(final String[] params, CIArgs args) {
        // Needs a page id, a function name and a JSON argument string. With fewer than three
        // values it returns silently, without errorCallback, unlike most actions in this class.
        if (null == params || params.length < 3)
            return;
        String pageId = params[0];
        String jsFnName = params[1];
        String jsonParams = params[2];
        // Delivery to the target page is left to CIMultiFragment. Nothing is returned or called
        // back to the script that asked.
        CIMultiFragment.sendExecJsCallback(cipCxt.getCIActivity(), pageId, jsFnName, jsonParams);
    }

    /**
     * 判断url地址是否合法
     */
    @ORMPluginInteface
    public String canOpen(final String[] params, CIArgs args) {
        if (params != null && params.length > 0) {
            try {
                String url = JsonUtils.getString(new JSONObject(params[0]), "android");
                PackageManager packageManager = cipCxt.getCIActivity().getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // resolveActivity asks PackageManager for an activity that can handle VIEW on this
                // URI. The answer goes to script as (url, "1" or "0") and is also returned, so
                // callers can use either channel.
                if (intent.resolveActivity(packageManager) != null) {
                    execJs(args, url, "1");
                    return "1";
                } else {
                    execJs(args, url, "0");
                    return "0";
                }
            } catch (Exception e) {
                try {
                    PackageManager packageManager = cipCxt.getCIActivity().getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(params[0]));

                    if (intent.resolveActivity(packageManager) != null) {
                        execJs(args, params[0], "1");
                        return "1";
                    } else {
                        execJs(args, params[0], "0");
                        return "0";
                    }
                } catch (Exception ex) {
                    // If the raw string also fails, script gets an empty URL with "0", and control
                    // falls through to the final return of "0".
                    logger.e(ex);
                    execJs(args, "", "0");
                }
            }
        } else {
            errorCallback("canOpen", "error params");
        }
        // Reached only after both attempts have failed or when params is null or empty, so every
        // path that ends here reports "0".
        return "0";
    }

    /**
     * 切换ArrayCI页面
     */
    @ORMPluginInteface
    public void changeArrayCI(final String[] params, CIArgs args) {

        // A missing URL returns silently and sends no errorCallback, the same as
        // callToMultiPageJs.
        if (params == null || params.length < 1)
            return;
        String url = params[0];
        CIArrayFragment.sendChangeUrl(cipCxt.getCIActivity(), url);
    }

    /**
     * 多页切换
     */
    @ORMPluginInteface
    public void changeMultiPage(final String[] params, CIArgs args) {

        // pageIndex is passed on as the raw string. No numeric check is made here, so its meaning
        // and range are up to CIMultiFragment.
        if (null == params || params.length < 2) {
            errorCallback("changeMultiPage", "error params!!!");
            return;
        }
        String pageIndex = params[0];
        String url = params[1];
        CIMultiFragment.sendChangeUrl(cipCxt.getCIActivity(), pageIndex, url);
    }

    /**
     * 检测更新
     */
    @ORMPluginInteface
    public void checkUpdate(final String[] params, CIArgs args) {

        // Only a first parameter of exactly "1" turns on the dialog. With no parameter, or with
        // any other value, the listener is still installed, but onStatus returns at once. The
        // other three callbacks skip the flag, yet they only touch downloadDialog, which stays
        // null unless an earlier call with "1" created it.
        boolean isCallBack = false;
        if (null != params && params.length > 0) {
            String callback = params[0];
            isCallBack = "1".equals(callback);
        }

        // Copied into a final local because the anonymous listener can only capture effectively
        // final values, and isCallBack is assigned twice above.
        final boolean isCallBack1 = isCallBack;
        // Each call builds a new listener and overwrites the field. The service drops the old one
        // when its static field is replaced below.
        updateStatusListener = new CheckUpdate.OnStatusChangeLinstener() {

            @Override
            public void onStatus(int status, String versionInfo) {
                if (!isCallBack1)
                    return;
                // Statuses 1 and 3 open the dialog, 2 and 4 close it, and any other value leaves
                // it as it is. Progress and text are reset only while the dialog is hidden, so a
                // repeated 1 or 3 during a download keeps the progress already shown.
                if (status == 1 || status == 3) {
                    if (downloadDialog == null) {
                        downloadDialog = new MyDownloadDialog(cipCxt.getCIActivity(), cipCxt.getCIActivity().getString(R.string.orm_widget_checkupdate_download));
                        // The action view is hidden, so the dialog shows only the progress bar and
                        // text and offers the user no button.
                        downloadDialog.getActionView().setVisibility(View.GONE);
                    }
                    if (!downloadDialog.isShowing()) {
                        downloadDialog.getProgressBar().setProgress(0);
                        downloadDialog.getProgressText().setText("");
                        downloadDialog.show();
                    }
                } else if (status == 2 || status == 4) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                        // Nulling the field right after dismiss makes the next opening status
                        // build a fresh dialog. The isShowing test above also stops a second
                        // dismiss.
                        downloadDialog = null;
                    }
                }
            }

            @Override
            public void onProgress(int status, String versionInfo, int progress) {
                if (downloadDialog != null) {
                    downloadDialog.getProgressBar().setProgress(progress);
                    // The value is used as given for both the bar and the label, so 42 sets the
                    // bar to 42 and the text to "42%". No scaling or bounds check is done here.
                    downloadDialog.getProgressText().setText(progress + "%");
                }
            }

            @Override
            public void onError(int status, int error, String versionInfo) {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    // 异常，关闭弹窗
                    downloadDialog.dismiss();
                    // An error closes the dialog in the same way as statuses 2 and 4, but it sends
                    // nothing to script. The error code is only available inside this callback.
                    downloadDialog = null;
                }
            }

            @Override
            public void onCheckComplete() {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                    downloadDialog = null;
                }
            }
        };

        // The listener is placed on a static field before the check starts, so status callbacks
        // from this run reach it. A later checkUpdate from any instance replaces it, and from then
        // on this instance's dialog stops getting updates.
        BackgroundCheckUpdateService.statusListener = updateStatusListener;
        BackgroundCheckUpdateService.startCheckUpdate(true);

    }

    /**
     * 清除菜单
     */
    @ORMPluginInteface
    public void cleanMenu(final String[] params, CIArgs args) {

        // Passing null for both the text and the id removes the menu. setMenu uses the same call
        // with real values.
        cipCxt.setCiNavMenu(null, null);
    }

    /**
     * 清除隐私协议弹框启动标识
     */
    @ORMPluginInteface
    public void cleanPrivacyFlag(final String[] params, CIArgs args) {

        // Overwrites the stored start flag with -1. What -1 triggers is decided by whatever code
        // reads this preference.
        PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeYinsiStart(-1);
    }

    /**
     * 关闭页
     */
    @ORMPluginInteface
    public void closePage(final String[] params, CIArgs args) {

        // fragmentUrl stays null and jumpMode stays 1 when they are not given. A non-numeric mode
        // throws only after fragmentUrl has been taken, so ["page.html","x"] still closes with
        // fragmentUrl page.html and mode 1.
        String fragmentUrl = null;
        int jumpMode = 1;
        try {
            if (params != null && params.length > 0) {
                fragmentUrl = params[0];
                if (params.length > 1) {
                    String mode = params[1];
                    jumpMode = Integer.parseInt(mode);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The back-button hook runs before finish(true), so the host can act on fragmentUrl
            // and jumpMode while the page still exists. Both calls share one try, so if the hook
            // throws, finish is skipped.
            cipCxt.doClickBackBtnBeforeFinish(fragmentUrl, jumpMode);
            cipCxt.getCIActivity().finish(true);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 关闭消息提示
     */
    @ORMPluginInteface
    public void closeToast(final String[] params, CIArgs args) {

        RLToast.closeToast();
    }

    /**
     * closePage的别名
     */
    @ORMPluginInteface
    public void closeWindow(final String[] params, CIArgs args) {

        closePage(params, args);
    }

    /**
     * 执行js
     */
    @ORMPluginInteface
    public void execMultiPageJS(final String[] params, CIArgs args) {

        // Unlike callToMultiPageJs, this sends the caller's task id and the current page id
        // together with the function name. It also reports a short array through errorCallback.
        if (null == params || params.length < 2) {
            errorCallback("execMultiPageJS", "error params!!!");
            return;
        }
        String jsFnName = params[0];
        String jsonParams = params[1];
        CIMultiFragment.sendExecJs(cipCxt.getCIActivity(), args.taskId, cipCxt.getPageId(), jsFnName, jsonParams);
    }

    /**
     * 禁止webView加载附件
     * 仅IOS可使用
     */
    @ORMPluginInteface
    public void forbidWebViewAtt(final String[] params, CIArgs args) {

        // Only logs on this platform and sends no callback, so a script that waits on args gets no
        // answer.
        logger.e("only support ios device...");
    }

    /**
     * 禁止屏幕截屏
     */
    @ORMPluginInteface
    public void forbiddenScreenCap(final String[] params, CIArgs args) {
        try {
            // FLAG_SECURE blocks screenshots and screen recording of this window and hides its
            // content in the recent-apps view. Nothing in this class clears the flag again.
            cipCxt.getCIActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 获取app版本号等信息
     */
    @ORMPluginInteface
    public String getAppInfo(final String[] params, CIArgs args) {
        // Builds one JSON object of seven fields, sends its text to script and returns the same
        // text. If a lookup throws before the callback, the result stays empty and script gets
        // nothing.
        String result = "";
        try {
            JSONObject json = new JSONObject();
            json.put("appVersion", DeviceUtils.getUpdateClientVersion(cipCxt.getCIActivity()));
            json.put("appVersionName", DeviceUtils.getAppVersionName(cipCxt.getCIActivity()));
            json.put("appBuildCode", DeviceUtils.getAppVersionCode(cipCxt.getCIActivity()));
            json.put("h5Version", PreferCIUtils.getInstance(cipCxt.getCIActivity()).getH5Version());
            json.put("appName", DeviceUtils.getAppName(cipCxt.getCIActivity()));
            json.put("appBundleId", cipCxt.getCIActivity().getPackageName());
            json.put("appChannel", CIMUtil.getOrmChannel(cipCxt.getCIActivity()));
            execJs(args, json.toString());
            result = json.toString();
        } catch (Exception e) {
            logger.e(e);
        }
        return result;
    }

    /**
     * 获取app配置信息
     */
    @ORMPluginInteface
    public String getAppJSON(final String[] params, CIArgs args) {
        // Starts as "{}", so a missing file, a read error or invalid JSON still returns an empty
        // object. Lines are joined with no separator and then parsed and written out again, so
        // only valid JSON gets through. Unlike most getters here it returns the value only and
        // makes no execJs callback.
        String result = "{}";
        BufferedReader br = null;
        try {
            InputStream is = UrlChange.getInputStream(cipCxt.getCIActivity(), "citp://www/config/app.json");
            // InputStreamReader with no charset uses the platform default, which is UTF-8 on
            // Android.
            br = new BufferedReader(new InputStreamReader(is));
            String jsonLine = null;
            StringBuffer jsonBuf = new StringBuffer();
            while ((jsonLine = br.readLine()) != null) {
                jsonBuf.append(jsonLine);
            }
            JSONObject json = new JSONObject(jsonBuf.toString());
            result = json.toString();
        } catch (Exception e) {
            logger.e(e);
        } finally {
            // Closing the reader also closes the stream under it. br is still null when
            // getInputStream or the reader constructor threw, so there is nothing to close.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        }
        return result;
    }

    /**
     * 获取全局配置选项
     */
    @ORMPluginInteface
    public String getGlobalConfig(final String[] params, CIArgs args) {
        // Only rootUrl, h5Version and checkUpdateUrl are recognised. Any other key sends (key, "")
        // to script and returns an empty string. Any exception also ends in an empty string.
        String result = "";
        try {
            if (null == params || params.length < 1) {
                errorCallback("getGlobalConfig", "getGlobalConfig has error params!!!");
                return result;
            }
            String key = params[0];

            if ("rootUrl".equals(key)) {
                result = PreferCIUtils.getInstance(cipCxt.getCIActivity()).getRootUrl();

            } else if ("h5Version".equals(key)) {
                result = PreferCIUtils.getInstance(cipCxt.getCIActivity()).getH5Version();

            } else if ("checkUpdateUrl".equals(key)) {
                result = PreferCIUtils.getInstance(cipCxt.getCIActivity()).getCheckUpdateUrl();
            }
            execJs(args, key, result);
        } catch (Exception e) {
            logger.e(e);
            result = "";
        }
        return result;
    }

    /**
     * 获取fragment跳转的参数
     */
    @ORMPluginInteface
    public String getJumpPageArgs(final String[] params, CIArgs args) {

        // The page bundle text is both pushed to script and returned. Its format is set by the
        // host context, and it is read twice, once for each use.
        execJs(args, cipCxt.getPageBundle());
        return cipCxt.getPageBundle();
    }

    /**
     * 获取键值
     */
    @ORMPluginInteface
    public String getKeyValue(final String[] params, CIArgs args) {
        // Pairs with setKeyValue through the same PreferPJUtils store. A failed lookup leaves
        // keyValue empty and skips the callback. The key goes through nullToString exactly as it
        // does when it is stored.
        String keyValue = "";
        if (null == params || params.length < 1) {
            errorCallback("getKeyValue", "error params!!!");
            return keyValue;
        }
        String key = params[0];
        key = StringUtils.nullToString(key);
        try {
            keyValue = PreferPJUtils.getInstance(cipCxt.getCIActivity()).getKeyValue(key);
            execJs(args, key, keyValue);
        } catch (Exception e) {
            logger.e(e);
        }
        return keyValue;
    }

    /**
     * 获取登录状态数据
     */
    @ORMPluginInteface
    public String getLoginStatus(final String[] params, CIArgs args) {
        // Reads back the three values that setLoginStatus stores, keyed loginStatus,
        // recordLoginStatus and userId. Each is turned into a string by concatenation, so a stored
        // status of 1 returns "1". An unknown key is only logged, returns an empty string and
        // sends no callback.
        String result = "";
        if (null == params || params.length < 1) {
            errorCallback("getLoginStatus", "error params!!!");
            return result;
        }
        String key = params[0];
        if ("loginStatus".equals(key)) {
            try {
                result = "" + PreferPJUtils.getInstance(cipCxt.getCIActivity()).getLoginStatus();
                execJs(args, key, result);
            } catch (Exception e) {
                logger.e(e);
                result = "";
            }
        } else if ("recordLoginStatus".equals(key)) {
            try {
                result = "" + PreferPJUtils.getInstance(cipCxt.getCIActivity()).getSaveLoginStatus();
                execJs(args, key, result);
            } catch (Exception e) {
                logger.e(e);
                result = "";
            }
        } else if ("userId".equals(key)) {
            try {
                result = "" + PreferPJUtils.getInstance(cipCxt.getCIActivity()).getRLUserId();
                execJs(args, key, result);
            } catch (Exception e) {
                logger.e(e);
                result = "";
            }
        } else {
            logger.e("--not---support--this---key--");
        }
        return result;
    }

    /**
     * 获取当前的tab选项
     */
    @ORMPluginInteface
    public String getSelectedTab(final String[] params, CIArgs args) {

        // The tab is read once for the callback and again for the return value. An exception from
        // either read is logged and gives an empty string.
        try {
            execJs(args, cipCxt.getSelectedTab());
            return cipCxt.getSelectedTab();
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }

    /**
     * 获取菜单项被选中的index
     */
    @ORMPluginInteface
    public String getSelectedTabIndicator(final String[] params, CIArgs args) {

        try {
            execJs(args, cipCxt.getSelectedTabIndicator());
            return cipCxt.getSelectedTabIndicator();
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }

    /**
     * 获取webView的宽度和高度
     */
    @Deprecated
    @ORMPluginInteface
    public String getWindowBounds(final String[] params, CIArgs args) {

        // The return value is a JSON object, but script receives the two sizes as separate string
        // arguments. A width of 1080 and a height of 1920 return {"width":1080,"height":1920} and
        // call execJs(args, "1080", "1920").
        try {
            JSONObject json = new JSONObject();
            json.put("width", cipCxt.getWebViewWidth());
            json.put("height", cipCxt.getWebViewHeight());
            execJs(args, cipCxt.getWebViewWidth() + "", cipCxt.getWebViewHeight() + "");
            return json.toString();
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }

    /**
     * 隐藏返回按钮
     */
    @ORMPluginInteface
    public void hiddenBackBtn(final String[] params, CIArgs args) {

        // The raw string is passed on unchanged. How values such as "0" or "1" are read is decided
        // by setCiNavBackBtn.
        if (null == params || params.length < 1) {
            errorCallback("hiddenBackBtn", "error: no args ");
            return;
        }
        String show = params[0];
        try {
            cipCxt.setCiNavBackBtn(show);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 隐藏左侧菜单
     */
    @ORMPluginInteface
    public void hiddenLeftBtn(final String[] params, CIArgs args) {

        cipCxt.hiddenCiLeftMenu();
    }

    /**
     * 隐藏标题栏
     */
    @ORMPluginInteface
    public void hiddenTitleBar(final String[] params, CIArgs args) {

        // The flag is handed to showCiTitleBar as it is, unlike setStatusBarExtend, which turns
        // its flag into a boolean here.
        if (null == params || params.length < 1) {
            errorCallback("hiddenTitleBar", "error: no args ");
            return;
        }
        String show = params[0];
        try {
            cipCxt.showCiTitleBar(show);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 安装APP
     */
    @ORMPluginInteface
    public void installApp(final String[] params, CIArgs args) {

        // The parameter check runs before the permission request, so a bad call never prompts the
        // user. The install runs only after storage permission is granted, and a denial is ignored
        // without any callback.
        if (null == params || params.length < 1) {
            errorCallback("installApp", "installApp has error params!!!");
            return;
        }
        requestPermission(PermissionUtils.REQUESTCODE.CODE_STORAGE, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
                try {
                    String apkPath = params[0];
                    if (StringUtils.notNull(apkPath)) {
                        apkPath = UrlChange.formatURL(apkPath);
                        if (apkPath.startsWith("file:///android_asset/")) {
                            String newFilePath = new File(cipCxt.getCIActivity().getCacheDir(), "temp.apk").getPath();
                            InputStream is = cipCxt.getCIActivity().getAssets().open(apkPath.replace("file:///android_asset/", ""));
                            FileOutputStream fos = null;
                            try {
                                File file = new File(newFilePath);
                                // createNewFile returns false when temp.apk already exists. The
                                // FileOutputStream then truncates it anyway, so each install
                                // overwrites the previous copy.
                                file.createNewFile();
                                fos = new FileOutputStream(file);
                                byte[] temp = new byte[8192];
                                int i = 0;
                                // Copies in 8 KB chunks until read returns -1 at the end of the
                                // stream.
                                while ((i = is.read(temp)) > 0) {
                                    fos.write(temp, 0, i);
                                }
                            } finally {
                                // The nested finally closes the asset stream even if closing the
                                // output stream throws.
                                try {
                                    if (fos != null) fos.close();
                                } finally {
                                    is.close();
                                }
                            }

                            apkPath = newFilePath;
                        }
                        // Gets either the caller's path after formatURL or the path of the cached
                        // copy, never the asset URL itself.
                        FileUtils.installAPK(apkPath, cipCxt.getCIActivity());
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }

            @Override
            public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
            }

            @Override
            public boolean isDefaultHandleDenied() {
                return false;
            }
        });
    }

    /**
     * 判断APP是否已经安装
     */
    @ORMPluginInteface
    public String isAppInstalled(final String[] params, CIArgs args) {

        // Returns only "1" or "0" and, unlike canOpen, makes no execJs call, so script has to use
        // the return value.
        if (null != params && params.length != 0) {
            try {
                String packageName = params[0];
                return isPackageInstalled(cipCxt.getCIActivity(), packageName) ? "1" : "0";
            } catch (Exception e) {
                logger.e(e);
            }
        }
        return "0";
    }

    /**
     * 提前设置主页面的启动参数
     */
    @ORMPluginInteface
    public void jumpHome(final String[] params, CIArgs args) {

        // Stores parameters by position before navigating: index 0 as jump-home args, 1 as
        // drawers, 3 as tab background and 4 as tab location. Each is written only when the array
        // is long enough, so values stored by an earlier call stay for any position that is
        // missing now.
        try {
            if (null != params) {
                if (params.length > 0) {
                    PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeMyJumpHomeArgs(params[0]);
                }
                if (params.length > 1) {
                    PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeJumpHomeDrawers(params[1]);
                }
                int len = params.length;
                if (params.length > 3) {
                    PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeHomeTabBg(params[3]);
                }
                if (params.length > 4) {
                    PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeHomeTabLocation(params[4]);
                }
            }
            // The jump to home runs even when params is null, using whatever was stored before.
            CIGlobalXmlManager.getInstance(cipCxt.getCIActivity()).jumpHome(cipCxt.getCIActivity());
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 跳转登录页面
     */
    @ORMPluginInteface
    public void jumpLogin(final String[] params, CIArgs args) {

        CIGlobalXmlManager.getInstance(cipCxt.getCIActivity()).jumpLogin(cipCxt.getCIActivity());
    }

    /**
     * 跳转到app用来跳转的页面
     */
    @ORMPluginInteface
    public void jumpPage(final String[] params, CIArgs args) {

        // The page's document.baseURI is read first and passed to CIJumpPage.getJumpIntent with
        // the other parameters. The jump happens in that asynchronous callback, after this method
        // has returned, so the outer try does not cover it.
        try {
            if (null == params || params.length < 1) {
                errorCallback("jumpPage", "error: no actionID ");
                return;
            }
            final String actionId = params[0];
            execJsString("document.baseURI", new JsCallback() {
                @Override
                public void onReceiveValue(String value) {
                    logger.e("document.baseURI : " + value);
                    try {
                        // The value comes back quoted, so a string arrives wrapped in double
                        // quotes. They are stripped only when both ends have one, so "\"page/\""
                        // becomes page/ and an unquoted value is left as it is.
                        if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        String pageArgs = params.length > 1 ? params[1] : null;
                        String url = params.length > 2 ? params[2] : null;
                        String jumpMode = params.length > 3 ? params[3] : null;

                        // Set right before the jump, so the result of any pending jump answers
                        // whichever jumpPage call came last.
                        jumpArgs = args;
                        CIIntent jumpIntent = CIJumpPage.getJumpIntent(cipCxt.getCIActivity(), actionId, pageArgs, url, jumpMode, value);
                        if (null != jumpIntent) {
                            // 54700 is the request code that onActivityResult matches. A null
                            // intent from getJumpIntent starts nothing, and the caller gets no
                            // callback.
                            startActivityForResult(jumpIntent.intent, 54700, jumpIntent.jumpMode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 跳转到Welcome
     */
    @ORMPluginInteface
    public void jumpWelcome(final String[] params, CIArgs args) {

        // A missing first parameter is passed on as an empty login status string.
        String loginStatus = null == params || params.length <= 0 ? "" : params[0];
        CIGlobalXmlManager.getInstance(cipCxt.getCIActivity()).jumpWelcome(cipCxt.getCIActivity(), loginStatus);
    }

    /**
     * 跨应用
     */
    @ORMPluginInteface
    public void loadApp(final String[] params, CIArgs ciArgs) {
        // params[0] is handed to jumpOtherAppScheme as its first target argument. The bundle id
        // and the action are optional and default to empty strings.
        try {
            if (null == params || params.length < 1) {
                errorCallback("loadApp", "loadApp has error params!!!");
                return;
            }
            String bundleId = params.length > 1 ? params[1] : "";
            String action = params.length > 2 ? params[2] : "";

            // Stored before the receiver is registered and before the other app opens, so no reply
            // can arrive before the handle exists.
            ciLoadAppArgs = ciArgs;

            // Removing the previous receiver first keeps at most one registration per instance.
            // Otherwise every loadApp call would add another receiver to the activity.
            if (loadAppReceiver != null) {
                cipCxt.getCIActivity().unregisterReceiver(loadAppReceiver);
                loadAppReceiver = null;
            }

            loadAppReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (CIPWidget.ciLoadAppArgs != null) {
                            logger.e("跨应用回调接口");
                            // The reply is the extra_schemeQuery string of the broadcast. Clearing
                            // the handle afterwards means the reply is answered once, and any
                            // later broadcast is ignored until loadApp runs again.
                            execJs(ciLoadAppArgs, intent.getStringExtra("extra_schemeQuery"));
                            ciLoadAppArgs = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            // The action is built from this app's package name, for example
            // com.example.app.action.loadAppResult, so each app listens only on its own action
            // string.
            intentFilter.addAction(cipCxt.getCIActivity().getPackageName() + ".action.loadAppResult");
            cipCxt.getCIActivity().registerReceiver(loadAppReceiver, intentFilter);

            // The other app opens only after the receiver is in place, so a fast reply is not
            // missed.
            cipCxt.jumpOtherAppScheme(cipCxt.getCIActivity(), params[0], bundleId, action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 退出
     */
    @ORMPluginInteface
    public void logout(final String[] params, CIArgs args) {

        // The work runs on the host thread pool, so cipCxt.logout and the callback run off the
        // calling thread.
        if (null == params || params.length < 1) {
            errorCallback("logout", "error: no args ");
            return;
        }
        cipCxt.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String clearOthersOption = params[0];
                // Options "1" to "4" go straight to cipCxt.logout. "0" and any unrecognised value
                // use 0, and these are the only cases that call execJs back.
                if ("0".equals(clearOthersOption)) {
                    cipCxt.logout(0);
                    execJs(args);
                } else if ("1".equals(clearOthersOption)) {
                    cipCxt.logout(1);
                } else if ("2".equals(clearOthersOption)) {
                    cipCxt.logout(2);
                } else if ("3".equals(clearOthersOption)) {
                    cipCxt.logout(3);
                } else if ("4".equals(clearOthersOption)) {
                    cipCxt.logout(4);
                } else {
                    cipCxt.logout(0);
                    execJs(args);
                }
                // Runs after every option, so the user id held by OrmCountIml is always emptied on
                // logout.
                OrmCountIml.getInstance(cipCxt.getCIActivity()).setUserId("");
                logger.e("cipWidget.logout is call !");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 54700 from jumpPage is handled, and the switch ignores all other
        // codes. resultCode is not checked, so a page that was cancelled answers the same way as
        // one that returned normally.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 54700:
                // Null until a jumpPage call has reached its callback, so a stray result with this
                // code does nothing.
                if (jumpArgs == null)
                    return;
                try {
                    if (data != null) {
                        // Script gets three strings in order: the action, the URL and the
                        // page-args extras of the result, each empty when absent. A null intent or
                        // an exception sends three empty strings, so the caller is answered on
                        // every path.
                        String jumpFrom = data.getStringExtra("extra_frag_action");
                        String jumpUrl = data.getStringExtra("extra_url");
                        String jumpArgs1 = data.getStringExtra("extra_page_args");
                        execJs(jumpArgs, StringUtils.nullToString(jumpFrom), StringUtils.nullToString(jumpUrl), StringUtils.nullToString(jumpArgs1));
                    } else {
                        logger.e(" intent is null");
                        execJs(jumpArgs, "", "", "");
                    }
                } catch (Exception e) {
                    logger.e(e);
                    execJs(jumpArgs, "", "", "");
                }
                break;
        }
    }

    // The lifecycle hooks log and return false. Only onDestroy does any work.
    @Override
    public boolean onCreate() {
        logger.e("cipwidget onCreate！！！");
        return false;
    }

    @Override
    public boolean onDestroy() {
        // Undoes the three pieces of state that outlive a single call: the loadApp receiver, the
        // update dialog and the update listener.
        logger.e("cipwidget onDestroy！！！");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch keeps the rest of the cleanup running.
            if (loadAppReceiver != null) {
                cipCxt.getCIActivity().unregisterReceiver(loadAppReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The service field is cleared only while it still points at this instance's listener, so
        // a listener installed later by another checkUpdate stays attached.
        if (updateStatusListener != null && BackgroundCheckUpdateService.statusListener == updateStatusListener) {
            BackgroundCheckUpdateService.statusListener = null;
        }
        updateStatusListener = null;
        return false;
    }

    @Override
    public boolean onPause() {
        logger.e("cipwidget onPause！！！");
        return false;
    }

    @Override
    public boolean onResume() {
        logger.e("cipwidget onResume！！！");
        return false;
    }

    /**
     * 设置返回按钮图片
     */
    @ORMPluginInteface
    public void setBackBtnImg(final String[] params, CIArgs args) {

        // The image path is passed on unchanged. Resolving and loading it is left to
        // setCiNavBackBtnImg.
        if (null == params || params.length < 1) {
            errorCallback("setCiNavBackBtnImg", "setCiNavBackBtnImg has error params!!!");
            return;
        }
        String imagePath = params[0];
        try {
            cipCxt.setCiNavBackBtnImg(imagePath);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 设置键值
     */
    @ORMPluginInteface
    public void setKeyValue(final String[] params, CIArgs args) {

        // The key goes through nullToString in the same way getKeyValue reads it, so a stored pair
        // is found again. The value is stored exactly as given.
        if (null == params || params.length < 2) {
            errorCallback("setKeyValue", "error params!!!");
            return;
        }
        String key = params[0];
        key = StringUtils.nullToString(key);
        String value = params[1];
        try {
            PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeKeyValue(key, value);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 保存登录状态
     */
    @ORMPluginInteface
    public void setLoginStatus(final String[] params, CIArgs args) {

        // All three values are required. A non-numeric status or record flag falls back to 0, so
        // ["x","1","u1"] stores status 0, record 1 and user id u1. The three writes always run,
        // user id first, and nothing is sent back.
        if (null == params || params.length < 3) {
            errorCallback("setLoginStatus", "error params!!!");
            return;
        }
        int loginStatus = 0;
        try {
            loginStatus = Integer.parseInt(params[0]);
        } catch (Exception e) {
            logger.e(e);
        }
        int recordStatus = 0;
        try {
            recordStatus = Integer.parseInt(params[1]);
        } catch (Exception e) {
            logger.e(e);
        }
        String userId = "";
        try {
            userId = params[2];
        } catch (Exception e) {
            logger.e(e);
        }
        PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeRLUserId(userId);
        PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeLoginStatus(loginStatus);
        PreferPJUtils.getInstance(cipCxt.getCIActivity()).storeSaveLoginStatus(recordStatus);
    }

    /**
     * 设置标题按钮
     */
    @ORMPluginInteface
    public void setMenu(final String[] params, CIArgs args) {

        // The button id is optional and is null when absent. cleanMenu clears the same menu by
        // passing null for both.
        if (null == params || params.length < 1) {
            errorCallback("setMenu", "error: no args ");
            return;
        }
        String buttonText = params[0];
        String buttonId = params.length > 1 ? params[1] : null;
        cipCxt.setCiNavMenu(buttonText, buttonId);
    }

    /**
     * 设置自定义导航栏按钮
     */
    @ORMPluginInteface
    public void setNavButtons(final String[] params, CIArgs args) {

        // params[0] must be a JSON array string. A parse error is only logged, and setCiNavButtons
        // is not called, so the current buttons stay.
        if (null == params || params.length < 1) {
            errorCallback("setBackButtons", "error params!");
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(params[0]);
            cipCxt.setCiNavButtons(jsonArray);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 设置webview刷新状态
     */
    @ORMPluginInteface
    public void setRefreshMode(final String[] params, CIArgs args) {

        // The mode is kept in the range 0 to 3: a non-numeric value or any value outside that
        // range becomes 0. So "5" and "-1" both give 0, while "2" stays 2.
        int mode = 0;
        if (null != params && params.length > 0) {
            try {
                mode = Integer.parseInt(params[0]);
            } catch (Exception e) {
                logger.e(e);
            }
            if (mode < 0 || mode > 3) {
                mode = 0;
            }
        } else {
            errorCallback("setMode", "error params!!!!");
            return;
        }
        final int finalMode = mode;

        // Posted to the UI thread so the view change happens there, whatever thread the action
        // runs on.
        cipCxt.getCIActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                cipCxt.setMode(finalMode);
            }
        });

    }

    /**
     * 设置显示哪个tab选项
     */
    @ORMPluginInteface
    public void setSelectedTab(final String[] params, CIArgs args) {

        // Pairs with getSelectedTab. The tab value is passed on as the raw string, and its format
        // is decided by the host.
        if (null == params || params.length < 1) {
            errorCallback("setSelectedTab", "setSelectedTab has error params!!!");
            return;
        }
        String showTab = params[0];
        try {
            cipCxt.setSelectedTab(showTab);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 设置 菜单项被选中的index (用来设置内置tab选中指示图)
     */
    @ORMPluginInteface
    public void setSelectedTabIndicator(final String[] params, CIArgs args) {

        if (null == params || params.length < 1) {
            errorCallback("setSelectedTabIndicator", "setSelectedTabIndicator has error params!!!");
            return;
        }
        String showTab = params[0];
        try {
            cipCxt.setSelectedTabIndicator(showTab);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 动态设置快捷入口
     */
    @ORMPluginInteface
    public void setShortcut(final String[] params, CIArgs args) {
        // Runs only on API 26 and above. On older versions it only logs and sends no callback.
        if (Build.VERSION.SDK_INT > 25) {
            // A missing parameter removes the registered shortcuts after reporting the error, so a
            // call with no arguments clears them.
            if (null == params || params.length < 1) {
                errorCallback("setShortcut", "error: no args ");
                UIUtils.unRegisterShortcut(cipCxt.getCIActivity());
                return;
            }
            List<JumpPageData> mDatas = new ArrayList<>();
            try {
                // Each array element becomes one JumpPageData. A parse error stops the loop but
                // keeps the entries already read, and those are still registered.
                // [{"label":"Scan","icon":"scan","actionId":"CI","url":"scan.html"}] yields one
                // shortcut whose icon comes from orm_widget_shortcut_scan.
                JSONArray array = new JSONArray(params[0]);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    JumpPageData jumpPageData = new JumpPageData();
                    jumpPageData.label = JsonUtils.getString(object, "label");
                    String iconRes = JsonUtils.getString(object, "icon");
                    jumpPageData.actionId = JsonUtils.getString(object, "actionId");
                    jumpPageData.url = JsonUtils.getString(object, "url");
                    jumpPageData.args = JsonUtils.getString(object, "args");
                    jumpPageData.drawer = JsonUtils.getString(object, "drawer");
                    int resId = getShortcutIconId(iconRes);
                    // Only ids above 0 are used, so the -1 fallback from getShortcutIconId leaves
                    // the icon unset and the entry is still added.
                    if (resId > 0)
                        jumpPageData.icon = Icon.createWithResource(cipCxt.getCIActivity(), resId);
                    mDatas.add(jumpPageData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The new list replaces what was registered before. An empty array, or one whose first
            // element fails to parse, unregisters every shortcut.
            if (mDatas.size() > 0) {
                UIUtils.registerShortcut(cipCxt.getCIActivity(), mDatas);
            } else {
                UIUtils.unRegisterShortcut(cipCxt.getCIActivity());
            }
        } else {
            logger.e("您的手机不支持此功能");
        }
    }

    /**
     * 设置状态栏颜色
     */
    @ORMPluginInteface
    public void setStatusBarBgColor(final String[] params, CIArgs args) {

        if (null == params || params.length < 1) {
            errorCallback("setStatusBarBgColor", "setStatusBarBgColor has error params!!!");
            return;
        }
        String msg = params[0];
        try {
            cipCxt.setStatusBarHoldBgColor(msg);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 设置整个应用是否全屏
     */
    @ORMPluginInteface
    public void setStatusBarExtend(final String[] params, CIArgs args) {

        // The flag is inverted here: "0" passes true, and every other value, including "1", passes
        // false.
        if (null == params || params.length < 1) {
            errorCallback("setStatusBarExtend", "setStatusBarExtend has error params!!!");
            return;
        }
        String msg = params[0];
        try {
            cipCxt.setStatusBarExtend("0".equals(msg));
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 设置状态栏字体颜色
     */
    @ORMPluginInteface
    public void setStatusBarTxtColorType(final String[] params, CIArgs args) {

        if (null == params || params.length < 1) {
            errorCallback("setStatusBarTxtColorType", "setStatusBarTxtColorType has error params!!!");
            return;
        }
        String msg = params[0];
        try {
            cipCxt.setStatusBarHoldTxtColorType(msg);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 动态设置界面标题
     */
    @ORMPluginInteface
    public void setTitle(final String[] params, CIArgs args) {

        // One parameter sets the title with a null second value, two pass the second value, and
        // three also set the text size from params[2]. Any values past the third are ignored.
        if (null == params || params.length < 1) {
            errorCallback("setTitle", "error: no args ");
            return;
        }
        if (params.length > 2) {
            cipCxt.setCiTitle(params[0], params[1]);
            cipCxt.setTitleTextSize(params[2]);
        } else if (params.length > 1) {
            cipCxt.setCiTitle(params[0], params[1]);
        } else {
            cipCxt.setCiTitle(params[0], null);
        }
    }

    /**
     * 设置导航栏背景色
     */
    @ORMPluginInteface
    public void setTitleBarBg(final String[] params, CIArgs args) {

        if (null == params || params.length < 1) {
            errorCallback("setTitleBarBg", "error: no args ");
            return;
        }
        String bgColor = params[0];
        try {
            cipCxt.setCiTitleBarBg(bgColor);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 增加水印
     */
    @ORMPluginInteface
    public void setWatermark(final String[] params, CIArgs args) {

        // All three values default to empty strings. The first parameter replaces its default only
        // when StringUtils.isNull is false for it, while the second and third are copied as given.
        String username = "";
        String companyName = "";
        String showText = "";

        if (null != params && params.length != 0) {
            if (!StringUtils.isNull(params[0])) {
                username = params[0];
            }
        }

        if (null != params && params.length > 1) {
            companyName = params[1];
        }
        if (null != params && params.length > 2) {
            showText = params[2];
        }
        // Runs on every call, so a call with no parameters still passes three empty strings.
        cipCxt.getCIActivity().doWatermark(username, companyName, showText);
    }

    /**
     * 分享
     */
    @ORMPluginInteface
    public void share(final String[] params, CIArgs args) {

        // The parameter check sits inside the grant callback, so even a call with no parameters
        // first asks for storage permission. When both the text and the image are empty, nothing
        // is shared.
        requestPermission(PermissionUtils.REQUESTCODE.CODE_STORAGE, new PermissionUtils.PermissionGrant() {
            @Override
            public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
                try {
                    if (null == params || params.length < 1) {
                        errorCallback("share", "share has error params!!!");
                        return;
                    }
                    String text = params[0];
                    String imageUrl = "";
                    if (params.length > 1) {
                        imageUrl = params[1];
                    }
                    if (StringUtils.isNull(text) && StringUtils.isNull(imageUrl))
                        return;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    if (!StringUtils.isNull(imageUrl)) {
                        imageUrl = UrlChange.formatForLoadURL(imageUrl);
                        // After formatForLoadURL the image must be an absolute file path. A value
                        // that does not start with / is logged and the share is dropped with no
                        // callback.
                        if (imageUrl.startsWith("/") == false) {
                            logger.e("=======>文件地址错误:imageUrl=" + imageUrl);
                            return;
                        }
                        // A null uri from filePathToUri also drops the share silently. The File is
                        // used only to work out the MIME type.
                        Uri uri = FileUtils.filePathToUri(cipCxt.getCIActivity(), imageUrl);
                        File file = new File(imageUrl);
                        if (null == uri)
                            return;
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.setType(DocumentUtils.getMIMEType(file));
                        shareIntent.putExtra("sms_body", text);
                    } else {
                        shareIntent.setType("text/plain");
                    }
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    // With an image the text travels as EXTRA_TEXT and also as sms_body; without
                    // one it is shared as text/plain. createChooser makes the system show the app
                    // picker instead of reusing a default target.
                    startActivity(Intent.createChooser(shareIntent, ""));
                } catch (Exception e) {
                    logger.e(e);
                }
            }

            @Override
            public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
            }

            @Override
            public boolean isDefaultHandleDenied() {
                return false;
            }
        });
    }

    /**
     * 显示标题左侧按钮
     */
    @ORMPluginInteface
    public void showLeftBtn(final String[] params, CIArgs args) {

        // The callback name is optional and is null when absent. hiddenLeftBtn hides this same
        // menu.
        if (null == params || params.length < 1) {
            errorCallback("showLeftBtn", "error params!!!");
            return;
        }
        String leftBtnText = params[0];
        String callback = params.length > 1 ? params[1] : null;
        cipCxt.showCiLeftMenu(leftBtnText, callback);
    }

    /**
     * 开启App(安卓的schema和包名，只能是其中一种。)
     */
    @ORMPluginInteface
    public void startApp(final String[] params, CIArgs args) {

        // params[0] picks the mode. "0" opens a package by component, using [“0”, bundleId,
        // className, extras, data]. "1" builds an intent whose action is params[1], using ["1",
        // action, data, extras]. An empty or any other mode sends the open-error text to script.
        if (null == params || params.length < 2) {
            errorCallback("startApp", "startApp has error params!!!");
            return;
        }
        String isSchema = params[0];
        Intent intent = null;
        String data = null;

        if (TextUtils.isEmpty(isSchema)) {
            execJs(args, ResUtils.getRes(cipCxt.getCIActivity()).getString("cw_widget_open_error"));
            return;
        }
        if ("0".equals(isSchema)) {
            String bundleId = params[1];
            data = params.length > 4 ? params[4] : null;
            if (TextUtils.isEmpty(bundleId)) {
                execJs(args, ResUtils.getRes(cipCxt.getCIActivity()).getString("cw_widget_open_error"));
                return;
            }
            String className = params.length > 2 ? params[2] : null;
            // An empty class name falls back to the package's launcher activity. If the package is
            // not installed or has no launcher entry, script gets the not-exist text instead.
            if (TextUtils.isEmpty(className)) {
                className = getLauncherActivityName(bundleId);
            }
            if (TextUtils.isEmpty(className)) {
                execJs(args, ResUtils.getRes(cipCxt.getCIActivity()).getString("cw_widget_app_not_exist"));
                return;
            }
            ComponentName componentName = new ComponentName(bundleId, className);
            intent = new Intent();
            intent.setComponent(componentName);
        } else if ("1".equals(isSchema)) {
            String schema = params[1];
            // new Intent(String) treats params[1] as an intent action, not as a URI. A URI target
            // goes in the data field of the data JSON instead.
            intent = new Intent(schema);
            data = params.length > 2 ? params[2] : null;
        } else {
            execJs(args, ResUtils.getRes(cipCxt.getCIActivity()).getString("cw_widget_open_error"));
            return;
        }

        if (intent != null) {
            // Extras are one or more JSON objects separated by commas, for example
            // {"a":"1"},{"b":"2"}. putExtrasFromJson turns them into string extras.
            String extrasJson = params.length > 3 ? params[3] : null;
            if (!TextUtils.isEmpty(extrasJson)) {
                intent = putExtrasFromJson(intent, extrasJson);
            }
        } else {
            execJs(args, ResUtils.getRes(cipCxt.getCIActivity()).getString("cw_widget_open_error"));
            return;
        }
        if (intent != null && !StringUtils.isNull(data)) {
            try {
                JSONObject dataObject = new JSONObject(data);
                JSONArray categoryJsonArray = dataObject.optJSONArray("category");
                if (categoryJsonArray != null) {
                    for (int i = 0; i < categoryJsonArray.length(); i++) {
                        intent.addCategory(categoryJsonArray.optString(i));
                    }
                }

                String dataUrl = JsonUtils.getString(dataObject, "data");
                if (StringUtils.notNull(dataUrl)) {
                    Uri uri = null;
                    if (dataUrl.startsWith("package://")) {
                        uri = Uri.fromParts("package", dataUrl.replace("package://", ""), null);
                    } else {
                        uri = Uri.parse(dataUrl);
                    }
                    intent.setData(uri);
                }
            } catch (Exception e) {
                logger.w(e);
            }
        }
        // The check runs after categories and data are set, because which activities match an
        // implicit intent depends on its action, categories and data. A target found not to be
        // exported ends with the open-error text.
        if (!isExportedTarget(intent)) {
            execJs(args, ResUtils.getRes(cipCxt.getCIActivity()).getString("cw_widget_open_error"));
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK starts the target in its own task. When no activity handles
            // the intent, the exception message is sent to script; other exceptions are not caught
            // here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cipCxt.getCIActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            execJs(args, e.getMessage());
        }
    }

    /**
     * 判断intent指向的activity是否对外导出
     */
    private boolean isExportedTarget(Intent intent) {
        // For an explicit component, that component's own exported flag decides. A null info or an
        // unknown component counts as exported, and startActivity then reports a missing target
        // through ActivityNotFoundException.
        PackageManager pm = cipCxt.getCIActivity().getPackageManager();
        if (intent.getComponent() != null) {
            try {
                ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
                return info == null || info.exported;
            } catch (PackageManager.NameNotFoundException e) {
                return true;
            }
        }
        // For an implicit intent, a single non-exported activity among the matches rejects the
        // whole intent, even when other matches are exported. An empty or null match list returns
        // true.
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        if (matches != null) {
            for (ResolveInfo ri : matches) {
                if (ri.activityInfo != null && !ri.activityInfo.exported) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 设置刷新状态为加载更多
     */
    @ORMPluginInteface
    public void startLoadMore(final String[] params, CIArgs args) {

        // All four refresh actions post their call to the UI thread in the same way and send no
        // callback to script.
        cipCxt.getCIActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                cipCxt.startLoadmore();
            }
        });
    }

    /**
     * 设置刷新状态为刷新加载
     */
    @ORMPluginInteface
    public void startRefresh(final String[] params, CIArgs args) {

        cipCxt.getCIActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                cipCxt.startRefreshUpdate();
            }
        });
    }

    /**
     * 设置刷新状态为停止加载加载
     */
    @ORMPluginInteface
    public void stopLoadMore(final String[] params, CIArgs args) {

        cipCxt.getCIActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                cipCxt.stopLoadmore();
            }
        });
    }

    /**
     * 设置刷新状态为停止加载
     */
    @ORMPluginInteface
    public void stopRefresh(final String[] params, CIArgs args) {

        cipCxt.getCIActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                cipCxt.stopRefreshUpdate();
            }
        });
    }

    /**
     * 弹出消息提示
     */
    @ORMPluginInteface
    public void toast(final String[] params, CIArgs args) {

        // position picks the gravity: top and bottom are also centred horizontally, and center, a
        // missing value or any other value give full centre. ["Saved","bottom","long"] shows a
        // long toast at the bottom centre.
        if (null == params || params.length <= 0) {
            errorCallback("toast", "error: no args ");
            return;
        }
        String msg = params[0];
        String position = params.length > 1 ? params[1] : null;
        String duration = params.length > 2 ? params[2] : null;
        int gravity = Gravity.CENTER;
        if ("top".equals(position)) {
            gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if ("bottom".equals(position)) {
            gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if ("center".equals(position)) {
            gravity = Gravity.CENTER;
        }
        // Only "long" picks LENGTH_LONG. Any other or missing duration stays LENGTH_SHORT.
        int len = RLToast.LENGTH_SHORT;
        if ("short".equals(duration)) {
            len = RLToast.LENGTH_SHORT;
        } else if ("long".equals(duration)) {
            len = RLToast.LENGTH_LONG;
        }
        RLToast.showRLToast(cipCxt.getCIActivity(), msg, len, gravity);
    }

    /**
     * 卸载APP
     */
    @ORMPluginInteface
    public void uninstallApp(final String[] params, CIArgs args) {

        // The bundle id goes to FileUtils.uninstallApp only when StringUtils.notNull accepts it.
        // Otherwise the call does nothing and reports nothing.
        try {
            if (null == params || params.length < 1) {
                errorCallback("uninstallApp", "uninstallApp has error params!!!");
                return;
            }
            String bundleId = params[0];
            if (StringUtils.notNull(bundleId)) {
                FileUtils.uninstallApp(bundleId, cipCxt.getCIActivity());
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 更新桌面APP图标中的消息数量
     */
    @ORMPluginInteface
    public void updateBadged(final String[] params, CIArgs args) {

        // params[0] is used both as the key for the stored count and as the tabId extra of the
        // broadcast.
        if (null == params || params.length < 2) {
            errorCallback("updateBadged", "error params!!!");
            return;
        }
        String packageName = params[0];
        // An empty or non-numeric count becomes 0. ["mail","7"] stores and broadcasts 7, while
        // ["mail",""] stores and broadcasts 0.
        int count = 0;
        try {
            if (StringUtils.notNull(params[1]))
                count = Integer.parseInt(params[1]);
        } catch (Exception e) {
            logger.e(e);
        }
        PreferBadgedUtils.getInstance(cipCxt.getCIActivity()).storeBadgedCount(packageName, count);
        Intent intent = new Intent("badged_change_action");
        intent.putExtra("tabId", packageName);
        intent.putExtra("count", count);
        // LocalBroadcastManager keeps the badged_change_action broadcast inside this process and
        // delivers it only to receivers registered with the same manager.
        LocalBroadcastManager.getInstance(cipCxt.getCIActivity()).sendBroadcast(intent);
    }

    /**
     * 获取app启动类
     */
    private String getLauncherActivityName(String packageName) {
        // Looking up the package first means an uninstalled package returns null without any
        // query. NameNotFoundException is logged and leaves pi null.
        PackageInfo pi = null;
        try {
            pi = cipCxt.getCIActivity().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.e(e);
        }
        if (pi == null) {
            return null;
        }
        // Asks for MAIN/LAUNCHER activities limited to that package and takes the first match's
        // class name. When a package has several launcher activities, PackageManager's result
        // order decides which one is used.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(pi.packageName);
        List<ResolveInfo> apps = cipCxt.getCIActivity().getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo ri = null;
        if (apps != null && apps.size() != 0) {
            ri = apps.iterator().next();
        } else {
            ri = null;
        }
        if (ri == null) {
            return null;
        }
        String className = ri.activityInfo.name;
        return className;
    }

    /**
     * 将逗号分隔的json对象中的键值作为extra放入intent
     */
    private Intent putExtrasFromJson(Intent intent, String extrasJson) {
        // Wraps the text in brackets so that comma-separated objects parse as one array.
        // {"a":"1"},{"b":"x"} becomes two elements and adds extras a=1 and b=x. Unparseable text
        // returns the intent unchanged, an element that is not an object is skipped, entries with
        // an empty key or value are dropped, and other values are added as strings via optString.
        JSONArray extrasArr;
        try {
            extrasArr = new JSONArray("[" + extrasJson + "]");
        } catch (Exception e) {
            logger.e(e);
            return intent;
        }
        for (int i = 0; i < extrasArr.length(); i++) {
            try {
                JSONObject extraJson = extrasArr.getJSONObject(i);
                Iterator<String> iterator = extraJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = extraJson.optString(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        intent.putExtra(key, value);
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
        return intent;
    }

    // Lists the installed packages this app can see and checks whether the name is among them, so
    // a null name or one that is not listed gives false.
    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        if (packageInfos != null) {
            int len = packageInfos.size();
            for (int i = 0; i < len; i++) {
                packageNames.add(packageInfos.get(i).packageName);
            }
        }
        return packageNames.contains(packageName);
    }

    // Fixed name that this plugin reports to the host. It is spelled differently from the class
    // name, so anything looking the plugin up by name must use this string.
    @Override
    public String getPluginName() {
        return "cipWidget";
    }
}
