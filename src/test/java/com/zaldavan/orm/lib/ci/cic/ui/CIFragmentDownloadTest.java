/*
 * Checks that a download started from a page's WebView shows MyDownloadDialog, runs its progress
 * to 100 percent against a local MockWebServer, and that the confirm button then opens a PDF in
 * the document reader fragment or starts an APK install and finishes the page. Each call of the
 * download helper queues exactly one 50000-byte response, so each download needs its own enqueue.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.DownloadListener;

import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.cibase.download.DownloadServiceTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CIFragmentDownloadTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private MyDownloadDialog download(JsPage page, String name, String mimetype) throws Exception {
        // The body length matches the contentLength passed to onDownloadStart, so a finished
        // download is 50000 bytes, as the saved PDF is checked to be.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[50000])));
        DownloadListener listener = shadowOf(page.webView).getDownloadListener();
        listener.onDownloadStart("http://127.0.0.1:" + server.getPort() + "/files/" + name, "UA", "", mimetype, 50000);
        final MyDownloadDialog dialog = (MyDownloadDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The confirm button turning visible marks the end of the download; the progress checks
        // after it rely on that.
        DownloadServiceTest.waitFor(() -> dialog.getConfirmButton().getVisibility() == View.VISIBLE, () -> { });
        assertEquals(100, dialog.getProgressBar().getProgress());
        assertEquals("100%", dialog.getProgressText().getText().toString());
        return dialog;
    }

    @Test
    public void pageDownloadOpensTheDocumentOrInstallsTheApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadServiceTest.freshDirs(app);
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        JsPage page = JsPage.open("citp://www/index.html");

        MyDownloadDialog dialog = download(page, "report.pdf", "application/pdf");
        // The file's MIME type picks the button label: Open for the PDF, Install for the APK.
        assertEquals("Open", dialog.getConfirmButton().getText().toString());
        dialog.getConfirmButton().performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("com.zaldavan.orm.lib.ci.plugin.documentreader.PdfFragment", open.getStringExtra("extra_frag_class"));
        String pdf = new org.json.JSONObject(open.getStringExtra("extra_page_args")).getString("url");
        assertEquals(50000, new java.io.File(pdf).length());

        dialog = download(page, "app.apk", "application/vnd.android.package-archive");
        assertEquals("Install", dialog.getConfirmButton().getText().toString());
        dialog.getConfirmButton().performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Starting the install also finishes the page that started the download.
        assertTrue(page.activity.isFinishing());
    }
}
