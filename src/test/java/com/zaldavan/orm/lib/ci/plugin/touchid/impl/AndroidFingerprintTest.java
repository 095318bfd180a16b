/*
 * Checks that AndroidFingerprint reports success, failure and unavailability through its callback,
 * driven by Robolectric's fingerprint shadow. Result records the callbacks in order and sensor
 * configures the shadow sensor; FingerprintCharacterTest reuses both.
 */
package com.zaldavan.orm.lib.ci.plugin.touchid.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.zaldavan.orm.lib.ci.plugin.touchid.verify.callback.FingerprintAuthenticatedCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidFingerprintTest {

    /** Records the callbacks a verification made, in order. */
    public static class Result implements FingerprintAuthenticatedCallback {
        /**
         * Each callback appends its name and a space, so a run reads like "succeeded failed " and
         * the whole order can be compared as one string.
         */
        public final StringBuilder got = new StringBuilder();

        public void onSucceeded() { got.append("succeeded "); }

        public void onFailed() { got.append("failed "); }

        public void onCancel() { got.append("cancel "); }

        public void onLocked() { got.append("locked "); }

        public void onUnavailable() { got.append("unavailable "); }
    }

    /** Plays a fingerprint sensor with the given number of enrolled fingers. */
    public static ShadowFingerprintManager sensor(int enrolled) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the fingerprint feature flag, detected hardware and enrolled count in that order;
        // calling sensor again with 0 changes the enrollment for the next attempt.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(enrolled);
        return sensor;
    }

    @Test
    public void matchingFingerSucceedsWrongOneFailsNoneEnrolledIsUnavailable() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = sensor(1);
        Result result = new Result();
        // One Result gathers all three attempts. The shadow decides the first two outcomes after
        // startIdentify, while with no finger enrolled a new instance reports unavailable as soon
        // as it starts.
        AndroidFingerprint fingerprint = new AndroidFingerprint(app, null, false);
        fingerprint.startIdentify(result);
        sensor.authenticationSucceeds();
        fingerprint.startIdentify(result);
        sensor.authenticationFails();
        sensor(0);
        new AndroidFingerprint(app, null, false).startIdentify(result);
        assertEquals("succeeded failed unavailable ", result.got.toString());
    }
}
