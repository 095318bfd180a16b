/*
 * WebView subclass that is usable only after init. init configures the settings, installs the
 * CIWebViewClient and CIChromeClient, sends downloads to the CIInterface, creates the CIManager
 * that handles plugins, and registers the cipOrmJSBridge object. The doLoadUrl variants turn
 * strings that start with ORM_JS_START into doExec calls and absolute paths into file URLs. Every
 * script runs on the main thread through runOnUi. Plugin results go back to the page as a
 * JavaScript call string built by execJs. The back key goes first to the page (when captured),
 * then to plugins, then to history, and only then to the Activity. The hand* lifecycle methods
 * forward to CIManager and do nothing before init.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.JsCallback;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UserAgent;
import com.zaldavan.orm.base.utils.logger;

import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * CI页面的WebView：加载页面、执行js、把插件结果回调给页面，并处理返回键
 */
public class CIWebView extends WebView {

    /**
     * Stays null until init, and the lifecycle methods and back handling check for that.
     */
    public CIManager pluginManager;
    private CIInterface ciInterface;
    private CIChromeClient chromeClient;
    /**
     * Main-looper handler that runOnUi uses to post scripts coming from other threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String ignoreWebViewSSL;
    private String viewPortContent;
    /**
     * The empty default means a plain loadUrl. init replaces it with the caller's map without
     * copying it, so later changes to that map affect later loads.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * While true, every back press goes to the page's onNavButtonClick instead of plugins, history
     * or closing.
     */
    private boolean holdBackBtnClick = false;
    // 交给页面处理的按键（back、menu、volumeup、volumedown）
    private final Set<String> boundButtons = new HashSet<String>();

