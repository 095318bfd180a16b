/*
 * Tests UploadServiceManager with UploadService bound in-process and a MockWebServer as the upload
 * server. The dispatcher answers /register with a chunk URL and task id, answers getLastUploadPos
 * with how much it holds, and appends any other request's body if its startPos equals that amount.
 * A broadcast receiver collects states and progress from the service's broadcasts. The tests wait
 * on these lists and on the stored bytes, since uploading runs off the test thread.
 */
package com.zaldavan.orm.lib.cibase.upload;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zaldavan.orm.lib.cibase.download.DownloadServiceTest;
import com.zaldavan.orm.lib.cibase.upload.aidl.UploadInfo;
import com.zaldavan.orm.lib.cibase.upload.aidl.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {
    private final MockWebServer server = new MockWebServer();
    /** What the server holds of the file; it already has the first 10000 bytes. */
    private final ByteArrayOutputStream stored = new ByteArrayOutputStream();
    /**
     * Thread-safe lists, filled by the receiver while the waiting loops read them.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    /**
     * Read on the server's dispatch thread and set by the test, hence volatile.
     */
    private volatile String chunkReply = "UP-00000";
    private byte[] data;
    private UploadServiceManager manager;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 100000 seeded random bytes; the first 10000 are stored already, so the upload has to
        // resume at 10000.
        data = new byte[100000];
        new Random(7).nextBytes(data);
        stored.write(data, 0, 10000);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String base = "http://127.0.0.1:" + server.getPort() + "/up/";
                if (path.startsWith("/register")) {
                    // Points the upload at /up/ on this server with fid=9 and task id t9.
                    return json("{\"code\":\"UP-00000\",\"URL\":\"" + base + "\",\"PARAM\":\"fid=9\",\"ID\":\"t9\"}");
                } else if (path.startsWith("/up/getLastUploadPos.msp")) {
                    // START and END both give the held size, the position to resume from.
                    return json("{\"code\":\"UP-00000\",\"START\":" + stored.size() + ",\"END\":" + stored.size() + "}");
                }
                // Any other path is a chunk; a missing startPos would throw NumberFormatException
                // here.
                int start = Integer.parseInt(request.getRequestUrl().queryParameter("startPos"));
                // A configured error code or a chunk not starting at the held size is refused, and
                // nothing is stored.
                if (!"UP-00000".equals(chunkReply) || start != stored.size()) {
                    return json("{\"code\":\"" + chunkReply + "\"}");
                }
                byte[] chunk = request.getBody().readByteArray();
                stored.write(chunk, 0, chunk.length);
                MockResponse r = json("{\"code\":\"UP-00000\"}");
                // the reply to the first chunk is slow, so that the upload can be paused meanwhile
                return stored.size() == 10000 + chunk.length ? r.setHeadersDelay(2, TimeUnit.SECONDS) : r;
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // The anonymous filter subclass adds the progress action to the status action.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UploadInfo info = UploadInfo.unmarshall(intent.getByteArrayExtra("extra_object"));
                if (UploadService.ACTION_UPLOAD_PROGRESS.equals(intent.getAction())) {
                    progress.add(info.getProgress());
                } else {
                    states.add(info.getState());
                }
            }
        }, new IntentFilter(UploadService.ACTION_UPLOAD_STATUS) {{ addAction(UploadService.ACTION_UPLOAD_PROGRESS); }});
        // the upload binder as ORM.initDelayedModules starts it, bound to the service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
                Robolectric.buildService(UploadService.class).create().get().onBind(new Intent()));
        // Clears the singleton so the manager is built and bound anew for this test's application.
        ReflectionHelpers.setStaticField(UploadServiceManager.class, "manager", null);
        manager = UploadServiceManager.getInstance(app);
        // The list is loaded asynchronously; the manager is used only after it is there.
        DownloadServiceTest.waitFor(() -> manager.getUploadInfoList() != null, () -> { });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }

    /**
     * Writes the test bytes to a file named after id and registers it for upload at /register.
     */
    private UploadInfo add(String id) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "video" + id + ".mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        UploadInfo info = new UploadInfo();
        info.setUploadId(id);
        info.setUploadName("video");
        info.setUrl("http://127.0.0.1:" + server.getPort() + "/register");
        info.setLocalUrl(file.getPath());
        assertTrue(manager.createUploadInfo(info));
        return info;
    }

    /**
     * Pausing during the slow first reply must give state 5. Resuming must then finish with state
     * 1, the server holding every byte and the last progress at 100. Delete removes the entry.
     */
    @Test
    public void resumesFromTheServerPositionInChunksWithPauseAndDelete() throws Exception {
        add("101");
        DownloadServiceTest.waitFor(() -> stored.size() > 10000, () -> { });
        manager.pause("101", true);
        DownloadServiceTest.waitFor(() -> states.contains(5), () -> { });
        assertFalse(manager.isUpLoading("101"));
        assertEquals("101", manager.getUploadInfoList().get(0).getUploadId());

        manager.upload("101");
        DownloadServiceTest.waitFor(() -> states.contains(1), () -> { });
        assertArrayEquals(data, stored.toByteArray());
        assertTrue(progress.size() >= 2);
        assertEquals(100f, progress.get(progress.size() - 1), 0.01f);
        assertEquals(1, manager.getUploadInfo("101").getState());

        manager.delete("101");
        assertNull(manager.getUploadInfo("101"));
    }

    @Test
    public void aServerErrorMarksTheUploadFailed() throws Exception {
        // Every chunk is refused with UP-00500.
        chunkReply = "UP-00500";
        add("102");
        DownloadServiceTest.waitFor(() -> states.contains(-1), () -> { });
        UploadInfo failed = manager.getUploadInfo("102");
        assertEquals(-1, failed.getState());
        assertEquals(UploadInfoResolver.FLAG_FAILURE, failed.getErrorFlag());
        assertFalse(manager.hasUpLoading());
    }
}
