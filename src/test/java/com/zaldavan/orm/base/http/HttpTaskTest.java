/*
 * Robolectric tests that drive HttpTask against a local MockWebServer and check both the wire and
 * the reported result. run starts a task with a recording Listener and polls until a callback
 * arrives, giving success, failed or none. The tests cover headers, the GET, form POST, raw and
 * multipart request forms, and JSON, text and file replies. They also cover failure on an
 * unreachable host, and cookies kept in a persistent store and copied to the WebView cookie
 * manager.
 */
package com.zaldavan.orm.base.http;

import android.app.Activity;
import android.webkit.CookieManager;

import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.UserAgent;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {

    private MockWebServer server;
    private Activity activity;

    /** The caller's side: success or failure as HttpTask reports it, and the bean it got back. */
    public static class Listener implements IHttp {
        /**
         * Filled by the success and failure callbacks; run reads only the first entry.
         */
        public final List<String> outcome = new ArrayList<>();

        public boolean doHttpInBackground(HttpBean bean, Object cxt) {
            return bean.getStatusCode() == 200;
        }

        public void onHttpProgressUpdate(HttpBean bean, Integer val, Object cxt) {
        }

        public void onHttpCancelled(HttpBean bean, Object cxt) {
        }

        public void onHttpExecuteFailed(HttpBean bean, Object cxt) {
            outcome.add("failed");
        }

        public void onHttpExecuteSuccess(HttpBean bean, Object cxt) {
            outcome.add("success");
        }

        public void onHttpPreExecute(HttpBean bean, Object cxt) {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Port 0 lets the system pick a free port; bean builds its URLs from the server, so they
        // match.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NetworkUtil.getNetworkInfo(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs bean through HttpTask as the callers do and waits for the listener's answer. */
    public static String run(HttpBean bean, Activity activity) throws Exception {
        Listener listener = new Listener();
        // Construction alone is expected to start the request; the task reference is not kept.
        new HttpTask(bean, listener, activity);
        // Polls up to 500 times at 20 ms, about 10 seconds, calling JsPage.idle each round; it
        // returns none if no callback came in that time.
        for (int i = 0; i < 500 && listener.outcome.isEmpty(); i++) {
            Thread.sleep(20);
            JsPage.idle();
        }
        return listener.outcome.isEmpty() ? "none" : listener.outcome.get(0);
    }

    private HttpBean bean(String path, String reqType, int responseType) {
        HttpBean bean = new HttpBean();
        bean.setBaseUrl(server.url(path).toString());
        bean.setReqType(reqType);
        bean.setResponseDataType(responseType);
        return bean;
    }

    @Test
    public void requestsCarryHeadersAndAnswerInEachMode() throws Exception {
        // Stored before the first request, whose X-TOKEN header must carry it.
        PreferPJUtils.getInstance(activity).storeToken("tok-1");

        // GET with query args added to the URL's own, JSON reply
        server.enqueue(new MockResponse().setBody("{\"model\":{\"status\":\"0\"}}"));
        HttpBean get = bean("/q?sort=asc", HttpBean.REQTYPE_GET, HttpBean.HTTP_RESPONSE_DATA_TYPE_JSON);
        get.setArgs("a", "1");
        get.setArgs("b", "x y");
        assertEquals("success", run(get, activity));
        RecordedRequest r = server.takeRequest();
        assertEquals("GET", r.getMethod());
        // Args follow the URL's own query in the order they were set, and the space is
        // form-encoded as a plus sign.
        assertEquals("/q?sort=asc&a=1&b=x+y", r.getPath());
        assertEquals("tok-1", r.getHeader("X-TOKEN"));
        assertEquals(UserAgent.getInstance(activity).getUserAgent(), r.getHeader("User-Agent"));
        assertEquals("en-US", r.getHeader("Accept-Language"));
        assertEquals("0", get.getResponseJson().getJSONObject("model").getString("status"));

        // POST form, text reply
        server.enqueue(new MockResponse().setBody("plain"));
        HttpBean post = bean("/p", HttpBean.REQTYPE_POST, HttpBean.HTTP_RESPONSE_DATA_TYPE_STRING);
        post.setArgs("a", "1");
        post.setArgs("b", "2");
        assertEquals("success", run(post, activity));
        r = server.takeRequest();
        assertEquals("POST", r.getMethod());
        // Form fields appear in the order they were set, joined with ampersands.
        assertEquals("a=1&b=2", r.getBody().readUtf8());
        assertTrue(r.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("plain", post.getResponsetext());

        // raw body
        server.enqueue(new MockResponse().setBody("ok"));
        HttpBean raw = bean("/r", HttpBean.REQTYPE_RAW, HttpBean.HTTP_RESPONSE_DATA_TYPE_STRING);
        // The arg named raw is expected as the verbatim body, sent as JSON.
        raw.setArgs("raw", "{\"k\":1}");
        assertEquals("success", run(raw, activity));
        r = server.takeRequest();
        assertEquals("{\"k\":1}", r.getBody().readUtf8());
        assertTrue(r.getHeader("Content-Type").startsWith("application/json"));

        // multipart upload, reply saved as a file
        File upload = new File(activity.getCacheDir(), "up.txt");
        try (FileWriter w = new FileWriter(upload)) {
            w.write("file-content");
        }
        server.enqueue(new MockResponse().setBody("downloaded"));
        HttpBean multi = bean("/files/report.txt", HttpBean.REQTYPE_POST, HttpBean.HTTP_RESPONSE_DATA_TYPE_FILE);
        multi.setArgs("name", "n1");
        // Adding a file pair to a POST is what makes the request multipart here.
        multi.getFileData().add(new android.util.Pair<>("doc", upload));
        assertEquals("success", run(multi, activity));
        String body = server.takeRequest().getBody().readUtf8();
        // The body is passed as the assertion message, so a failure shows what was sent.
        assertTrue(body, body.contains("filename=\"up.txt\"") && body.contains("file-content") && body.contains("name=n1"));
        // With the file reply type, getResponsetext holds a path to the saved reply, not its text.
        assertEquals("downloaded", new String(Files.readAllBytes(new File(multi.getResponsetext()).toPath())));
    }

    @Test
    public void unreachableHostReportsFailure() throws Exception {
        HttpBean bean = bean("/", HttpBean.REQTYPE_GET, HttpBean.HTTP_RESPONSE_DATA_TYPE_JSON);
        // The server's port is closed before the task runs, so the connection is refused and the
        // failure callback must fire.
        server.shutdown();
        assertEquals("failed", run(bean, activity));
    }

    @Test
    public void serverCookieIsSentBackKeptAcrossRestartAndSyncedToWebView() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc123; Path=/").setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        assertEquals("success", run(bean("/login", HttpBean.REQTYPE_GET, 1), activity));
        assertEquals("success", run(bean("/next", HttpBean.REQTYPE_GET, 1), activity));
        // Discards the /login request; the next request is /next, which must carry the cookie that
        // /login set.
        server.takeRequest();
        assertTrue(server.takeRequest().getHeader("Cookie").contains("sid=abc123"));

        HttpUrl url = server.url("/next");
        // The same cookie must also be visible to WebView under the server's URL.
        String webCookie = CookieManager.getInstance().getCookie(url.toString());
        assertTrue(webCookie, webCookie != null && webCookie.contains("sid=abc123"));

        // a new store (as after a restart) reads it back from its prefs
        CookieManager.getInstance().removeAllCookies(null);
        // With the WebView cookies cleared just above, nulling the singleton by reflection forces
        // getInstance to build a fresh store, which can then find the cookie only in its saved
        // prefs.
        Field instance = PersistentCookieStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        List<String> kept = new ArrayList<>();
        // Lists the store's cookies for the URL as name=value pairs.
        for (okhttp3.Cookie c : PersistentCookieStore.getInstance(activity).get(url)) {
            kept.add(c.name() + "=" + c.value());
        }
        assertTrue(kept.toString(), kept.contains("sid=abc123"));
    }
}
