package com.zaldavan.orm.lib.ci.cic;

import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebViewClient;

import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Links and load errors in CIWebViewClient, the page's JS dialogs in CIChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class WebClientsTest {

    @Test
    public void linksBecomeIntentsOrTemplatePagesAndAFailedLoadShowsTheErrorPage() {
        JsPage page = JsPage.open("citp://www/index.html");
        WebViewClient client = page.webView.getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:10086"));
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        client.shouldOverrideUrlLoading(page.webView, "sms:10086?body=hi");
        Intent sms = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("10086", sms.getStringExtra("address"));
        assertEquals("hi", sms.getStringExtra("sms_body"));

        client.shouldOverrideUrlLoading(page.webView, "mailto:help@example.test");
        assertEquals("mailto:help@example.test", shadowOf(page.activity).getNextStartedActivity().getDataString());

        client.shouldOverrideUrlLoading(page.webView, "citp://www/config/app.json");
        assertEquals("file:///android_asset/www/config/app.json", shadowOf(page.webView).getLastLoadedUrl());

        client.onReceivedError(page.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://unreachable.test/");
        assertEquals("file:///android_asset/orm404/404.html", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void inZipModeATemplateLinksQueryBecomesTheLoadedPagesSearch() {
        JsPage page = JsPage.open("citp://www/index.html");
        ORM.getInstance().init(page.activity.getApplication(), false);
        try {
            page.webView.getWebViewClient().shouldOverrideUrlLoading(page.webView, "citp://www/list.html?name=O'Brien");
            RecordingWebView.scripts.clear();
            page.webView.getWebViewClient().onPageFinished(page.webView, shadowOf(page.webView).getLastLoadedUrl());
            JsPage.idle();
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

        JsResult alert = new JsResult(r -> { });
        chrome.onJsAlert(page.webView, url, "Saved", alert);
        answer("Saved", true);
        assertTrue(alert.getResult());

        JsResult confirm = new JsResult(r -> { });
        chrome.onJsConfirm(page.webView, url, "Delete?", confirm);
        answer("Delete?", false);
        assertFalse(confirm.getResult());

        JsPromptResult prompt = new JsPromptResult(r -> { });
        chrome.onJsPrompt(page.webView, url, "Go on?", "", prompt);
        answer("Go on?", true);
        assertTrue(prompt.getResult());
    }

    private static void answer(String message, boolean ok) {
        ChooseDialog dialog = (ChooseDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, dialog.getContentTxt().getText().toString());
        (ok ? dialog.getOKTxt() : dialog.getCancelTxt()).performClick();
    }
}
