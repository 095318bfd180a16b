/*
 * Checks that events recorded through OrmCountUtil become rows in the OrmCount content table and
 * stay there until an upload round gets a reply. The test turns logging on, records four events
 * and polls until they are stored. It then starts OrmCountService with uploads aimed at a local
 * server that drops each connection, and drives the service with nextRound until every event has
 * been tried; the rows must still be there. Moving the upload URL to a second server that does
 * answer must empty the table. tearDown resets the shared PreferCIUtils settings and rereads the
 * log flag, so later tests start with logging off.
 */
package com.zaldavan.orm.lib.cibase.count;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.zaldavan.orm.base.count.OrmCountIml;
import com.zaldavan.orm.base.count.OrmCountUtil;
import com.zaldavan.orm.base.db.IResolver;
import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.prefer.PreferCIUtils;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrmCountTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both servers are bound to loopback on a free port during the test: "down" drops every
     * upload, while "up" answers with a body.
     */
    private final MockWebServer down = new MockWebServer();
    private final MockWebServer up = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        down.shutdown();
        up.shutdown();
        PreferCIUtils prefer = PreferCIUtils.getInstance(app); // a singleton: keep its settings out of other tests
        prefer.storeDefaultSupportOrmLog("0");
        prefer.storeRootUrl("");
        prefer.storeUploadOrmLogUrl("");
        // Rereads the "0" just stored, so the OrmCountIml singleton's flag matches the reset
        // preference.
        OrmCountIml.getInstance(app).updateOrmLogFlag();
    }

    /**
     * Returns the table as "type:level" strings sorted by type, e.g. "ormAjax:2" before
     * "ormEndApp:2", so the list can be compared to a fixed expected list.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor c = app.getContentResolver().query(IResolver.getContetnUriStatic(app, OrmCountResolver.tableName),
                new String[]{"type", "level"}, null, null, "type");
        while (c.moveToNext()) {
            rows.add(c.getString(0) + ":" + c.getInt(1));
        }
        c.close();
        return rows;
    }

    /** A minute after the last upload: OrmCountService's loop ticks, and the upload threads get real time. */
    private void nextRound() throws Exception {
        // Zeroing both last-upload times makes the one-minute intervals the test stores in time1
        // and time2 count as elapsed on every round.
        CountPerfer.getInstance(app).setLastTime1(0);
        CountPerfer.getInstance(app).setLastTime2(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(300);
    }

    /** A server that notes "type:level" of each uploaded event and answers with reply (null: drops the connection). */
    private static Dispatcher server(final Set<String> seen, final String reply) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                try {
                    // The body is form-encoded; its "logs=" field (five characters, skipped by
                    // substring) holds a URL-encoded JSON array whose objects are reduced to the
                    // same "type:level" form that rows() uses.
                    for (String part : r.getBody().readUtf8().split("&")) {
                        if (part.startsWith("logs=")) {
                            JSONArray logs = new JSONArray(URLDecoder.decode(part.substring(5), "UTF-8"));
                            for (int j = 0; j < logs.length(); j++) {
                                seen.add(logs.getJSONObject(j).getString("type") + ":" + logs.getJSONObject(j).getInt("level"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // dispatch cannot throw checked exceptions such as JSONException, so they are
                    // wrapped.
                    throw new RuntimeException(e);
                }
                // DISCONNECT_AFTER_REQUEST still reads the whole request, so the events are noted,
                // but the client gets no response and its upload fails.
                return reply == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse().setBody(reply);
            }
        };
    }

    @Test
    public void recordedEventsLandInOrmCountAndStayUntilAnUploadSucceeds() throws Exception {
        // The singleton is created before the flag is stored; updateOrmLogFlag then makes it pick
        // up the "1".
        OrmCountIml.getInstance(app);
        PreferCIUtils.getInstance(app).storeDefaultSupportOrmLog("1");
        OrmCountIml.getInstance(app).updateOrmLogFlag();

        OrmCountUtil.onCICreate(app, "citp://www/a.html", "citp://www/b.html", OrmCountUtil.PAGE_TYPE_H5, "p1");
        OrmCountUtil.ormStartApp(app, OrmCountUtil.START_END_NORMAL);
        OrmCountUtil.ormAjax(app, "http://127.0.0.1/x", "c1", 2, "done");
        OrmCountUtil.ormEndApp(app, OrmCountUtil.START_END_NORMAL);
        // cleanAllCache is followed by up to 100 polls of 20 ms (about 2 s), because the four rows
        // may appear after this call returns.
        OrmCountIml.getInstance(app).cleanAllCache();
        // Sorted by type to match rows(); the page event has level 1 and the other three have
        // level 2.
        List<String> expected = Arrays.asList("ormAjax:2", "ormEndApp:2", "ormPage:1", "ormStartApp:2");
        for (int i = 0; i < 100 && rows().size() < 4; i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, rows());

        // the server last asked for both levels every minute
        CountPerfer.getInstance(app).setTime1(1);
        CountPerfer.getInstance(app).setTime2(1);
        NetworkUtil.getNetworkInfo(app);
        // Synchronized because the dispatcher adds from the server's threads while this thread
        // reads the size; a TreeSet also ignores order and the repeats caused by retried rounds.
        Set<String> tried = Collections.synchronizedSet(new TreeSet<String>());
        down.setDispatcher(server(tried, null));
        down.start(InetAddress.getByName("127.0.0.1"), 0);
        PreferCIUtils.getInstance(app).storeRootUrl(down.url("/").toString());
        PreferCIUtils.getInstance(app).storeUploadOrmLogUrl(down.url("/log").toString());
        // Creating the service starts the loop that nextRound advances.
        Robolectric.buildService(OrmCountService.class).create();

        // the server drops the upload: the round fails and the events stay for the next one
        for (int i = 0; i < 30 && tried.size() < 4; i++) {
            nextRound();
        }
        assertEquals(new TreeSet<>(expected), tried);
        assertEquals(expected, rows());

        Set<String> sent = Collections.synchronizedSet(new TreeSet<String>());
        // The reply carries time1 and time2 of 1, the same intervals the test stored earlier.
        up.setDispatcher(server(sent, "{\"model\":{\"data\":{\"time1\":1,\"time2\":1}}}"));
        up.start(InetAddress.getByName("127.0.0.1"), 0);
        PreferCIUtils.getInstance(app).storeUploadOrmLogUrl(up.url("/log").toString());
        // Stops once all four events have arrived and the table is empty, or after 30 rounds.
        for (int i = 0; i < 30 && (sent.size() < 4 || !rows().isEmpty()); i++) {
            nextRound();
        }
        assertEquals(new TreeSet<>(expected), sent);
        assertEquals(0, rows().size());
    }
}
