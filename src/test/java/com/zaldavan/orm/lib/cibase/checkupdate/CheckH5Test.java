/*
 * Tests the H5 template update against MockWebServer. A small template zip is built and signed,
 * offered by a background check, downloaded to the big-file folder and followed by a restart
 * dialog. A later start-up check, run as in a new process, verifies the signature, unzips into the
 * template folder, records the version and deletes the zip. A zip signed with an unknown key is
 * refused with error code 7 and removed without being unzipped.
 */
package com.zaldavan.orm.lib.cibase.checkupdate;

import android.app.Activity;

import com.zaldavan.orm.base.prefer.PreferCIUtils;
import com.zaldavan.orm.base.ui.dialog.ChooseDialog;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.lib.ci.cic.ui.StartActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The H5 template update: download, signature check against orm_sign_key, unzip, restart dialog. */
@RunWith(RobolectricTestRunner.class)
public class CheckH5Test extends UpdateCheckTestBase {

    @Test
    public void signedTemplateIsDownloadedOfferedForRestartAndUnzipped() throws Exception {
        ChooseDialog restart = downloadTemplate(signWith(privateKey()));
        assertEquals("Restart now", restart.getOKTxt().getText().toString());
        // Restart starts StartActivity and ends the app, which NoExit records instead of letting
        // the JVM exit.
        restart.getOKTxt().performClick();
        started(StartActivity.class);
        assertTrue(exit.exited);

        // the restarted app's start-up check installs it
        Recorder r = startUpCheck();
        waitFor(() -> r.complete);
        File page = new File(DirUtils.getInstance().getTemplateDir(), "www/index.html");
        assertEquals("<p>v2</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        // The version comes from the h5Version in the zip's config/app.json entry.
        assertEquals("1.0.1", PreferCIUtils.getInstance(app).getH5LastVersion());
        assertFalse(templateZip().exists());
    }

    @Test
    public void templateSignedWithAnotherKeyIsRefusedAndDeleted() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A freshly generated 1024-bit key cannot match the app's key, yet the download still
        // succeeds and the zip is kept; the refusal comes only at install time.
        downloadTemplate(signWith(generator.generateKeyPair().getPrivate()));
        assertTrue(templateZip().exists());

        Recorder r = startUpCheck();
        waitFor(() -> r.errorCode == 7);
        assertFalse(templateZip().exists());
        assertFalse(new File(DirUtils.getInstance().getTemplateDir(), "www/index.html").exists());
    }

    /**
     * Holds the bytes of the last zip that signWith built. Each call passes signWith as the
     * argument to downloadTemplate, so the zip is built before downloadTemplate queues it.
     */
    private byte[] zip;

    /** The update service offers a newer template; the background check downloads it and offers the restart. */
    private ChooseDialog downloadTemplate(String sign) throws Exception {
        // Queues a status 1000 reply with no app version and an h5Version that carries the zip's
        // URL and signature, then the zip itself.
        server.enqueue(reply("1000", null, new JSONObject().put("downUrl", url("/www.zip")).put("sign", sign)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        startServiceCheck(false);
        return updateDialog();
    }

    /** The start-up check of the restarted app (a new process: no check running). */
    private Recorder startUpCheck() throws Exception {
        // Clearing the static Builder instance lets this check start even though the download
        // check ran in the same JVM.
        dropRunningCheck();
        Recorder r = new Recorder();
        // Built on an activity with auto check on, as a start-up check.
        new CheckUpdate.Builder(Robolectric.buildActivity(Activity.class).setup().get())
                .setAutoCheck(true).setListener(r).build();
        return r;
    }

    private static File templateZip() {
        return new File(DirUtils.getInstance().getBigFileDir(), "h5_templete.zip");
    }

    /** Zips a small template and signs its MD5 (hex) as the update service does: SHA256withRSA, Base64. */
    private String signWith(PrivateKey key) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("www/index.html"));
            out.write("<p>v2</p>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("www/config/app.json"));
            out.write("{\"h5Version\": \"1.0.1\"}".getBytes(StandardCharsets.UTF_8));
        }
        zip = bytes.toByteArray();
        // Signum 1 reads the digest as unsigned and %032x keeps leading zeros, so a digest whose
        // first byte is 0x0a gives hex starting with 0a, not a.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        // The signature covers the UTF-8 text of the hex digest, not the zip bytes themselves.
        signature.update(md5.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** The private half of orm_sign_key, kept with the server replacement (stubs/server). */
    private static PrivateKey privateKey() throws Exception {
        // Strips the header and footer lines and all whitespace, leaving the Base64 body of a
        // PKCS#8 key; the file path is relative to the working directory.
        String pem = new String(Files.readAllBytes(new File("stubs/server/sign_key.pem").toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }
}
