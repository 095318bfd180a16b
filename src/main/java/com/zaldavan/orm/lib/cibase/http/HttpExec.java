/*
 * Runs HTTP calls described by an HttpBean on OkHttp and stores the status, headers and processed
 * body back into the bean. getClient builds a client with timeouts, network interceptors, an
 * optional persistent cookie jar and, for a given host, a TLS context loaded from configured
 * certificate files. excute first runs addHeaders and then buildRequest, wraps any POST body so
 * that upload progress is broadcast, and runs the call synchronously. handleResponse then picks a
 * body treatment by the bean's response data type: write to a file, Base64, store embedded file
 * fields, or plain text and JSON. For raw requests, bodies are encrypted and decrypted according
 * to a security mode kept in preferences. addHeaders sets the multipartForm field and buildRequest
 * reads it, so the two must run in that order on the same instance.
 */
package com.zaldavan.orm.lib.cibase.http;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.zaldavan.orm.base.http.HttpBean;
import com.zaldavan.orm.base.http.IHttpExec;
import com.zaldavan.orm.base.http.PersistentCookieStore;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.three.IDebugerFactory;
import com.zaldavan.orm.base.utils.Cert;
import com.zaldavan.orm.base.utils.CertUtils;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.DocumentUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.LocalDataUtil;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UserAgent;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.ORMBase64;
import com.zaldavan.orm.lib.cibase.utils.HttpSafe;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the application context and one per-instance multipart flag, so the flag always reflects
 * the most recent addHeaders call made on this instance.
 */
public class HttpExec implements IHttpExec {
    private Context context;
    /**
     * Set to true by addHeaders when a header named Content-Type (any case) has the exact value
     * multipart/form-data, and reset to false at the start of every addHeaders call.
     */
    private boolean multipartForm = false;
    /**
     * Media type used for url-encoded bodies produced by buildFormBody, both as a whole POST body
     * and as the single form part inside a multipart body.
     */
    private MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded;charset=utf-8");

