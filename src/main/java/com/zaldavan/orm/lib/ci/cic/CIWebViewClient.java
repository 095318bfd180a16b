package com.zaldavan.orm.lib.ci.cic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.http.HttpBean;
import com.zaldavan.orm.base.http.HttpTask;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.CIMUtil;
import com.zaldavan.orm.base.utils.CertUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CIWebViewClient extends WebViewClient {
    /**
     * Set true at the end of a handled onPageFinished and cleared again in onPageStarted; read
     * through isPageOk.
     */
    private boolean pageOk = false;
    protected CIWebView ciWebView;
    protected CIInterface ciInterface;
    /**
     * Set by onReceivedError for any code except ERROR_UNKNOWN and never cleared in this class, so
     * once true, isLoadError stays true for this client.
     */
    private boolean loadError = false;

    /**
     * Guards the focus request in onPageFinished so it happens at most once for the life of this
     * client, not once per page.
     */
    private boolean focusRequested = false;

    /**
     * Returns true for every non-empty URL, so the WebView never loads it itself; even http and
     * https go through ciWebView.doLoadUrl. Only a null or empty URL returns false and is left to
     * the WebView. Clearing pageFinishHandled lets the next onPageFinished inject its scripts
     * again.
     */
    private boolean handleUrl(WebView view, String url) {
        logger.e("shouldOverrideUrlLoading--->start");
        pageFinishHandled = false;
        if (StringUtils.isNull(url)) {
            logger.e("------webview----loadurl----isnull----");
            return false;
        }

        Intent intent;
        if (url.startsWith(WebView.SCHEME_TEL)) {
            try {
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                ciInterface.startActivity(intent);
            } catch (Exception e) {
                logger.e(e);
            }
            // Returns true even when starting the activity fails; the exception is only logged.
            return true;
        } else if (url.startsWith("geo:0,0?q=")) {
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                ciInterface.startActivity(intent);
            } catch (Exception e) {
                logger.e(e);
            }
            return true;
        } else if (url.startsWith(WebView.SCHEME_MAILTO)) {
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                ciInterface.startActivity(intent);

            } catch (Exception e) {
                logger.e(e);
            }
            return true;
        } else if (url.startsWith("sms:")) {
            try {
                intent = new Intent(Intent.ACTION_VIEW);


                String address = null;

                // The address is the text after the four-character "sms:" prefix, up to any '?':
                // for sms:555?body=hi the address is 555 and the query is body=hi.
                int parmIndex = url.indexOf('?');
                if (parmIndex == -1) {
                    address = url.substring(4);
                } else {
                    address = url.substring(4, parmIndex);


                    Uri uri = Uri.parse(url);
                    String query = uri.getQuery();
                    if (query != null) {
                        // Only a query that starts with body= is used. For sms:555?x=1&body=hi
                        // nothing is put into sms_body.
                        if (query.startsWith("body=")) {
                            intent.putExtra("sms_body", query.substring(5));
                        }
                    }
                }
                intent.setData(Uri.parse("sms:" + address));
                intent.putExtra("address", address);
                intent.setType("vnd.android-dir/mms-sms");
                ciInterface.startActivity(intent);

            } catch (Exception e) {
                logger.e(e);
            }
            return true;
        } else if (url.startsWith("market:")) {
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                ciInterface.startActivity(intent);

            } catch (Exception e) {
                logger.e(e);
            }
            return true;
        } else if (url.startsWith("file://") || url.startsWith("http://")
                || url.startsWith("https://")) {
            ciWebView.doLoadUrl(url);
        } else if (url.startsWith("citp://")) {
            pageFinishHandled = false;

            // Cleared first so that a query saved for an earlier citp link is not applied to this
            // page.
            pendingSearch = "";
            // With asset HTML5 the query stays in the URL handed to formatForLoadURL, and
            // pendingSearch stays empty.
            if (ORM.getInstance().isAssetHtml5()) {
                ciWebView.doLoadUrl(UrlChange.formatForLoadURL(url));
            } else {
                // keep the query part and apply it as location.search once the page has loaded
                if (url.contains("?")) {
                    pendingSearch = url.substring(url.indexOf("?"));
                    url = url.substring(0, url.indexOf("?"));
                }
                ciWebView.doLoadUrl(UrlChange.formatForLoadURL(url));
            }
        } else {
            // Any other scheme is handed to jumpOtherAppScheme with empty strings as its last two
            // arguments.
            ciInterface.jumpOtherAppScheme(ciInterface.getCIActivity(), url, "", "");

        }
        return true;
    }

    public CIWebViewClient(CIInterface ci, CIWebView web) {
        ciInterface = ci;
        ciWebView = web;
    }

    private boolean isHostTrusted(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort();
        String hostAndPort = host;

        if (port != -1) {
            hostAndPort = host + ":" + port;
        }

        return CertUtils.getInstance(ciInterface.getCIActivity()).checkAllHost(hostAndPort);
    }

    // Loads the resource through the app's HTTP client so its certificate settings apply
    private WebResourceResponse interceptRequest(Uri uri, Map<String, String> requestHeaders) {
        // Returns null below API 21, and a null result makes the WebView load the resource itself.
        if (Build.VERSION.SDK_INT < 21) return null;

        try {
            HttpBean bean = new HttpBean();
            bean.setBaseUrl(uri.toString());
            // The client comes from HttpTask, built from a bean whose base URL is this resource's
            // URL.
            OkHttpClient client = HttpTask.getClient(bean, ciInterface.getCIActivity());

            Request request = new Request.Builder().url(uri.toString()).headers(Headers.of(requestHeaders)).build();
            // execute() blocks; shouldInterceptRequest runs off the UI thread, so waiting here
            // holds only that loader thread.
            Response response = client.newCall(request).execute();


            String charset = "";
            String type = "";

            // Only a 2xx response is returned. Any other status, or any exception, yields null,
            // and the WebView then fetches the resource itself.
            if (response.isSuccessful()) {
                if (response.body().contentType() != null && response.body().contentType().charset() != null) {
                    charset = response.body().contentType().charset().name();
                }
                logger.e("========>::" + response.headers());
                String contentType = response.header("Content-Type");

                // The MIME type is the Content-Type up to the first ';'. For example, text/html;
                // charset=utf-8 gives text/html, while the parsed media type gives the charset
                // UTF-8.
                if (contentType.contains(";")){
                    type = contentType.substring(0,contentType.indexOf(";"));
                } else {
                    type = contentType;
                }

                logger.e("======>type:" + type + "  charset:" + charset);

                if (Build.VERSION.SDK_INT >= 21) {
                    Headers headers = response.headers();
                    // Headers are flattened to one value per name with headers.get, which keeps
                    // the last value of a header that repeats.
                    Map<String, String> mapHeader = new HashMap<>();
                    for (String s : headers.names()) {
                        mapHeader.put(s, headers.get(s));
                    }
                    // The WebView is told 200 OK for any 2xx code. The body stream is passed on
                    // open for the WebView to read.
                    return new WebResourceResponse(type, charset,
                            200, "OK", mapHeader, response.body().byteStream());
                } else {
                    return new WebResourceResponse(type, charset, response.body().byteStream());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }

        return null;
    }

    public boolean isLoadError() {
        return loadError;
    }

    public boolean isPageOk() {
        return pageOk;
    }

    /**
     * Query string, including its leading '?', saved by handleUrl for a citp link and used once by
     * onPageFinished.
     */
    private String pendingSearch = "";


    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    /**
     * Makes onPageFinished run its injection and setup only once per load; onPageStarted and
     * handleUrl reset it.
     */
    private boolean pageFinishHandled = false;

    @Override
    public void onPageFinished(WebView view, String url) {

        // Applied before the handled check, so it runs even on a repeated onPageFinished.
        // JSONObject.quote turns it into a quoted, escaped JS string. Setting location.search
        // navigates again, which fires another start and finish that then find pendingSearch
        // empty.
        if (!StringUtils.isNull(pendingSearch)) {
            ciWebView.doExec("window.location.search=" + JSONObject.quote(pendingSearch), null);
            pendingSearch = "";
        }


        if (pageFinishHandled) {
            super.onPageFinished(view, url);
            return;
        }

        pageFinishHandled = true;

        logger.i("----onPageFinished-----" + url);
        if (url != null && (url.startsWith("http://") ||
                url.startsWith("https://"))) {
            logger.e("cookie end: " + CookieManager.getInstance().getCookie(url));
        }


        // The logged time covers only the three doLoadUrl calls below, not the page load.
        long startTime = System.currentTimeMillis();

        // The three scripts are loaded in this order before handOnCreate is called and before
        // pageOk turns true.
        ciWebView.doLoadUrl(CIPScript.ORM_JS_Core, false);
        ciWebView.doLoadUrl(CIPScript.ORM_Plugin_JS_API, false);
        ciWebView.doLoadUrl(CIPScript.ORM_Plugin_JS_API_V2, false);



        logger.e("Orm js 加载时长(毫秒): " + (System.currentTimeMillis() - startTime));


        ciWebView.handOnCreate();

        super.onPageFinished(view, url);
        pageOk = true;

        CIMUtil.recordEvent(ORM.getInstance().getApplication(),
                "", "Webview", "finishLoad", url);

        if (!focusRequested) {
            focusRequested = true;

            if (ciWebView.shouldRequestFocusOnInit()) {
                ciWebView.requestFocusFromTouch();
            }
        }

        // When a viewport string is set, it is written into the page's viewport meta tag, placed
        // inside single quotes in the script.
        if(StringUtils.notNull(ciWebView.getViewPortContent())){
            ciWebView.doExec("document.querySelector('meta[name=\"viewport\"]').setAttribute('content','" + ciWebView.getViewPortContent() + "');", null);

        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        logger.i("----onPageStarted-----" + url);

        // Both flags are cleared for every new load, so isPageOk reads false and the next
        // onPageFinished injects the scripts again.
        pageOk = false;
        pageFinishHandled = false;

        CIMUtil.recordEvent(ORM.getInstance().getApplication(),
                "", "Webview", "startLoad", url);
    }

    private String errorInfo = "";

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {

        CIMUtil.recordEvent(ORM.getInstance().getApplication(),
                "", "Webview", "faildLoad", failingUrl);
        // ERROR_UNKNOWN is recorded as an event but neither sets loadError nor shows an error
        // page.
        if (errorCode == WebViewClient.ERROR_UNKNOWN) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            return;
        }

        loadError = true;
        try {

            logger.e("错误地址: " + failingUrl);
            logger.e("错误编码: " + errorCode);
            logger.e("错误信息: " + description);

            String configErrorPage = ciInterface.getErroUrl();
            logger.e("configErrorPage: " + configErrorPage);

            // errorInfo changes only when the failing URL is neither the configured error page nor
            // the bundled 404 page, so a failing error page keeps the message about the original
            // URL. The template directory and the asset prefix are stripped to shorten it.
            if (failingUrl != null && !failingUrl.equals(configErrorPage) && !failingUrl.equals("file:///android_asset/orm404/404.html")) {
                errorInfo = "Error Page : " + failingUrl.replace(DirUtils.getInstance().getTemplateDir(), "").replace("file:///android_asset/", "");
            }

            if (StringUtils.notNull(configErrorPage)) {
                if (configErrorPage.startsWith("/")) {
                    File errorFile = new File(configErrorPage);
                    if (errorFile.exists()) {
                        ciWebView.loadUrl("file://" + configErrorPage);
                    } else {
                        showErrorPage();
                    }
                } else {
                    boolean hasAssetPage = true;
                    try {
                        String assetsPath = "file:///android_asset/";
                        String fileName = configErrorPage.replace(assetsPath, "");
                        // Opening the asset serves only as an existence check; the stream is not
                        // read.
                        ciInterface.getCIActivity().getAssets().open(fileName);
                    } catch (IOException e) {
                        logger.e("asset 没有配置 orm404/401.html ！！！！");
                        hasAssetPage = false;
                    }
                    if (hasAssetPage) {
                        logger.e("出现错误后加载 defaultErrorPage");
                        ciWebView.doLoadUrl(configErrorPage);
                    } else {

                        showErrorPage();
                    }
                }
            } else {
                showErrorPage();
            }

        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any non-empty value other than "0" makes the WebView continue past the SSL error. Empty
        // or "0" keeps the default handling, which cancels the load.
        String config = ciWebView.getIgnoreWebViewSSL();
        if (!StringUtils.isNull(config) && !"0".equals(config)) {
            handler.proceed();
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The String overload checks the whole URL's prefix and sends the request with no headers.
        if (url.startsWith("https") && isHostTrusted(Uri.parse(url))) {
            return interceptRequest(Uri.parse(url), new HashMap<String, String>());
        }
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        logger.e("shouldOverrideUrlLoading--->" + request);
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        logger.e("shouldOverrideUrlLoading--->" + url);
        return handleUrl(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Unlike the String overload, the request's own headers are forwarded to the OkHttp call.
        if (request.getUrl().getScheme().startsWith("https") && isHostTrusted(request.getUrl())) {
            // only a GET can be sent again: the request gives no body
            return "GET".equals(request.getMethod()) ? interceptRequest(request.getUrl(), request.getRequestHeaders()) : null;
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Loads the bundled orm404/404.html when it exists in assets, or else shows errorInfo as text.
     * errorInfo stays empty unless onReceivedError has set it.
     */
    private void showErrorPage() {
        boolean hasAssetPage = true;
        try {
            ciInterface.getCIActivity().getAssets().open("orm404/404.html");
        } catch (IOException e) {
            logger.e("asset 没有配置 orm404/401.html ！！！！");
            hasAssetPage = false;
        }
        if (hasAssetPage) {
            logger.e("出现错误后加载 defaultErrorPage");
            ciWebView.doLoadUrl("file:///android_asset/orm404/404.html");
        } else {
            logger.e("出现错误后加载 recordErrorUrlInfo");
            ciWebView.loadText(errorInfo);
        }
    }
}
