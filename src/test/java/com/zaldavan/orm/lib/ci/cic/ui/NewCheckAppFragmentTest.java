/*
 * Sets up an installed, consented, signed-in app with its template loaded, points the update check
 * at the test server, and checks that StartActivity shows the check screen's progress text, makes
 * exactly one check request, reports completion and goes on to CIFragActivity.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.Manifest;
import android.widget.TextView;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.DeviceUtils;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.cibase.checkupdate.UpdateCheckTestBase;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start-up check screen of a zip-template app. */
@RunWith(RobolectricTestRunner.class)
public class NewCheckAppFragmentTest extends UpdateCheckTestBase {

    @Test
    public void checkScreenShowsProgressRunsTheCheckThenTheAppChecksAndGoesOn() throws Exception {
        // an installed app starting again: template unzipped, privacy accepted, signed in
        int[] loaded = {-1};
        // loadTemplate reports through the callback; 1 is the value waited for before the template
        // is used.
        ORM.getInstance().loadTemplate(true, result -> loaded[0] = result);
        waitFor(() -> loaded[0] == 1);
        // The stored app version equals the client's own, and the check URL points at the test
        // server.
        PreferCIUtils.getInstance(app).storeAppVersion(DeviceUtils.getUpdateClientVersion(app));
        PreferCIUtils.getInstance(app).storeCheckUpdateUrl(url("/checkUpdate"));
        PreferPJUtils.getInstance(app).storeYinsiStart(1);
        PreferPJUtils.getInstance(app).storeSaveLoginStatus(1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The reply is held back half a second so the screen can be seen in its checking state
        // before the answer arrives.
        server.enqueue(reply("1000", null, null).setHeadersDelay(500, TimeUnit.MILLISECONDS));

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor(() -> start.findViewById(R.id.progressText) != null);
        TextView progress = start.findViewById(R.id.progressText);
        assertEquals("Checking for updates...", progress.getText().toString());

        waitFor(start::isFinishing);
        assertEquals(1, server.getRequestCount());
        assertEquals("Update check complete", progress.getText().toString());
        started(CIFragActivity.class); // the first page (home)
    }
}
