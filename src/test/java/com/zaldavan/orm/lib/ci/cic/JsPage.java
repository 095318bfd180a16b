package com.zaldavan.orm.lib.ci.cic;

import android.app.Application;
import android.webkit.JsPromptResult;

import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.ui.CIFragActivity;
import com.zaldavan.orm.lib.ci.cic.ui.CIFragment;
import com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: opens an H5 page in CIFragActivity the way CIJumpPage does, and plays the JS engine's part of
 * the bridge (Robolectric's WebView runs no JavaScript): a call goes in as CIPScript's fo() sends it, and what
 * the page gets back is read from the scripts the WebView was asked to run.
 */
public class JsPage {
    /** Stands for a JS function argument: fo() replaces it by a callback id. */
    public static final Object CALLBACK = new Object();
    public static final String CALLBACK_ID = "1001";

    public final ActivityController<CIFragActivity> controller;
    public final CIFragActivity activity;
    public final CIWebView webView;
    private int seen;

    private JsPage(ActivityController<CIFragActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = (CIWebView) activity.findViewById(R.id.ciWebView);
    }

    /** Opens url (e.g. citp://www/index.html) in a page of action "CI" and finishes its load. */
    public static JsPage open(String url) {
        return open("CI", url, "{}");
    }

    public static JsPage open(String actionId, String url, String pageArgs) {
        Application app = RuntimeEnvironment.getApplication();
        CIGlobalXmlManager.parse(app);
        ActivityController<CIFragActivity> c = Robolectric.buildActivity(CIFragActivity.class,
                CIJumpPage.getJumpIntent(app, actionId, url, pageArgs, null).intent).setup();
        JsPage page = new JsPage(c);
        page.webView.getWebViewClient().onPageFinished(page.webView, shadowOf(page.webView).getLastLoadedUrl());
        idle();
        return page;
    }

    public CIFragment fragment() {
        return (CIFragment) activity.getCurrentFragment();
    }

    /** Calls cipName.method(args...) from the page; returns the prompt's value (the method's return value). */
    public String call(String cipName, String method, Object... args) throws Exception {
        return callFrom(webView, cipName, method, args);
    }

    /** The same call from the page in another CIWebView (a tab of CITabActivity, a drawer, a page of a grid). */
    public static String callFrom(CIWebView webView, String cipName, String method, Object... args) throws Exception {
        JSONArray nArgs = new JSONArray();
        JSONArray types = new JSONArray();
        String callback = "";
        for (Object a : args) {
            if (a == CALLBACK) {
                callback = CALLBACK_ID;
                types.put("function");
                continue;
            }
            nArgs.put(a == null ? JSONObject.NULL : a);
            types.put(a == null ? "undefined" : a instanceof String ? "string" : "object");
        }
        String argsId = "args" + System.nanoTime();
        new JBrideJavascriptInterface().addMessage(argsId, nArgs.toString());
        JSONObject msg = new JSONObject().put("cipName", cipName).put("method", method).put("args", argsId)
                .put("types", types).put("callback", callback);
        JsPromptResult result = new JsPromptResult(r -> { });
        webView.getChromeClient().onJsPrompt(webView, webView.getUrl(),
                CIPScript.JS_ORM_ONJSPARSE + msg, "", result);
        idle();
        return result.getStringResult();
    }

    /** Scripts the WebView was asked to run since the last call of this method. */
    public List<String> newScripts() {
        idle();
        List<String> all = RecordingWebView.scripts;
        List<String> out = new ArrayList<>(all.subList(Math.min(seen, all.size()), all.size()));
        seen = all.size();
        return out;
    }

    /** Arguments of the last call the page got of fn (e.g. "cipCallback.callback" or "cipWidget.onNavButtonClick"). */
    public static JSONArray lastCall(List<String> scripts, String fn) throws Exception {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            String s = scripts.get(i);
            if (s.startsWith(fn + "(")) {
                return new JSONArray("[" + s.substring(fn.length() + 1, s.lastIndexOf(')')) + "]");
            }
        }
        return null;
    }

    /** Arguments the page's callback got last: [taskId, permanent, values...]. */
    public JSONArray lastCallback() throws Exception {
        return lastCall(RecordingWebView.scripts, "cipCallback.callback");
    }

    public static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
