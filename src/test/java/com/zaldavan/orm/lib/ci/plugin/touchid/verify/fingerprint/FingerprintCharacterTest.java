/*
 * Runs the AndroidFingerprintTest scenario through FingerprintCharacter and Robolectric's
 * BiometricPrompt shadow in a FragmentActivity, reusing its recorder and sensor setup, and expects
 * the same callback order.
 */
package com.zaldavan.orm.lib.ci.plugin.touchid.verify.fingerprint;

import android.support.v4.app.FragmentActivity;

import com.zaldavan.orm.lib.ci.cic.JsPage;
import com.zaldavan.orm.lib.ci.plugin.touchid.impl.AndroidFingerprintTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyStore;

import javax.crypto.Cipher;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCharacterTest {

    /**
     * A new FingerprintCharacter is set up for each attempt with the default key store, an AES/CBC
     * cipher, key name fp and the shared recorder, then asked to authenticate with the title
     * Verify.
     */
    private static void authenticate(FragmentActivity activity, AndroidFingerprintTest.Result result) throws Exception {
        FingerprintCharacter character = new FingerprintCharacter();
        character.setKeyStore(KeyStore.getInstance(KeyStore.getDefaultType()));
        character.setCipher(Cipher.getInstance("AES/CBC/PKCS5Padding"));
        character.setKeyName("fp");
        character.setCallback(result);
        character.authenticate(activity, "Verify");
    }

    @Test
    public void biometricPromptSucceedsForMatchingFingerFailsForWrongOneAndIsUnavailableWithoutFingers() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AndroidFingerprintTest.Result result = new AndroidFingerprintTest.Result();
        AndroidFingerprintTest.sensor(1);
        authenticate(activity, result);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling runs pending main-looper work, so the outcome is recorded before the next attempt
        // begins.
        JsPage.idle();
        authenticate(activity, result);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        JsPage.idle();
        // With no finger enrolled, authenticate must report unavailable by itself, without any
        // session outcome.
        AndroidFingerprintTest.sensor(0);
        authenticate(activity, result);
        assertEquals("succeeded failed unavailable ", result.got.toString());
    }
}
