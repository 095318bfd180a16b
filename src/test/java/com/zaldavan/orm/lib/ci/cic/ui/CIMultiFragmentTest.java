package com.zaldavan.orm.lib.ci.cic.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.zaldavan.orm.lib.ci.R;
import com.zaldavan.orm.lib.ci.cic.CIWebView;
import com.zaldavan.orm.lib.ci.cic.JsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pages that hold other pages: the MultiCI grid, the TabCI strip and ArrayCI. */
@RunWith(RobolectricTestRunner.class)
public class CIMultiFragmentTest {

    @Test
    public void gridPagesChangeUrlAndRunJsInEachOther() throws Exception {
        // Grid args: ciArgs gives the title and multiArgs one row of two cells, a and b; JsPage's
        // own webView is cell a.
        JsPage a = JsPage.open("MultiCI", "", "{\"ciArgs\":{\"title\":\"Grid\"},\"multiArgs\":[{\"percent\":1,\"items\":["
                + "{\"actionId\":\"CI\",\"url\":\"citp://www/index.html?a\",\"pageId\":\"a\",\"percent\":1},"
                + "{\"actionId\":\"CI\",\"url\":\"citp://www/index.html?b\",\"pageId\":\"b\",\"percent\":1}]}]}");
        Fragment grid = a.activity.getCurrentFragment();
        // Child fragments are tagged center_ plus the pageId, which is how cell b is found here
        // and how the callback below names cell a.
        CIWebView b = (CIWebView) grid.getChildFragmentManager().findFragmentByTag("center_b").getView().findViewById(R.id.ciWebView);
        assertEquals("file:///android_asset/www/index.html?a", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals("Grid", ((TextView) a.activity.findViewById(R.id.rl_title)).getText().toString());

        a.call("cipWidget", "changeMultiPage", "b", "citp://www/index.html?b2");
        assertEquals("file:///android_asset/www/index.html?b2", shadowOf(b).getLastLoadedUrl());

        // The script sent to b wraps the expression and calls callToMultiPageJs with the caller's
        // tag and callback id 1001, skipping the call when the value is undefined.
        a.call("cipWidget", "execMultiPageJS", "b", "document.title", JsPage.CALLBACK);
        assertTrue(shadowOf(b).getLastEvaluatedJavascript().contains(
                "var rr = document.title; if(typeof(rr) != 'undefined'){ cipWidget.callToMultiPageJs(\"center_a\",\"1001\",rr); }"));
        // page b runs that script: its value goes back to a's callback
        JsPage.callFrom(b, "cipWidget", "callToMultiPageJs", "center_a", "1001", "Title B");
        // The callback array carries the id, false, and the value b passed.
        assertEquals("[\"1001\",false,\"Title B\"]", a.lastCallback().toString());
    }

    @Test
    public void tabStripIndicatorAndArrayPage() throws Exception {
        JsPage x = JsPage.open("TabCI", "", "{\"args\":{\"title\":\"Strip\"},\"items\":["
                + "{\"pageId\":\"x\",\"tabTxt\":\"X\",\"actionId\":\"CI\",\"url\":\"citp://www/index.html?x\"},"
                + "{\"pageId\":\"y\",\"tabTxt\":\"Y\",\"actionId\":\"CI\",\"url\":\"citp://www/index.html?y\"}]}");
        TabLayout strip = (TabLayout) x.activity.findViewById(R.id.tabLayout);
        assertEquals(2, strip.getTabCount());
        assertEquals("Strip", ((TextView) x.activity.findViewById(R.id.rl_title)).getText().toString());
        // The first item, x, is selected on open; setSelectedTabIndicator moves both the reported
        // id and the TabLayout position to y, index 1.
        assertEquals("x", x.call("cipWidget", "getSelectedTabIndicator", JsPage.CALLBACK));
        x.call("cipWidget", "setSelectedTabIndicator", "y");
        assertEquals("y", x.call("cipWidget", "getSelectedTabIndicator"));
        assertEquals(1, strip.getSelectedTabPosition());

        JsPage array = JsPage.open("ArrayCI", "citp://www/index.html", "{}");
        array.call("cipWidget", "changeArrayCI", "citp://www/index.html?next");
        // changeArrayCI reloads the same WebView with the new URL rather than opening another
        // page.
        assertEquals("file:///android_asset/www/index.html?next", shadowOf(array.webView).getLastLoadedUrl());
    }
}
