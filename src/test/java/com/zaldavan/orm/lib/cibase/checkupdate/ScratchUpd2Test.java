package com.zaldavan.orm.lib.cibase.checkupdate;

import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchUpd2Test {
    @Test public void a() { p(); }
    @Test public void b() { p(); }
    private void p() {
        System.out.println("XX app=" + System.identityHashCode(RuntimeEnvironment.getApplication()) + " orm=" + System.identityHashCode(ORM.getInstance().getApplication())
          + " files=" + RuntimeEnvironment.getApplication().getFilesDir() + " big=" + DirUtils.getInstance().getBigFileDir() + " tpl=" + DirUtils.getInstance().getTemplateDir()
          + " asset=" + ORM.getInstance().isAssetHtml5() + " exists=" + new java.io.File(DirUtils.getInstance().getBigFileDir()).exists());
    }
}