    public HttpExec(Context context) {
        // The application context is used for preferences, assets and broadcasts, so the instance
        // does not keep a caller's activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Exact, case-sensitive match, so "ZIP" or ".zip" is not treated as a zip extension.
     */
    private boolean isZip(String suffix) {
        if ("zip".equals(suffix)) return true;
        return false;
    }

    /**
     * Returns a TLS context for the first configured certificate whose host and port match
     * requestHost. It returns null when no certificates are configured, when none match, or when
     * any step throws. A null result makes getClient keep OkHttp's default socket factory.
     */
    private SSLContext createSslContext(String requestHost) {
        try {
            //创建信任管理器
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            CertUtils certUtils = CertUtils.getInstance(context);
            ArrayList<Cert> certs = certUtils.getCerts();
            if (certs == null || certs.isEmpty()) {
                return null;
            }
            for (Cert cert : certs) {
                // The loop returns inside this branch, so only the first matching entry is used
                // even if several entries match the same host.
                if (certUtils.checkOneHost(requestHost, cert.host, cert.port)) {
                    //初始化keymanagers 和 trustmanagers
                    KeyManager[] keyManagers = null;
                    TrustManager[] tempTrustManagers = null;

                    //首先加载服务端公钥证书
                    boolean debugFlag = certUtils.isDebug();
                    logger.e("=============>cert.file:" + cert.file);
                    InputStream fileInputStream = openCertStream(debugFlag, cert.file);
                    Pair<KeyStore, char[]> serKeyStore = null;
                    // An unknown type, or a null stream from openCertStream, leaves serKeyStore
                    // null, and the server side then falls back to system trust.
                    if ("cer".equals(cert.type)) {
                        serKeyStore = loadX509Keystore(fileInputStream);
                    } else if ("pfx".equals(cert.type)) {
                        serKeyStore = loadPfxKeystore(fileInputStream, cert.pwd);
                    } else if ("bks".equals(cert.type)) {
                        serKeyStore = loadBksKeystore(fileInputStream, cert.pwd);
                    }
                    // The server stream is closed before the client file is opened, so the same
                    // variable can be reused. closeQuietly accepts a null stream.
                    closeQuietly(fileInputStream);

                    //再加载客户端证书
                    fileInputStream = openCertStream(debugFlag, cert.clientFile);
                    Pair<KeyStore, char[]> clientKeyStore = null;
                    if ("cer".equals(cert.clientType)) {
                        clientKeyStore = loadX509Keystore(fileInputStream);
                    } else if ("pfx".equals(cert.clientType)) {
                        clientKeyStore = loadPfxKeystore(fileInputStream, cert.clientPwd);
                    } else if ("bks".equals(cert.clientType)) {
                        clientKeyStore = loadBksKeystore(fileInputStream, cert.clientPwd);
                    }
                    closeQuietly(fileInputStream);

                    // When this returns null, tempTrustManagers stays null, and SSLContext.init
                    // then uses the platform's default trust managers.
                    TrustManager[] serTrustManagers = createTrustManagers(serKeyStore);
                    if (serTrustManagers == null) {
                        logger.e("orm_ssl_使用系统默认证书验证");
                    } else {
                        tempTrustManagers = serTrustManagers;
                    }

                    // A client keystore is preferred for the key managers. Without one, the server
                    // keystore is offered instead, so a pfx or bks server file that holds a
                    // private key also serves as the client identity.
                    if (clientKeyStore == null) {
                        if (serKeyStore != null) {
                            keyManagers = createKeyManagers(serKeyStore);
                        }
                    } else {
                        keyManagers = createKeyManagers(clientKeyStore);
                    }

                    if (keyManagers == null) {
                        logger.e("orm_ssl_单项验证");
                    } else {
                        logger.e("orm_ssl_双向单项验证");
                    }

                    //创建ssl上下文
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // A null keyManagers array means no client certificate is presented during the
                    // handshake.
                    sslContext.init(keyManagers, tempTrustManagers, new SecureRandom());
                    return sslContext;
                }
            }
        } catch (Exception e) {
            // Any exception here (loading, factory or init) is logged, and the method falls
            // through to return null.
            logger.w(e);
        }

        return null;
    }

    /**
     * Configures the URL and body on the builder and returns true when a POST body was set, which
     * lets excute wrap that body for progress reporting. The request type is compared
     * case-sensitively: "post" and "raw" produce bodies, and any other value, including null,
     * becomes a query-string request with no body.
     */
    protected boolean buildRequest(HttpBean httpBean, Request.Builder builder) throws Exception {
        if ("post".equals(httpBean.getReqType())) {
            logger.i("Http Request Url: " + httpBean.getBaseUrl());
            builder.url(httpBean.getBaseUrl());
            // When the bean carries files, the arguments and the files are sent together as one
            // multipart body.
            if (httpBean.getFileData() != null && !httpBean.getFileData().isEmpty()) {
                logger.e("test key 3");
                MultipartBody.Builder builderHttp = new MultipartBody.Builder();
                // With the multipart/form-data header, each argument becomes its own form field,
                // and a null value is sent as an empty string.
                if (multipartForm) {
                    logger.e("test key 5");
                    builderHttp.setType(MultipartBody.FORM);
                    for (Pair<String, Object> arg : httpBean.getArgs()) {
                        if (arg != null) {
                            String value = "";
                            if (arg.second != null) value += arg.second.toString();
                            builderHttp.addFormDataPart(arg.first, value);
                        }
                    }
                } else {
                    // Without that header, all arguments are url-encoded into one unnamed part.
                    // The builder's default multipart type (mixed) is kept here.
                    builderHttp.addPart(RequestBody.create(formMediaType, buildFormBody(httpBean)));
                }

                // Each entry is cast to a String key and a File value. The URL-encoded key is the
                // part name. A file that does not exist, or an empty encoded key, is skipped
                // without error.
                for (Pair data : httpBean.getFileData()) {
                    String key = (String) data.first;
                    File value = (File) data.second;
                    String keyEncode = URLEncoder.encode(key, "UTF-8");
                    if (value.exists() && StringUtils.notNull(keyEncode)) {
                        if (logger.debugFlag) {
                            logger.i("HTTP post: " + keyEncode + "=" + key + " filename=" + value.getName());
                        }
                        builderHttp.addFormDataPart(keyEncode, value.getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"),
                                        value));
                    }
                }
                builder.post(builderHttp.build());
                return true;
            } else {
                // When there are no files, the body is either a form-data multipart or a single
                // url-encoded string, depending on multipartForm.
                if (multipartForm) {
                    MultipartBody.Builder builderHttp = new MultipartBody.Builder();
                    builderHttp.setType(MultipartBody.FORM);
                    for (Pair<String, Object> arg : httpBean.getArgs()) {
                        if (arg != null) {
                            String value = "";
                            if (arg.second != null) value += arg.second.toString();
                            builderHttp.addFormDataPart(arg.first, value);
                        }
                    }
                    builder.post(builderHttp.build());
                } else {
                    builder.post(RequestBody.create(formMediaType, buildFormBody(httpBean)));
                }
            }
        } else if ("raw".equals(httpBean.getReqType())) {
            logger.i("Http Request Url: " + httpBean.getBaseUrl());
            builder.url(httpBean.getBaseUrl());

            // The body text is the value of the first argument named "raw". Later arguments are
            // ignored, and if no such argument exists the body is empty.
            String post = "";
            for (Pair<String, Object> arg : httpBean.getArgs()) {
                if ("raw".equals(arg.first)) {
                    post = arg.second == null ? "" : (String) arg.second;
                    if (logger.debugFlag) logger.i("HTTP post: " + post);
                    // Encryption is skipped only when ignoreSecurity equals 1. encryptParams also
                    // receives the builder, which is passed on to HttpSafe.encrypt.
                    if (httpBean.getIgnoreSecurity() != 1) {
                        post = encryptParams(post, builder);
                    }
                    if (logger.debugFlag) logger.i("HTTP 加密: " + post);
                    break;
                }
            }

            // Only the exact key "Content-Type" in the bean's header map is consulted here. If it
            // is missing or empty, the raw body is labelled application/json.
            String mediaTypestr = "";
            if (httpBean.getmHeaderData().containsKey("Content-Type")) {
                mediaTypestr = httpBean.getmHeaderData().get("Content-Type").toString();
            }
            MediaType mediaType = StringUtils.isNull(mediaTypestr) ? MediaType.parse("application/json") : MediaType.parse(mediaTypestr);
            RequestBody body = RequestBody.create(mediaType, post);
            logger.e("test key 1");
            // With files, the raw body becomes the first part of a mixed multipart body, followed
            // by one part for each existing file.
            if (httpBean.getFileData() != null && !httpBean.getFileData().isEmpty()) {
                logger.e("test key 3");
                MultipartBody.Builder builderHttp = new MultipartBody.Builder();
                builderHttp.addPart(body);
                for (Pair data : httpBean.getFileData()) {
                    String key = (String) data.first;
                    File value = (File) data.second;
                    String keyEncode = URLEncoder.encode(key, "UTF-8");
                    if (value.exists() && StringUtils.notNull(keyEncode)) {
                        if (logger.debugFlag) {
                            logger.i("HTTP post: " + keyEncode + "=" + key + " filename=" + value.getName());
                        }
                        builderHttp.addFormDataPart(keyEncode, value.getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"),
                                        value));
                    }
                }
                builder.post(builderHttp.build());
                return true;
            } else {
                logger.e("test key 2");
                builder.post(body);
            }
        } else {
            logger.e("test key 4");
            String fullUrl = httpBean.getBaseUrl();
            StringBuffer requestBuffer = new StringBuffer(fullUrl);
            boolean firstFlag = true;

            if (httpBean.getArgs().size() > 0) {
                for (Pair<String, Object> arg : httpBean.getArgs()) {
                    if (arg != null) {
                        String key = URLEncoder.encode(arg.first, "UTF-8");
                        String value = "";
                        if (arg.second != null) value += URLEncoder.encode(arg.second.toString(), "UTF-8");
                        logger.i("HTTP get : " + key + "=" + value);

                        if (firstFlag) {
                            firstFlag = false;
                            if (fullUrl.contains("?")) {
                                if (!fullUrl.endsWith("?") && !fullUrl.endsWith("&")) requestBuffer.append("&");
                                requestBuffer.append(key);
                                requestBuffer.append("=");
                                requestBuffer.append(value);
                            } else {
                                requestBuffer.append("?");
                                requestBuffer.append(key);
                                requestBuffer.append("=");
                                requestBuffer.append(value);
                            }
                            continue;
                        }
                        requestBuffer.append("&");
                        requestBuffer.append(key);
                        requestBuffer.append("=");
                        requestBuffer.append(value);
                    }
                }
            }
            if (logger.debugFlag) logger.e("Http Request Url: " + requestBuffer.toString());
            builder.url(requestBuffer.toString());
            // Returning false means no body is set and no progress wrapper is added, so OkHttp
            // sends its default GET.
            return false;
        }
        return true;
    }

    @Override
    public void excute(final HttpBean httpBean, OkHttpClient client) {
        try {
            Request.Builder builder = new okhttp3.Request.Builder();
            addHeaders(httpBean, builder);
            // addHeaders must come first because it sets multipartForm, which buildRequest reads.
            // The builder is built once only to take out the body, and this works because
            // buildRequest always sets the URL.
            if (buildRequest(httpBean, builder)) {
                // Each progress callback broadcasts the array [url, cacheId, total, sent]. When
                // done, sent is reported as the total, so listeners see 100%.
                ProgressRequestBody prb = new ProgressRequestBody(httpBean.getBaseUrl(), httpBean.getCacheId(), builder.build().body(), new ProgressRequestListener() {
                    @Override
                    public void onRequestProgress(long bytesRead, long contentLength, boolean done) {
                        Intent intent = new Intent("com.zaldavan.notice.callback");
                        intent.putExtra("pluginName", "cipNetData");
                        intent.putExtra("methodName", "onUploadProgress");
                        if (done) {
                            intent.putExtra("params", new String[]{httpBean.getBaseUrl(), httpBean.getCacheId(), "" + contentLength, "" + contentLength});
                        } else {
                            intent.putExtra("params", new String[]{httpBean.getBaseUrl(), httpBean.getCacheId(), "" + contentLength, "" + bytesRead});
                        }
                        // Limiting the broadcast to the app's own package keeps other apps from
                        // receiving upload progress.
                        intent.setPackage(context.getApplicationContext().getPackageName());
                        context.sendBroadcast(intent);
                    }
                });
                builder.post(prb);
            }

            // The response is closed in finally even when handleResponse throws, which releases
            // the connection.
            Response response = client.newCall(builder.build()).execute();
            try {
                handleResponse(httpBean, response);
            } finally {
                response.close();
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public OkHttpClient getClient(long connectTimeOut, long writeTimeOut, long readTimeOut) {
        return getClient(connectTimeOut, writeTimeOut, readTimeOut, false);
    }

    /**
     * Joins URL-encoded arguments as key=value pairs with "&" between them, skipping null pairs.
     * Example: ("a","x y") and ("b",null) give "a=x+y&b=", because URLEncoder encodes a space as
     * "+".
     */
    private String buildFormBody(HttpBean httpBean) throws Exception {
        StringBuffer requestBuffer = new StringBuffer();
        boolean firstFlag = true;
        for (Pair<String, Object> arg : httpBean.getArgs()) {
            if (arg != null) {
                String key = URLEncoder.encode(arg.first, "UTF-8");
                String value = "";
                if (arg.second != null) value += URLEncoder.encode(arg.second.toString(), "UTF-8");
                if (logger.debugFlag) {
                    logger.i("HTTP post: " + key + "=" + value);
                }

                if (firstFlag) {
                    firstFlag = false;
                    requestBuffer.append(key);
                    requestBuffer.append("=");
                    requestBuffer.append(value);
                    continue;
                }
                requestBuffer.append("&");
                requestBuffer.append(key);
                requestBuffer.append("=");
                requestBuffer.append(value);
            }
        }
        return requestBuffer.toString();
    }

    @Override
    public OkHttpClient getClient(long connectTimeOut, long writeTimeOut, long readTimeOut, boolean isIntercept) {
        return getClient(connectTimeOut, writeTimeOut, readTimeOut, isIntercept, "");
    }

    @Override
    public OkHttpClient getClient(long connectTimeOut, long writeTimeOut, long readTimeOut, boolean isIntercept, String requestHost) {
        OkHttpClient.Builder okhttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeOut, TimeUnit.SECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
                .readTimeout(readTimeOut, TimeUnit.SECONDS);

        try {
            // If the debug factory is missing or throws, the client is still built, just without
            // that interceptor.
            IDebugerFactory iDebugerFactory = IDebugerFactory.getInstance(context);
            if (iDebugerFactory != null) {
                Interceptor interceptor = iDebugerFactory.getDebugInterceptor();
                if (interceptor != null) {
                    okhttpClientBuilder.addNetworkInterceptor(interceptor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        okhttpClientBuilder.addNetworkInterceptor(new MyInterceptor(context));
        // With isIntercept true, no cookie jar is set, so the client neither sends nor stores
        // cookies.
        if (!isIntercept) {
            logger.e("网络请求时附加本地保存的cookie值");
            okhttpClientBuilder.cookieJar(new CookieJar() {
                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    logger.e("use cookie url : " + url);
                    // Cookies come from the store bound to ORM's application, so all clients built
                    // without isIntercept share one cookie set.
                    List<Cookie> cookieList = PersistentCookieStore.getInstance(ORM.getInstance().getApplication()).get(url);
                    if (logger.debugFlag && cookieList != null && cookieList.size() > 0) {
                        for (Cookie cookie : cookieList) {
                            logger.e("use cookie : " + cookie);
                        }
                    }
                    return cookieList;
                }

                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    logger.e("add cookie url: " + url);
                    if (cookies != null && cookies.size() > 0) {
                        for (Cookie cookie : cookies) {
                            logger.e("add cookie : " + cookie);
                            PersistentCookieStore.getInstance(ORM.getInstance().getApplication()).add(url, cookie);
                        }
                    }
                }
            });
        }

        // 配置https证书验证
        if (!StringUtils.isNull(requestHost)) {
            // A custom TLS context is only looked up for a non-empty host. When createSslContext
            // returns null, the default socket factory and hostname verifier stay in place.
            try {
                SSLContext sslContext = createSslContext(requestHost);
                if (sslContext != null) {
                    okhttpClientBuilder.sslSocketFactory(sslContext.getSocketFactory()).hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            logger.e("===============>homename:" + hostname);
                            // Hostname checking is left to the platform default verifier; this
                            // wrapper only logs the name.
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    });
                }
            } catch (Exception e) {
                try {
                    logger.w(e);
                } catch (Exception e1) {
                    logger.e(e1);
                }
            }
        }
        return okhttpClientBuilder.build();
    }

    /**
     * Writes a token, User-Agent and Accept-Language into the bean's own header map, which
     * overwrites any values the caller gave for those keys. Every map entry is then copied to the
     * builder, with each value turned into a string, so a null value is sent as "null".
     */
    protected void addHeaders(HttpBean httpBean, Request.Builder builder) throws Exception {
        httpBean.getmHeaderData().put("X-TOKEN", PreferPJUtils.getInstance(context).getToken());
        httpBean.getmHeaderData().put("User-Agent", UserAgent.getInstance(context).getUserAgent());
        httpBean.getmHeaderData().put("Accept-Language", DeviceUtils.getLanguage(context));
        logger.e("------------Request--------------Header--------START-----------");
        // The flag is reset before the loop, so a multipart header from an earlier bean does not
        // carry over to this one.
        multipartForm = false;
        for (String key : httpBean.getmHeaderData().keySet()) {
            // the token value is not written to the log
            logger.i("Http Request Header: key=" + key + ", value=" + ("X-TOKEN".equals(key) ? "***" : httpBean.getmHeaderData().get(key)));
            builder.addHeader(key, "" + httpBean.getmHeaderData().get(key));

            // The match needs the whole value to be exactly multipart/form-data. A value that also
            // carries a boundary or charset parameter leaves the flag false.
            if ("content-type".equals(key.toLowerCase()) && "multipart/form-data".equals(("" + httpBean.getmHeaderData().get(key)).toLowerCase())) {
                multipartForm = true;
            }
        }
        logger.e("------------Request--------------Header--------END-----------");
    }

    /**
     * Status code and headers are recorded for every response, but the body is processed only for
     * 2xx codes. For other codes the body is only logged and the response text in the bean is not
     * changed.
     */
    protected void handleResponse(HttpBean httpBean, Response response) throws Exception {
        int statusCode = response.code();
        httpBean.setStatusCode(statusCode);
        logger.e("Http Response StateCode: " + statusCode);

        Headers headers = response.headers();
        try {
            if (headers != null) {
                for (String key : headers.names()) {
                    logger.i("Http Response Header: key=" + key + ", value=" + headers.get(key));
                    // The map stores one value per header name. For a header that repeats,
                    // OkHttp's get returns the last value.
                    httpBean.getResponseHeader().put(key, headers.get(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (response.isSuccessful()) {
            // Type 3 writes the raw body bytes to the "netdata" folder in the big-file directory
            // and returns the absolute path in the response text.
            if (httpBean.getResponseDataType() == 3) {
                //保存到磁盘，返回路径
                try {
                    String fileNameStr = "";
                    response.header("Content-Disposition");
                    String contentDisposition = "";
                    if (StringUtils.isNull(contentDisposition)) {
                        URL url = new URL(httpBean.getBaseUrl());
                        String fileName = url.getFile();
                        if (fileName.contains("?")) {
                            fileName = fileName.substring(0, fileName.indexOf("?"));
                        }
                        if (!StringUtils.notNull(fileName)) {
                            String typeStr = DocumentUtils.contentTypeToFile(response.header("Content-Type"));
                            if (StringUtils.isNull(typeStr)) {
                                fileNameStr = httpBean.getBaseUrl().hashCode() + "";
                            } else {
                                fileNameStr = httpBean.getBaseUrl().hashCode() + typeStr;
                            }
                        } else {
                            // A path without a dot gets an extension derived from the response
                            // Content-Type.
                            if (fileName.contains(".")) {
                                fileNameStr = fileName;
                            } else {
                                fileNameStr = fileName + DocumentUtils.contentTypeToFile(response.header("Content-Type"));
                            }
                        }
                    } else {
                        String[] strs = contentDisposition.split("=");
                        if (strs == null || strs.length < 2) {
                            fileNameStr = httpBean.getBaseUrl().hashCode() + "";
                        } else {
                            fileNameStr = strs[1];
                        }
                    }

                    File file = new File(DirUtils.getInstance().getBigFileDir() + "netdata", fileNameStr);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    // An existing file with the same name is deleted first, so each download fully
                    // replaces the earlier one.
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        // The whole body is read into memory before it is written to disk.
                        outputStream.write(response.body().bytes());
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                    }
                    httpBean.setResponsetext(file.getAbsolutePath());
                } catch (Exception e) {
                    logger.w(e);
                    httpBean.setResponsetext("");
                }
            } else if (httpBean.getResponseDataType() == 4) {
                // Type 4 expects JSON of the form result.data.file. That value is saved through
                // saveDataAsFile, and the saved location becomes the response text. If the field
                // is missing, or result or data is absent so that a call on null throws, the
                // response text is empty.
                try {
                    String returnLine2 = readResponseBody(httpBean, response);
                    JSONObject jsonObject = new JSONObject(returnLine2);
                    String filetext = JsonUtils.getString(jsonObject.optJSONObject("result").optJSONObject("data"), "file");
                    if (!StringUtils.isNull(filetext)) {
                        //获取文件名称
                        String fileName = "";
                        String pair = "";
                        // The saved name is derived from the first "raw" argument of the request,
                        // so the same request body always maps to the same stored name.
                        for (Pair<String, Object> arg : httpBean.getArgs()) {
                            if ("raw".equals(arg.first)) {
                                pair = arg.second == null ? "" : (String) arg.second;
                                if (logger.debugFlag) logger.i("HTTP post: " + pair);
                                break;
                            }
                        }
                        fileName = saveDataAsFile(filetext, pair);
                        httpBean.setResponsetext(fileName);
                        return;
                    }
                    httpBean.setResponsetext("");
                } catch (Exception e) {
                    logger.e(e);
                    httpBean.setResponsetext("");
                }
            } else if (httpBean.getResponseDataType() == 5) {
                try {
                    String returnLine = readResponseBody(httpBean, response);
                    String keysStr = (String) httpBean.getOtherData().get("respKeys");
                    JSONObject jsonObject = new JSONObject(returnLine);
                    if (StringUtils.isNull(keysStr)) {
                        String filetext = JsonUtils.getString(jsonObject.optJSONObject("result").optJSONObject("data"), "file");
                        if (!StringUtils.isNull(filetext)) {
                            //获取文件名称
                            String fileName = "";
                            String pair = "";
                            for (Pair<String, Object> arg : httpBean.getArgs()) {
                                if ("raw".equals(arg.first)) {
                                    pair = arg.second == null ? "" : (String) arg.second;
                                    if (logger.debugFlag) logger.i("HTTP post: " + pair);
                                    break;
                                }
                            }
                            fileName = saveDataAsFile(filetext, pair);
                            jsonObject.optJSONObject("result").optJSONObject("data").put("file", fileName);
                            httpBean.setResponsetext(jsonObject.toString());
                            return;
                        }
                        httpBean.setResponsetext(returnLine);
                    } else {
                        // The respKeys JSON names the dotted path, the file field, the name field,
                        // the extension (end), the encoding (type) and the cache flag that
                        // replaceFileField uses.
                        JSONObject keysJson = new JSONObject(keysStr);
                        String path = JsonUtils.getString(keysJson, "path");
                        String file = JsonUtils.getString(keysJson, "file");
                        String name = JsonUtils.getString(keysJson, "name");
                        String end = JsonUtils.getString(keysJson, "end");
                        String type = JsonUtils.getString(keysJson, "type");
                        int cache = JsonUtils.getInt(keysJson, "cache");
                        replaceFileField(jsonObject, path, file, name, end, type, cache);
                        httpBean.setResponsetext(jsonObject.toString());
                    }
                } catch (Exception e) {
                    logger.e(e);
                    httpBean.setResponsetext("");
                }
            } else if (httpBean.getResponseDataType() == 6) {
                // Type 6 returns the raw bytes as Base64 text with an empty JSON object.
                httpBean.setResponsetext(ORMBase64.encodeToString(response.body().bytes()));
                httpBean.setResponseJson(new JSONObject());
            } else {
                // For all other types the (possibly decrypted) text is stored. Type 1 also parses
                // it as a JSON object, and text that is not an object throws out to excute after
                // the response text has already been set.
                String returnLine = readResponseBody(httpBean, response);
                logger.d("Http Response  data: " + returnLine);
                httpBean.setResponsetext(returnLine);

                //判断是否需要构造Json
                if (httpBean.getResponseDataType() == 1) {
                    if (StringUtils.notNull(returnLine)) {
                        httpBean.setResponseJson(new JSONObject(StringUtils.nullToString(returnLine)));
                    } else {
                        httpBean.setResponseJson(new JSONObject());
                    }
                }
            }
        } else {
            logger.e("Http Response  data: " + response.body().string());
        }
    }

    /**
     * Decryption is applied only for raw requests, security modes 1 to 3 and ignoreSecurity equal
     * to 0. So a value other than 0 or 1 still encrypts the request but leaves the response
     * encrypted. If decryption throws, the text read so far is returned as it is. If reading the
     * body fails, the result is "".
     */
    private String readResponseBody(HttpBean httpBean, Response response) {
        try {
            String returnLine = response.body().string();
            logger.e("===============>httpresopse:" + returnLine);
            int securityMode = getSecurityMode();
            if (!"raw".equals(httpBean.getReqType()) || (securityMode != 1 && securityMode != 2 && securityMode != 3)) {
                return returnLine;
            }
            int ignoreSecurity = httpBean.getIgnoreSecurity();
            try {
                if (ignoreSecurity == 0 && !StringUtils.isNull(returnLine)) {
                    if (securityMode == 1) {
                        returnLine = HttpSecurity.decrypt(returnLine);
                    } else if (securityMode == 2) {
                        Pair<String, String> pkpair = getSafeKeyPair();
                        // Modes 2 and 3 use the "pk" key from preferences together with the
                        // "sendkey" header of the response.
                        returnLine = HttpSafe.decrypt(returnLine, pkpair.first, response.header("sendkey"));
                    } else if (securityMode == 3) {
                        Pair<String, String> pkpair = getSafeKeyPair();
                        returnLine = HttpSecurity.decrypt(HttpSafe.decrypt(returnLine, pkpair.first, response.header("sendkey")));
                    }
                }
            } catch (Exception e) {
            }
            return returnLine;
        } catch (Exception e) {
            logger.e(e);
        }
        return "";
    }

    /**
     * Reads "type" from the JSON stored under the "httpSecurity" preference. An empty preference,
     * or one that cannot be parsed, gives 0, which means no encryption.
     */
    private int getSecurityMode() {
        String securityStr = PreferCIUtils.getInstance(context).getDefaultValueByKey("httpSecurity");
        Integer securityMode = 0;
        if (StringUtils.isNull(securityStr)) {
            securityMode = 0;
        } else {
            try {
                JSONObject securityJson = new JSONObject(securityStr);
                securityMode = JsonUtils.getInt(securityJson, "type");
            } catch (Exception e) {
                logger.w(e);
            }
        }
        return securityMode;
    }

    /**
     * Empty params are returned unchanged. Mode 1 uses HttpSecurity, mode 2 uses HttpSafe, and
     * mode 3 applies HttpSafe first and HttpSecurity to its output. If any step throws, the input
     * is returned as given.
     */
    private String encryptParams(String params, Request.Builder builder) {
        String encryptKey = params;
        int securityMode = getSecurityMode();
        try {
            if (!StringUtils.isNull(params)) {
                if (securityMode == 1) {
                    encryptKey = HttpSecurity.encrypt(params);
                } else if (securityMode == 2) {
                    Pair<String, String> pkpair = getSafeKeyPair();
                    encryptKey = HttpSafe.encrypt(params, pkpair.first, pkpair.second, builder);
                } else if (securityMode == 3) {
                    Pair<String, String> pkpair = getSafeKeyPair();
                    encryptKey = HttpSecurity.encrypt(HttpSafe.encrypt(params, pkpair.first, pkpair.second, builder));
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
        return encryptKey;
    }

    /**
     * Returns ("pk", "extraversion") from the same "httpSecurity" preference JSON, or a pair of
     * empty strings when it is missing or cannot be parsed.
     */
    private Pair<String, String> getSafeKeyPair() {
        Pair<String, String> keyValues = null;
        String securityStr = PreferCIUtils.getInstance(context).getDefaultValueByKey("httpSecurity");
        if (StringUtils.isNull(securityStr)) {
            keyValues = new Pair<String, String>("", "");
        } else {
            try {
                JSONObject securityJson = new JSONObject(securityStr);
                keyValues = new Pair<String, String>(JsonUtils.getString(securityJson, "pk"), JsonUtils.getString(securityJson, "extraversion"));
            } catch (Exception e) {
                keyValues = new Pair<String, String>("", "");
                logger.w(e);
            }
        }
        return keyValues;
    }

    /**
     * Walks a dotted path one segment at a time. Example: the path "result.data" looks up
     * "result", then "data", and with the path now empty it replaces the named file field in that
     * object. Arrays along the way apply the remaining path to every element. A value that is
     * neither an array nor an object makes the cast throw, which handleResponse turns into an
     * empty response text.
     */
    private void replaceFileField(JSONObject jsonObject, String path, String file, String name, String end, String type, int cache) throws Exception {
        String nextKey = path;
        String nextPath = "";
        if (path.contains(".")) {
            nextKey = path.substring(0, path.indexOf(".")).replace(".", "");
            nextPath = path.substring(path.indexOf(".") + 1);
        }
        if (StringUtils.isNull(nextKey)) {
            if (StringUtils.isNull(file)) return;
            String returnFile = JsonUtils.getString(jsonObject, file);
            if (StringUtils.isNull(returnFile)) return;
            String fileNameStr = "";
            if (!StringUtils.isNull(name)) {
                fileNameStr = JsonUtils.getString(jsonObject, name);
            }
            // The empty suffix means that a missing name falls back to a timestamp-based name in
            // writeFile. end acts as the extension and type as the encoding.
            fileNameStr = storeData(returnFile, "", fileNameStr, end, type, cache);
            jsonObject.put(file, fileNameStr);
        } else {
            Object tmpObj = jsonObject.opt(nextKey);
            if (tmpObj instanceof JSONArray) {
                replaceFileFieldInArray((JSONArray) tmpObj, nextPath, file, name, end, type, cache);
            } else {
                replaceFileField((JSONObject) tmpObj, nextPath, file, name, end, type, cache);
            }
        }
    }

    /**
     * Nested arrays are walked recursively, and each object element gets the same remaining path.
     */
    private void replaceFileFieldInArray(JSONArray jsonArray, String path, String file, String name, String end, String type, int cache) throws Exception {
        for (int index = 0; index < jsonArray.length(); index++) {
            Object jsonObject = jsonArray.opt(index);
            if (jsonObject instanceof JSONArray) {
                replaceFileFieldInArray((JSONArray) jsonObject, path, file, name, end, type, cache);
            } else {
                replaceFileField((JSONObject) jsonObject, path, file, name, end, type, cache);
            }
        }
    }

    /**
     * The request JSON's hashCode becomes the name, and the JSON itself is passed as the fallback
     * seed. Because "pdf" is a document type and cache is 0, storeData takes the LocalDataUtil
     * branch.
     */
    private String saveDataAsFile(String rspStr, String reqJson) {
        String fileName = "" + reqJson.hashCode();
        return storeData(rspStr, reqJson, fileName, "pdf", "ISO-8895-1", 0);
    }

    /**
     * suffix only seeds a fallback file name and def is the extension. cache 1 always writes a
     * file in the big-file directory, whatever the type. A zip is written and then turned into a
     * URI. Document and image data is stored in LocalDataUtil in Base64 form (text that is not
     * Base64 is encoded first) and returned as a URI. Anything else becomes a file path. On
     * failure the result is "".
     */
    private String storeData(String data, String suffix, String name, String def, String type, int cache) {
        String filetext = "";
        try {
            if (cache == 1) {//大文件
                filetext = writeFile(data, suffix, name, def, type, cache);
                return filetext;
            }

            if (isZip(def)) {
                filetext = LocalDataUtil.idToUri(writeFile(data, suffix, name, def, type, cache), def);
            } else if (isDocumentType(def) || isImageType(def)) {
                String dataRes = data;
                if (!StringUtils.isNull(type) && !type.toLowerCase().equals("base64")) {
                    dataRes = ORMBase64.encodeToString(data);
                }
                dataRes = LocalDataUtil.getInstance().setData(dataRes);
                filetext = LocalDataUtil.idToUri(dataRes, def);
            } else {
                filetext = writeFile(data, suffix, name, def, type, cache);
            }
        } catch (Exception e) {
            logger.e(e);
            filetext = "";
        }
        return filetext;
    }

    private boolean isDocumentType(String fileType) {
        return "pdf".equals(fileType)
                || "doc".equals(fileType)
                || "docx".equals(fileType)
                || "xls".equals(fileType)
                || "xlsx".equals(fileType);
    }

    private boolean isImageType(String fileType) {
        return "jpg".equals(fileType)
                || "png".equals(fileType);
    }

    /**
     * Name fallback: with no name and no suffix, it uses "netdata_" plus the current milliseconds.
     * Otherwise it uses the suffix's hashCode. For example, an empty name with def "pdf" gives
     * "<hash>.pdf". cache 1 selects the big-file directory, and any other value selects the phone
     * cache.
     */
    private String writeFile(String data, String suffix, String name, String def, String type, int cache) {
        String filetext = "";
        try {
            if (StringUtils.isNull(name)) {
                if (StringUtils.isNull(suffix)) {
                    name = "netdata_" + System.currentTimeMillis();
                } else {
                    name = "" + suffix.hashCode();
                }
            }

            if (StringUtils.notNull(def)) {
                name += "." + def;
            }

            File file;
            if (cache == 1) {
                file = new File(DirUtils.getInstance().getBigFileDir() + "netdata", name);
            } else {
                file = new File(DirUtils.getInstance().getPhoneCache() + "netdata", name);
            }
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // An empty type or "base64" means the data is Base64-decoded. Any other type is
                // used as a charset name, and an unsupported one throws, which makes the result
                // "".
                if (!StringUtils.isNull(type) && !type.toLowerCase().equals("base64")) {
                    outputStream.write(data.getBytes(type));
                } else {
                    outputStream.write(ORMBase64.decode(data));
                }
                outputStream.flush();
            } finally {
                outputStream.close();
            }
            filetext = file.getAbsolutePath();
        } catch (Exception e) {
            logger.e(e);
            filetext = "";
        }
        return filetext;
    }

    /**
     * Opens "ormcert/<fileName>" from the cache directory in debug mode and from the app assets
     * otherwise. It returns null on failure, and the caller must close the stream.
     */
    private InputStream openCertStream(boolean isDebugCert, String fileName) {
        InputStream inputStream = null;
        try {
            String filePath = "ormcert/" + fileName;
            logger.e("=====>isDebugCert:" + isDebugCert + "    fileName:" + fileName);
            if (isDebugCert) {
                inputStream = new FileInputStream(new File(DirUtils.getInstance().getCacheDir(), filePath));
            } else {
                inputStream = context.getAssets().open(filePath);
            }
        } catch (Exception e) {
            logger.w(e);
        }
        return inputStream;
    }

    /**
     * Ignores null and logs close failures instead of throwing, so certificate loading goes on
     * after a close error.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            logger.w(e);
        }
    }

    /**
     * Puts every certificate in the stream into an empty default-type keystore under the aliases
     * "0", "1", and so on. The fixed password is returned with it for createKeyManagers. An empty
     * stream, or any failure, gives null.
     */
    private Pair<KeyStore, char[]> loadX509Keystore(InputStream inputStream) {
        if (inputStream == null) return null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> cas = cf.generateCertificates(inputStream);
            if (cas.isEmpty()) {
                logger.w("证书为空");
                return null;
            }
            char[] password = "abc".toCharArray();
            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, password);
            } catch (IOException e) {
                logger.w(e);
                return null;
            }
            int index = 0;
            for (Certificate ca : cas) {
                String certificateAlias = Integer.toString(index++);
                keyStore.setCertificateEntry(certificateAlias, ca);
            }
            return new Pair<KeyStore, char[]>(keyStore, password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Needs a stream and a non-empty password. The same password both opens the PKCS12 file and is
     * returned to unlock its keys later.
     */
    private Pair<KeyStore, char[]> loadPfxKeystore(InputStream is, String pwdStr) {
        try {
            if (is != null && !StringUtils.isNull(pwdStr)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(is, pwdStr.toCharArray());
                return new Pair<KeyStore, char[]>(ks, pwdStr.toCharArray());
            }
        } catch (Exception e) {
            logger.e("========getKeyStorePFX=========");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds trust managers whose trust anchors are the keystore's certificates and keeps only the
     * first X509 manager. It returns null when none exists or initialisation fails, which means
     * system trust is used.
     */
    private TrustManager[] createTrustManagers(Pair<KeyStore, char[]> keyStore) {
        if (keyStore == null) return null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore.first);
            TrustManager[] trumanagers = trustManagerFactory.getTrustManagers();
            X509TrustManager xt = null;
            for (TrustManager t : trumanagers) {
                if (t instanceof X509TrustManager) {
                    xt = (X509TrustManager) t;
                    break;
                }
            }
            if (xt != null) return new TrustManager[]{xt};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same contract as the PKCS12 loader but for the BKS keystore type provided on Android.
     */
    private Pair<KeyStore, char[]> loadBksKeystore(InputStream is, String pwdStr) {
        try {
            if (is != null && !StringUtils.isNull(pwdStr)) {
                KeyStore ks = KeyStore.getInstance("BKS");
                ks.load(is, pwdStr.toCharArray());
                return new Pair<KeyStore, char[]>(ks, pwdStr.toCharArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlocks the keystore's private keys with the paired password. A keystore holding only
     * certificates yields managers with no key to present, and a failure returns null, so no
     * client certificate is sent.
     */
    private KeyManager[] createKeyManagers(Pair<KeyStore, char[]> keyStore) {
        if (keyStore == null) return null;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore.first, keyStore.second);
            return kmf.getKeyManagers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
