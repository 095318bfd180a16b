/*
 * The service is started first so it is running when the hide and show broadcasts arrive.
 * Robolectric's main-looper clock is then advanced between them, and only a hidden time past two
 * hours may lead to a new request to the update service.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The background re-check (defaultCheckUpdateType "1") and cipWidget.checkUpdate from a page. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckUpdateServiceTest extends UpdateCheckTestBase {
    private ShadowNotificationManager notifications;

    @Before
    public void reCheckOn() {
        // The base class's setUp runs before this, so app is already set when the re-check mode is
        // stored.
        PreferCIUtils.getInstance(app).storeDefaultValueByKey("defaultCheckUpdateType", "1");
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void appShownAfterTwoHoursIsReCheckedAndTheDownloadNotified() throws Exception {
        // The first queued reply answers the check with a newer app, and the second serves the APK
        // body.
        server.enqueue(reply("1000", newerApp(url("/app.apk"), 0, 0), null));
        server.enqueue(new MockResponse().setBody("APK v2"));
        startService();
        // Two hours and one minute is just past the limit; the next test uses 119 minutes to stay
        // under it.
        hiddenFor(Duration.ofHours(2).plusMinutes(1));
        updateDialog().getOKTxt().performClick();

        // Confirming starts the download, which first posts a progress notification at 0%; the
        // notification is gone by the time UpdatePermissionActivity has been started.
        Notification progress = notifications.getAllNotifications().get(0);
        assertEquals("Downloading the new version: 0%", shadowOf(progress).getContentText().toString());
        started(UpdatePermissionActivity.class);
        assertEquals(0, notifications.size());
    }

    @Test
    public void appShownWithinTwoHoursIsNotReChecked() throws Exception {
        startService();
        hiddenFor(Duration.ofMinutes(119));
        // The looper run and the half-second sleep give any re-check time to reach the server
        // before the requests are counted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void pageRunsTheCheckThroughCipWidget() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        PreferCIUtils.getInstance(app).storeCheckUpdateUrl(url("/checkUpdate"));
        server.enqueue(reply("1000", null, null));
        page.call("cipWidget", "checkUpdate", "1");
        // The service is created from the start intent the page call sent and given one start
        // command, and the test then waits for the completion toast.
        startService().startCommand(0, 1);
        waitFor(() -> "Update check complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.getRequestCount());
    }

    /** The app goes to the background and comes back after a while (ORM's local broadcasts). */
    private void hiddenFor(Duration duration) {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent("action.activity.hide"));
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        broadcasts.sendBroadcast(new Intent("action.activity.show"));
    }
}
