/*
 * Holds the activity and callback. On each show it builds a new BiometricPrompt29 titled with the
 * given tip and starts authentication at once, keeping the latest prompt in a field.
 */
package com.zaldavan.orm.lib.ci.plugin.touchid.verify.fingerprint;

import android.support.v4.app.FragmentActivity;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.zaldavan.orm.lib.ci.plugin.touchid.verify.base.BaseBiometricPrompt;
import com.zaldavan.orm.lib.ci.plugin.touchid.verify.callback.FingerprintAuthenticatedCallback;

import javax.crypto.Cipher;

public class BiometricPromptFactory {

    private FragmentActivity activity;
    private FingerprintAuthenticatedCallback callback;
    private BaseBiometricPrompt prompt;

    public BiometricPromptFactory(FragmentActivity activity, Cipher cipher,
                                  FingerprintManagerCompat fingerprintManagerCompat, FingerprintAuthenticatedCallback callback) {

        this.activity = activity;
        this.callback = callback;

    }

    public void show(String tip) {
        // Each call makes a fresh prompt with its own CancellationSignal.
        prompt = new BiometricPrompt29(activity, callback,tip);
        prompt.authenticate();

    }
}
