/*
 * Drives the cipWidget plugin of an opened CI page through JsPage, the way a page script would,
 * and checks what each call changes in the activity's views, window and shared settings. Results
 * are read either from views (title bar, status bar hold, pull-to-refresh frame) or from the
 * scripts the WebView was asked to run, which JsPage.newScripts hands out once each. The watermark
 * call writes into the static RLConst.waterMarkSet, so the @After method empties that map and
 * re-parses the global config before the next test.
 */
package com.zaldavan.orm.lib.ci.cic;

import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zaldavan.orm.base.RLConst;
import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.ui.CIFragActivity;
import com.zaldavan.orm.lib.ci.cic.ui.CIJumpPage;
import com.zaldavan.orm.lib.cibase.pulltorefresh.PtrFrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** cipWidget's title bar, chrome and pull-to-refresh calls on a CI page. */
@RunWith(RobolectricTestRunner.class)
public class CIPWidgetChromeTest {

    /**
     * Runs after each test so a watermark set here does not stay in the static map for later tests
     * in the same JVM, and the config read by CIGlobalXmlManager is parsed afresh from the
     * application.
     */
    @After
    public void shippedSettings() {
        RLConst.waterMarkSet.clear();
        CIGlobalXmlManager.parse(RuntimeEnvironment.getApplication());
    }

    @Test
    public void titleBarAndChrome() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        View bar = page.activity.findViewById(R.id.rl_titlebar_main);
        // The title colour is passed as a six-digit hex string and is expected back as the opaque
        // ARGB int, so "#ff0000" becomes 0xffff0000.
        page.call("cipWidget", "setTitle", "Orders", "#ff0000");
        TextView title = (TextView) bar.findViewById(R.id.rl_title);
        assertEquals("Orders", title.getText().toString());
        assertEquals(0xffff0000, title.getCurrentTextColor());
        page.call("cipWidget", "setTitleBarBg", "#00ff00");
        // The cast relies on setTitleBarBg leaving a ColorDrawable as the bar's background.
        assertEquals(0xff00ff00, ((ColorDrawable) bar.getBackground()).getColor());

        // The argument is the string "1", and the back button's layout is expected to be GONE
        // rather than INVISIBLE.
        page.call("cipWidget", "hiddenBackBtn", "1");
        assertEquals(View.GONE, bar.findViewById(R.id.rl_left_layout).getVisibility());
        page.call("cipWidget", "setMenu", "Share");
        // The result is discarded: the call only moves JsPage's seen mark past earlier scripts, so
        // the next read holds only what the menu click caused.
        page.newScripts();
        bar.findViewById(R.id.rl_right_menu_layout).performClick();
        List<String> scripts = page.newScripts();
        // One click on the right menu sends two calls to the page: onMenuCallback with the menu
        // text and "0", then onNavButtonClick with "menu". lastCall parses each argument list into
        // a JSONArray whose toString gives the compact form compared here.
        assertEquals("[\"Share\",\"0\"]", JsPage.lastCall(scripts, "cipWidget.onMenuCallback").toString());
        assertEquals("[\"menu\"]", JsPage.lastCall(scripts, "cipWidget.onNavButtonClick").toString());
        // setNavButtons takes a JSON array as a string, and a button at position "right1" is
        // expected on the rl_right_menu_layout_1 view, whose click reports that position name.
        page.call("cipWidget", "setNavButtons", "[{\"position\":\"right1\",\"text\":\"Help\"}]");
        bar.findViewById(R.id.rl_right_menu_layout_1).performClick();
        assertEquals("[\"right1\"]", JsPage.lastCall(page.newScripts(), "cipWidget.onNavButtonClick").toString());
        // Hiding the title bar is checked on the titleBarHold container, not on the bar view found
        // above.
        page.call("cipWidget", "hiddenTitleBar", "1");
        assertEquals(View.GONE, bar.findViewById(R.id.titleBarHold).getVisibility());

        page.call("cipWidget", "setWatermark", "alice");
        // setWatermark is expected to store its text under the key "mark", which is why @After
        // clears the map.
        assertEquals("alice", RLConst.waterMarkSet.get("mark"));
        page.call("cipWidget", "forbiddenScreenCap");
        // forbiddenScreenCap takes no arguments; only the FLAG_SECURE bit of the window flags is
        // checked.
        assertNotEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // with app.json's defaultSupportStatusBarTranslucent "1" a page has a status bar to colour
        PreferCIUtils.getInstance(page.activity).storeSupportStatusBarTranslucent(true);
        // The preference is stored after page was opened, so a fresh CIFragActivity is built from
        // a jump intent like the one JsPage.open uses, and its WebView is called directly through
        // JsPage.callFrom.
        CIFragActivity tinted = Robolectric.buildActivity(CIFragActivity.class,
                CIJumpPage.getJumpIntent(page.activity, "CI", "citp://www/index.html", "{}", null).intent).setup().get();
        JsPage.callFrom((CIWebView) tinted.findViewById(R.id.ciWebView), "cipWidget", "setStatusBarBgColor", "#123456");
        // As with the title, "#123456" is expected as 0xff123456 on the status bar hold's
        // ColorDrawable.
        assertEquals(0xff123456, ((ColorDrawable) tinted.findViewById(R.id.statusBarHold).getBackground()).getColor());
    }

    /**
     * Covers refresh and load-more started and stopped by the page, and a pull by touch with
     * refresh mode off and on.
     */
    @Test
    public void refreshModesAndCalls() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        PtrFrameLayout ptr = (PtrFrameLayout) page.activity.findViewById(R.id.rotate_header_web_view_frame);
        // startRefresh is expected both to put the frame into its refreshing state and to tell the
        // page through onStartRefresh with a single empty-string argument.
        page.call("cipWidget", "startRefresh");
        assertTrue(ptr.isRefreshing());
        assertEquals("[\"\"]", JsPage.lastCall(page.newScripts(), "cipWidget.onStartRefresh").toString());
        page.call("cipWidget", "stopRefresh");
        // Runs the main looper so any work stopRefresh posted has run before the frame's state is
        // read.
        JsPage.idle();
        assertFalse(ptr.isRefreshing());
        // After startLoadMore only the page notification is checked; the frame's state is checked
        // after stopLoadMore.
        page.call("cipWidget", "startLoadMore");
        assertEquals("[\"\"]", JsPage.lastCall(page.newScripts(), "cipWidget.onStartLoadMore").toString());
        page.call("cipWidget", "stopLoadMore");
        JsPage.idle();
        assertFalse(ptr.isRefreshing());

        page.call("cipWidget", "setRefreshMode", "0");
        pull(ptr, 400);
        // lastCall returns null when no script calls the function, so a null here means the
        // 400-pixel pull in mode "0" did not start a refresh.
        assertNull(JsPage.lastCall(page.newScripts(), "cipWidget.onStartRefresh"));
        page.call("cipWidget", "setRefreshMode", "1");
        pull(ptr, 400);
        // The same pull after setRefreshMode "1" is expected to reach the page.
        assertEquals("[\"\"]", JsPage.lastCall(page.newScripts(), "cipWidget.onStartRefresh").toString());
    }

    /**
     * Synthesises a downward drag: DOWN at (100,100), a MOVE every 10 pixels from y=110 to
     * y=100+dy, then UP at 100+dy; with dy 400 that is 40 moves ending at y=500.
     */
    private static void pull(View v, int dy) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 110; y <= 100 + dy; y += 10) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 100 + dy, 0));
        // Idles the main looper so work started by the release, such as the onStartRefresh script,
        // has run before the caller reads newScripts.
        JsPage.idle();
    }
}
