/*
 * Drives the cipWidget bridge through JsPage. JsPage opens a page and calls a named method with
 * string arguments, then returns the result or, when JsPage.CALLBACK is passed, records the
 * callback array. One test covers login status, config reads, the yinsi flag and the four logout
 * modes. The other covers queries and launches aimed at other apps through the shadow package
 * manager, plus dynamic shortcuts and toasts. nextStarted polls because some calls start their
 * activity from another thread. cleanUp clears the PJ store after each test.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.zaldavan.orm.base.RLConst;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage;
import com.zaldavan.orm.lib.ci.cic.ui.StartActivity;
import com.zaldavan.orm.lib.cibase.download.DownloadManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** cipWidget's app state calls and the calls that reach other apps. */
@RunWith(RobolectricTestRunner.class)
public class CIPWidgetAppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void cleanUp() {
        PreferPJUtils.getInstance(app).clean();
        CIGlobalXmlManager.parse(app); // the shipped app.json settings again
    }

    @Test
    public void loginStatusConfigAndLogout() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        DownloadManager.init(app); // as the splash does: logout stops the downloads
        // The arguments set the login status, the record-login status and the user id, and
        // getLoginStatus reads each one back by key.
        page.call("cipWidget", "setLoginStatus", "1", "1", "u42");
        assertEquals("1", page.call("cipWidget", "getLoginStatus", "loginStatus"));
        assertEquals("1", page.call("cipWidget", "getLoginStatus", "recordLoginStatus"));
        // With a callback, the value is both returned and sent as ["1001",false,key,value]; for
        // the key userId that is "u42".
        assertEquals("u42", page.call("cipWidget", "getLoginStatus", "userId", JsPage.CALLBACK));
        assertEquals("[\"1001\",false,\"userId\",\"u42\"]", page.lastCallback().toString());

        // Both the whole app JSON and a single-key config read give the shipped h5Version.
        assertEquals("1.0.0", new JSONObject(page.call("cipWidget", "getAppJSON")).getString("h5Version"));
        assertEquals("1.0.0", page.call("cipWidget", "getGlobalConfig", "h5Version"));
        JSONObject bounds = new JSONObject(page.call("cipWidget", "getWindowBounds"));
        // The reported bounds are the WebView's own width and height.
        assertEquals(page.webView.getWidth(), bounds.getInt("width"));
        assertEquals(page.webView.getHeight(), bounds.getInt("height"));
        PreferPJUtils.getInstance(app).storeYinsiStart(3);
        page.call("cipWidget", "cleanPrivacyFlag");
        // cleanPrivacyFlag leaves the stored yinsi start at -1.
        assertEquals(-1, PreferPJUtils.getInstance(app).getYinsiStart());

        // logout runs on a worker thread: mode 0 answers the page, 1 opens the first page, 3 the start screen, 4 login
        page.newScripts();
        page.call("cipWidget", "logout", "0", JsPage.CALLBACK);
        JSONArray done = null;
        // Polls up to 300 times at 10 ms each, about 3 seconds, for the callback script. If it
        // times out, done stays null and the assert fails showing "null".
        for (int i = 0; i < 300 && done == null; i++) {
            Thread.sleep(10);
            done = JsPage.lastCall(page.newScripts(), "cipCallback.callback");
        }
        assertEquals("[\"1001\",false]", String.valueOf(done));
        // Mode 0 also resets the login status to "0".
        assertEquals("0", page.call("cipWidget", "getLoginStatus", "loginStatus"));
        page.call("cipWidget", "logout", "1");
        // Mode 1 starts a page with extra_page_main set to true.
        assertTrue(nextStarted(page).getBooleanExtra("extra_page_main", false));
        page.call("cipWidget", "logout", "3");
        assertEquals(StartActivity.class.getName(), nextStarted(page).getComponent().getClassName());
        // Mode 4 opens the stored loginUrl, so that URL is stored and login is set again first.
        // Afterwards the user id reads back empty.
        PreferCIUtils.getInstance(app).storeDefaultValueByKey("loginUrl", "citp://www/index.html?login");
        page.call("cipWidget", "setLoginStatus", "1", "1", "u42");
        page.call("cipWidget", "logout", "4");
        assertEquals("citp://www/index.html?login", nextStarted(page).getStringExtra("extra_url"));
        assertEquals("", page.call("cipWidget", "getLoginStatus", "userId"));
    }

    @Test
    public void otherAppsShortcutsAndToasts() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName("com.other.app", "com.other.app.Main");
        // While the shadow package manager does not know the app, both queries answer "0".
        assertEquals("0", page.call("cipWidget", "isAppInstalled", "com.other.app"));
        assertEquals("0", page.call("cipWidget", "canOpen", "{\"android\":\"other://open\"}"));
        // Registering the activity makes the package count as installed. The VIEW filter with the
        // DEFAULT category and the scheme "other" lets canOpen resolve the link.
        ActivityInfo info = pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("other");
        pm.addIntentFilterForActivity(main, filter);
        assertEquals("1", page.call("cipWidget", "isAppInstalled", "com.other.app"));
        assertEquals("1", page.call("cipWidget", "canOpen", "{\"android\":\"other://open\"}", JsPage.CALLBACK));

        // a page the other app does not export is refused
        page.call("cipWidget", "startApp", "0", "com.other.app", "com.other.app.Main", "{\"k\":\"v\"}", JsPage.CALLBACK);
        // The activity is not exported yet, so startApp sends its refusal message at index 2 of
        // the callback array.
        assertEquals("The app cannot be opened", page.lastCallback().getString(2));
        info.exported = true;
        pm.addOrUpdateActivity(info);
        // Each pair in the JSON argument becomes a string extra on the started intent.
        page.call("cipWidget", "startApp", "0", "com.other.app", "com.other.app.Main", "{\"k\":\"v\"}");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertEquals("v", started.getStringExtra("k"));

        page.call("cipWidget", "loadApp", "other://open", "", "", JsPage.CALLBACK);
        assertEquals(Uri.parse("other://open"), shadowOf(page.activity).getNextStartedActivity().getData());
        // the other app answers through a scheme link into this app
        CIJumpPage.handleScheme(page.activity, new Intent().putExtra(RLConst.EXTRA_SCHEMEQUERY, "code=7"));
        JsPage.idle();
        assertEquals("[\"1001\",false,\"code=7\"]", page.lastCallback().toString());

        // Storage permissions are granted before installApp, which then starts an intent with the
        // APK mime type.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File apk = new File(app.getCacheDir(), "other.apk");
        apk.createNewFile();
        page.call("cipWidget", "installApp", apk.getAbsolutePath());
        assertEquals("application/vnd.android.package-archive", shadowOf(page.activity).getNextStartedActivity().getType());
        page.call("cipWidget", "uninstallApp", "com.other.app");
        Intent delete = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.other.app", delete.getDataString());
        page.call("cipWidget", "share", "hello");
        // share wraps its ACTION_SEND intent in a chooser, so the text is read from EXTRA_INTENT.
        Intent send = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));

        page.call("cipWidget", "setShortcut", "[{\"label\":\"Scan\",\"actionId\":\"CI\",\"url\":\"citp://www/index.html?scan\"}]");
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals("Scan", shortcuts.get(0).getShortLabel().toString());
        Intent[] intents = shortcuts.get(0).getIntents();
        // A shortcut can carry several intents, and the target URL is on the last one.
        assertEquals("citp://www/index.html?scan", intents[intents.length - 1].getStringExtra("extra_url"));

        page.call("cipWidget", "toast", "Saved", "top", "long");
        JsPage.idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Toast toast = ShadowToast.getLatestToast();
        // "top" becomes top gravity centred horizontally, and "long" becomes LENGTH_LONG.
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, toast.getGravity());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        // closeToast cancels the latest toast once the main looper has run.
        page.call("cipWidget", "closeToast");
        JsPage.idle();
        assertTrue(shadowOf(toast).isCancelled());
    }

    /**
     * Polls for about 3 seconds and idles the main looper on each pass, so posted work gets a
     * chance to start the activity. It returns null on timeout.
     */
    private static Intent nextStarted(JsPage page) throws Exception {
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            Thread.sleep(10);
            JsPage.idle();
            next = shadowOf(page.activity).getNextStartedActivity();
        }
        return next;
    }
}
