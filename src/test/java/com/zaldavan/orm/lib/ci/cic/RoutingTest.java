/*
 * Checks which page CIGlobalXmlManager.jumpFirst opens from a splash activity, reading the URL
 * from the extra_url extra of the intent it starts. The welcome and login pages, the welcome
 * version, alwaysShow and first are stored as config values through PreferCIUtils, and the saved
 * login status through PreferPJUtils. The @After method resets the login status and re-parses the
 * config so other tests see the shipped settings.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.app.Activity;
import android.app.Application;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The first page is welcome, login or home as app.json and the saved state say. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    private static final String HOME = "citp://www/index.html";
    private static final String WELCOME = "citp://www/welcome.html";
    private static final String LOGIN = "citp://www/login.html";

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity splash;

    @After
    public void shippedConfig() {
        PreferPJUtils.getInstance(app).storeSaveLoginStatus(0);
        CIGlobalXmlManager.parse(app);
    }

    @Test
    public void welcomeByVersionOrAlwaysShowThenLoginOrHome() {
        // app.json as shipped (first: home) plus a welcome and a login page
        CIGlobalXmlManager.parse(app);
        // Clears PreferPJUtils so the saved login status starts unset.
        PreferPJUtils.getInstance(app).clean();
        splash = Robolectric.buildActivity(Activity.class).setup().get();
        PreferCIUtils config = PreferCIUtils.getInstance(app);
        config.storeDefaultValueByKey("welcomeUrl", WELCOME);
        config.storeDefaultValueByKey("welcomeActionId", "CI");
        config.storeDefaultValueByKey("welcomeVersion", "2");
        config.storeDefaultValueByKey("loginUrl", LOGIN);
        config.storeDefaultValueByKey("loginActionId", "CI");
        // The stored welcome version "1" differs from the configured "2", so the first jump shows
        // the welcome page; the next assertion expects that jump to have recorded the version, so
        // the second goes home.
        config.storeWelcomeVersion("1");

        assertEquals("new welcome version", WELCOME, firstPage());
        assertEquals("welcome seen", HOME, firstPage());
        // With alwaysShow "1" the welcome page comes back even though its version was already
        // seen; resetting it to "0" keeps it out of the login checks.
        config.storeDefaultValueByKey("alwaysShow", "1");
        assertEquals(WELCOME, firstPage());
        config.storeDefaultValueByKey("alwaysShow", "0");

        // With first set to "login" and no saved login the login page opens; once the status is 1
        // the jump goes straight home.
        config.storeFirst("login");
        assertEquals(LOGIN, firstPage());
        PreferPJUtils.getInstance(app).storeSaveLoginStatus(1);
        assertEquals("login saved", HOME, firstPage());
    }

    /**
     * getNextStartedActivity takes each started intent off the queue, so each call returns the
     * page of its own jumpFirst.
     */
    private String firstPage() {
        CIGlobalXmlManager.getInstance(app).jumpFirst(splash, true);
        return shadowOf(splash).getNextStartedActivity().getStringExtra("extra_url");
    }
}
