/*
 * Runs PermissionUtils.requestPermission for the camera in a Robolectric activity. It plays the
 * user's answer by building the BridgeActivity that the request starts and feeding it
 * onRequestPermissionsResult. The anonymous PermissionGrant stores the code it receives in granted
 * or denied, and each request test asserts which one was set. A manifest meta-data flag turns on
 * an explanation dialog that must be confirmed before the bridge starts.
 */
package com.zaldavan.orm.base.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zaldavan.orm.base.R;
import com.zaldavan.orm.base.permission.bridge.BridgeActivity;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.PermissionUtils.REQUESTCODE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
    private Application app;
    private Activity act;
    /**
     * Both stay null until the grant callback runs. setUp does not reset them, because JUnit
     * builds a fresh test instance for each test.
     */
    private REQUESTCODE granted, denied;

    private final PermissionUtils.PermissionGrant grant = new PermissionUtils.PermissionGrant() {
        // Returning true goes with the refusal test, where a denial also produces the camera error
        // toast.
        public boolean isDefaultHandleDenied() {
            return true;
        }

        public void onPermissionDenied(REQUESTCODE code) {
            denied = code;
        }

        public void onPermissionGranted(REQUESTCODE code) {
            granted = code;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Answers the system request that BridgeActivity made, as the user would. */
    private void answer(boolean allow) {
        // The request is carried out by starting BridgeActivity, so the next started intent must
        // name it. The bridge is then built from that same intent, keeping its extras.
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(BridgeActivity.class.getName(), intent.getComponent().getClassName());
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, intent).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(bridge).getLastRequestedPermission().requestedPermissions);
        if (allow) {
            // Granting on the shadow app first makes any later permission check agree with the
            // result passed in.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // The results array has one entry, matching the single camera permission requested.
        bridge.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The main looper is idled so that the result reaches the PermissionGrant before the
        // caller checks granted or denied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestGrantedByUser() {
        PermissionUtils.requestPermission(act, new REQUESTCODE[]{REQUESTCODE.CODE_CAMERA}, grant);
        // Without the meta-data flag, no explanation dialog is shown and the bridge starts right
        // away.
        assertNull(ShadowDialog.getLatestDialog());
        answer(true);
        assertEquals(REQUESTCODE.CODE_CAMERA, granted);
        assertNull(denied);
    }

    @Test
    public void refusalAfterExplanationDialogIsReportedWithToast() throws Exception {
        // Setting cip_show_permission_dialog to "1" in the app's meta-data turns on the
        // explanation dialog before the system request.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("cip_show_permission_dialog", "1");
        PermissionUtils.requestPermission(act, new REQUESTCODE[]{REQUESTCODE.CODE_CAMERA}, grant);

        ChooseDialog dialog = (ChooseDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.orm_request_permission_title), dialog.getTitleTxt().getText().toString());
        assertEquals(app.getString(R.string.cip_permission_camera), dialog.getContentTxt().getText().toString());
        // Confirming the dialog is what starts the bridge, and answer fails if no bridge was
        // started.
        dialog.getOKTxt().performClick();

        answer(false);
        assertEquals(REQUESTCODE.CODE_CAMERA, denied);
        assertNull(granted);
        // A refusal reports the denied code and also shows the camera error toast.
        assertEquals(app.getString(R.string.aa_orm_error_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hasPermissionFollowsGrants() {
        // hasPermission follows the shadow app's set of granted permissions, with no request
        // involved.
        assertFalse(PermissionUtils.hasPermission(act, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtils.hasPermission(act, Manifest.permission.CAMERA));
    }
}
