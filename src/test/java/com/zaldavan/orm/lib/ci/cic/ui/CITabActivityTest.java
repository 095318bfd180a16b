/*
 * Opens home pages the way cipWidget.jumpHome does, by calling it from a JsPage and building the
 * activity from the intent it started, then checks CITabActivity's tabs, badges, show and hide
 * callbacks, the double-click event, the safe-mode network toast, and CIFragActivity's drawer
 * pages. TABS, a two-page list, gives CITabActivity, while the drawer test passes a one-page list
 * plus drawers and gets CIFragActivity. The After hook clears stored preferences and re-parses
 * app.json after tests that store defaults and drawers.
 */
package com.zaldavan.orm.lib.ci.cic.ui;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIGlobalXmlManager;
import com.zaldavan.orm.lib.ci.cic.CIWebView;
import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.ci.cic.RecordingWebView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home page that cipWidget.jumpHome opens: tabs of CITabActivity, and the drawers of the home page. */
@RunWith(RobolectricTestRunner.class)
public class CITabActivityTest {
    /**
     * Each entry's pageId becomes the tag of its tab and fragment and tabTxt its label; only t2
     * sets showbadged, the tab whose badge is updated below.
     */
    private static final String TABS = "[{\"pageId\":\"t1\",\"pageActionID\":\"CI\",\"pageUrl\":\"citp://www/index.html?t1\",\"tabTxt\":\"One\"},"
            + "{\"pageId\":\"t2\",\"pageActionID\":\"CI\",\"pageUrl\":\"citp://www/index.html?t2\",\"tabTxt\":\"Two\",\"showbadged\":1}]";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void cleanUp() {
        PreferPJUtils.getInstance(app).clean();
        CIGlobalXmlManager.parse(app); // the shipped app.json settings again
    }

