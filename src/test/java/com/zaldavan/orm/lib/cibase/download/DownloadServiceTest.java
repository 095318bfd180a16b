/*
 * Runs one download end to end. A random APK-sized buffer is served by MockWebServer in byte
 * ranges, FileDownloader's own service is bound in-process, and intents the app starts are handed
 * to DownloadService through the deliver step. The download is created through DlFactory and
 * paused once bytes arrive. The test then waits until FileDownloader's worker threads are idle and
 * resumes it. It checks that the file matches the buffer, the last request resumed past zero, the
 * notification offers install, the record is scoped to the user id, delete removes it, and a new
 * parallel count reaches the pool. freshDirs and waitFor are also used by DownloadActivityTest.
 */
package com.zaldavan.orm.lib.cibase.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zaldavan.orm.base.dl.DlFactory;
import com.zaldavan.orm.base.dl.DownloadInfo;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.DirUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Serves data in the ranges FileDownloader asks for; the first open range is slow, so that it can be paused. */
    static void serve(MockWebServer server, final byte[] data) throws Exception {
        // Every request must carry a Range header of the form "bytes=a-b" or "bytes=a-";
        // substring(6) drops "bytes=". Splitting with limit -1 keeps the empty end of an open
        // range, so "bytes=0-" on 131072 bytes serves 0-131071 with a 206 status. The ETag stays
        // the same on every reply.
        server.setDispatcher(new Dispatcher() {
            // Only the first open-ended request is throttled, to 4 KiB per 100 ms: 128 KiB then
            // takes about 32 × 100 ms = 3.2 s, long enough to pause it. Later requests go at full
            // speed.
            boolean slowed;

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                MockResponse r = new MockResponse().setHeader("ETag", "\"v1\"");
                String[] ab = range.substring(6).split("-", -1);
                int from = Integer.parseInt(ab[0]);
                int to = ab[1].isEmpty() ? data.length - 1 : Integer.parseInt(ab[1]);
                r.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + data.length)
                        .setBody(new Buffer().write(data, from, to + 1 - from));
                if (!slowed && ab[1].isEmpty()) {
                    slowed = true;
                    r.throttleBody(4 * 1024, 100, TimeUnit.MILLISECONDS);
                }
                return r;
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    /**
     * Each Robolectric test has its own data dir, but DirUtils, FileProvider's roots and DownloadService's
     * folder keep the one of the test that first made them: start them afresh, as a new process would.
     */
    public static void freshDirs(Application app) {
        // Clearing the static instance makes initDirUtils build a new one for this test's app.
        ReflectionHelpers.setStaticField(DirUtils.class, "dirUtils", null);
        DirUtils.initDirUtils(app, true);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(DownloadService.class, "downloadDir", DirUtils.getInstance().getBigFileDir() + "download");
    }

    /**
     * Polls for up to 20 s. Each pass runs step, advances the main looper 20 ms and sleeps 20 ms
     * of real time, so both posted tasks and background threads progress; once the deadline
     * passes, the assertion fails with "timed out".
     */
    public static void waitFor(BooleanSupplier done, Runnable step) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            step.run();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void createPauseResumeCompleteAndDelete() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        DownloadManager.init(app); // as ORM.initDelayedModules does
        freshDirs(app);
        // A seeded Random gives the same 128 KiB on every run.
        byte[] apk = new byte[128 * 1024];
        new java.util.Random(1).nextBytes(apk);
        serve(server, apk);
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1000, 1000, 1000);
        // FileDownloader's own service, bound the way the library binds it
        ServiceController<FileDownloadService.SeparateProcessService> fd =
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create();
        // The library's bindService call now receives the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), fd.get().onBind(new Intent()));
        final ServiceController<DownloadService> svc = Robolectric.buildService(DownloadService.class).create();
        // Drains every started-service intent, but passes only those addressed to DownloadService
        // to svc; any others are dropped.
        final Runnable deliver = () -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (DownloadService.class.getName().equals(i.getComponent().getClassName())) {
                    svc.withIntent(i).startCommand(0, 0);
                }
            }
        };
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the status of each DOWNLOADCHANGE broadcast in the order it arrives.
                statuses.add(((DownloadInfo) intent.getSerializableExtra("info")).status);
            }
        }, new IntentFilter(DownloadManager.DOWNLOADCHANGE));
        // Records created from here on belong to user u1.
        PreferPJUtils.getInstance(app).storeRLUserId("u1");
        final String url = "http://127.0.0.1:" + server.getPort() + "/files/app.apk";
        DlFactory dl = DlFactory.getInstance(app);

        dl.create(url, "App", "r1", null, DownloadInfo.APK, 0, "g1", "G", null, null,
                null, null, null, null, null, null, null, null, "1", "0");
        final DownloadResolver resolver = new DownloadResolver(app);
        // Waits until a record exists and some bytes have been written, so there is something to
        // pause.
        waitFor(() -> {
            DownloadInfo d = resolver.queryDownloadInfoByUrl(url);
            return d != null && d.downloadSize > 0;
        }, deliver);
        final DownloadInfo info = resolver.queryDownloadInfoByUrl(url);
        assertEquals("r1", info.resId);
        dl.pause(info.downloadId);
        // -2 is the paused status.
        waitFor(() -> statuses.contains(-2), deliver);
        assertEquals(-2, resolver.queryDownloadInfoById(info.downloadId).status);
        // The first two broadcasts must carry statuses 1 and 2, in that order.
        assertEquals(java.util.Arrays.asList(1, 2), statuses.subList(0, 2));
        // FileDownloader's paused thread may still be finishing its last read and would overwrite the
        // resumed task's progress, so the resume waits for it as a later tap would
        final Object pool = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(fd.get(), "handler"), "downloadManager"), "mThreadPool");
        final java.util.concurrent.ThreadPoolExecutor threads = ReflectionHelpers.getField(pool, "mThreadPool");
        waitFor(() -> threads.getActiveCount() == 0, deliver);

        dl.start(info.downloadId);
        // -3 is the completed status.
        waitFor(() -> statuses.contains(-3), deliver);
        DownloadInfo done = resolver.queryDownloadInfoById(info.downloadId);
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(new File(done.localPath).toPath()));
        RecordedRequest last = null;
        // takeRequest returns requests in arrival order, so after draining them all, last holds
        // the resumed range request.
        for (int n = server.getRequestCount(); n > 0; n--) {
            last = server.takeRequest();
        }
        // resumed from where it paused
        assertNotEquals("bytes=0-", last.getHeader("Range"));
        // the finished APK is offered for install from its notification
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(info.downloadId);
        // The notification's contentIntent must carry an intent typed as an Android package.
        Intent install = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the record belongs to user u1
        PreferPJUtils.getInstance(app).storeRLUserId("u2");
        // Under another user the same id is not found; u1 is restored so delete can find it.
        assertNull(resolver.queryDownloadInfoById(info.downloadId));
        PreferPJUtils.getInstance(app).storeRLUserId("u1");

        dl.delete(info.downloadId);
        // delete starts DownloadService with an intent; deliver runs it at once, so the record is
        // gone before the check.
        deliver.run();
        assertNull(resolver.queryDownloadInfoById(info.downloadId));

        // a new number of parallel downloads reaches FileDownloader's pool
        dl.setDownloadingCount(4);
        deliver.run();
        waitFor(() -> (int) ReflectionHelpers.getField(pool, "mMaxThreadCount") == 4, deliver);
    }
}
