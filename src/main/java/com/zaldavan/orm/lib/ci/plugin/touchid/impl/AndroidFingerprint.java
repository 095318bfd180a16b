/*
 * Adapts the support-library FingerprintManagerCompat to BaseFingerprint. The constructor probes
 * hardware and enrollment into the base class. doIdentify starts one authentication with a fresh
 * CancellationSignal, and cancelIdentify cancels through that same field. Scan outcomes flow back
 * through the base-class hooks onSucceed, onNotMatch and onFailed, and anything thrown goes to
 * onCatchException.
 */
package com.zaldavan.orm.lib.ci.plugin.touchid.impl;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.zaldavan.orm.lib.ci.plugin.touchid.base.BaseFingerprint;

public class AndroidFingerprint extends BaseFingerprint {
	private FingerprintManagerCompat fingerprintManager;
	private CancellationSignal cancellationSignal;

	public AndroidFingerprint(Context context, ExceptionListener exceptionListener, boolean useAndroidX) {
		super(context, exceptionListener);

		// On pre-M devices without useAndroidX, fingerprintManager stays null and neither setter
		// is called, so the base class keeps its own defaults for hardware and enrollment.
		if (useAndroidX || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				fingerprintManager = FingerprintManagerCompat.from(this.context);
				setHardwareEnable(fingerprintManager.isHardwareDetected());
				setRegisteredFingerprint(fingerprintManager.hasEnrolledFingerprints());
			} catch (Throwable exception) {
				onCatchException(exception);
			}
		}
	}

	@Override
	protected boolean shouldRetryAfterNotMatch() {
		return false;
	}

	@Override
	protected void cancelIdentify() {
		try {
			// The field is null until doIdentify has run once, so cancelling before any attempt
			// does nothing.
			if (cancellationSignal != null) {
				cancellationSignal.cancel();
			}
		} catch (Throwable exception) {
			onCatchException(exception);
		}
	}

	@Override
	protected void doIdentify() {
		try {
			// A new signal for each attempt, because cancelIdentify cancels whatever signal is
			// current and a cancelled signal stays cancelled.
			cancellationSignal = new CancellationSignal();
			// Passes no crypto object, flags 0 and no handler; the anonymous callback forwards
			// each outcome to the enclosing instance.
			fingerprintManager.authenticate(
					null,
					0,
					cancellationSignal,
					new FingerprintManagerCompat.AuthenticationCallback() {
						@Override
						public void onAuthenticationFailed() {
							super.onAuthenticationFailed();
							AndroidFingerprint.this.onNotMatch();
						}

						@Override
						public void onAuthenticationError(int errorCode, CharSequence errString) {
							super.onAuthenticationError(errorCode, errString);
							if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED && errorCode != FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) { // cancels are not reported
								// The flag is true only for the two lockout codes: a lockout gives
								// onFailed(true), and any other non-cancel error gives
								// onFailed(false).
								AndroidFingerprint.this.onFailed((errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT));
							}
						}

						@Override
						public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
							super.onAuthenticationSucceeded(result);
							AndroidFingerprint.this.onSucceed();
						}
					},
					null);
		} catch (Throwable exception) {
			// If authenticate throws, for example because fingerprintManager was never created,
			// the attempt is still finished as a non-lockout failure.
			onCatchException(exception);
			onFailed(false);
		}
	}
}
