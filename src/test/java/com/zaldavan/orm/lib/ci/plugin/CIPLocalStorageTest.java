/*
 * Checks the cipLocalStorage plugin through page calls, with Robolectric's SharedPreferences as
 * the backing store, where each storage name is a preferences file. The first test shows that a
 * stored value is kept in a form that does not contain the plain text but still reads back through
 * getValueByKey, and that clear removes the key. The second test shows that after setLogoutClear
 * with "1" a file's values stay out of the preferences file yet remain readable until logout.
 * Setting the mark back to "2" keeps them on disk and across logout.
 */
package com.zaldavan.orm.lib.ci.plugin;

import android.content.Context;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CIPLocalStorageTest {

    /**
     * Reads the raw string straight from the preferences file, bypassing the plugin; null means
     * the key is absent.
     */
    private static String stored(String prefs, String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void storedValueComesBackEncryptedAtRestAndClearRemovesIt() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        page.call("cipLocalStorage", "storeKeyValue", "user", "token", "s3cret");
        String raw = stored("user", "token");
        assertTrue(raw != null && !raw.contains("s3cret"));

        // getValueByKey both returns the value and calls back with file name, key and value at
        // indexes 2, 3 and 4; a missing key gives an empty string, not null.
        assertEquals("s3cret", page.call("cipLocalStorage", "getValueByKey", "user", "token", JsPage.CALLBACK));
        JSONArray cb = page.lastCallback();
        assertEquals("user", cb.getString(2));
        assertEquals("token", cb.getString(3));
        assertEquals("s3cret", cb.getString(4));
        assertEquals("", page.call("cipLocalStorage", "getValueByKey", "user", "missing", JsPage.CALLBACK));

        page.call("cipLocalStorage", "clear", "user");
        assertEquals(null, stored("user", "token"));
        assertEquals("", page.call("cipLocalStorage", "getValueByKey", "user", "token", JsPage.CALLBACK));
    }

    @Test
    public void logoutClearFileLivesInMemoryUntilLogout() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        page.call("cipLocalStorage", "storeKeyValue", "session", "a", "1");
        // Once the file is marked with "1", even the value stored before the mark is gone from the
        // preferences file, yet both values still read back.
        page.call("cipLocalStorage", "setLogoutClear", "session", "1");
        page.call("cipLocalStorage", "storeKeyValue", "session", "b", "2");
        assertEquals(null, stored("session", "a"));
        assertEquals(null, stored("session", "b"));
        assertEquals("1", page.call("cipLocalStorage", "getValueByKey", "session", "a"));
        assertEquals("2", page.call("cipLocalStorage", "getValueByKey", "session", "b"));
        // Marking "1" and then "2" leaves the value in the preferences file.
        page.call("cipLocalStorage", "storeKeyValue", "kept", "k", "3");
        page.call("cipLocalStorage", "setLogoutClear", "kept", "1");
        page.call("cipLocalStorage", "setLogoutClear", "kept", "2");
        assertTrue(stored("kept", "k") != null);

        // logout stops the downloads, whose module the start page starts
        PreferCIUtils.getInstance(page.activity).storeDelayLoad(false);
        ORM.getInstance().initDelayedModules();
        page.call("cipWidget", "logout", "0", JsPage.CALLBACK);
        // Logout's callback is not immediate, so this polls up to 250 times at 20 ms (about five
        // seconds), idling each round; the assertFalse below catches a timeout.
        for (int i = 0; i < 250 && page.lastCallback() == null; i++) {
            Thread.sleep(20);
            JsPage.idle();
        }
        assertFalse(page.lastCallback() == null);
        assertEquals("", page.call("cipLocalStorage", "getValueByKey", "session", "b"));
        assertEquals("3", page.call("cipLocalStorage", "getValueByKey", "kept", "k"));
    }
}
