package com.zaldavan.orm.lib.ci.plugin.touchid.verify.base;

/**
 * A prompt that starts the user's authentication.
 */
public interface BaseBiometricPrompt {
    void authenticate();
}
