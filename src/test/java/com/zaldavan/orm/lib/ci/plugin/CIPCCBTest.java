/*
 * Drives the cipCCB plugin's pay method from a page under Robolectric and follows it across two
 * screens. The first screen is the permission bridge activity, and its all-granted result lets the
 * flow go on. The second is the payment SDK web view, started for a result. The test checks the
 * extras the plugin put on that intent, some taken straight from the arguments and some unpacked
 * from the JSON parameter string. It then feeds the SDK screen's result back to the page and
 * checks the callback array.
 */
package com.zaldavan.orm.lib.ci.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zaldavan.orm.base.permission.bridge.BridgeActivity;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import ccbgovpay.ccb.llbt.ccbpaylibrary.SDKWebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CIPCCBTest {

    @Test
    public void payAsksItsPermissionsOpensTheCcbScreenAndReturnsItsCancelledResult() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        page.call("cipCCB", "pay", "2", "app://back", "https://ccb.example/pay",
                "{\"Tprt_Mode\":\"1\",\"Tprt_Parm\":\"p\",\"Bsn_Data\":\"d\"}", JsPage.CALLBACK);

        // The payment screen is looked for only after the bridge reports back, so the first
        // started intent must be the bridge.
        Intent request = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(BridgeActivity.class.getName(), request.getComponent().getClassName());
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, request).setup().get();
        String[] asked = shadowOf(bridge).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // Granting in the shadow application and passing an all-granted array with request code 1
        // together act as the user accepting; the idle runs before the next started activity is
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        bridge.onRequestPermissionsResult(1, asked, granted);
        JsPage.idle();

        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(SDKWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("2", started.intent.getStringExtra("versionflag"));
        assertEquals("app://back", started.intent.getStringExtra("Back_Url"));
        assertEquals("https://ccb.example/pay", started.intent.getStringExtra("url"));
        // Tprt_Mode and Bsn_Data are not separate call arguments; they come out of the JSON string
        // argument as separate extras.
        assertEquals("1", started.intent.getStringExtra("Tprt_Mode"));
        assertEquals("d", started.intent.getStringExtra("Bsn_Data"));

        // The SDK activity is built from the same intent, and whatever result code and data setup
        // left on it are handed back to the page; the expected callback ends with an empty string.
        Activity ccb = Robolectric.buildActivity(SDKWebViewActivity.class, started.intent).setup().get();
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(ccb).getResultCode(), shadowOf(ccb).getResultIntent());
        assertEquals("[\"1001\",false,\"\"]", page.lastCallback().toString());
    }
}
