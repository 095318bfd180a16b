/*
 * Tests the splash's early gates: a relaunch brought to front, the safe-mode device checks,
 * refusing the privacy dialog, and a VPN set in the manifest metadata that must connect. A
 * SecurityManager installed before each test turns System.exit into a SecurityException and keeps
 * the status in exitStatus, so a test runs on and can assert the app asked to exit with 0. The
 * After hook removes it, re-parses app.json, resets the privacy start value and clears
 * VPNFactory's singleton so a test's metadata does not carry over.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.LocalDataUtil;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.vpn.VPNFactory;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash's gates. The app's exit (ORM.exitApp ends in System.exit) is caught and recorded. */
@RunWith(RobolectricTestRunner.class)
public class StartGateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * volatile because checkExit runs on whichever thread calls exit, possibly a worker, while the
     * test thread reads the value.
     */
    private volatile Integer exitStatus;

    @Before
    public void catchExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                // The status is recorded before the throw, and the throw stops the process from
                // exiting.
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void restore() throws Exception {
        System.setSecurityManager(null);
        CIGlobalXmlManager.parse(app);
        PreferPJUtils.getInstance(app).storeYinsiStart(-1);
        resetVpnFactory();
    }

    @Test
    public void aRelaunchBroughtToFrontFinishesAndLeavesTheRunningAppsDataAlone() {
        String id = LocalDataUtil.getInstance().setData("held");
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a launch onto a task already running; after create
        // alone the activity is already finishing.
        Intent relaunch = new Intent(app, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(Robolectric.buildActivity(StartActivity.class, relaunch).create().get().isFinishing());
        // The data stored before the relaunch is still there afterwards.
        assertEquals("held", LocalDataUtil.getInstance().getData(id));
    }

    @Test
    public void safeModeExitsOnARootedHookedOrEmulatedDevice() {
        PreferCIUtils.getInstance(app).storeDefaultValueByKey("defaultSafeMode", "1");
        // Each check below changes one device trait, expects exit status 0, then restores the
        // trait so only one reason applies at a time.
        assertNull("a clean device starts", createSplash());

        ShadowBuild.setTags("test-keys");
        assertEquals("rooted", Integer.valueOf(0), createSplash());
        ShadowBuild.setTags("release-keys");

        PackageInfo xposed = new PackageInfo();
        xposed.packageName = "de.robv.android.xposed.installer";
        shadowOf(app.getPackageManager()).installPackage(xposed);
        assertEquals("hooked", Integer.valueOf(0), createSplash());
        shadowOf(app.getPackageManager()).removePackage(xposed.packageName);

        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:14/UE1A/1:user/release-keys");
        assertEquals("emulated", Integer.valueOf(0), createSplash());
    }

    @Test
    public void refusingThePrivacyPolicyExits() throws Exception {
        // -1 is the fresh-install value that makes the splash ask for privacy consent.
        PreferPJUtils.getInstance(app).storeYinsiStart(-1);
        Robolectric.buildActivity(StartActivity.class).setup();
        // The dialog appears only after the template load on a worker thread, so the looper is run
        // until it shows.
        ChooseDialog privacy = until(() -> {
            ChooseDialog d = (ChooseDialog) ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        });
        assertEquals(app.getString(R.string.orm_widget_yinsi_dialog_title), privacy.getTitleTxt().getText().toString());
        privacy.getCancelTxt().performClick();
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    @Test
    public void configuredVpnMustConnectBeforeTheAppGoesOn() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(VPNFactory.cip_vpn_server, "vpn.example.test");
        resetVpnFactory();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        // A positive privacy start value, as 1 in NewCheckAppFragmentTest, lets the splash pass
        // the privacy gate and reach the VPN step.
        PreferPJUtils.getInstance(app).storeYinsiStart(Integer.MAX_VALUE);
        Intent consent = new Intent("vpn.consent");
        // A non-null prepare result means the user must consent first, so the splash starts this
        // intent.
        ShadowVpnService.setPrepareResult(consent);

        Activity splash = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent request = until(() -> shadowOf(splash).getNextStartedActivity());
        assertEquals(consent.getAction(), request.getAction());
        // the user allows the VPN; the client cannot connect, so the gate asks to retry or close
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, null);
        // Running the looper lets the splash handle the result before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        ChooseDialog dialog = (ChooseDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.orm_widget_vpn_connect_error), dialog.getContentTxt().getText().toString());
        assertNull("no page yet", shadowOf(splash).getNextStartedActivity());

        dialog.getCancelTxt().performClick();
        assertEquals(Integer.valueOf(0), exitStatus);
    }

    /**
     * Only create runs, since the gates checked here act there; exitStatus stays null unless an
     * exit was asked for.
     */
    private Integer createSplash() {
        exitStatus = null;
        Robolectric.buildActivity(StartActivity.class).create();
        return exitStatus;
    }

    /** Runs the main looper until found gives a value (the template loads on a worker thread). */
    private static <T> T until(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        // 600 rounds of at least a 50 ms sleep give the 30 s limit.
        throw new AssertionError("not reached in 30 s");
    }

    private static void resetVpnFactory() throws Exception {
        // Clearing the static field by reflection leaves VPNFactory with no instance, so metadata
        // set in one test does not carry into the next.
        Field instance = VPNFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
