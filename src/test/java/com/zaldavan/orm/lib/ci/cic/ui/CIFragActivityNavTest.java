/*
 * Drives cipWidget calls through JsPage against CIFragActivity pages and checks the intents they
 * start, the results handed back, and how the back key and the stored exit notice decide whether
 * the main page finishes, asks, toasts or moves its task to the back. Each test opens its own
 * pages, and the After hook wipes the stored preferences and re-parses app.json, so values stored
 * by one test, such as loginUrl or the exit notice, do not reach the next.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.CIWebView;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** cipWidget's page navigation, and the back key and exit rules of CIFragActivity. */
@RunWith(RobolectricTestRunner.class)
public class CIFragActivityNavTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void cleanUp() {
        PreferPJUtils.getInstance(app).clean();
        CIGlobalXmlManager.parse(app); // the shipped app.json settings again
    }

    @Test
    public void jumpPageOpensOrientationEntryAndReturnsResult() throws Exception {
        JsPage a = JsPage.open("citp://www/index.html");
        String args = "{\"orientation\":\"2\",\"title\":\"B\"}";
        // The jump waits on a script it evaluates in the page: the test feeds a file URL into the
        // last evaluateJavascript callback, and only after that does it look for the started
        // activity.
        a.call("cipWidget", "jumpPage", "CI", args, "citp://www/index.html?b", JsPage.CALLBACK);
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"file:///android_asset/www/index.html\"");
        ShadowActivity.IntentForResult jump = shadowOf(a.activity).getNextStartedActivityForResult();
        // jumpLogin below is expected to use this same request code.
        assertEquals(54700, jump.requestCode);
        assertEquals(CIFragActivity.LandEntry.class.getName(), jump.intent.getComponent().getClassName());
        // An orientation of "2" in the page args selects LandEntry, whose manifest entry declares
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                app.getPackageManager().getActivityInfo(jump.intent.getComponent(), 0).screenOrientation);

        // The second page is opened from the extras the jump put in the intent, so getJumpPageArgs
        // returns the args string unchanged.
        JsPage b = JsPage.open("CI", jump.intent.getStringExtra("extra_url"), jump.intent.getStringExtra("extra_page_args"));
        assertEquals(args, b.call("cipWidget", "getJumpPageArgs", JsPage.CALLBACK));
        // closePage with a JSON argument finishes b and sets its result; the test hands b's result
        // code and intent to a, and idle lets a's callback run.
        b.call("cipWidget", "closePage", "{\"ok\":1}");
        assertTrue(b.activity.isFinishing());
        shadowOf(a.activity).receiveResult(jump.intent, shadowOf(b.activity).getResultCode(), shadowOf(b.activity).getResultIntent());
        JsPage.idle();
        // The callback array holds, at indexes 2 to 4, the action id and URL given to jumpPage and
        // the argument closePage sent.
        JSONArray result = a.lastCallback();
        assertEquals("CI", result.getString(2));
        assertEquals("citp://www/index.html?b", result.getString(3));
        assertEquals("{\"ok\":1}", result.getString(4));
    }

    @Test
    public void jumpHomeLoginAndWelcome() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        PreferCIUtils prefer = PreferCIUtils.getInstance(app);
        // loginUrl and welcomeUrl are read from stored defaults, so storing them here picks where
        // jumpLogin and jumpWelcome go.
        prefer.storeDefaultValueByKey("loginUrl", "citp://www/index.html?login");
        prefer.storeDefaultValueByKey("welcomeUrl", "citp://www/index.html?welcome");
        page.call("cipWidget", "jumpLogin");
        ShadowActivity.IntentForResult login = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(54700, login.requestCode);
        assertEquals("citp://www/index.html?login", login.intent.getStringExtra("extra_url"));
        // jumpWelcome's argument becomes fromType in the page args, and the page is started
        // plainly, not for a result.
        page.call("cipWidget", "jumpWelcome", "1");
        Intent welcome = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("citp://www/index.html?welcome", welcome.getStringExtra("extra_url"));
        assertEquals("{\"fromType\":\"1\"}", welcome.getStringExtra("extra_page_args"));

        // This one-page list opens CIFragActivity as the main page; the two-tab list in
        // CITabActivityTest opens CITabActivity instead.
        page.call("cipWidget", "jumpHome", "[{\"pageId\":\"h\",\"pageActionID\":\"CI\",\"pageUrl\":\"citp://www/index.html?home\"}]");
        Intent home = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(CIFragActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("citp://www/index.html?home", home.getStringExtra("extra_url"));
        assertTrue(home.getBooleanExtra("extra_page_main", false));
        // Masking checks that both bits are set while ignoring any other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Test
    public void exitRulesOfTheMainPage() throws Exception {
        // The home intent built from app.json is reused to build each of the three main pages
        // below.
        Intent home = CIGlobalXmlManager.parse(app).getJumpHomeIntent(app);
        PreferCIUtils prefer = PreferCIUtils.getInstance(app);

        // Notice value 1: back on the main page shows a confirmation dialog, and its OK finishes
        // the activity.
        prefer.storeNoticeWhenExitApp(1);
        CIFragActivity main = Robolectric.buildActivity(CIFragActivity.class, home).setup().get();
        // the back key goes back in the page's history first; without one the main page's exit rule applies
        CIWebView page = (CIWebView) main.findViewById(R.id.ciWebView);
        shadowOf(page).setCanGoBack(true);
        // With history the key is consumed and goBack is called once; without it onKeyDown returns
        // false, so the activity's own back handling runs.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        shadowOf(page).setCanGoBack(false);
        assertFalse(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        main.onBackPressed();
        // Robolectric's showDialog calls only onCreateDialog(int): the dialog is built here as Android does
        assertEquals(1001111, (int) shadowOf(main).getLastShownDialogId());
        ChooseDialog dialog = (ChooseDialog) main.onCreateDialog(1001111, null);
        dialog.show();
        dialog.getOKTxt().performClick();
        assertTrue(main.isFinishing());

        // Notice value 2: the first back press only shows the exit toast, and the next press
        // finishes.
        prefer.storeNoticeWhenExitApp(2);
        main = Robolectric.buildActivity(CIFragActivity.class, home).setup().get();
        main.onBackPressed();
        JsPage.idle();
        assertFalse(main.isFinishing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.cw_cfa_exit_app)));
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // Notice value 3: back keeps the activity alive and moves its task to the back.
        prefer.storeNoticeWhenExitApp(3);
        main = Robolectric.buildActivity(CIFragActivity.class, home).setup().get();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }
}
