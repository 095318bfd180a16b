/*
 * Checks the cipBaiduOCR recognition methods from a page. Before initOCR, a recognition answers
 * "0" with an empty string. After initOCR with two keys, each method opens the OCR camera screen
 * for a result with its own content type. recognise hands the camera screen's result back to the
 * page. It then checks that the callback carries status "1", a JSON object and the camera's output
 * path.
 */
package com.zaldavan.orm.lib.ci.plugin.baiduorc;

import android.Manifest;
import android.app.Activity;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CIPBaiduOCRTest {

    /** Calls an OCR method from the page, runs the camera it opened and returns what the page got. */
    private static JSONArray recognise(JsPage page, String method, String contentType, Object... args) throws Exception {
        // All arguments, the callback included, go through as the method's parameters.
        page.call("cipBaiduOCR", method, args);
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(contentType, started.intent.getStringExtra("contentType"));
        Activity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(camera).getResultCode(),
                shadowOf(camera).getResultIntent());
        JSONArray got = page.lastCallback();
        assertEquals("1", got.getString(2));
        // Only checks that the fourth element parses as a JSON object; its fields are not
        // examined.
        new JSONObject(got.getString(3));
        // The path answered must be the same outputFilePath the plugin gave the camera screen.
        assertEquals(started.intent.getStringExtra("outputFilePath"), got.getString(4));
        return got;
    }

    @Test
    public void recognitionAfterInitOpensTheCameraAndReturnsStatusJsonAndPath() throws Exception {
        // Camera permission is granted up front, since the test expects the camera screen to be
        // started directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        JsPage page = JsPage.open("citp://www/index.html");
        page.call("cipBaiduOCR", "generalOCR", JsPage.CALLBACK);
        assertEquals("[\"1001\",false,\"0\",\"\"]", page.lastCallback().toString());

        page.call("cipBaiduOCR", "initOCR", "ak", "sk", JsPage.CALLBACK);
        assertEquals("[\"1001\",false,\"1\"]", page.lastCallback().toString());
        recognise(page, "generalOCR", "general", JsPage.CALLBACK);
        // idcardOCR with "1" asks the camera for IDCardBack.
        recognise(page, "idcardOCR", "IDCardBack", "1", JsPage.CALLBACK);
        recognise(page, "bankcardOCR", "bankCard", JsPage.CALLBACK);
        recognise(page, "passportOCR", "passport", JsPage.CALLBACK);
    }
}
