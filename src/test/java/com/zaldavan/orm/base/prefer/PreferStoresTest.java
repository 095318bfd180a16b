/*
 * Checks which keys PreferCIUtils.clean and PreferPJUtils.clean keep. Each test stores values,
 * runs clean, and reads them back to see which came back empty. Both stores are app-wide
 * singletons, so restoreConfig resets the X9X channel and yinsi start and re-parses the global
 * config after each test.
 */
package com.zaldavan.orm.base.prefer;

import android.app.Application;

import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferStoresTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test stores its own value, so
     * restoreConfig can put the earlier value back.
     */
    private final int yinsi = PreferPJUtils.getInstance(app).getYinsiStart();

    @After
    public void restoreConfig() {
        PreferCIUtils.getInstance(app).storeX9XChannel(null);
        PreferPJUtils.getInstance(app).storeYinsiStart(yinsi);
        // Re-parsing brings back the shipped settings, so later tests do not see values that clean
        // emptied.
        CIGlobalXmlManager.parse(app);
    }

    @Test
    public void ciCleanKeepsInstallStateAndDropsSettings() {
        PreferCIUtils ci = PreferCIUtils.getInstance(app);
        ci.storeRootUrl("http://127.0.0.1:9/");
        ci.storeDefaultValueByKey("loginUrl", "citp://www/login.html");
        ci.setH5Installed(true);
        ci.storeAppVersion("2.1.0");
        ci.storeX9XChannel("dev");
        ci.clean();
        assertEquals("", ci.getRootUrl());
        assertEquals("", ci.getDefaultValueByKey("loginUrl"));
        assertTrue(ci.isH5Installed());
        assertEquals("2.1.0", ci.getAppVersion());
        assertEquals("dev", ci.getX9XChannel());
    }

    @Test
    public void pjCleanKeepsPrivacyVersionOnly() {
        PreferPJUtils pj = PreferPJUtils.getInstance(app);
        pj.storeToken("t-1");
        pj.storeKeyValue("name", "ann");
        pj.storeYinsiStart(3);
        pj.clean();
        assertEquals("", pj.getToken());
        assertEquals("", pj.getKeyValue("name"));
        // Cleared values read back as "" rather than null. Of the three values stored, only the
        // yinsi start survives.
        assertEquals(3, pj.getYinsiStart());
    }
}
