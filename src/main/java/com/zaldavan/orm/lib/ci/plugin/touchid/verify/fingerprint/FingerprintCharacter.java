/*
 * Prepares an encryption key in a caller-supplied KeyStore and Cipher, checks that fingerprint
 * authentication can run, and then hands off to BiometricPromptFactory to show the system prompt.
 * The cipher, key store, key generator, key name and callback must be set through the setters
 * before authenticate, because the getters only return those fields. authenticate first tries to
 * initialise the cipher with the named key and creates the key when that fails. When
 * isFingerprintAvailable is false it reports onUnavailable instead of prompting.
 */
package com.zaldavan.orm.lib.ci.plugin.touchid.verify.fingerprint;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.app.FragmentActivity;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.zaldavan.orm.lib.ci.plugin.touchid.verify.callback.FingerprintAuthenticatedCallback;
import com.zaldavan.orm.lib.ci.plugin.touchid.verify.callback.FingerprintBaseCharacter;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class FingerprintCharacter implements FingerprintBaseCharacter{

    private Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private FingerprintManagerCompat fingerprintManager;
    private String keyName;
    private FingerprintAuthenticatedCallback callback;

    /**
     * Returns null below API 23 or when FingerprintManagerCompat.from throws;
     * isFingerprintAvailable then treats the device as unavailable.
     */
    public FingerprintManagerCompat createFingerprintManager(Context context) {
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return FingerprintManagerCompat.from(context);
            } else {
                return null;
            }
        }catch (Throwable t){
            return null;
        }
    }

    public Cipher getCipher() {
        return cipher;
    }

    public void authenticate(FragmentActivity activity, String tip) {
        Cipher cipher = getCipher();
        String keyName = getKeyName();
        // Runs before the availability check. It is false when no key exists under keyName yet,
        // for example on first use, or when the key store or cipher fails.
        boolean isCipherCanBeUse = initCipher(cipher, keyName);
        // Stored in the field because isFingerprintAvailable reads the field rather than a
        // parameter.
        fingerprintManager = this.createFingerprintManager(activity);
        if (!isFingerprintAvailable()){
            if (callback != null){
                callback.onUnavailable();
            }
            return;
        }
        if (!isCipherCanBeUse) {
            // A missing or unusable key is generated anew, with invalidation on biometric
            // enrollment requested.
            createKey(keyName, true);
        }
        new BiometricPromptFactory(activity, cipher, fingerprintManager, getCallback()).show(tip);
    }

    public void setCallback(FingerprintAuthenticatedCallback callback) {
        this.callback = callback;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Generates an encrypt/decrypt key under keyName that requires user authentication and uses
     * CBC with PKCS7 padding. From API 24 it can also be invalidated by a new enrollment. Below
     * API 23 only the key store is loaded. The checked exceptions listed are rethrown as
     * RuntimeException.
     */
    public void createKey(String keyName, boolean invalidatedByEnrollment) {
        try {
            // The key store has to be loaded before keys are generated or read; null means no
            // input stream or password.
            getKeyStore().load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && builder != null) {
                    builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
                }
                // With no key generator set, no key is made and no error is raised.
                if(getKeyGenerator() != null){
                    getKeyGenerator().init(builder.build());
                    getKeyGenerator().generateKey();
                }
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }


    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setCipher(Cipher cipher) {
        this.cipher = cipher;
    }

    public void setKeyGenerator(KeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    /**
     * Returns true only if the key store loads, a key exists under keyName and the cipher accepts
     * it for encryption. Any exception gives false instead of propagating, including the one from
     * a missing key, a null key store or a null cipher.
     */
    public boolean initCipher(Cipher cipher, String keyName) {
        try {
            getKeyStore().load(null);
            SecretKey key = (SecretKey) getKeyStore().getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public FingerprintAuthenticatedCallback getCallback() {
        return callback;
    }

    public KeyGenerator getKeyGenerator() {
        return keyGenerator;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getKeyName() {
        return keyName;
    }

    /**
     * All four conditions must hold, so a device with sensor hardware but no enrolled finger
     * counts as unavailable.
     */
    public boolean isFingerprintAvailable() {
        // Also false until authenticate has set fingerprintManager, and below API 28, which lacks the
        // platform BiometricPrompt that authenticate shows.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && fingerprintManager != null
                && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }



}
