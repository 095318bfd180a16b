/*
 * Checks the JS bridge in both directions through JsPage. A call passed in as the page's prompt
 * message must reach the plugin method, and its return value comes back as the prompt result,
 * while asynchronous answers and events are read from the scripts the WebView was asked to run.
 * One test follows a camera-permission call through the permission BridgeActivity, and another
 * checks that the bridge scripts are injected again after a later page load.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.zaldavan.orm.base.permission.bridge.BridgeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: a page's plugin calls reach the plugin, and what the plugin sends back reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    @Test
    public void pluginCallReachesTheMethodAndItsReturnValueGoesBack() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        page.call("cipWidget", "setKeyValue", "city", "Lyon");
        // A synchronous round trip: the value stored by setKeyValue on this page comes back as the
        // prompt's string result of getKeyValue.
        assertEquals("Lyon", page.call("cipWidget", "getKeyValue", "city"));
    }

    @Test
    public void permissionMethodRunsAfterTheGrant() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        // Discards the scripts of the initial load, so the null check below sees only what this
        // call produced.
        page.newScripts();
        // Before the camera permission is granted, the call returns null and sends no callback; it
        // is expected to start an activity that asks for the permission.
        assertNull(page.call("cipBaiduOCR", "generalOCR", JsPage.CALLBACK));
        assertNull(JsPage.lastCall(page.newScripts(), "cipCallback.callback"));

        // The intent that call started is replayed into a real BridgeActivity, and the grant is
        // set in the shadow application before the result is delivered by hand, so the deferred
        // method then runs.
        Intent request = shadowOf(page.activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.buildActivity(BridgeActivity.class, request).setup().get().onRequestPermissionsResult(1,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // the method ran: the OCR engine is not initialised, so it answers "0"
        assertEquals("[\"1001\",false,\"0\",\"\"]", JsPage.lastCall(page.newScripts(), "cipCallback.callback").toString());
    }

    @Test
    public void pageGetsCallbacksEventsAndTheScriptsAfterEachLoad() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        // The bridge scripts must already be among those run for the first load.
        assertInjected(page.newScripts());

        page.call("cipWidget", "getAppInfo", JsPage.CALLBACK);
        // Callback arguments are [taskId, permanent, values...], so index 2 is the first value,
        // here a JSON string holding appBundleId.
        JSONObject info = new JSONObject(page.lastCallback().getString(2));
        assertEquals(page.activity.getPackageName(), info.getString("appBundleId"));

        page.call("cipWidget", "bindButton", "back");
        // After bindButton "back", a back key press on the WebView is expected to be reported to
        // the page as onNavButtonClick("back").
        page.webView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("back", JsPage.lastCall(page.newScripts(), "cipWidget.onNavButtonClick").getString(0));

        // A second load is simulated by calling onPageStarted and onPageFinished by hand with a
        // URL that differs only in its query.
        String next = "file:///android_asset/www/index.html?next";
        page.webView.getWebViewClient().onPageStarted(page.webView, next, null);
        page.webView.getWebViewClient().onPageFinished(page.webView, next);
        assertInjected(page.newScripts());
    }

    /**
     * Joins all scripts so each marker may come from any of them, in any order.
     */
    private static void assertInjected(List<String> scripts) {
        String all = String.join("\n", scripts);
        assertTrue(all.contains("var cipCallback"));
        assertTrue(all.contains("cipWidget.getAppInfo=function"));
        assertTrue(all.contains("if(setupV2){setupV2()}"));
    }
}
