/*
 * Builds zip4j archives with standard zip encryption and checks that WWWZipUtil.unZip opens one
 * locked with CHANNEL_MD5 but fails on one locked with another password. encryptedZip writes one
 * index.html into a www folder and zips that folder, so each archive holds www/index.html.
 */
package com.zaldavan.orm.base.utils;

import android.app.Application;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WWWZipUtilTest {
    /** MD5 of the default channel "appmum" (assets/ormChannel.txt). */
    private static final String CHANNEL_MD5 = "cb074faef81426b5326f00a0b8d62ce4";
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(app.getCacheDir(), "ziptest");

    private File encryptedZip(String name, String password) throws Exception {
        // Both calls share src/www under dir, and the second call simply rewrites the same file.
        File www = new File(dir, "src/www");
        www.mkdirs();
        Files.write(new File(www, "index.html").toPath(), "<p>secret</p>".getBytes("UTF-8"));
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword(password);
        ZipFile zip = new ZipFile(new File(dir, name));
        // addFolder keeps the folder name as an entry prefix, which is why the unzipped path
        // starts with www/.
        zip.addFolder(www, p);
        return zip.getFile();
    }

    @Test
    public void unzipsTemplateLockedWithChannelMd5Only() throws Exception {
        File to = new File(dir, "locked");
        WWWZipUtil.unZip(app, encryptedZip("locked.zip", CHANNEL_MD5).getPath(), to.getPath());
        assertEquals("<p>secret</p>", new String(Files.readAllBytes(new File(to, "www/index.html").toPath()), "UTF-8"));
        // The second archive has the same content but another password, so unZip must throw. Any
        // exception counts, and a normal return reaches fail.
        try {
            WWWZipUtil.unZip(app, encryptedZip("other.zip", "other").getPath(), new File(dir, "other").getPath());
            fail("a zip locked with another password must not unzip");
        } catch (Exception expected) {
        }
    }
}
