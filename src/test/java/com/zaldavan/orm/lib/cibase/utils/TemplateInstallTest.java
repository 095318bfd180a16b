package com.zaldavan.orm.lib.cibase.utils;

import android.app.Application;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.UrlChange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The H5 template served from the assets, or unzipped from assets/www.zip into the template folder. */
@RunWith(RobolectricTestRunner.class)
public class TemplateInstallTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void backToAssetMode() throws Exception {
        start(true);
    }

    @Test
    public void assetModeServesTheAssets() throws Exception {
        start(true);
        assertEquals(1, loadTemplate());
        assertEquals("file:///android_asset/www/index.html", UrlChange.formatForLoadURL("citp://www/index.html"));
    }

    @Test
    public void zipModeUnzipsOnceAndAgainWhenNotInstalled() throws Exception {
        start(false);
        File home = new File(UrlChange.formatForLoadURL("citp://www/index.html"));
        assertEquals(1, loadTemplate());
        assertTrue(home.isFile());
        assertEquals("1.0.0", PreferCIUtils.getInstance(app).getH5Version());

        // Deleting the page while the installed flag stays set shows the install state comes from
        // the preferences, not from the file: the load still answers 1 and nothing is restored.
        home.delete();
        assertEquals(1, loadTemplate());
        assertFalse("installed once", home.exists());

        PreferCIUtils.getInstance(app).setH5Installed(false);
        assertEquals(1, loadTemplate());
        assertTrue(home.isFile());
    }

    /** Starts the SDK as the Application does in the given mode (the folders are chosen once per process). */
    private void start(boolean assetHtml5) throws Exception {
        // DirUtils caches its folders in the static field dirUtils; nulling it by reflection lets
        // the next init pick folders for the new mode, which would otherwise stay fixed for the
        // process.
        Field dirUtils = DirUtils.class.getDeclaredField("dirUtils");
        dirUtils.setAccessible(true);
        dirUtils.set(null, null);
        ORM.getInstance().init(app, assetHtml5);
    }

    private int loadTemplate() throws Exception {
        // Capacity 1: a second answer arriving before the poll would make add throw
        // IllegalStateException.
        BlockingQueue<Integer> result = new ArrayBlockingQueue<>(1);
        ORM.getInstance().loadTemplate(result::add);
        // poll gives null after 20 seconds with no answer, and unboxing that into int throws
        // NullPointerException, so a load that never answers fails the test instead of blocking
        // it.
        return result.poll(20, TimeUnit.SECONDS);
    }
}
