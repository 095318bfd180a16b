package com.zaldavan.orm.lib.ci.plugin.jpush;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CIPJPushTest {

    /**
     * Reopened before each test, so calls, preferences and notifications all go through the
     * current page's activity.
     */
    private JsPage page;

    @Before
    public void setUp() {
        page = JsPage.open("citp://www/index.html");
    }

    /**
     * Every plugin call goes through here under the name cipJPush; when JsPage.CALLBACK is passed,
     * the plugin also answers through the callback that lastCallback reads back.
     */
    private String call(String method, Object... args) throws Exception {
        return page.call("cipJPush", method, args);
    }

    private SharedPreferences client() {
        return page.activity.getSharedPreferences("jpush_client", Context.MODE_PRIVATE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushStateIsStoppedResumedAndReported() throws Exception {
        call("stopPush");
        // Right after stopPush the test expects result 0, both as the returned string and in the
        // callback's JSON; after resumePush the same query returns 1.
        assertEquals("{\"result\":0}", call("isPushStopped", JsPage.CALLBACK));
        assertEquals("{\"result\":0}", page.lastCallback().getString(2));
        call("resumePush");
        assertEquals("{\"result\":1}", call("isPushStopped"));
        // The registration ID must be non-empty, and the callback must carry the same value as the
        // returned JSON.
        String rid = new JSONObject(call("getRegistrationID", JsPage.CALLBACK)).getString("registrationID");
        assertTrue(rid.length() > 0);
        assertEquals(rid, new JSONObject(page.lastCallback().getString(2)).getString("registrationID"));
        assertEquals("{\"result\":1}", call("getConnectionState"));
        // A numeric string is stored as the badge count, and the non-numeric x stores 0; the
        // default of -1 tells a stored 0 apart from a missing key.
        call("setBadgeNumber", "5");
        assertEquals(5, client().getInt("badge", -1));
        call("setBadgeNumber", "x");
        assertEquals(0, client().getInt("badge", -1));
    }

    @Test
    public void aliasAndTagsAreSetAndTheResultReturnedWithInvalidTagsFilteredOut() throws Exception {
        call("setAlias", "{\"alias\":\"a1\"}", JsPage.CALLBACK);
        // The callback echoes the alias with result "0"; for an empty alias the alias key is left
        // out of the reply.
        assertEquals("{\"result\":\"0\",\"alias\":\"a1\"}", page.lastCallback().getString(2));
        call("setAlias", "{\"alias\":\"\"}", JsPage.CALLBACK);
        assertEquals("{\"result\":\"0\"}", page.lastCallback().getString(2));

        // The tag not valid is dropped from the reply, so only vip is reported, and an empty list
        // comes back as an empty tags array rather than being left out.
        call("setTags", "{\"tags\":[\"vip\",\"not valid\"]}", JsPage.CALLBACK);
        assertEquals("{\"result\":\"0\",\"tags\":[\"vip\"]}", page.lastCallback().getString(2));
        call("setTags", "{\"tags\":[]}", JsPage.CALLBACK);
        assertEquals("{\"result\":\"0\",\"tags\":[]}", page.lastCallback().getString(2));

        // The combined call filters its tags the same way, dropping x y but keeping the alias a2.
        call("setAliasAndTags", "{\"alias\":\"a2\",\"tags\":[\"t1\",\"x y\"]}", JsPage.CALLBACK);
        assertEquals("{\"result\":\"0\",\"alias\":\"a2\",\"tags\":[\"t1\"]}", page.lastCallback().getString(2));
    }

    @Test
    public void localNotificationsArePostedAtTheirTimeAndTakenAway() throws Exception {
        // A broadCastTime of 60000 puts the notification one minute ahead, so nothing is posted
        // yet; idling the main looper for one minute posts it under id 7 with title T.
        call("addLocalNotification", "{\"builderId\":0,\"notificationId\":7,\"broadCastTime\":60000,\"title\":\"T\",\"content\":\"C\"}");
        assertEquals(0, notifications().size());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("T", notifications().getNotification(7).extras.getString("android.title"));
        call("removeLocalNotification", "{\"notificationId\":7}");
        assertEquals(0, notifications().size());

        // Notifications with broadCastTime 0 are expected without idling the looper, so clearing
        // id 8 leaves only 9.
        call("addLocalNotification", "{\"builderId\":0,\"notificationId\":8,\"broadCastTime\":0}");
        call("addLocalNotification", "{\"builderId\":0,\"notificationId\":9,\"broadCastTime\":0}");
        call("clearNotificationById", "{\"notificationId\":8}");
        assertEquals(1, notifications().size());
        call("clearLocalNotifications");
        assertEquals(0, notifications().size());
        call("addLocalNotification", "{\"builderId\":0,\"notificationId\":9,\"broadCastTime\":0}");
        call("clearAllNotifications");
        assertEquals(0, notifications().size());

        // These settings are checked through the preferences they write: weekDays [1,2] is stored
        // as "1,2", and silence 22,0 to 7,30 as "22:00-07:30" with two-digit fields.
        call("reportNotificationOpened", "{\"msgId\":\"m1\"}");
        call("setLatestNotificationNumber", "{\"maxNum\":3}");
        call("setPushTime", "{\"weekDays\":[1,2],\"startHour\":8}");
        call("setSilenceTime", "{\"startHour\":22,\"startMinute\":0,\"endHour\":7,\"endMinute\":30}");
        assertEquals(3, client().getInt("latest_notification_number", -1));
        assertEquals("1,2", client().getString("push_days", null));
        assertEquals(8, client().getInt("push_start_hour", -1));
        assertEquals("22:00-07:30", client().getString("silence_time", null));
    }

    /**
     * Sends a broadcast limited to the app's own package with one Boolean or String extra, where
     * any other type fails the cast, then idles so the broadcast is handled before the caller
     * reads the page's scripts.
     */
    private void push(String action, String key, Object value) {
        Intent i = new Intent(action).setPackage(page.activity.getPackageName());
        if (value instanceof Boolean) {
            i.putExtra(key, (Boolean) value);
        } else {
            i.putExtra(key, (String) value);
        }
        page.activity.sendBroadcast(i);
        JsPage.idle();
    }

    @Test
    public void pushIntentsReachThePageAndOneWhilePausedIsReplayedOnResume() throws Exception {
        call("getConnectionState");
        // This drops what the page evaluated so far, so the list taken after the broadcasts holds
        // only what they caused.
        page.newScripts();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "hello");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, JPushInterface.EXTRA_ALERT, "n1");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_ALERT, "n2");
        push(JPushInterface.ACTION_REGISTRATION_ID, JPushInterface.EXTRA_REGISTRATION_ID, "r1");
        push(JPushInterface.ACTION_CONNECTION_CHANGE, JPushInterface.EXTRA_CONNECTION_CHANGE, true);
        List<String> s = page.newScripts();
        // Each action has its own handler, called with one JSON argument: the message, the alert,
        // the registration ID or the connection flag.
        assertEquals("{\"message\":\"hello\"}", JsPage.lastCall(s, "cipJPush.onReceiveMessage").getString(0));
        assertEquals("{\"alert\":\"n1\"}", JsPage.lastCall(s, "cipJPush.onReceiveNotification").getString(0));
        assertEquals("{\"alert\":\"n2\"}", JsPage.lastCall(s, "cipJPush.onReceiveNotificationOpen").getString(0));
        assertEquals("{\"registrationId\":\"r1\"}", JsPage.lastCall(s, "cipJPush.onReceiveRegistration").getString(0));
        assertEquals("{\"connected\":true}", JsPage.lastCall(s, "cipJPush.onReceiveConnectionChange").getString(0));

        // While the activity is paused, the message must not reach the page.
        page.controller.pause();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "later");
        push(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_ALERT, "tapped");
        assertEquals(null, JsPage.lastCall(page.newScripts(), "cipJPush.onReceiveMessage"));
        page.controller.resume();
        List<String> after = new ArrayList<>();
        // The held-back events reach the page some time after resume. Scripts are gathered every
        // 20 ms for up to 250 rounds, about five seconds, until the message handler appears, and
        // the opened notification must be in the same list.
        for (int i = 0; i < 250 && JsPage.lastCall(after, "cipJPush.onReceiveMessage") == null; i++) {
            Thread.sleep(20);
            after.addAll(page.newScripts());
        }
        assertEquals("{\"message\":\"later\"}", JsPage.lastCall(after, "cipJPush.onReceiveMessage").getString(0));
        assertEquals("{\"alert\":\"tapped\"}", JsPage.lastCall(after, "cipJPush.onReceiveNotificationOpen").getString(0));
    }
}
