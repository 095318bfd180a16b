/*
 * Runs cipNetData requests from a page against a local MockWebServer. It checks what the page's
 * callback receives and what getLocalData returns for cache id c1. Cache type "2" is exercised
 * three ways: the first call hits the network, a fresh entry is answered with no request, and an
 * entry with update_time forced to 0 is answered from the cache and then refreshed. Cache type "3"
 * answers status 304 with the saved value once the server is down. Each request drains newScripts
 * first so that callbacks from an earlier call are not read again.
 */
package com.zaldavan.orm.lib.ci.plugin;

import android.content.ContentValues;

import com.zaldavan.orm.base.db.IResolver;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CIPNetDataTest {

    private final MockWebServer server = new MockWebServer();
    private JsPage page;

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        page = JsPage.open("citp://www/index.html");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A predicate allowed to throw, so lambdas can call page methods that declare checked
     * exceptions.
     */
    private interface Cond {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 500 times at 20 ms (about ten seconds), idling between checks; it returns
     * silently on timeout, so callers assert afterwards.
     */
    private static void waitFor(Cond cond) throws Exception {
        for (int i = 0; i < 500 && !cond.ok(); i++) {
            Thread.sleep(20);
            JsPage.idle();
        }
    }

    /** request(url, cacheId, cacheType, isDialog, method) as a page calls it; returns what its callback got. */
    private JSONArray request(String cacheType) throws Exception {
        // Draining the scripts first means the lookup below sees only scripts run after this
        // request.
        page.newScripts();
        page.call("cipNetData", "request", server.url("/data").toString(), "c1", cacheType, "0", "get", JsPage.CALLBACK);
        JSONArray[] got = new JSONArray[1];
        // The one-element array lets the lambda keep the matched callback, since a captured local
        // must be effectively final.
        waitFor(() -> (got[0] = JsPage.lastCall(page.newScripts(), "cipCallback.callback")) != null);
        return got[0];
    }

    private String local(String key) throws Exception {
        return page.call("cipNetData", "getLocalData", key, JsPage.CALLBACK);
    }

    @Test
    public void requestAnswersThePageAndCacheFirstServesThenRefreshesTheCache() throws Exception {
        server.enqueue(new MockResponse().setBody("v1"));
        JSONArray reply = request("2");
        // The reply holds the callback id at index 0, the HTTP status at 4 and the body at 5.
        assertEquals(JsPage.CALLBACK_ID, reply.getString(0));
        assertEquals("200", reply.getString(4));
        assertEquals("v1", reply.getString(5));
        // The cached value is awaited rather than read at once, since the page's answer may come
        // before it is stored.
        waitFor(() -> "v1".equals(local("c1")));
        assertEquals("v1", local("c1"));

        // fresh cache: answered from data_handle, no request
        reply = request("2");
        assertEquals("v1", reply.getString(5));
        // Still one request in total, so the second answer came from the cache alone.
        assertEquals(1, server.getRequestCount());

        // stale cache: answered from data_handle, then the network refreshes it
        ContentValues old = new ContentValues();
        // Setting update_time to 0 on the data_handle row whose _id is c1 is what makes the entry
        // stale.
        old.put("update_time", 0L);
        page.activity.getContentResolver().update(IResolver.getContetnUriStatic(page.activity, "data_handle"), old, "_id = 'c1'", null);
        server.enqueue(new MockResponse().setBody("v2"));
        reply = request("2");
        assertEquals("v1", reply.getString(5));
        List<String> after = new ArrayList<>();
        // Scripts are gathered across rounds because newScripts hands each script out once; addAll
        // is false when nothing new arrived, so the loop keeps polling until some script contains
        // v2.
        waitFor(() -> after.addAll(page.newScripts()) && String.join("\n", after).contains("v2"));
        assertTrue("the page gets the refreshed answer too", String.join("\n", after).contains("v2"));
        waitFor(() -> "v2".equals(local("c1")));
        assertEquals(2, server.getRequestCount());
        assertEquals("v2", local("c1"));
    }

    @Test
    public void networkFirstFallsBackToTheCacheWhenTheServerIsDown() throws Exception {
        page.call("cipNetData", "setLocalData", "c1", "saved");
        assertEquals("saved", local("c1"));
        server.shutdown();
        JSONArray reply = request("3");
        // With the server shut down, the network-first request answers status 304 with the value
        // set locally.
        assertEquals("304", reply.getString(4));
        assertEquals("saved", reply.getString(5));

        page.call("cipNetData", "cleanLocalData");
        // The emptied cache is awaited before the final check.
        waitFor(() -> "".equals(local("c1")));
        assertEquals("", local("c1"));
    }
}
