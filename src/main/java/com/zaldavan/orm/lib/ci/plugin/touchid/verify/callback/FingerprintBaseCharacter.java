package com.zaldavan.orm.lib.ci.plugin.touchid.verify.callback;

/**
 * Marks a fingerprint verifier (FingerprintCharacter).
 */
public interface FingerprintBaseCharacter {
}
