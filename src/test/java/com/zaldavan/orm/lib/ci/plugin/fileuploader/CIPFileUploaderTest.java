/*
 * Runs cipFileUploader uploads from a page against a local MockWebServer and checks both what
 * reached the server and the events the page got. The dispatcher parses each multipart request
 * into a form map, adds it to chunks, and answers with the status held in reply after the header
 * delay held in delay. Tests set reply and delay before they upload. uploading() watches for the
 * upload thread by its name, and events() reads the scripts recorded by RecordingWebView to list
 * the values sent for one upload id.
 */
package com.zaldavan.orm.lib.ci.plugin.fileuploader;

import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.ci.cic.RecordingWebView;
import com.zaldavan.orm.lib.cibase.download.DownloadServiceTest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CIPFileUploaderTest {
    private final MockWebServer server = new MockWebServer();
    /** The form fields of each chunk the server got, with the file part under "file". */
    private final List<Map<String, String>> chunks = new CopyOnWriteArrayList<>();
    /**
     * The status placed in every reply; it is volatile because the dispatcher reads it on the
     * server's thread.
     */
    private volatile String reply = "1";
    /**
     * Header delay in milliseconds applied to each reply.
     */
    private volatile long delay;
    private byte[] data;
    private JsPage page;
    private String url;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // ISO-8859-1 maps each byte to one char, so the binary file part survives and
                // turns back into identical bytes.
                String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
                Map<String, String> form = new TreeMap<>();
                // Captures each part's name and its value up to the CRLF before the next
                // ------WebKit boundary, skipping an optional filename and Content-Type line.
                Matcher m = Pattern.compile("name=\"(\\w+)\";?(?:filename=\"[^\"]*\")?\r\n(?:Content-Type: [^\r]*\r\n)?\r\n(.*?)\r\n------WebKit",
                        Pattern.DOTALL).matcher(body);
                while (m.find()) {
                    form.put(m.group(1), m.group(2));
                }
                chunks.add(form);
                return new MockResponse().setHeadersDelay(delay, TimeUnit.MILLISECONDS)
                        .setBody("{\"model\":{\"status\":\"" + reply + "\",\"message\":\"ok\"}}");
            }
        });
        // Port 0 lets the system pick a free port, which url is then built from.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        url = "http://127.0.0.1:" + server.getPort() + "/upload";
        data = new byte[70000];
        // A fixed seed produces the same 70000 bytes on every run.
        new Random(3).nextBytes(data);
        File file = new File(DirUtils.getInstance().getCIDir() + "up/photo.jpg");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        page = JsPage.open("citp://www/index.html");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void upload(String id, String path) throws Exception {
        // The JSON object's field reaches the server as a form field, which the first test reads
        // back as name=sample.
        page.call("cipFileUploader", "upload", id, path, url, 0, -1, 1, 30000, 2, "{\"name\":\"sample\"}", 0);
    }

    /**
     * Wraps each matching script's arguments in brackets and parses them as a JSON array, keeping
     * the second value when the first equals id: fn("file1",33) adds "33".
     */
    private static List<String> events(String fn, String id) throws Exception {
        List<String> out = new CopyOnWriteArrayList<>();
        for (String s : RecordingWebView.scripts) {
            if (s.startsWith(fn + "(")) {
                JSONArray a = new JSONArray("[" + s.substring(fn.length() + 1, s.lastIndexOf(')')) + "]");
                if (id.equals(a.getString(0))) {
                    out.add(a.getString(1));
                }
            }
        }
        return out;
    }

    /**
     * True while any thread named ORM-cipUpload exists, so a finished upload shows as that thread
     * being gone.
     */
    private static boolean uploading() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("ORM-cipUpload".equals(t.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits through DownloadServiceTest.waitFor, then calls JsPage.idle() before the test reads
     * the recorded scripts.
     */
    private static void await(java.util.function.BooleanSupplier done) throws Exception {
        DownloadServiceTest.waitFor(done, () -> { });
        JsPage.idle();
    }

    @Test
    public void uploadsInChunksWithProgressAndStatus() throws Exception {
        upload("file1", "ci://up/photo.jpg");
        await(() -> !uploading());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (Map<String, String> chunk : chunks) {
            got.write(chunk.get("file").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The concatenated file parts equal the original bytes, so the file was split but not
        // altered.
        assertArrayEquals(data, got.toByteArray());
        // The 70000 bytes arrive in 3 requests; the first form says chunks=3 and the last says
        // chunk=2, so chunk numbers count from 0.
        assertEquals(3, chunks.size());
        assertEquals("3", chunks.get(0).get("chunks"));
        assertEquals("sample", chunks.get(0).get("name"));
        assertEquals("2", chunks.get(2).get("chunk"));
        assertEquals("[0, 1]", events("cipFileUploader.onUploadStatus", "file1").toString());
        assertEquals("[0, 33, 100]", events("cipFileUploader.onUploadProgress", "file1").toString());
    }

    @Test
    public void closeUploaderStopsTheUpload() throws Exception {
        // Replies are held back 2 s, so the upload is still waiting on its first chunk when it is
        // closed.
        delay = 2000;
        upload("file2", "ci://up/photo.jpg");
        await(() -> chunks.size() == 1);
        page.call("cipFileUploader", "closeUploader", "file2");
        await(() -> !uploading());
        // No second chunk was sent, and no status followed the first 0.
        assertEquals(1, chunks.size());
        assertEquals("[0]", events("cipFileUploader.onUploadStatus", "file2").toString());
    }

    @Test
    public void errorsAreReportedToThePage() throws Exception {
        upload("file3", "ci://up/missing.jpg");
        upload("file4", "");
        // A missing file and an empty path each give a single status, 2, and make no request,
        // since the later chunks.size() of 1 counts only file5.
        assertEquals("[2]", events("cipFileUploader.onUploadStatus", "file3").toString());
        assertEquals("[2]", events("cipFileUploader.onUploadStatus", "file4").toString());
        // a chunk the server refuses ends the upload
        reply = "0";
        upload("file5", "ci://up/photo.jpg");
        await(() -> !uploading());
        // The refused first chunk is the only request; the status goes 0, then 2.
        assertEquals(1, chunks.size());
        assertEquals("[0, 2]", events("cipFileUploader.onUploadStatus", "file5").toString());
    }
}
