package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.Manifest;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.ci.cic.RecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeTmpTest {
    @Test
    public void probe() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JsPage page = JsPage.open("citp://www/index.html");
        System.out.println("CI=" + DirUtils.getInstance().getCIDir() + " T=" + DirUtils.getInstance().getTemplateDir() + " SD=" + DirUtils.getSDcardPath());
        System.out.println("ret=" + page.call("cipFileMgr", "getFileRealPath", "ci://a.txt", JsPage.CALLBACK));
        System.out.println("ret=" + page.call("cipFileMgr", "createFile", "f1", "ci://a.txt", JsPage.CALLBACK));
        System.out.println("ret=" + page.call("cipFileMgr", "writeFile", "f1", "0", "hello", JsPage.CALLBACK));
        System.out.println("ret=" + page.call("cipFileMgr", "readFile", "f1", "0", "5", JsPage.CALLBACK));
        System.out.println("ret=" + page.call("cipFileMgr", "openFile", "f2", "ci://nothere.txt", "1", JsPage.CALLBACK));
        for (String s : page.newScripts()) System.out.println("S: " + s);
    }
}