    public CIWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 必须在布局加载完成后调用：CIChromeClient 创建时读取本控件的父布局
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void init(final CIInterface ci, String forbidden, String ignoreViewPort, String viewPort, String ua,
                     Map<String, String> headers, String ignoreSSL) {
        // While this is null, onKeyDown skips all custom routing.
        this.ciInterface = ci;
        this.viewPortContent = viewPort;
        this.ignoreWebViewSSL = ignoreSSL;
        if (headers != null) {
            this.headers = headers;
        }

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        // The wide viewport is on only when the app default defaultWideViewPort is "1" and this
        // page does not pass ignoreViewPort "1". Overview mode follows the same flag.
        boolean wide = "1".equals(PreferCIUtils.getInstance(getContext()).getDefaultValueByKey("defaultWideViewPort"))
                && !"1".equals(ignoreViewPort);
        settings.setUseWideViewPort(wide);
        settings.setLoadWithOverviewMode(wide);
        // Unless defaultFollowSystemFont is "1", text zoom is pinned at 100 so the system font
        // scale does not resize pages.
        if (!"1".equals(PreferCIUtils.getInstance(getContext()).getDefaultValueByKey("defaultFollowSystemFont"))) {
            settings.setTextZoom(100);
        }
        // A caller-supplied UA replaces the whole string. Otherwise the app's UserAgent value is
        // appended to the WebView default after a space.
        if (StringUtils.notNull(ua)) {
            settings.setUserAgentString(ua);
        } else {
            settings.setUserAgentString(settings.getUserAgentString() + " " + UserAgent.getInstance(getContext()).getUserAgent());
        }

        setWebViewClient(new CIWebViewClient(ci, this));
        chromeClient = new CIChromeClient(ci, this);
        setWebChromeClient(chromeClient);
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                ci.webViewDownLoad(url, userAgent, contentDisposition, mimetype, contentLength);
            }
        });

        pluginManager = new CIManager(this, ci);
        // Injected objects appear in JavaScript only from the next page load, so registration
        // belongs in init before any loadUrl.
        addJavascriptInterface(new JBrideJavascriptInterface(), "cipOrmJSBridge");
        pluginManager.addJavascriptInterface(forbidden);
    }

    public CIManager getCIManager() {
        return pluginManager;
    }

    public CIChromeClient getChromeClient() {
        return chromeClient;
    }

    public String getIgnoreWebViewSSL() {
        return ignoreWebViewSSL;
    }

    public String getViewPortContent() {
        return viewPortContent;
    }

    public boolean shouldRequestFocusOnInit() {
        return true;
    }

    /************************************ 加载 ***************************************/

    /**
     * javascript: 开头的执行脚本；本地文件路径（/data/...）按 file:// 加载
     */
    public void doLoadUrl(String url) {
        // Null or empty URLs are ignored.
        if (StringUtils.isNull(url)) {
            return;
        }
        // Script strings are run with doExec, not navigated to, and get no callback.
        if (url.startsWith(CIPScript.ORM_JS_START)) {
            doExec(url.substring(CIPScript.ORM_JS_START.length()), null);
            return;
        }
        if (url.startsWith("/")) {
            url = "file://" + url;
        }
        logger.e("loadUrl : " + url);
        // Extra headers are sent only when the map is not empty, through the two-argument loadUrl.
        if (headers.isEmpty()) {
            loadUrl(url);
        } else {
            loadUrl(url, headers);
        }
    }

    /**
     * isPage 为 false 时 url 是要注入的脚本（可能为 null）
     */
    public void doLoadUrl(String url, boolean isPage) {
        // Only null stops here. An empty page URL goes on and is dropped by the single-argument
        // overload.
        if (url == null) {
            return;
        }
        // Non-page content gets the script prefix so doLoadUrl sends it to doExec. Strings that
        // already have the prefix pass unchanged.
        if (!isPage && !url.startsWith(CIPScript.ORM_JS_START)) {
            url = CIPScript.ORM_JS_START + url;
        }
        doLoadUrl(url);
    }

    /**
     * 相对地址按上一页面的地址（lastBaseUrl）解析，例：page2.html 相对 file:///android_asset/www/index.html
     * 为 file:///android_asset/www/page2.html
     */
    public void doLoadUrl(String url, String lastBaseUrl, boolean resolveRelative, boolean withHeaders) {
        if (resolveRelative && StringUtils.notNull(url) && StringUtils.notNull(lastBaseUrl)
                && !url.contains(":") && !url.startsWith("/")) {
            try {
                String resolved = new URI(lastBaseUrl).resolve(url).toString();
                if (resolved.startsWith("file:/") && !resolved.startsWith("file:///")) {
                    resolved = "file://" + resolved.substring("file:".length());
                }
                url = resolved;
            } catch (Exception e) {
                // A base URL that URI cannot parse leaves url unchanged.
                logger.e(e);
            }
        }
        // With headers, loading goes through doLoadUrl(String), which also handles the script
        // prefix. Otherwise it is a plain loadUrl that only converts a leading slash.
        if (withHeaders) {
            doLoadUrl(url);
        } else if (StringUtils.notNull(url)) {
            loadUrl(url.startsWith("/") ? "file://" + url : url);
        }
    }

    /**
     * 显示文字（加载失败且没有错误页时）
     */
    public void loadText(String text) {
        // The text is HTML-escaped, so any markup in the message shows as literal characters.
        loadDataWithBaseURL(null, TextUtils.htmlEncode(StringUtils.nullToString(text)), "text/html", "UTF-8", null);
    }

    /************************************ js ***************************************/

    public void doExec(String js, JsCallback callback) {
        doExec(js, callback, false);
    }

    /**
     * 在界面线程执行js；safe 时捕获脚本错误
     */
    public void doExec(String js, final JsCallback callback, boolean safe) {
        // Empty scripts are dropped before any thread hop.
        if (StringUtils.isNull(js)) {
            return;
        }
        // For example, "a()" in safe mode becomes "try{a()}catch(e){console.error(e);}", so a
        // script error is logged to the page console instead of being thrown.
        final String script = safe ? "try{" + js + "}catch(e){console.error(e);}" : js;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The platform callback is wrapped in one that forwards the result to the
                // JsCallback. Without a JsCallback, no result is delivered.
                evaluateJavascript(script, callback == null ? null : new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        callback.onReceiveValue(value);
                    }
                });
            }
        });
    }

    /**
     * 执行js并取返回值（JSON格式，字符串带引号）
     */
    public void evaluateJs(String js, JsCallback callback) {
        // Does the same as doExec(js, callback).
        doExec(js, callback, false);
    }

    /**
     * 把结果交给页面：有 taskId 时为 cipCallback.callback(taskId, 是否保留, 参数...)，
     * 否则调用 cbCallback 指定的全局函数（如 cipWidget.onNavButtonClick）
     */
    public void execJs(CIArgs args, JsCallback callback, String... params) {
        if (args == null) {
            return;
        }
        // Each param is JSON-quoted and preceded by a comma, and null becomes bare null. For
        // example, ("back", null) gives ,"back",null.
        StringBuilder list = new StringBuilder();
        if (params != null) {
            for (String p : params) {
                list.append(',').append(p == null ? "null" : JSONObject.quote(p));
            }
        }
        String js;
        if (StringUtils.notNull(args.taskId)) {
            // For example, taskId "t1" with hasNext printing as true and param "back" gives
            // cipCallback.callback("t1",true,"back");.
            js = "cipCallback.callback(" + JSONObject.quote(args.taskId) + "," + args.hasNext + list + ");";
        } else if (StringUtils.notNull(args.cbCallback)) {
            // The leading comma is dropped, and cbCallback is inserted unquoted as code. For
            // example, "cipWidget.onNavButtonClick" with "back" gives
            // cipWidget.onNavButtonClick("back");.
            js = args.cbCallback + "(" + (list.length() > 0 ? list.substring(1) : "") + ");";
        } else {
            // With no target, no script runs and the callback never fires.
            return;
        }
        doExec(js, callback);
    }

    /**
     * 插件错误输出到页面控制台
     */
    public void execJsError(String code, String msg) {
        // Code and message are joined with no separator into one quoted string.
        doExec("console.error(" + JSONObject.quote(StringUtils.nullToString(code) + StringUtils.nullToString(msg)) + ");", null);
    }

    /**
     * On the main thread the script runs inline, keeping order with the caller. Otherwise it is
     * posted and runs later.
     */
    private void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /************************************ 按键 ***************************************/

    /**
     * 按键交给页面处理（cipWidget.onNavButtonClick(按键)），unbind 为 true 时取消
     */
    public void bindButton(String button, boolean unbind) {
        if (StringUtils.isNull(button)) {
            return;
        }
        if (unbind) {
            // Any name is accepted, but only back, menu, volumeup and volumedown are ever looked
            // up.
            boundButtons.remove(button);
        } else {
            boundButtons.add(button);
        }
    }

    public void setHoldBackBtnClick(boolean hold) {
        holdBackBtnClick = hold;
    }

    /**
     * 网页历史可后退时后退
     */
    public boolean backHistory() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * 标题栏返回：页面或插件拦截、网页后退，否则关闭页面
     */
    public void doTitlebarBack() {
        if (!handleBack()) {
            // Needs init to have run, because ciInterface is used here without a null check.
            ciInterface.getCIActivity().finish();
        }
    }

    /**
     * 返回 false 时由页面（Activity）按自己的规则处理
     */
    private boolean handleBack() {
        // Checks run in this order: page capture first, then plugins, then history, and false only
        // when none of them took the press.
        if (holdBackBtnClick || boundButtons.contains("back")) {
            execJs(new CIArgs("cipWidget.onNavButtonClick"), null, "back");
            return true;
        }
        // leave is true when the page is set to close on back (getBackToClose() == 1) or there is
        // no history. Plugins receive this flag.
        boolean leave = ciInterface.getBackToClose() == 1 || !canGoBack();
        // A plugin that returns true takes the press even when history exists.
        if (pluginManager != null && pluginManager.holdBackBtnPress(leave)) {
            return true;
        }
        if (!leave) {
            goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (ciInterface != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only the first down event of a held key is handled. Repeats, and presses nobody
                // takes, fall through to super.
                if (event.getRepeatCount() == 0 && handleBack()) {
                    return true;
                }
            } else {
                // Only these three keys map to names, and only bound names are sent to the page.
                String button = keyCode == KeyEvent.KEYCODE_MENU ? "menu"
                        : keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "volumeup"
                        : keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? "volumedown" : null;
                if (button != null && boundButtons.contains(button)) {
                    execJs(new CIArgs("cipWidget.onNavButtonClick"), null, button);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /************************************ 生命周期 ***************************************/

    public void handOnCreate() {
        // Each lifecycle method forwards to CIManager and is skipped before init.
        if (pluginManager != null) {
            pluginManager.onCreate();
        }
    }

    public void handResume() {
        if (pluginManager != null) {
            pluginManager.onResume();
        }
    }

    public void handPause() {
        if (pluginManager != null) {
            pluginManager.onPause();
        }
    }

    public void handDestroy() {
        if (pluginManager != null) {
            pluginManager.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        if (pluginManager != null) {
            pluginManager.onNewIntent(intent);
        }
    }
}
