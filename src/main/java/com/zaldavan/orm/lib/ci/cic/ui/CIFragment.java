/*
 * Hosts a CIWebView inside a pull-to-refresh layout and implements CIInterface, so the page's
 * JavaScript and its plugins can drive the native screen and native events can reach the page.
 * onViewCreated calls readArguments, which finds the views, splits the custom headers, initializes
 * the web view, installs the refresh handlers and loads the page URL. Title-bar clicks, keyboard
 * and orientation changes, refresh gestures, app show/hide and broadcast notices are all turned
 * into JavaScript calls through the execJs overloads. Activity results go either to the chrome
 * client or to the plugin recorded when a result was requested, and that plugin's name survives
 * instance-state saving. Files the page asks to download are fetched into the cache directory
 * behind a progress dialog, then installed or opened.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.JsCallback;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.dialog.LoadingDialogFragment;
import com.zaldavan.orm.base.ui.page.BaseFragment;
import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.DocumentUtils;
import com.zaldavan.orm.base.utils.DownloadUtil;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIWebView;
import com.zaldavan.orm.lib.ci.cic.SoftKeyboardStateWatcher;
import com.zaldavan.orm.lib.ci.cic.model.NoticeFilter;
import com.zaldavan.orm.lib.cibase.pulltorefresh.PtrClassicDefaultFooter;
import com.zaldavan.orm.lib.cibase.pulltorefresh.PtrClassicDefaultHeader;
import com.zaldavan.orm.lib.cibase.pulltorefresh.PtrDefaultHandler;
import com.zaldavan.orm.lib.cibase.pulltorefresh.PtrDefaultHandler2;
import com.zaldavan.orm.lib.cibase.pulltorefresh.PtrFrameLayout;
import com.zaldavan.orm.lib.cibase.pulltorefresh.PtrHandler2;
import com.zaldavan.orm.lib.cibase.ui.BaseTabFragActivity;
import com.zaldavan.orm.lib.cibase.utils.UIUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

import org.json.JSONObject;

public class CIFragment extends BaseFragment implements CIInterface {
    /**
     * When false, both showCiBufferDialog and dismissCiBufferDialog do nothing.
     */
    private boolean bufferDialogEnabled = true;
    /**
     * Stays true until the first onResume and is set again in onPause; the notice receiver reads
     * it to decide whether a notice that is not merged can still be delivered.
     */
    private boolean activityPaused = true;

    /**
     * The plugin that receives the next onActivityResult. The startActivityForResult overloads,
     * jumpCorpImageActivity and setActivityResultCallback set it, and onSaveInstanceState stores
     * its name.
     */
    private CIPlugin activityResultPlugin = null;
    /**
     * A plugin name restored in onCreate. handleActivityResult uses it to look the plugin up again
     * only when activityResultPlugin is null, which is the case after the fragment is recreated.
     */
    private String callbackClass;

    /**
     * A cached pool that creates threads on demand; getThreadPool hands it to callers.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    private CIWebView webView;
    private PtrFrameLayout ptrLayout = null;
    private FrameLayout contentLayout;

    /**
     * Maps a plugin name to its merge settings. setNoticeFilter fills it and the notice receiver
     * reads it.
     */
    private Map<String, NoticeFilter> noticeFilters = new HashMap<>();

    /**
     * A notice whose filter marks it as merged always reaches the page. Any other notice reaches
     * it only while the fragment is resumed and visible, and is dropped otherwise. For example,
     * with no filter for plugin "a", a notice "a.b" that arrives while paused is lost; after
     * setNoticeFilter("a", null, true) it is delivered even while paused.
     */
    private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.zaldavan.notice.callback".equals(intent.getAction())) {
                String pluginName = intent.getStringExtra("pluginName");
                String methodName = intent.getStringExtra("methodName");
                String[] params = intent.getStringArrayExtra("params");

                boolean isMerge = false;
                CIArgs ciargs = new CIArgs();
                // The JavaScript function that is called is named "pluginName.methodName", and the
                // broadcast's string array is passed as its arguments.
                ciargs.cbCallback = pluginName + "." + methodName;
                if (noticeFilters.containsKey(pluginName)) {
                    NoticeFilter f = noticeFilters.get(pluginName);
                    // mergeAll takes precedence over any per-method setting for this plugin.
                    if (f.mergeAll) {
                        isMerge = true;
                    } else {
                        isMerge = f.isMerge(methodName);
                    }
                }

                // This branch covers the non-merged case, so the second check below runs only for
                // merged notices.
                if (!isMerge && !activityPaused && isVisible()) {
                    execJs(ciargs, params);
                    return;
                }

                if (isMerge) {
                    execJs(ciargs, params);
                }
            }
        }
    };

    /**
     * Changed only through onHiddenChanged inside a BaseTabFragActivity. onResume and onPause read
     * it so a hidden tab's web view is not resumed, and is not paused a second time.
     */
    private boolean tabVisible = true;

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    protected DialogFragment onCreateDialog(int id, Bundle bundle) {

        // 54501 is the same id that showCiBufferDialog and dismissCiBufferDialog pass, so it
        // produces the loading dialog; any other id is left to the base class.
        switch (id) {
            case 54501:
                LoadingDialogFragment dialog = LoadingDialogFragment.newInstance();
                return dialog;

            default:
                return super.onCreateDialog(id, bundle);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the plugin name is restored here. The plugin object itself is looked up lazily in
        // handleActivityResult, because the web view and its plugin manager do not exist yet.
        if (savedInstanceState != null) {
            callbackClass = savedInstanceState.getString("callbackClass");
        }

        getRLActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The receiver is registered on the hosting activity here and unregistered in onDestroy,
        // so each created fragment adds exactly one registration and removes it again.
        getCIActivity().registerReceiver(noticeReceiver, new IntentFilter("com.zaldavan.notice.callback"));


    }

    @Override
    public boolean supportHideStatusBar() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.orm_widget_ba_ci_content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // readArguments looks up views by id in the inflated root, so it has to run after the view
        // exists.
        readArguments(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        logger.e("onDestroy");
        // Teardown order: close the loading dialog, cancel any running download, detach and
        // destroy the web view, then unregister the notice receiver after super.onDestroy.
        dismissCiBufferDialog();
        // Cancelling the running download stops its listener from updating the dialog after the
        // page is gone.
        if (call != null) {
            call.cancel();
        }
        // Failures during web view teardown are only printed, so super.onDestroy and the receiver
        // unregistration still run.
        try {
            if (webView != null) {
                webView.handDestroy();

                // The web view is removed from its parent and its children are cleared before
                // destroy is called on it.
                contentLayout.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();

        getCIActivity().unregisterReceiver(noticeReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle map) {
        super.onSaveInstanceState(map);
        // Only the plugin's name is saved; handleActivityResult resolves it again through the web
        // view's plugin manager.
        if (this.activityResultPlugin != null) {
            map.putString("callbackClass", activityResultPlugin.getPluginName());
        }
    }
    @Override
    public boolean isCIFrag() {
        return true;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public void bindButton(String index) {
        // The button binding is forwarded only once the web view has been found in readArguments.
        if(webView != null){
           webView.bindButton(index, false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        logger.e("onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.e("onActivityCreated");
    }

    @Override
    public void onDetach() {
        logger.e("onDetach");
        super.onDetach();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        webView.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The base class handles the result first, then it is routed to the chrome client or to a
        // plugin.
        handleActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void setMode(int mode) {
        setPtrMode(mode);
    }


    @Override
    public BaseFragmentActivity getCIActivity() {
        return getRLActivity();
    }

    /************************************************************************************
     * *********************** JS API Interface Implementation ****************************
     ************************************************************************************/
    @Override
    public void execJs(String callback, String... params) {
        if (webView != null) {
            webView.execJs(new CIArgs(callback), null, params);
        }
    }

    @Override
    public void callback(String id, String status, String msg, String data) {
        // Calls the JavaScript function named by id, with status, msg and data as its three
        // arguments.
        execJs(id, status, msg, data);
    }

    @Override
    public void execJs(CIArgs args, String... params) {
        if (webView != null) {
            webView.execJs(args, null, params);
        }
    }

    @Override
    public void execJs(CIArgs args, JsCallback callback, String... params) {
        if (webView != null) {
            webView.execJs(args, callback, params);
        }
    }

    @Override
    public void execJsString(String js, JsCallback jsCallback) {
        logger.e("execJsString start ");
        if (webView != null) {
            webView.evaluateJs(js, jsCallback);
        }
    }

    @Override
    public void execJsError(String code, String msg) {
        if (webView != null) {
            webView.execJsError(code, msg);
        }
    }

    @Override
    public void execJsString(String js) {
        if (webView != null) {
            webView.doExec(js, null, true);
        }
    }

    @Override
    public void onSelectCancel() {
        if (webView != null) {
            webView.getChromeClient().onSelectCancel();
        }
    }

    @Override
    public void showImageChangedCallback(List<String> allPaths) {
        if (webView != null) {
            webView.getChromeClient().showImageChangedCallback(allPaths);
        }
    }

    @Override
    public void setHoldBackBtnClick(boolean hold) {
        if (webView != null) {
            webView.setHoldBackBtnClick(hold);
        }
    }

    @Override
    public void showCiTitleBar(String isShow) {
        // Only the exact string "0" passes true to showRLTitleBar; null or any other value passes
        // false.
        showRLTitleBar("0".equals(isShow));
    }

    @Override
    public void hiddenCiLeftMenu() {
        setLeftMenuBtnShow(false);
    }

    @Override
    public void doClickBackBtnBeforeFinish(String result, int n) {
        logger.d("-------prepare close page-------");
        Intent intent = new Intent();
        intent.putExtra("extra_frag_action", action);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_page_args", result);
        intent.putExtra("extra_frag_level", n);
        getCIActivity().setResult(Activity.RESULT_OK, intent);
    }

    public boolean backHistory() {
        if (webView != null) {
            // Returns false when there is no web view, so the caller can treat the back press as
            // not consumed.
            return webView.backHistory();
        } else {
            return false;
        }
    }

    public void clearCache() {
        if (webView != null) {
            webView.clearCache(true);
        }
    }

    public void clearHistory() {
        if (webView != null) {
            webView.clearHistory();
        }
    }

    @Override
    public void setLongClickCopy(boolean textCopy) {
        if (webView != null) {
            // Only false installs a listener that consumes long presses, which blocks the web
            // view's own long-press handling. true installs nothing.
            if (!textCopy) {
                webView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
            }
        }

    }

    @Override
    public String getErroUrl() {
        // Returns the error page URL stored in the preferences after formatting it, or null when
        // none is configured.
        String url = PreferCIUtils.getInstance(getCIActivity()).getErrorPageUrl();
        if (!StringUtils.isNull(url)) {
            return UrlChange.formatURL(url);
        }
        logger.e("---not--found---error---page---");
        return null;
    }

    @Override
    public String getPageBundle() {
        return pageBundle;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public ViewGroup getWebView() {
        return webView;
    }

    @Override
    public float getWebViewScale() {
        // Each web view measurement returns 0 (or an empty URL) before the web view exists.
        if (webView != null) {
            return webView.getScale();
        }
        return 0;
    }

    @Override
    public String getWebViewUrl() {
        if (webView != null) {
            return webView.getUrl();
        }
        return "";
    }

    @Override
    public int getWebViewContentHeight() {

        if (webView != null) {
            return webView.getContentHeight();
        }
        return 0;
    }

    @Override
    public int getWebViewWidth() {
        if (webView != null) {
            return webView.getWidth();
        }
        return 0;
    }

    @Override
    public int getWebViewHeight() {
        if (webView != null) {
            return webView.getHeight();
        }
        return 0;
    }

    @Override
    public boolean isActivityPaused() {
        return activityPaused;
    }

    @Override
    public void startRefreshUpdate() {
        if (ptrLayout != null) {
            // Refresh and load-more are driven through the pull-to-refresh layout; stopLoadmore
            // below calls the same refreshComplete that stopRefreshUpdate calls.
            ptrLayout.autoRefresh();
        }
    }

    @Override
    public void stopRefreshUpdate() {
        if (ptrLayout != null) {
            ptrLayout.refreshComplete();
        }
    }

    @Override
    public void stopLoadmore() {
        if (ptrLayout != null) {
            ptrLayout.refreshComplete();
        }
    }

    @Override
    public void startLoadmore() {
        if (ptrLayout != null) {
            ptrLayout.autoLoadMore();
        }
    }

    @Override
    public void onNavButtonClick(String tag) {
        try {
            if (webView != null) {
                // Exceptions thrown while dispatching to the page are printed, not propagated to
                // the caller.
                webView.execJs(new CIArgs("cipWidget.onNavButtonClick"), null, tag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLeftMenuClick() {
        try {
            if (webView != null) {
                // Both the "cb" and the "on" function names are called, so a page that defines
                // either one receives the click.
                webView.execJs(new CIArgs("cipWidget.cbLeftBtnClick"), null);
                webView.execJs(new CIArgs("cipWidget.onLeftBtnClick"), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMenuClick(String key, int index) {
        try {
            // The menu index is sent to the page as a decimal string next to the key.
            webView.execJs(new CIArgs("cipWidget.cbMenuCallback"), null, key, "" + index);
            webView.execJs(new CIArgs("cipWidget.onMenuCallback"), null, key, "" + index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackBtnClick(View v) {
        if (webView != null) {
            webView.doTitlebarBack();
        }

    }

    @Override
    public void logout(int type) {
        UIUtils.logout(getCIActivity(), type);
    }


    public void loadCIUrl(String url) {
        if (webView != null) {
            // The last base URL is passed along with the new URL when it is loaded.
            webView.doLoadUrl(url, lastBaseUrl, true, true);
        }
    }

    private void handleActivityResult(int requestCode, int resultCode,
                                      Intent intent) {

        logger.d("Request code = " + requestCode);
        // When the chrome client has hooked the result, it takes the result exclusively and no
        // plugin sees it.
        if (this.webView != null && this.webView.getChromeClient() != null && webView.getChromeClient().isHookOnResult()) {
            this.webView.getChromeClient().onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // a frag level above 1 closes this page too and passes the result one level further up
        boolean needResult = true;
        if (intent != null) {
            // A missing level reads as 0, so an ordinary result is delivered to the plugin as
            // usual.
            int logic = intent.getIntExtra("extra_frag_level", 0);
            BaseFragmentActivity activity = getCIActivity();
            // Tab activities are excluded, so a multi-level close stops at the tab host and never
            // finishes it.
            if (activity != null && logic > 1 && !(activity instanceof CITabActivity)) {
                this.doClickBackBtnBeforeFinish(intent.getStringExtra("extra_page_args"), logic - 1);
                getCIActivity().finish(false);
                needResult = false;
            }
        }
        if (needResult) {
            CIPlugin callback = this.activityResultPlugin;
            // After recreation the plugin field is null, but the saved name still identifies the
            // plugin.
            if (callback == null && this.callbackClass != null) {
                // restore the plugin whose name was saved with the instance state
                this.activityResultPlugin = this.webView.pluginManager.getPlugin(this.callbackClass);
                callback = this.activityResultPlugin;
            }

            if (callback != null) {
                logger.d("We have a callback to send this result to");
                callback.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }


    /**
     * 通知html5横竖屏改变事件
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 只处理横竖屏切换
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
            // The page receives "1" for portrait and "2" for landscape; any other orientation
            // sends nothing.
            this.execJs(new CIArgs("window.onOrientationChange"), "1");
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
            this.execJs(new CIArgs("window.onOrientationChange"), "2");
        }
    }

    private void readArguments(View rootView, Bundle savedInstanceState) {
        // These ids must exist in the layout returned by getLayoutId; every later call through
        // webView, ptrLayout or contentLayout depends on them.
        contentLayout = (FrameLayout) rootView.findViewById(R.id.main_content);
        ptrLayout = (PtrFrameLayout) rootView.findViewById(R.id.rotate_header_web_view_frame);
        webView = (CIWebView) rootView.findViewById(R.id.ciWebView);
        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(webView);
        softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                logger.e("-------KeyboardOpened----------------");
                // Only a visible fragment reports keyboard changes, passing "1" for opened and "0"
                // for closed, so hidden tabs stay silent.
                if (webView != null && isVisible()) {
                    webView.execJs(new CIArgs("window.cbOnKeyboardChange"), null, "1");
                }
            }

            @Override
            public void onSoftKeyboardClosed() {
                logger.e("-------KeyboardClosed----------------");
                if (webView != null && isVisible()) {
                    webView.execJs(new CIArgs("window.cbOnKeyboardChange"), null, "0");
                }

            }
        });

        Map<String, String> headers = null;
        String user_Agent = null;
        // The custom headers arrive as a JSON object. A key equal to "user-agent" in any letter
        // case is taken out as the user agent. For example, {"User-Agent":"x","X-Token":"t"} gives
        // user_Agent "x" and the headers {X-Token: t}. On a parse error only the log records it,
        // and any headers already collected are kept.
        if (StringUtils.notNull(getTheaders())) {
            try {
                JSONObject jo = new JSONObject(getTheaders());
                headers = new HashMap<>();
                Iterator<String> keys = jo.keys();
                while (keys.hasNext()) {
                    String akey = keys.next();
                    if (akey.toLowerCase().equals("user-agent")) {
                        user_Agent = JsonUtils.getString(jo, akey);
                    } else {
                        headers.put(akey, JsonUtils.getString(jo, akey));
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
        // The web view has to be initialized with this fragment as its interface before loadCIUrl
        // runs below.
        webView.init(this, getPageForbiddenPlugin(), getIsIgonreViewPort(), getViewprotContent(), user_Agent, headers, getIgnoreWebViewSSL());

        // The back button is held only when the stored flag is exactly "1".
        setHoldBackBtnClick("1".equals(tholdBackBtnClick));

        applyDefaultTopBarStyle();

        loadCIUrl(UrlChange.formatForLoadURL(url));
    }

    private void applyDefaultTopBarStyle() {

        // The header and footer views are each registered both as a view and as a UI handler, so
        // they follow the pull state.
        final PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(getContext());
        ptrLayout.setHeaderView(header);
        ptrLayout.addPtrUIHandler(header);

        final PtrClassicDefaultFooter footer = new PtrClassicDefaultFooter(getContext());
        ptrLayout.setFooterView(footer);
        ptrLayout.addPtrUIHandler(footer);

        ptrLayout.setPtrHandler(new PtrHandler2() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Whether a pull may start is left to the library's default checks for pulling
                // down and pulling up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public boolean checkCanDoLoadMore(PtrFrameLayout frame, View content, View footer) {
                return PtrDefaultHandler2.checkContentCanBePulledUp(frame, content, footer);
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Starting a load-more or a refresh only tells the page, with an empty argument;
                // the page ends it through stopLoadmore or stopRefreshUpdate.
                CIFragment.this.execJs("cipWidget.onStartLoadMore", "");
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                CIFragment.this.execJs("cipWidget.onStartRefresh", "");
            }

        });
    }

    @Override
    public void setSelectedTab(String tabIndicator) {
        try {
            BaseFragmentActivity activity = getCIActivity();
            // Only a CITabActivity host can switch tabs; with any other host this does nothing,
            // and getSelectedTab returns "".
            if (activity != null && activity instanceof CITabActivity) {
                ((CITabActivity) activity).changeTab(tabIndicator, null);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public String getSelectedTab() {
        try {
            BaseFragmentActivity activity = getCIActivity();
            if (activity != null && activity instanceof CITabActivity) {
                return ((CITabActivity) activity).getCurrentTabSelect();
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }

    @Override
    public void setSelectedTabIndicator(String indicator) {
        try {
            // An empty indicator is ignored, and the indicator is forwarded only when the parent
            // fragment is a TabCiFragment.
            if (StringUtils.isNull(indicator)) {
                return;
            }
            Fragment fragment = getParentFragment();
            if (fragment == null) {
                return;
            }
            if (fragment instanceof TabCiFragment) {
                ((TabCiFragment) fragment).setSelectedTabIndicator(indicator);
            }

        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public String getSelectedTabIndicator() {
        try {
            // With no TabCiFragment parent, or on any exception, the result is an empty string.
            Fragment fragment = getParentFragment();
            if (fragment == null) {
                return "";
            }
            if (fragment instanceof TabCiFragment) {
                return ((TabCiFragment) fragment).getSelectedTabIndicator();
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }

    @Override
    public void jumpCorpImageActivity(CIPlugin plugin, String titleText, double cropScale, boolean zip, int quality) {
        // Only records the plugin, so the next activity result reaches it; the other arguments are
        // not used here.
        this.activityResultPlugin = plugin;
    }

    @Override
    public void setNoticeFilter(String pluginName, String methodName, boolean isMerge) {
        // A filter is created for a plugin on first use. An empty method name sets mergeAll for
        // the whole plugin; otherwise only that method's flag is set. For example, ("a", "b",
        // true) merges only a.b, while ("a", "", true) merges every method of a.
        if (noticeFilters.containsKey(pluginName)) {
            NoticeFilter nf = noticeFilters.get(pluginName);
            if (StringUtils.isNull(methodName)) {
                nf.mergeAll = isMerge;
            } else {
                nf.setMerge(methodName, isMerge);
            }
        } else {
            NoticeFilter nf = new NoticeFilter();
            if (StringUtils.isNull(methodName)) {
                nf.mergeAll = isMerge;
            } else {
                nf.setMerge(methodName, isMerge);
            }
            noticeFilters.put(pluginName, nf);
        }
    }

    @Override
    public void onTabButtonDoubleClick(View view) {
        // The page is told about the double click with no arguments.
        execJs(new CIArgs("cipWidget.onTabDoubleClick"));
    }

    @Override
    public void startActivity(Intent intent) {
        // A null intent is replaced with an empty one, so the source URL extra can always be
        // attached before starting.
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("extra_source_url", ccUrl);
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, int type) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("extra_source_url", ccUrl);
        getCIActivity().startActivity(intent, type);
    }

    @Override
    public void startActivityForResult(CIPlugin plugin, Intent intent, int requestCode, int type) {
        // The plugin is recorded before the activity starts, so the result can be routed to it.
        this.activityResultPlugin = plugin;

        intent.putExtra("extra_source_url", url);

        // This overload starts the activity through the host activity with a type, while the
        // overload below goes through the fragment's own startActivityForResult.
        getCIActivity().startActivityForResult(intent, requestCode, type);
    }

    @Override
    public void startActivityForResult(CIPlugin plugin, Intent intent, int requestCode) {
        this.activityResultPlugin = plugin;
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("extra_source_url", ccUrl);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CIPlugin plugin) {
        this.activityResultPlugin = plugin;
    }

    @Override
    public void onAppHide() {
        // Showing and hiding the app is reported to the page with no arguments.
        webView.execJs(new CIArgs("window.cbOnAppHide"), null);
    }

    @Override
    public void onAppShow() {
        webView.execJs(new CIArgs("window.cbOnAppShow"), null);
    }

    @Override
    public void setStatusBarExtend(boolean flag) {
        super.setStatusBarExtend(flag);
    }

    @Override
    public void setStatusBarHoldBgColor(String color) {
        super.setStatusBarHoldBgColor(color);
    }

    @Override
    public void setStatusBarHoldTxtColorType(String colorType) {
        super.setStatusBarHoldTxtColorType(colorType);
    }

    @Override
    public void onResume() {
        // The paused flag is cleared before super.onResume, so notices received from this point on
        // can be delivered.
        activityPaused = false;
        super.onResume();
        logger.e("========>onResume：" + isVisible());
        // An empty arguments bundle is set when none exists, so later reads of the arguments do
        // not meet null.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        if (webView != null) {
            // In a tab activity the page-level resume runs only while this tab is both visible and
            // marked as shown. The web view's own onResume runs in every case.
            if (getRLActivity() instanceof BaseTabFragActivity) {
                if (isVisible() && tabVisible) {
                    webView.handResume();
                }
            } else {
                webView.handResume();
            }
            webView.onResume();
        }


    }

    @Override
    public void onPause() {
        // Set before anything else, so the notice receiver stops delivering non-merged notices
        // right away.
        activityPaused = true;
        logger.e("onPause ::::::" + url + "   ::" + activityPaused);
        if (webView != null) {

            if (getRLActivity() instanceof BaseTabFragActivity) {
                // When onHiddenChanged has already paused this tab and cleared tabVisible, a later
                // activity pause skips a second handPause.
                if (tabVisible) {
                    webView.handPause();
                }
            } else {
                webView.handPause();
            }
            webView.onPause();
        }

        super.onPause();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        logger.e("==============onHiddenChanged=========");

        if (getRLActivity() instanceof BaseTabFragActivity) {
            // Hiding calls onPause while tabVisible is still true, so handPause runs; showing sets
            // tabVisible before onResume, so handResume can run.
            if (hidden) {
                onPause();
                tabVisible = false;
            } else {
                tabVisible = true;
                onResume();
            }
        }
    }

    @Override
    public void showCiBufferDialog() {
        if (bufferDialogEnabled) {
            // Shows the loading dialog that onCreateDialog builds for this id.
            showRlDialog(54501, null);
        }
    }

    @Override
    public void dismissCiBufferDialog() {
        if (bufferDialogEnabled) {
            dismissRlDialog(54501);
        }
    }

    private void setPtrMode(int mode) {
        if (ptrLayout != null) {
            // A refresh in progress is completed before the mode changes, and this happens even
            // when the mode value is not one of the four below.
            if (ptrLayout.isRefreshing()) {
                ptrLayout.refreshComplete();
            }
            // Mode values: 0 none, 1 pull-down refresh, 2 load more, 3 both; any other value
            // leaves the current mode as it is.
            if (mode == 0) {
                ptrLayout.setMode(PtrFrameLayout.Mode.NONE);
            } else if (mode == 1) {
                ptrLayout.setMode(PtrFrameLayout.Mode.REFRESH);
            } else if (mode == 2) {
                ptrLayout.setMode(PtrFrameLayout.Mode.LOAD_MORE);
            } else if (mode == 3) {
                ptrLayout.setMode(PtrFrameLayout.Mode.BOTH);
            }
        }
    }


    /************************************************************************************
     * *******************************download*******************************************
     ************************************************************************************/
    private MyDownloadDialog dialog = null;
    /**
     * The running download; the cancel button and onDestroy cancel it.
     */
    private Call call = null;

    @Override
    public void webViewDownLoad(final String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
        this.startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
    }

    private void startDownload(final String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
        // A non-null dialog means a download is already showing, so a second request is ignored
        // until that dialog is closed.
        if (dialog != null) {
            return;
        }
        // Falls back to the name in the URL when no name can be guessed from the headers and MIME
        // type.
        String fileName = FileUtils.guessFileName(url, contentDisposition, mimetype);
        if (StringUtils.isNull(fileName)) {
            fileName = FileUtils.getFileNameFromURL(url);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The cache file name keeps the base name, adds the URL's hash code and keeps the
        // extension. For example, "report.pdf" with a hash of 12345 becomes "report_12345.pdf", so
        // the same URL always maps to the same cache file.
        String extensionName = FileUtils.getExtensionName(fileName);
        String newName = "";
        if (fileName.contains(".")) {
            newName = fileName.substring(0, fileName.lastIndexOf("."));
        } else {
            newName = fileName;
        }
        newName = newName + "_" + url.hashCode() + "." + extensionName;
        final File file = new File(DirUtils.getInstance().getCacheDir(), newName);


        dialog = new MyDownloadDialog(getCIActivity(), fileName);
        // The confirm button stays hidden until onDownloadSuccess shows it and hides the cancel
        // button.
        dialog.getConfirmButton().setVisibility(View.GONE);

        // For an APK, any cached copy is deleted so it is always downloaded again, and the confirm
        // button reads as install; every other type gets the completion label.
        if ("application/vnd.android.package-archive".equals(mimetype.toLowerCase())) {

            if (file.exists()) {
                file.delete();
            }
            dialog.getConfirmButton().setText(R.string.orm_widget_webview_download_install);
        } else {

            dialog.getConfirmButton().setText(R.string.orm_widget_webview_download_complate);
        }

        dialog.getCancelButton().setVisibility(View.VISIBLE);
        dialog.getCancelButton().setText(R.string.orm_widget_webview_download_cacel);
        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling the call and clearing dialog lets a new download start.
                if (call != null) {
                    call.cancel();
                }
                dialog.dismiss();
                dialog = null;
            }
        });

        dialog.getConfirmButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;
                // An Android package is installed and then the hosting activity is finished; any
                // other file is opened.
                if (mimetype.contains("android.package")) {
                    FileUtils.installAPK(file, getCIActivity());
                    getCIActivity().finish();
                } else {
                    if (file.getName().endsWith(".pdf")) {
                        try {
                            // The PDF viewer is looked up by reflection through a static
                            // getIntent(Activity, String, String, String, String). If that class
                            // or method is missing or the call fails, the generic document opener
                            // is used instead.
                            Class<?> cls = Class.forName("com.zaldavan.orm.lib.ci.plugin.documentreader.PdfFragment");
                            Method m_getIntent = cls.getDeclaredMethod(
                                    "getIntent", Activity.class, String.class,
                                    String.class, String.class, String.class);
                            Intent intent = (Intent) m_getIntent.invoke(null, getCIActivity(), file.getAbsolutePath(), "", "", "");
                            startActivity(intent);
                        } catch (Exception e) {
                            DocumentUtils.openDocument(getCIActivity(), file.getAbsolutePath());
                            logger.e(e);

                        }
                    } else {
                        DocumentUtils.openDocument(getCIActivity(), file.getAbsolutePath());
                    }
                }

            }
        });


        // Each listener callback returns early when the activity is gone, and otherwise posts its
        // dialog update to the UI thread. It also checks dialog because cancelling may already
        // have cleared it.
        call = DownloadUtil.get().download(getCIActivity(), url, file.getAbsolutePath(), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                BaseFragmentActivity activity = getCIActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (dialog != null) {
                            dialog.getProgressBar().setProgress(100);
                            dialog.getProgressText().setText("100%");
                            dialog.getCancelButton().setVisibility(View.GONE);
                            dialog.getConfirmButton().setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onDownloading(final int progress) {
                BaseFragmentActivity activity = getCIActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (dialog != null) {
                            dialog.getProgressBar().setProgress(progress);
                            dialog.getProgressText().setText(progress + "%");
                        }
                    }
                });
            }

            @Override
            public void onDownloadFailed() {
                BaseFragmentActivity activity = getCIActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (dialog != null) {
                            // A failure only changes the text. The cancel button stays visible, so
                            // the user can close the dialog and start over.
                            dialog.getProgressText().setText(R.string.orm_widget_webview_download_error);
                        }
                    }
                });
            }
        });
        // The dialog is shown only after the download call has been started.
        dialog.show();
    }


}
