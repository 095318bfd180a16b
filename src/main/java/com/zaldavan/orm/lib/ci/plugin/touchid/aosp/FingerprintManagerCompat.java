package com.zaldavan.orm.lib.ci.plugin.touchid.aosp;

import android.content.Context;
import android.os.Handler;
import android.support.v4.os.CancellationSignal;

/**
 * Short names over the support library's FingerprintManagerCompat: a(Context) = from,
 * b() = isHardwareDetected, a() = hasEnrolledFingerprints, a(...) = authenticate.
 */
public final class FingerprintManagerCompat {
	private final android.support.v4.hardware.fingerprint.FingerprintManagerCompat manager;

	private FingerprintManagerCompat(Context context) {
		manager = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(context);
	}

	public static FingerprintManagerCompat a(Context context) {
		return new FingerprintManagerCompat(context);
	}

	public boolean b() {
		return manager.isHardwareDetected();
	}

	public boolean a() {
		return manager.hasEnrolledFingerprints();
	}

	public void a(android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject crypto, int flags,
			CancellationSignal cancel, final AuthenticationCallback callback, Handler handler) {
		manager.authenticate(crypto, flags, cancel,
				new android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback() {
					@Override
					public void onAuthenticationError(int errMsgId, CharSequence errString) {
						callback.a(errMsgId, errString);
					}

					@Override
					public void onAuthenticationFailed() {
						callback.a();
					}

					@Override
					public void onAuthenticationSucceeded(
							android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result) {
						callback.a(new AuthenticationResult());
					}
				}, handler);
	}

	/**
	 * a() = failed (not matched), a(int, CharSequence) = error, a(AuthenticationResult) = succeeded.
	 */
	public static abstract class AuthenticationCallback {
		public void a() {
		}

		public void a(int errorCode, CharSequence errString) {
		}

		public void a(AuthenticationResult result) {
		}
	}

	public static final class AuthenticationResult {
	}
}
