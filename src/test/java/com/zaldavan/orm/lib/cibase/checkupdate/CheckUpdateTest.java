/*
 * Tests the app-version side of the update check against MockWebServer. It covers how a status
 * 1000 reply with a newer app is downloaded and installed, handed to the market or a browser, or
 * ended by a refused install permission, and how a cancelled forced update or status 1001 ends the
 * app. It also shows a failed background check leaving only the service's receiver and no longer
 * blocking a new check, and a dialog held back while the app is in the background.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zaldavan.orm.base.ui.dialog.ChooseDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The version check (status 1000 / 1001, the update dialog, in-app download, hand-over). */
@RunWith(RobolectricTestRunner.class)
public class CheckUpdateTest extends UpdateCheckTestBase {

    @Test
    public void newerAppIsDownloadedAndInstalledThroughUpdatePermissionActivity() throws Exception {
        // With forceType 0 and installType 0, the reply's desc becomes the dialog text and OK
        // downloads the APK body inside the app.
        server.enqueue(reply("1000", newerApp(url("/app.apk"), 0, 0), null));
        server.enqueue(new MockResponse().setBody("APK v2"));
        startServiceCheck(false);
        ChooseDialog dialog = updateDialog();
        assertEquals("Version 2 is out", dialog.getContentTxt().getText().toString());
        dialog.getOKTxt().performClick();

        // By the time UpdatePermissionActivity is started, the APK body is already at
        // CheckApp.getApkPath.
        Intent permission = started(UpdatePermissionActivity.class);
        assertEquals("APK v2", new String(Files.readAllBytes(new File(CheckApp.getApkPath()).toPath())));
        // Install permission is granted before the activity is built, so it goes on to an
        // ACTION_VIEW intent with the APK MIME type for the downloaded file.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Robolectric.buildActivity(UpdatePermissionActivity.class, permission).setup();
        Intent install = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("orm_app_update.apk"));
    }

    @Test
    public void forcedUpdateExitsWhenTheUserCancels() throws Exception {
        // With forceType 1, cancelling ends the app and the check never completes.
        server.enqueue(reply("1000", newerApp(url("/app.apk"), 1, 0), null));
        Recorder r = startServiceCheck(false);
        updateDialog().getCancelTxt().performClick();
        assertTrue(exit.exited);
        assertFalse(r.complete);
    }

    @Test
    public void code1001OffersOnlyExit() throws Exception {
        server.enqueue(reply("1001", null, null));
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder r = new Recorder();
        new CheckUpdate.Builder(start).setAutoCheck(true).setListener(r).build();
        ChooseDialog dialog = updateDialog();
        assertEquals("message 1001", dialog.getContentTxt().getText().toString());
        assertEquals("Exit", dialog.getOKTxt().getText().toString());
        // Exit is the only choice, because the cancel button is not shown.
        assertFalse(dialog.getCancelTxt().isShown());
        dialog.getOKTxt().performClick();
        assertTrue(exit.exited);
        assertFalse(r.complete);
    }

    @Test
    public void code1001InABackgroundCheckIsAnErrorThatFreesTheCheck() throws Exception {
        // Reads LocalBroadcastManager's private receiver map by reflection to count registered
        // receivers before and after the failed check.
        java.util.Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
        int before = receivers.size();
        server.enqueue(reply("1001", null, null));
        Recorder r = startServiceCheck(false);
        waitFor(() -> r.errorCode == 1001);
        // only the service's own receiver is left
        assertEquals(before + 1, receivers.size());
        // A new check built on the application must reach the server, which shows that the failed
        // check no longer blocks it.
        new CheckUpdate.Builder(app).setListener(new Recorder()).build();
        waitFor(() -> server.getRequestCount() == 2);
    }

    @Test
    public void marketLinkIsHandedToTheMarket() throws Exception {
        // With installType 1 and a market link, OK opens the link with ACTION_VIEW and the app
        // exits.
        server.enqueue(reply("1000", newerApp("market://details?id=" + app.getPackageName(), 0, 1), null));
        startServiceCheck(false);
        updateDialog().getOKTxt().performClick();
        Intent market = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("market", market.getData().getScheme());
        assertTrue(exit.exited);
    }

    @Test
    public void installType2OpensTheBrowserAndExits() throws Exception {
        // With installType 2, the download URL opens in a browser; only the check request reached
        // the server, so nothing was downloaded in the app.
        server.enqueue(reply("1000", newerApp(url("/app.apk"), 0, 2), null));
        startServiceCheck(false);
        updateDialog().getOKTxt().performClick();
        Intent browser = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(url("/app.apk"), browser.getDataString());
        assertTrue(exit.exited);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void refusedInstallPermissionEndsTheCheckWithAnError() throws Exception {
        server.enqueue(reply("1000", newerApp(url("/app.apk"), 0, 0), null));
        server.enqueue(new MockResponse().setBody("APK v2"));
        Recorder r = startServiceCheck(false);
        updateDialog().getOKTxt().performClick();
        // With install permission refused, the activity sends the user to the unknown-sources
        // settings. A cancelled result from there ends the check with error code 1 and the app
        // keeps running.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        UpdatePermissionActivity activity = Robolectric.buildActivity(UpdatePermissionActivity.class,
                started(UpdatePermissionActivity.class)).setup().get();
        Intent settings = started(i -> "android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(i.getAction()));
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, r.errorCode);
        assertFalse(exit.exited);
    }

    @Test
    public void dialogParkedInTheBackgroundShowsWhenTheAppIsShown() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // With a cached importance the app counts as in the background, so after the check reply
        // no activity may be started.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));
        server.enqueue(reply("1000", newerApp(url("/app.apk"), 0, 0), null));
        startServiceCheck(false);
        waitFor(() -> server.getRequestCount() == 1);
        // The extra second and looper run give any activity start time to happen before the test
        // checks that none did.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        // Once the process is in the foreground and the show broadcast arrives, the held-back
        // dialog opens with the reply's text.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // as ORM sends it when the first page starts again
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("action.activity.show"));
        assertEquals("Version 2 is out", updateDialog().getContentTxt().getText().toString());
    }
}
