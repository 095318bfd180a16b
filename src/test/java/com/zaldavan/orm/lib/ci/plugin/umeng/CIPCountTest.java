/*
 * Checks that cipCount calls from a page reach the analytics SDK only after an app key is in the
 * package's meta-data and the count factory is initialised. It also checks that the activity's
 * pause and resume are reported, and it reads everything reported back, in order, from the log tag
 * MobclickAgent.
 */
package com.zaldavan.orm.lib.ci.plugin.umeng;

import android.app.Application;

import com.umeng.commonsdk.UMConfigure;
import com.zaldavan.orm.base.three.ICountFactory;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CIPCountTest {

    @After
    public void tearDown() {
        UMConfigure.isInit = false; // the key set here must not reach other tests
    }

    /** What the analytics SDK was handed, as the stand-in notes it. */
    private static List<String> reported() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void pageEventsAndPauseResumeReachTheAnalyticsOnlyWithAnAppKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JsPage page = JsPage.open("citp://www/index.html");
        // Before any key is set, an event reports nothing.
        page.call("cipCount", "onEvent", "open");
        assertEquals(new ArrayList<String>(), reported());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(Umeng.cip_umeng_count_appkey, "testkey");
        ICountFactory.getInstance(app).init(app);
        // The JSON attributes {"from":"home"} are expected as the map {from=home} and a plain
        // string label as is; onEventDuration is expected as onEventValue with its attributes and
        // the duration 30.
        page.call("cipCount", "onEvent", "login", "{\"from\":\"home\"}");
        page.call("cipCount", "onEvent", "share", "chat");
        page.call("cipCount", "onEventDuration", "pay", "{\"sum\":\"5\"}", "30");
        // Pause then resume adds onPause and onResume entries, each named by the activity's class.
        page.controller.pause().resume();

        String activity = page.activity.getClass().getName();
        assertEquals("[onEvent login {from=home}, onEvent share chat, onEventValue pay {sum=5} 30, onPause " + activity
                + ", onResume " + activity + "]", reported().toString());
    }
}
