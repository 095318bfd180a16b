/*
 * Tests what ORMApp and ORM do while the app runs, against one shared instance per JVM. Before
 * each test it rebuilds both for this test's Application if needed and initialises
 * DownloadManager. After each test it clears the login prefs and parses app.json again.
 * signedInPage opens a page with a one-unit idle time and a login URL, signs in and touches the
 * screen to start the idle clock.
 */
package com.zaldavan.orm.lib.cibase.utils;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.cibase.download.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What ORMApp and ORM do while the app runs: the idle timeout, the background notice, show/hide events. */
@RunWith(RobolectricTestRunner.class)
public class ORMAppTest {
    private static final String LOGIN = "citp://www/index.html?login";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * ORMApp and ORM are one object per JVM, started by the first test's Application: start them for this
     * test's Application as the process start does (unless this is that first test).
     */
    @Before
    public void sdkOfThisApp() throws Exception {
        // Only the first test's Application already owns the instances.
        if (ORM.getInstance().getApplication() != app) {
            for (Class<?> c : new Class<?>[]{ORMApp.class, ORM.class}) {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                // Cleared so getInstance builds new instances for this Application.
                instance.set(null, null);
            }
            ORMApp.getInstance(app).onCreate(true);
        }
        DownloadManager.init(app); // as the splash does: logout stops the downloads
    }

    @After
    public void cleanUp() {
        PreferPJUtils.getInstance(app).clean();
        CIGlobalXmlManager.parse(app); // the shipped app.json settings again
    }

    private static JsPage signedInPage(String url) {
        JsPage page = JsPage.open("CI", url, "{}");
        // Together with the 59 s and 1 s steps below, a value of 1 here means one minute of no
        // touch.
        PreferCIUtils.getInstance(page.activity).storeNoActionDuration(1);
        PreferCIUtils.getInstance(page.activity).storeDefaultValueByKey("loginUrl", LOGIN);
        PreferPJUtils.getInstance(page.activity).storeLoginStatus(1);
        // A touch marks the last user action, from which the idle time is counted.
        page.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return page;
    }

    @Test
    public void idleSignedInUserIsLoggedOutToTheLoginPage() throws Exception {
        JsPage login = signedInPage(LOGIN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // already on the login page: it stays
        assertNull(shadowOf(login.activity).getNextStartedActivity());
        assertFalse(login.activity.isFinishing());
        // The login page is torn down before the second page opens.
        login.controller.pause().stop().destroy();

        JsPage page = signedInPage("citp://www/index.html");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.activity.isFinishing());
        Intent next = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(LOGIN, next.getStringExtra("extra_url"));
        assertEquals(0, PreferPJUtils.getInstance(app).getLoginStatus());
    }

    @Test
    public void backgroundNoticeAndShowHideEventsToThePage() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        // Clears the recorded scripts, so lastCall looks only at scripts sent from now on.
        page.newScripts();
        page.controller.pause().stop();
        assertNotNull(JsPage.lastCall(page.newScripts(), "window.cbOnAppHide"));
        // Real time, because this timer's wait is not run by looper idling.
        Thread.sleep(1200); // AtyModule's timer
        JsPage.idle();
        assertTrue(ShadowToast.showedToast(DeviceUtils.getAppName(app) + " is running in the background"));
        page.controller.start().resume();
        assertNotNull(JsPage.lastCall(page.newScripts(), "window.cbOnAppShow"));
    }
}
