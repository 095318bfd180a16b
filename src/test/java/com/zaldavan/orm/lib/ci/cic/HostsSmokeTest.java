package com.zaldavan.orm.lib.ci.cic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HostsSmokeTest {
    @Test
    public void smoke() throws Exception {
        JsPage page = JsPage.open("citp://www/index.html");
        String r = page.call("cipWidget", "getAppInfo", JsPage.CALLBACK);
        System.out.println("RESULT " + r + " " + page.lastCallback());
    }
}
