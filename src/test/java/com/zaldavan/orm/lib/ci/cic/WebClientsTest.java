package com.zaldavan.orm.lib.ci.cic;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.Cert;
import com.zaldavan.orm.base.utils.CertUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links and load errors in CIWebViewClient, the page's JS dialogs in CIChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    @Test
    public void linksBecomeIntentsOrTemplatePagesAndAFailedLoadShowsTheErrorPage() {
        JsPage page = JsPage.open("citp://www/index.html");
        WebViewClient client = page.webView.getWebViewClient();

        // Returning true means the client handled the link; the tel: URI is expected unchanged as
        // the data of an ACTION_DIAL intent.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:10086"));
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // The number is taken from the part before '?', and the body query parameter goes to the
        // sms_body extra.
        client.shouldOverrideUrlLoading(page.webView, "sms:10086?body=hi");
        Intent sms = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("10086", sms.getStringExtra("address"));
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // A mailto: link is expected to start an activity whose data is the same URI.
        client.shouldOverrideUrlLoading(page.webView, "mailto:help@example.test");
        assertEquals("mailto:help@example.test", shadowOf(page.activity).getNextStartedActivity().getDataString());

        client.shouldOverrideUrlLoading(page.webView, "citp://www/config/app.json");
        assertEquals("file:///android_asset/www/config/app.json", shadowOf(page.webView).getLastLoadedUrl());

        // A host-lookup error is expected to replace the page with the asset orm404/404.html.
        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://unreachable.test/");
        assertEquals("file:///android_asset/orm404/404.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void aGetToATrustedHostIsLoadedByTheAppsClientWithItsHeadersAndType() throws Exception {
        // Builds the server's TLS identity: the test certificate and its PKCS#8 EC key from test
        // resources go into an in-memory PKCS12 keystore protected by this password.
        char[] password = "secret12".toCharArray();
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(getClass().getResourceAsStream("/localhost.cer"));
        String pem = new Scanner(getClass().getResourceAsStream("/localhost.key")).useDelimiter("\\A").next();
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""))));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("localhost", key, password, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        // The second argument turns off proxy tunnelling, so the server speaks TLS directly.
        server.useHttps(tls.getSocketFactory(), false);
        // Only one response is queued, so a request count of 1 at the end also shows the POST
        // never reached the server.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<p>hi</p>"));
        // Port 0 lets the system pick a free port on the loopback address; URLs use the name
        // localhost so they match the certificate's host.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            JsPage page = JsPage.open("citp://www/index.html");
            // the host's server certificate, where the app's debug certificates go (cache folder ormcert/)
            File cer = new File(DirUtils.getInstance().getCacheDir(), "ormcert/localhost.cer");
            cer.getParentFile().mkdirs();
            // REPLACE_EXISTING lets the copy succeed when a file from an earlier run is already in
            // the cache folder.
            Files.copy(getClass().getResourceAsStream("/localhost.cer"), cer.toPath(), StandardCopyOption.REPLACE_EXISTING);
            CertUtils certs = CertUtils.getInstance(page.activity);
            // The debug field is private, so it is set by reflection to enable the cache-folder
            // certificates.
            ReflectionHelpers.setField(certs, "debug", true);
            // Registers the copied file for host localhost on the server's port, which is the host
            // and port of the request URL below.
            certs.getCerts().add(new Cert("localhost.cer", "cer", "", "", "", "", "localhost", String.valueOf(server.getPort())));
            WebViewClient client = page.webView.getWebViewClient();
            String url = "https://localhost:" + server.getPort() + "/page.html";

            // The MIME type comes from the server's Content-Type header, and takeRequest shows the
            // request's own Accept header was forwarded.
            WebResourceResponse response = client.shouldInterceptRequest(page.webView, request("GET", url));
            assertEquals("text/html", response.getMimeType());
            assertEquals("text/html", server.takeRequest().getHeader("Accept"));
            // a form post is left to the WebView: its body can't be sent again
            assertNull(client.shouldInterceptRequest(page.webView, request("POST", url)));
            // Still one request: the POST was not sent by the app.
            assertEquals(1, server.getRequestCount());
        } finally {
            // Shut down in finally so the server's port is freed even when an assertion fails.
            server.shutdown();
        }
    }

    /**
     * A minimal main-frame request, neither a redirect nor a gesture, carrying a single Accept
     * header.
     */
    private static WebResourceRequest request(final String method, final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "text/html"); }
        };
    }

    @Test
    public void inZipModeATemplateLinksQueryBecomesTheLoadedPagesSearch() {
        JsPage page = JsPage.open("citp://www/index.html");
        // The test's name marks init with false as zip mode; the finally block restores true so
        // later tests run in the usual mode.
        ORM.getInstance().init(page.activity.getApplication(), false);
        try {
            page.webView.getWebViewClient().shouldOverrideUrlLoading(page.webView, "citp://www/list.html?name=O'Brien");
            // Clears the shared list so the search below sees only scripts run for the finished
            // load.
            RecordingWebView.scripts.clear();
            page.webView.getWebViewClient().onPageFinished(page.webView, shadowOf(page.webView).getLastLoadedUrl());
            JsPage.idle();
            // The query is expected verbatim inside double quotes, with the apostrophe left as it
            // is.
            assertTrue(RecordingWebView.scripts.contains("window.location.search=\"?name=O'Brien\""));
        } finally {
            ORM.getInstance().init(page.activity.getApplication(), true);
        }
    }

    @Test
    public void alertConfirmAndPromptShowTheirDialogs() {
        JsPage page = JsPage.open("citp://www/index.html");
        CIChromeClient chrome = page.webView.getChromeClient();
        String url = page.webView.getUrl();

        // Each JsResult gets a no-op receiver; answer() clicks a dialog button, and getResult then
        // reports which one.
        JsResult alert = new JsResult(r -> { });
        chrome.onJsAlert(page.webView, url, "Saved", alert);
        answer("Saved", true);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(page.webView, url, "Delete?", confirm);
        // Cancel on the confirm dialog must leave the result false.
        answer("Delete?", false);
        assertFalse(confirm.getResult());

        JsPromptResult prompt = new JsPromptResult(r -> { });
        // A prompt whose message lacks the bridge prefix that JsPage.callFrom adds is expected to
        // show a dialog like confirm instead of reaching a plugin.
        chrome.onJsPrompt(page.webView, url, "Go on?", "", prompt);
        answer("Go on?", true);
        assertTrue(prompt.getResult());
    }

    /**
     * Takes the latest dialog, checks that it is showing with the given message, then clicks OK or
     * Cancel.
     */
    private static void answer(String message, boolean ok) {
        ChooseDialog dialog = (ChooseDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, dialog.getContentTxt().getText().toString());
        (ok ? dialog.getOKTxt() : dialog.getCancelTxt()).performClick();
    }
}