    private Intent jumpHome(String... params) throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        // The cast to Object[] passes each string as its own argument rather than the whole array
        // as one.
        page.call("cipWidget", "jumpHome", (Object[]) params);
        return shadowOf(page.activity).getNextStartedActivity();
    }

    @Test
    public void tabsSelectionBadgesAndDoubleClick() throws Exception {
        Intent home = jumpHome(TABS);
        assertEquals(CITabActivity.class.getName(), home.getComponent().getClassName());
        CITabActivity tabs = Robolectric.buildActivity(CITabActivity.class, home).setup().get();
        // Robolectric's TabHost keeps the tab specs and their indicator views out of the TabWidget
        TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
        View tab1 = shadowOf(shadowOf(host).getSpecByTag("t1")).getIndicatorAsView();
        View tab2 = shadowOf(shadowOf(host).getSpecByTag("t2")).getIndicatorAsView();
        assertEquals("One", ((TextView) tab1.findViewById(R.id.tab_text)).getText().toString());
        assertEquals("Two", ((TextView) tab2.findViewById(R.id.tab_text)).getText().toString());

        CIWebView t1 = (CIWebView) tabs.findViewById(R.id.ciWebView);
        // The first tab's page is the WebView findViewById finds, and t1 is selected when the
        // activity opens.
        assertEquals("t1", JsPage.callFrom(t1, "cipWidget", "getSelectedTab", JsPage.CALLBACK));
        // onAppShow reaches the selected tab's page as cbOnAppShow; after the switch to t2,
        // onAppHide reaches t2's page as cbOnAppHide.
        tabs.onAppShow();
        JsPage.idle();
        assertTrue(shadowOf(t1).getLastEvaluatedJavascript().contains("cbOnAppShow"));
        JsPage.callFrom(t1, "cipWidget", "setSelectedTab", "t2");
        assertEquals("t2", JsPage.callFrom(t1, "cipWidget", "getSelectedTab"));
        JsPage.idle();
        tabs.onAppHide();
        JsPage.idle();
        View t2 = tabs.getSupportFragmentManager().findFragmentByTag("t2").getView().findViewById(R.id.ciWebView);
        assertTrue(shadowOf((CIWebView) t2).getLastEvaluatedJavascript().contains("cbOnAppHide"));

        // A count of 120 is shown as 99+ on t2's badge.
        JsPage.callFrom(t1, "cipWidget", "updateBadged", "t2", "120");
        JsPage.idle();
        TextView badge = (TextView) tab2.findViewById(R.id.tab_text_2);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("99+", badge.getText().toString());

        // Only scripts recorded after this index are searched, so ones from earlier in the test
        // cannot match.
        int seen = RecordingWebView.scripts.size();
        // Two clicks in a row on the selected tab's layout are expected to raise onTabDoubleClick.
        tab2.findViewById(R.id.tab_ll).performClick();
        tab2.findViewById(R.id.tab_ll).performClick();
        JsPage.idle();
        List<String> scripts = RecordingWebView.scripts.subList(seen, RecordingWebView.scripts.size());
        assertNotNull(JsPage.lastCall(scripts, "cipWidget.onTabDoubleClick"));
    }

    @Test
    public void safeModeToastsNetworkChanges() throws Exception {
        Intent home = jumpHome(TABS);
        // Set after jumpHome but before the activity is built, and reset in finally so later tests
        // run without safe mode.
        PreferCIUtils.getInstance(app).storeDefaultValueByKey("defaultSafeMode", "1");
        try {
            CITabActivity tabs = Robolectric.buildActivity(CITabActivity.class, home).setup().get();
            // In safe mode the activity answers a connectivity broadcast with a toast.
            tabs.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            JsPage.idle();
            assertEquals("Network connected", ShadowToast.getTextOfLatestToast());
        } finally {
            PreferCIUtils.getInstance(app).storeDefaultValueByKey("defaultSafeMode", "");
        }
    }

    @Test
    public void drawerPagesFromAppJsonOrJumpHome() throws Exception {
        String left = "{\"type\":1,\"width\":50,\"pageActionID\":\"CI\",\"pageUrl\":\"citp://www/index.html?left\"}";
        // The right drawer gives no width, unlike the left one.
        String right = "{\"type\":2,\"pageActionID\":\"CI\",\"pageUrl\":\"citp://www/index.html?right\"}";
        // app.json's home.drawers, then those jumpHome gives in their place
        CIGlobalXmlManager config = CIGlobalXmlManager.parse(app);
        // Stored drawers are what getJumpHomeIntent puts in extra_frag_drawer.
        PreferCIUtils.getInstance(app).storeJumpHomeDrawers("[" + right + "]");
        assertEquals("[" + right + "]", config.getJumpHomeIntent(app).getStringExtra("extra_frag_drawer"));
        // The second argument gives the drawers: the type 1 entry is tagged left and the type 2
        // entry right.
        Intent home = jumpHome("[{\"pageId\":\"h\",\"pageActionID\":\"CI\",\"pageUrl\":\"citp://www/index.html\"}]",
                "[" + left + "," + right + "]");
        CIFragActivity main = Robolectric.buildActivity(CIFragActivity.class, home).setup().get();
        Fragment leftPage = main.getSupportFragmentManager().findFragmentByTag("left");
        assertEquals("citp://www/index.html?left", leftPage.getArguments().getString("extra_url"));
        assertEquals("citp://www/index.html?right",
                main.getSupportFragmentManager().findFragmentByTag("right").getArguments().getString("extra_url"));
        // A width of 50 is taken as a percent of the screen's shorter side: with a shorter side of
        // 320 pixels the left drawer is 160 wide.
        int shortSide = Math.min(main.getResources().getDisplayMetrics().widthPixels, main.getResources().getDisplayMetrics().heightPixels);
        assertEquals(shortSide / 2, main.findViewById(R.id.left_drawer).getLayoutParams().width);

        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawers.openDrawer(Gravity.START, false);
        main.onBackPressed();
        JsPage.idle();
        // the press closes the drawer (an animation Robolectric does not run) instead of the exit rule's toast
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }
}
