package com.zaldavan.orm.lib.ci.plugin.touchid.verify.callback;

/**
 * Result of a fingerprint verification.
 */
public interface FingerprintAuthenticatedCallback {
    void onSucceeded();

    /** The finger did not match, or verification failed. */
    void onFailed();

    void onCancel();

    /** Too many attempts: the sensor is locked. */
    void onLocked();

    /** No fingerprint hardware, or no fingerprint enrolled. */
    void onUnavailable();
}
