/*
 * Calls the cipAliPay methods from a page and checks the arrays handed to cipCallback.callback.
 * pay and login answer off the test thread, so answer polls the page's new scripts. certify
 * answers when the page activity resumes. Its result is whatever a scheme link delivered to
 * NtFragActivity while the page was paused. The certify cases are a passed link, a resume with no
 * link, and an empty certify id.
 */
package com.zaldavan.orm.lib.ci.plugin.alipay;

import android.content.Intent;
import android.net.Uri;

import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CIPAliPayTest {

    /** Waits for the page's callback made from the pay/auth task's thread. */
    private static JSONArray answer(JsPage page) throws Exception {
        JSONArray got = null;
        for (int i = 0; i < 250 && got == null; i++) {
            Thread.sleep(20);
            got = JsPage.lastCall(page.newScripts(), "cipCallback.callback");
        }
        return got;
    }

    @Test
    public void payAndLoginGiveThePageTheCancelledResult() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        page.newScripts();
        page.call("cipAliPay", "pay", "app_id=1&biz_content=x", JsPage.CALLBACK);
        // The pay answer's third element is a JSON string, and its resultStatus is checked.
        JSONObject pay = new JSONObject(answer(page).getString(2));
        assertEquals("6001", pay.getString("resultStatus"));

        page.call("cipAliPay", "login", "apiname=auth", JsPage.CALLBACK);
        JSONArray login = answer(page);
        // login calls back with "1" followed by a JSON string whose result object is empty.
        assertEquals("1", login.getString(2));
        JSONObject result = new JSONObject(login.getString(3));
        assertEquals("6001", result.getString("resultStatus"));
        assertEquals(0, result.getJSONObject("result").length());
    }

    @Test
    public void certifyAnswersOnResumeWithTheResultTheSchemeLinkBrought() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        // getCertifyBizCode both returns FACE and sends it to the callback.
        assertEquals("FACE", page.call("cipAliPay", "getCertifyBizCode", JsPage.CALLBACK));
        assertEquals("FACE", page.lastCallback().getString(2));
        page.newScripts();

        // the verification goes on in the Alipay app; its answer comes back through the app's scheme
        page.call("cipAliPay", "certify", "FACE", "cid1", "https://certify", JsPage.CALLBACK);
        // The page is paused before the link arrives, and nothing may be sent to the callback
        // while paused.
        page.controller.pause();
        assertNull(JsPage.lastCall(page.newScripts(), "cipCallback.callback"));
        // Starting NtFragActivity with this ACTION_VIEW link is how the result reaches the plugin;
        // the link's query string comes back as the callback's last element.
        Robolectric.buildActivity(NtFragActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("com.zaldavan.orm.lib.ci://alipaycertify?passed=T"))).setup();
        page.controller.resume();
        List<String> s = page.newScripts();
        assertEquals("[\"1001\",false,\"9000\",\"passed=T\"]", JsPage.lastCall(s, "cipCallback.callback").toString());

        // back without an answer: cancelled
        page.call("cipAliPay", "certify", "FACE", "cid2", "https://certify", JsPage.CALLBACK);
        // A pause and resume with no link in between answers 6001 with an empty query.
        page.controller.pause().resume();
        assertEquals("[\"1001\",false,\"6001\",\"\"]", page.lastCallback().toString());
        // An empty certify id answers at once with 4000 and no query element, with no pause
        // needed.
        page.call("cipAliPay", "certify", "FACE", "", "https://certify", JsPage.CALLBACK);
        assertEquals("[\"1001\",false,\"4000\"]", page.lastCallback().toString());
    }
}
