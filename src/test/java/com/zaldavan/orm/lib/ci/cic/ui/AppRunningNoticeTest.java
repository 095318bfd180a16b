/*
 * Checks two paths around notifications. With meta-data cip_long_service set to "true", creating
 * StartActivity starts AppForegoundService, whose foreground notification carries the app name, a
 * running text and a content intent back to the main page. After jumpHome with update check type
 * "1" and notifications off, the update check service starts once two seconds pass, then
 * NotificationSettingActivity opens; its dialog's OK opens the system's notification settings for
 * the app and finishes the activity. The @After method turns notifications back on and re-parses
 * the config.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.cibase.checkupdate.BackgroundCheckUpdateService;
import com.zaldavan.orm.lib.cibase.count.OrmCountService;
import com.zaldavan.orm.lib.cibase.service.AppForegoundService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app-running notification (meta-data cip_long_service) and the prompt to turn notifications on. */
@RunWith(RobolectricTestRunner.class)
public class AppRunningNoticeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void shippedSettings() {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        CIGlobalXmlManager.parse(app);
    }

    @Test
    public void longServiceShowsTheAppRunningNotification() throws Exception {
        // The meta-data is put on the shadow package info first, and the config is parsed again
        // afterwards so the new flag is read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cip_long_service", "true");
        CIGlobalXmlManager.parse(app);
        // Only create is run on StartActivity; the services are read from the queue of started
        // services.
        Robolectric.buildActivity(StartActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        // Started OrmCountService intents are skipped until the next one in the queue.
        while (started.getComponent().getClassName().equals(OrmCountService.class.getName())) { // the count log is on (app.json)
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(AppForegoundService.class.getName(), started.getComponent().getClassName());

        // The notification is read after startCommand, once the service has gone to the
        // foreground.
        AppForegoundService service = Robolectric.buildService(AppForegoundService.class, started).create().startCommand(0, 1).get();
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertEquals(DeviceUtils.getAppName(app), notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.cw_service_app_running), notice.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is expected to carry extra_page_main true, the same extra the
        // jumpHome test checks.
        Intent home = shadowOf(notice.contentIntent).getSavedIntent();
        assertTrue(home.getBooleanExtra("extra_page_main", false));
    }

    @Test
    public void homeAsksToOpenNotificationSettingsAfterTheUpdateCheck() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        // Stored before jumpHome so the jump sees update check type "1".
        PreferCIUtils.getInstance(app).storeDefaultValueByKey("defaultCheckUpdateType", "1");
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        page.call("cipWidget", "jumpHome");
        assertTrue(shadowOf(page.activity).getNextStartedActivity().getBooleanExtra("extra_page_main", false));
        // Advances the main looper two seconds so the delayed work after the jump runs: first the
        // update check service, then the prompt activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BackgroundCheckUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent prompt = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(NotificationSettingActivity.class.getName(), prompt.getComponent().getClassName());

        // setup runs the activity's lifecycle, which is expected to show the ChooseDialog clicked
        // below.
        NotificationSettingActivity settings = Robolectric.buildActivity(NotificationSettingActivity.class, prompt).setup().get();
        ((ChooseDialog) ShadowDialog.getLatestDialog()).getOKTxt().performClick();
        // Lets any work posted by the click run before the started intent is read.
        JsPage.idle();
        Intent system = shadowOf(settings).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", system.getAction());
        // The package goes in the android.provider.extra.APP_PACKAGE extra, and the activity must
        // be finishing after the click.
        assertEquals(app.getPackageName(), system.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertTrue(settings.isFinishing());
    }
}
